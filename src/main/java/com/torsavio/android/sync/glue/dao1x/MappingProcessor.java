/*
 * Builds, once per process, a fixed table of contact-field mappings and answers lookups against
 * it. init fills idToItem, sorts it by the items' natural order, and then builds
 * indexByItemContent, a permutation of list positions ordered by compareByContent. The same items
 * can then be binary-searched two ways: by numeric id directly in the list, and by table, column,
 * kind and type through the permutation. The projection and table-name helpers scan the list
 * linearly. All lookups assume the list is not changed after init, because the permutation stores
 * raw positions into it.
 */
package com.torsavio.android.sync.glue.dao1x;

import com.torsavio.commons.lang.LangUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MappingProcessor {

	public static final String CONTACT_METHODS = "contact_methods";
	public static final String PHONES = "phones";
	public static final String ORGANIZATIONS = "organizations";
	public static final String KIND = "kind";
	public static final String TYPE = "type";
	public static final String AUX_DATA = "aux_data";
	public static final String PEOPLE = "";
	public static final String GROUPSMEMBERSHIP = "groupmembership";
	public static final int  NO_VALUE = -1;
	
	/**
	 * Created lazily by getInstance, so no mapping table exists until the first call.
	 */
	private static MappingProcessor instance = null;

	/**
	 * Kept in natural sort order after init; convertFieldIdToAndroidDBMappingItem depends on
	 * ascending ids here.
	 */
	private List<AndroidDBMappingItem> idToItem;
	/**
	 * Holds positions into idToItem, ordered so the referenced items ascend by content; content
	 * searches index this array, never idToItem directly.
	 */
	private Integer [] indexByItemContent;

	protected MappingProcessor() {
	}

	
	/**
	 * init runs before the new instance is returned, so a caller never receives an empty mapping.
	 */
	public static MappingProcessor getInstance() {
		if ( instance == null ) {
			instance = new MappingProcessor();
			instance.init();
		}
		return instance;
	}	
	
	private void init() {
		idToItem = new ArrayList<AndroidDBMappingItem> ();
		
		AndroidDBMappingItem name = new AndroidDBMappingItem(1, null , NO_VALUE , NO_VALUE ,  "name" ,1 );
		AndroidDBMappingItem note = new AndroidDBMappingItem(8, null , NO_VALUE , NO_VALUE ,  "notes" ,1);
		AndroidDBMappingItem starred = new AndroidDBMappingItem(86, null , NO_VALUE , NO_VALUE , "starred" , 1 );
		AndroidDBMappingItem sendToVoiceMail = new AndroidDBMappingItem(87, null , NO_VALUE , NO_VALUE , "send_to_voicemail" , 1 );
		
		AndroidDBMappingItem group = new AndroidDBMappingItem(9, GROUPSMEMBERSHIP, NO_VALUE, NO_VALUE , "name" , 0);
		
		AndroidDBMappingItem phoneHome = new AndroidDBMappingItem(29, PHONES, NO_VALUE, 1, "number" , 0);
		AndroidDBMappingItem phoneMobile = new AndroidDBMappingItem(35, PHONES, NO_VALUE, 2, "number" , 0);
		AndroidDBMappingItem phoneWork = new AndroidDBMappingItem(27, PHONES, NO_VALUE, 3 , "number" , 0);
		AndroidDBMappingItem faxWork = new AndroidDBMappingItem(26, PHONES, NO_VALUE, 4 , "number" , 0 );
		AndroidDBMappingItem faxHome = new AndroidDBMappingItem(28, PHONES, NO_VALUE, 5 , "number" , 0);
		AndroidDBMappingItem pager = new AndroidDBMappingItem(31, PHONES, NO_VALUE, 6 , "number" , 0);
		AndroidDBMappingItem phoneOther = new AndroidDBMappingItem(32, PHONES, NO_VALUE, 7 , "number" , 0);

		AndroidDBMappingItem emailHome = new AndroidDBMappingItem(51, CONTACT_METHODS, 1, 1 , "data" , 0);
		AndroidDBMappingItem emailWork = new AndroidDBMappingItem(52, CONTACT_METHODS, 1, 2 , "data" , 0);
		AndroidDBMappingItem emailOther = new AndroidDBMappingItem(50, CONTACT_METHODS, 1, 3 , "data" , 0);

		AndroidDBMappingItem addressHome = new AndroidDBMappingItem(17, CONTACT_METHODS, 2, 1 , "data" , 0);
		AndroidDBMappingItem addressWork = new AndroidDBMappingItem(16, CONTACT_METHODS, 2, 2 , "data" , 0);
		AndroidDBMappingItem addressOther = new AndroidDBMappingItem(917, CONTACT_METHODS, 2, 3 , "data" , 0);

		// These chat entries differ from one another only in their fifth argument, so a content
		// search alone cannot tell them apart; the aux overload of findDbMappingItem selects among
		// them.
		AndroidDBMappingItem chatAIM = new AndroidDBMappingItem(89, CONTACT_METHODS, 3, 3, 0 , "data" , 1 );
		AndroidDBMappingItem chatGoogleTalk = new AndroidDBMappingItem(93, CONTACT_METHODS, 3, 3, 5, "data" , 1);
		AndroidDBMappingItem chatICQ = new AndroidDBMappingItem(90, CONTACT_METHODS, 3, 3, 6, "data" , 1);
		AndroidDBMappingItem chatJabber = new AndroidDBMappingItem(94, CONTACT_METHODS, 3, 3, 7, "data" , 1);
		AndroidDBMappingItem chatMSN = new AndroidDBMappingItem(92, CONTACT_METHODS, 3, 3, 1, "data" , 1);
		AndroidDBMappingItem chatQQ = new AndroidDBMappingItem(96, CONTACT_METHODS, 3, 3, 4, "data" , 1 );
		AndroidDBMappingItem chatSkype = new AndroidDBMappingItem(95, CONTACT_METHODS, 3, 3, 3, "data" , 1);
		AndroidDBMappingItem chatYahoo = new AndroidDBMappingItem(91, CONTACT_METHODS, 3, 3, 2, "data" , 1);
		
		AndroidDBMappingItem comapny = new AndroidDBMappingItem(19, ORGANIZATIONS, NO_VALUE, 1 , "company" , 1);
		AndroidDBMappingItem companyJobtitle = new AndroidDBMappingItem(21, ORGANIZATIONS, NO_VALUE, 1 , "title" , 1 );
		
		idToItem.add(name);
		idToItem.add(note);
		
		idToItem.add(starred);
		idToItem.add(sendToVoiceMail);

		idToItem.add(group);
		idToItem.add(phoneHome);
		idToItem.add(phoneMobile);
		idToItem.add(phoneWork);
		idToItem.add(faxWork);
		idToItem.add(faxHome);
		idToItem.add(pager);
		idToItem.add(phoneOther);

		idToItem.add(emailHome);
		idToItem.add(emailWork);
		idToItem.add(emailOther);
		
		idToItem.add(chatAIM);
		idToItem.add(chatGoogleTalk);
		idToItem.add(chatICQ);
		idToItem.add(chatJabber);
		idToItem.add(chatMSN);
		idToItem.add(chatQQ);
		idToItem.add(chatSkype);
		idToItem.add(chatYahoo);
		
		
		idToItem.add(addressHome);
		idToItem.add(addressWork);
		idToItem.add(addressOther);
		
		idToItem.add(comapny);
		idToItem.add(companyJobtitle);
		
		// Must happen before the permutation is built, because the permutation records positions
		// in this sorted order.
		Collections.sort(idToItem);

		indexByItemContent = new Integer[idToItem.size()];
		// Starts as the identity permutation 0..size-1, which the following sort then reorders by
		// content.
		for ( int i = 0 ; i < indexByItemContent.length ; i++ ) {
			indexByItemContent[i] = i;
		}

		Arrays.sort(indexByItemContent, new Comparator<Integer>() {
			@Override
			public int compare(Integer object1Index, Integer object2Index) {
				AndroidDBMappingItem i1 = idToItem.get(object1Index);
				AndroidDBMappingItem i2 = idToItem.get(object2Index);
				// A negative result places the first item earlier, which matches the sign test in
				// findDbMappingItemIndex.
				return(i1.compareByContent(i2.getTable(),
						i2.getDataColumnName(), i2.getKind(), i2.getType()));
			}
		});
	}

	/**
	 * Binary search over idToItem by id; returns null when no item has that id.
	 */
	public AndroidDBMappingItem convertFieldIdToAndroidDBMappingItem( int fieldId ){
		int beginPos = 0;
		int endPos = idToItem.size() - 1 ;
		AndroidDBMappingItem item = null;
		while (beginPos < endPos) {
			int median = (endPos + beginPos) >> 1;
			// beginPos and endPos move to the median, not past it, so with begin 4 and end 5 the
			// median stays 4 forever; breaking here leaves both ends for the direct checks below.
			if (median == beginPos) {
				break;
			}
			item = idToItem.get(median);
			// Positive means the wanted id lies above the median and zero means a match.
			int cmpRes = fieldId - item.getId();
			if (cmpRes > 0) {
				beginPos = median;
			} else if (cmpRes >= 0 ) {
				return item;
			} else {
				endPos = median;
			}
		}
		// Covers the two-element window left by the break and the case where the list has only one
		// item.
		item = idToItem.get(beginPos);
		int cmpRes = fieldId - item.getId();
		if (cmpRes == 0) {
			return item;
		}
		item = idToItem.get(endPos);
		cmpRes = fieldId - item.getId();
		if (cmpRes == 0) {
			return item;
		}
		return null;
	}

	/**
	 * Returns the live sorted list rather than a copy, so adding or reordering entries would leave
	 * indexByItemContent stale.
	 */
	public List<AndroidDBMappingItem> getAllItems() {
		return idToItem;
	}
	
	/**
	 * Items with a null or empty table contribute no name here; the result holds each table once.
	 */
	public Collection<String> getTableNames() {
		Set<String> tables = new HashSet<String>();
		for ( AndroidDBMappingItem aDBi : idToItem ) {
			if ( !LangUtils.isEmpty(aDBi.getTable())) {
				tables.add(aDBi.getTable());
			}
		}
		return tables;
	}
	
	/**
	 * Gathers the distinct column names needed to read every item mapped to the given table; an
	 * empty table selects only the items whose table is null.
	 */
	public String [] getTableProjection(String table) {
		Set<String> projectionColumns = new HashSet<String>();
		for (AndroidDBMappingItem aDBi : idToItem) {
			boolean correctTable = false;
			if (LangUtils.isEmpty(table)) {
				if (aDBi.getTable() == null) {
					correctTable = true;
				}
			} else if (table.equals(aDBi.getTable())) {
				correctTable = true;
			}
			if (correctTable) {
				projectionColumns.add(aDBi.getDataColumnName());
				// Adds the shared TYPE, KIND or AUX_DATA column only when some item actually uses
				// that value, meaning it is not NO_VALUE.
				if (aDBi.getType() != -1) {
					projectionColumns.add(TYPE);
				}
				if (aDBi.getKind() != -1) {
					projectionColumns.add(KIND);
				}
				if (aDBi.getAux() != -1) {
					projectionColumns.add(AUX_DATA);
				}
			}
		}
		// The array order follows HashSet iteration, so callers must not depend on column
		// positions.
		Object[] uniqueTables = projectionColumns.toArray();
		String[] projection = new String[uniqueTables.length];
		for (int i = 0; i < uniqueTables.length; i++) {
			projection[i] = uniqueTables[i].toString();
		}
		return projection;
	}
	
	/**
	 * Returns -1 for an unknown id, the same value NO_VALUE uses.
	 */
	public int getTypeLimit(int fieldId) {
		AndroidDBMappingItem dbFieldItem = convertFieldIdToAndroidDBMappingItem(fieldId);
		if (dbFieldItem == null) {
			return -1;
		}
		return dbFieldItem.getLimit();
	}
	
	public AndroidDBMappingItem findDbMappingItem(final String table,
			final String fieldName, final int kind, final int type) {

		int position = findDbMappingItemIndex(table, fieldName, kind, type);
		if (position < 0 ) {
			return null;
		}
		// position indexes the permutation, so it has to be translated back to a list position.
		return idToItem.get(indexByItemContent[position]);
	}
	
	/**
	 * Like the four-argument version, but also requires a matching aux value among items with
	 * equal content.
	 */
	public AndroidDBMappingItem findDbMappingItem(final String table,
			final String fieldName, final int kind, final int type, int aux) {

		int position = findDbMappingItemIndex(table, fieldName, kind, type);
		int foundPosition = position;
		// The binary search can land anywhere inside a run of content-equal items, so this loop
		// first walks backward through the run, checking aux on each item.
		while ( position >= 0 ) {
			AndroidDBMappingItem forCompare = idToItem.get(indexByItemContent[position]);
			int cmp = forCompare.compareByContent(table, fieldName, kind, type);
			if (cmp != 0 ) {
				break;
			}
			if ( forCompare.getAux() == aux ) {
				return forCompare;
			}
			position--;
		}
		// items with equal content may also follow the found position
		if (foundPosition >= 0) {
			for (position = foundPosition + 1; position < indexByItemContent.length; position++) {
				AndroidDBMappingItem forCompare = idToItem.get(indexByItemContent[position]);
				if (forCompare.compareByContent(table, fieldName, kind, type) != 0) {
					break;
				}
				if ( forCompare.getAux() == aux ) {
					return forCompare;
				}
			}
		}
		return null;
	}

	/**
	 * Binary search over the content permutation; returns a permutation position (not a list
	 * position), or -1 when nothing matches.
	 */
	private int findDbMappingItemIndex(final String table,
			final String fieldName, final int kind, final int type) {
		int beginPos = 0;
		int endPos = idToItem.size() - 1;
		boolean found = false;
		while (beginPos < endPos) {
			int median = (endPos + beginPos) >> 1;
			// Same two-element stall guard as in the id search; the remaining ends are tested
			// directly below.
			if (median == beginPos) {
				break;
			}
			AndroidDBMappingItem item = idToItem.get(indexByItemContent[median]);
			int cmpRes = item.compareByContent(table, fieldName, kind, type);
			if (cmpRes < 0) {
				beginPos = median;
			} else if (cmpRes > 0) {
				endPos = median;
			} else {
				return median;
			}
		}
		// Final direct comparison of the begin and end slots, which the loop may never have
		// examined.
		if (!found) {
			AndroidDBMappingItem item = idToItem.get(indexByItemContent[beginPos]);
			int cmpRes = item.compareByContent(table, fieldName, kind, type);
			if (cmpRes == 0) {
				return beginPos;
			}
		}
		if (!found) {
			AndroidDBMappingItem item = idToItem.get(indexByItemContent[endPos]);
			int cmpRes = item.compareByContent(table, fieldName, kind, type);
			if (cmpRes == 0) {
				return endPos;
			}
		}
		return -1;
	}
}
