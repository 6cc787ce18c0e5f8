/*
 * Static helpers that flatten structured DatabaseField values into plain string fields for writing
 * and rebuild them when reading, so a field written and read back keeps its shape. This covers
 * vector-valued ids 1, 9 and 18 and Boolean ids 86 and 87. The class also prepends key columns to
 * projections, builds contacts content URIs, ensures a record carries some name, and parses HTTP
 * date strings.
 */
package com.torsavio.android.sync.glue.utils;

import android.net.Uri;

import com.torsavio.syncml.sdk.database.DatabaseField;
import com.torsavio.syncml.sdk.database.DatabaseFieldImpl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

public final class Utils {    
    public static final String PERSON_ID = "person";
    
    public static final String ID = "_id";
    

    private Utils() {
    }

    /**
     * Splits at the first space only: "Ann Lee Smith" gives id 3 "Ann" and id 2 "Lee Smith". With
     * no space, including null or empty input, one id 3 field holds the whole text. Fields are
     * appended to the caller's vector, which is also returned.
     */
    public static Vector<DatabaseField> convertFNameToName(String fName, Vector<DatabaseField> result) {
        if (fName == null) {
            fName = "";
        }
        int spacePos = fName.indexOf(' ');
        if (spacePos >= 0) {
            result.addElement(new DatabaseFieldImpl(3, fName.substring(0, spacePos)));
            result.addElement(new DatabaseFieldImpl(2, fName.substring(spacePos + 1)));
        } else {
            result.addElement(new DatabaseFieldImpl(3, fName));
        }
        return result;
    }

    /**
     * Reverses convertFNameToName. Id 3 values are appended in order, while the last non-null id 2
     * value is kept and added after one space; other ids and null values are skipped. So id 3
     * "Ann" plus id 2 "Lee Smith" gives back "Ann Lee Smith", and an empty vector gives "".
     */
    public static String convertNameToFName(Vector<DatabaseField> name) {
        StringBuffer fName = new StringBuffer();
        String lastName = null;
        for (int i = 0; i < name.size(); i++) {
            DatabaseField field = name.elementAt(i);
            if (field.getValue() != null) {
                switch (field.getId()) {
                    case 2:
                        lastName = field.getValue().toString();
                        break;
                    case 3:
                        fName.append(field.getValue());
                        break;
                    default:
                        break;
                }
            }
        }
        if (lastName != null) {
            fName.append(' ').append(lastName);
        }
        return fName.toString();
    }

    public static int stringToInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("number format is incorrect: " + value);
        }
    }

    public static String intToString(int value) {
        return Integer.toString(value);
    }

    /**
     * Always returns a list. Most ids give one field, but id 9 gives one field per string in its
     * vector, and none when that vector is empty. Ids without a case, and id 18 with no id 19
     * subfield, fall through to the source field unchanged.
     */
    public static List<DatabaseField> convertDatabaseFieldToWrite(DatabaseField source) {
        List<DatabaseField> results = new ArrayList<DatabaseField>();
        switch (source.getId()) {
            case 1:
                results.add(new DatabaseFieldImpl(1,
                        convertNameToFName((Vector<DatabaseField>) source.getValue())));
                return results;

            case 9:
                for (Iterator iterator = ((Vector) source.getValue()).iterator(); iterator.hasNext();) {
                    String catName = (String) iterator.next();
                    DatabaseFieldImpl dbField = new DatabaseFieldImpl(9, catName);
                    results.add(dbField);
                }
                return results;
            case 18:
                Vector<DatabaseField> org = (Vector<DatabaseField>) source.getValue();

                if (org != null) {
                    // Scanning from the end picks the last id 19 subfield when several exist.
                    for (int i = org.size() - 1; i >= 0; --i) {
                        final DatabaseField field = org.elementAt(i);
                        if (field.getId() == 19) {
                            results.add(new DatabaseFieldImpl(19, (String) field.getValue()));
                            return results;
                        }
                    }
                }
                break;
            case 86:
                // A null Boolean is written as "0", the same as false.
                DatabaseFieldImpl dbField = new DatabaseFieldImpl(86, convertBooleanToString((Boolean) source.getValue()));
                results.add(dbField);
                return results;
            case 87:
                DatabaseFieldImpl field = new DatabaseFieldImpl(87, convertBooleanToString((Boolean) source.getValue()));
                results.add(field);
                return results;
            default:
                break;
        }
        results.add(source);
        return results;
    }

    /**
     * Reverses the write conversion: id 19 is wrapped back into an id 18 field holding a
     * one-element vector, id 1 text is split into name subfields, and ids 86 and 87 become
     * Boolean. Null input returns null, and other ids return the same object.
     */
    public static DatabaseField convertDatabaseFieldToRead(DatabaseField source) {
        DatabaseField retVal = null;
        if (source == null) {
            return null;
        }

        switch (source.getId()) {
            case 1:
                retVal = new DatabaseFieldImpl(1, convertFNameToName((String) source.getValue(),
                        new Vector<DatabaseField>()));
                break;
            case 19:
                Vector<DatabaseField> internal = new Vector<DatabaseField>();
                internal.add(new DatabaseFieldImpl(19, source.getValue()));
                retVal = new DatabaseFieldImpl(18, internal);
                break;
            case 86:
                retVal = new DatabaseFieldImpl(86, convertStringToBoolean((String) source.getValue()));
                break;
            case 87:
                retVal = new DatabaseFieldImpl(87, convertStringToBoolean((String) source.getValue()));
                break;
            default:
                retVal = source;
                break;
        }
        return retVal;
    }
    
    private static Boolean convertStringToBoolean(String str) {
        // Only "true" in any case or exactly "1" yields true; null, "0", "yes" and " 1" all yield
        // false.
        return "true".equalsIgnoreCase(str)
                || "1".equals(str);
    }

    private static String convertBooleanToString(Boolean bool) {
        return Boolean.TRUE.equals(bool) ? "1" : "0";
    }
    

    public static Uri tableNameToContentUri(String tableName) {
        return Uri.parse("content://contacts/" + tableName);
    }

    /**
     * The new array is one element longer, with the key column at index 0, so {"a","b"} becomes
     * {"_id","a","b"}. The input array is left as is and must be non-null.
     */
    public static String[] addIDtoProjection(String[] projection) {
        String[] newProjection = new String[projection.length + 1];
        newProjection[0] = ID;
        System.arraycopy(projection, 0, newProjection, 1, projection.length);
        return newProjection;
    }
    
    public static String[] addPersonIDtoProjection(String[] projection) {
        String[] newProjection = new String[projection.length + 1];
        newProjection[0] = PERSON_ID;
        System.arraycopy(projection, 0, newProjection, 1, projection.length);
        return newProjection;
    }
    
    /**
     * A single shared instance holding one id 3 subfield "Unknown" is added to every list that
     * needs a name, so callers must not modify it.
     */
    private static DatabaseField fDefaultNameField;
    private static int[] fSignNameSubfields = new int[] {3, 2 };
    private static int[] fSignOrgSubfields = new int[] {19 };  
    
    static {
        final Vector<DatabaseField> subfields = new Vector<DatabaseField>();
        subfields.add(new DatabaseFieldImpl(3, "Unknown"));
        fDefaultNameField = new DatabaseFieldImpl(1, subfields);    
    }
    
    /**
     * A list counts as named if an id 18 field has an id 19 subfield, or an id 1 field has an id 3
     * or id 2 subfield, and the scan stops at the first such field. Otherwise the last id 1 field
     * seen gets the default subfields added if its value is a vector, or is replaced by the
     * default field at the list's end if not. With no id 1 field, the default is appended.
     */
    public static void appendNameFieldIfNotExists(Vector<DatabaseField> dbFieldsList) {       
        boolean shouldAppendName = true;
        int nameFieldIndex = -1;
        for (int i = 0; i < dbFieldsList.size(); i++) {
            DatabaseField dbField = dbFieldsList.elementAt(i);
            if (18 == dbField.getId()) {
                if (checkSubfieldAvailability(fSignOrgSubfields, dbField)) {
                    shouldAppendName = false;
                    break;
                }
            } else if (1 == dbField.getId()) {
                nameFieldIndex = i;
                if (checkSubfieldAvailability(fSignNameSubfields, dbField)) {
                    shouldAppendName = false;
                    break;
                }
            }
        }
        if (shouldAppendName) {
            if (nameFieldIndex >= 0) {
                final DatabaseField nameField = dbFieldsList.elementAt(nameFieldIndex);
                if (nameField.getValue() instanceof Vector) {
                    final Vector subfields = (Vector) nameField.getValue();
                    subfields.addAll((Vector) fDefaultNameField.getValue());
                } else {
                    dbFieldsList.removeElementAt(nameFieldIndex);
                    dbFieldsList.add(fDefaultNameField);
                }
            } else {
                dbFieldsList.add(fDefaultNameField);
            }
        }
    }
    
    private static boolean checkSubfieldAvailability(int[] subdieldIds, DatabaseField dbField) {
        boolean retVal = false;
        // A value that is not a Vector, including null, never counts as having subfields.
        if (dbField.getValue() instanceof Vector) {
            final Vector<DatabaseField> subfields = (Vector<DatabaseField>) dbField.getValue();
            for (DatabaseField subfield : subfields) {
                for (int id : subdieldIds) {
                    if (subfield.getId() == id) {
                        return true;
                    }
                }
            }
        }
        return retVal;
    }
    
 
    //// Date Time Parsing Utilitiies ////
    

    public static final String PATTERN_RFC1123 = "EEE, dd MMM yyyy HH:mm:ss zzz";
    
    public static final String PATTERN_RFC1036 = "EEEE, dd-MMM-yy HH:mm:ss zzz";
    
    public static final String PATTERN_ASCTIME = "EEE MMM d HH:mm:ss yyyy";
    
    private static final String[] DEFAULT_PATTERNS = new String[] {
        PATTERN_ASCTIME,
        PATTERN_RFC1036,
        PATTERN_RFC1123
    };
    /**
     * One pair of enclosing single quotes is removed first, so "'x'" becomes "x" while a lone "'"
     * is kept. Patterns are tried in array order (asctime, RFC 1036, RFC 1123), and the first
     * success is returned. SimpleDateFormat.parse may stop before the end of the text. If all
     * three fail, a ParseException with an empty message and offset 0 is thrown.
     */
    public static Date parseHttpDate(String dateValue) throws ParseException 
    {
        if (dateValue == null) {
            throw new IllegalArgumentException("dateValue is null");
        }
                
        if (dateValue.length() > 1
                && dateValue.startsWith("'") 
                && dateValue.endsWith("'")
        ) {
            dateValue = dateValue.substring (1, dateValue.length() - 1);
        }
        
        SimpleDateFormat dateParser = null;

        for (int i = 0; i < DEFAULT_PATTERNS.length; i++) {
            String pattern = DEFAULT_PATTERNS[i];
            // The parser is built once, in US locale and GMT, on the first pattern; later patterns
            // only swap the pattern and keep the zone and year window. The year window starts just
            // before 2000, so a yy of 05 reads as 2005 and 98 as 2098.
            if (dateParser == null) {
                dateParser = new SimpleDateFormat(pattern, Locale.US);
                dateParser.setTimeZone(TimeZone.getTimeZone("GMT"));
                // Date(int, ...) takes the year as an offset from 1900
                dateParser.set2DigitYearStart( 
                        new Date(2000 - 1900,0,0,0,0,0));
            } else {
                dateParser.applyPattern(pattern);
            }
            try {
                return dateParser.parse(dateValue);
                } catch (ParseException ignore) {}
            }
        throw new ParseException ("",0);
        
    }

}
