package com.torsavio.dsp.service.pim;

/**
 * The {@link PIMItem} is the central access for the device PIM data item.
 * <br/><br/>
 * For every different type of PIM data item a different type of PIM item class is available 
 * (such as Contact, Event or ToDo). However, PIM data items can be accessed in a generic way via the 
 * <code>PIMItem</code> interface, without using the specific PIMItem interfaces.
 * <br/><br/>
 * A PIM data item is composed of fields, which are used to store information. Each field is an "instance 
 * variable" defined in the <code>PIMItem</code> interface. Examples of fields are 
 * {@link com.nokia.mid.pim.contact.Contact#ADDR ADDR}, 
 * {@link com.nokia.mid.pim.event.Event#END END}, 
 * {@link com.nokia.mid.pim.todo.ToDo#PRIORITY PRIORITY}. These fields are described in the 
 * specific data item (<code>Event</code>, <code>Contact</code>, and so on) of which they form a part.
 * <br/><br/>
 * The values stored in fields are of five possible data types:
 * <br/><br/>
 * <ul>
 *  <li /><code>String</code>
 *  <li /><code>byte[]</code>
 *  <li /><code>Date</code> - stored as <code>long</code> values
 *  <li /><code>int</code>
 *  <li /><code>boolean</code>
 * </ul>
 * <br/><br/>
 * The methods in this interface provide a means to access and modify field values and return the data type 
 * of a field. 
 * 
 */
public interface PIMItem {
	/**
	 * There are no attributes for the data.
	 */
	public static final int ATTR_NONE = 0x0;
	
	/**
	 * The returned data type is binary.
	 */
	public static final int BINARY = 0x0;
	
	/**
	 * The returned data type is boolean.
	 */
	public static final int BOOLEAN = 0x1;

	/**
	 * The returned data type is date.
	 */
	public static final int DATE = 0x2;
	
	/**
	 * The returned data type is integer.
	 */
	public static final int INT = 0x3;
	
	/**
	 * The returned data type is string.
	 */
	public static final int STRING = 0x4;
	
	/**
	 * The returned data type is string array.
	 */
	public static final int STRING_ARRAY = 0x5;
	
	/**
	 * Adds a PIM field of binary type.
	 * 
	 * @param id identifier of the PIM field.
	 * @param attributes field attributes. bit field ( bitwise OR'ed ) using the constant values 
	 * defined in {@link #ATTR_NONE ATTR_NONE}.
	 * @param data binary data to be added.
	 * @param offset byte array offset.
	 * @param length byte array length.
	 */
	void addBinary(int id, int attributes, byte[] data, int offset, int length);
	
	/**
	 * Adds a PIM field of boolean type.
	 * 
	 * @param id identifier of the PIM field.
	 * @param attributes field attributes. bit field ( bitwise OR'ed ) using the constant values 
	 * defined in {@link #ATTR_NONE ATTR_NONE}.
	 * @param value the boolean value.
	 */
	void addBoolean(int id, int attributes, boolean value);
	
	/**
	 * Adds a PIM field of the date type.
	 * 
	 * @param id identifier of the PIM field.
	 * @param attributes field attributes. bit field ( bitwise OR'ed ) using the constant values 
	 * defined in {@link #ATTR_NONE ATTR_NONE}.
	 * @param date the new date to add.
	 */
	void addDate(int id, int attributes, long date);
	
	/**
	 * Adds a PIM field of integer type.
	 * 
	 * @param id identifier of the PIM field.
	 * @param attributes field attributes. bit field ( bitwise OR'ed ) using the constant values 
	 * defined in {@link #ATTR_NONE ATTR_NONE}.
	 * @param value the integer value.
	 */
	void addInt(int id, int attributes, int value);
	
	/**
	 * Adds a PIM field of string type.
	 * 
	 * @param id identifier of the PIM field.
	 * @param attributes field attributes. bit field ( bitwise OR'ed ) using the constant values 
	 * defined in {@link #ATTR_NONE ATTR_NONE}.
	 * @param value the string value.
	 */
	void addString(int id, int attributes, String value);
	
	/**
	 * Adds a PIM field of string array type.
	 * 
	 * @param id identifier of the PIM field.
	 * @param attributes field attributes. bit field ( bitwise OR'ed ) using the constant values 
	 * defined in {@link #ATTR_NONE ATTR_NONE}.
	 * @param value string array values.
	 */
	void addStringArray(int id, int attributes, String[] value);
	
	/**
	 * Adds the PIM data item to a category.
	 * 
	 * @param category category name.
	 * @throws Exception catches {@link com.nokia.mid.pim.NoSuchPIMFieldException NoSuchPIMFieldException}, 
	 * {@link com.nokia.mid.pim.PIMException PIMException}, and others.
	 */
	void addToCategory(String category) throws Exception;
	
	/**
	 * Commits all changes made to the PIMItem.
	 * 
	 * @throws Exception catches {@link com.nokia.mid.pim.PIMException PIMException}, {@link java.io.IOException IOException}, and others.
	 */
	void commit() throws Exception;

	/**
	 * Counts how many values of a field currently exist in a PIMItem.
	 * 
	 * @param id identifier of the PIM field.
	 * @return the number of values for the specified field in this item.
	 */
	int countValues(int id);

	/**
	 * Returns the type-specific attributes for a field.
	 * 
	 * @param id identifier of the PIM field.
	 * @param index index number of the field.
	 * @return the list of attributes associated with the specified field.
	 */
	int getAttributes(int id, int index);

	/**
	 * Returns a byte array of binary data.
	 * 
	 * @param id identifier of the PIM field.
	 * @param index index number of the field.
	 * @return the stored byte array of the field.
	 */
	byte[] getBinary(int id, int index);

	/**
	 * Returns a boolean for the specified field.
	 * 
	 * @param id identifier of the PIM field.
	 * @param index index number of the field.
	 * @return the boolean value of a given field.
	 */
	boolean getBoolean(int id, int index);

	/**
	 * Returns a String array of categories in which the PIM data item exists.
	 * 
	 * @return catenories for this PIM data item.
	 */
	String[] getCategories();

	/**
	 * Retrieves a date field.
	 * 
	 * @param id identifier of the PIM field.
	 * @param index index number of the field.
	 * @return the date stored in the specified field expressed as long.
	 */
	long getDate(int id, int index);

	/**
	 * Gets the list of field identifiers in this item which have values.
	 * 
	 * @return integer array of fields this item has values set for.
	 */
	int[] getFields();

	/**
	 * Retrieves an integer field.
	 * 
	 * @param id identifier of the PIM field.
	 * @param index index of the field.
	 * @return the stored integer value of a given field.
	 */
	int getInt(int id, int index);

	/**
	 * Gets the device implementation counterpart of this {@link PIMItem}
	 * @return the object representing the device native of this {@link PIMItem}
	 */
	Object getNative();

	/**
	 * Gets the list to which this item belongs.
	 * 
	 * @return {@link PIMList} to which this item belongs.
	 */
	PIMList getPIMList();

	/**
	 * Returns a string for the field.
	 * 
	 * @param id identifier of the PIM field.
	 * @param index index of the field.
	 * @return the string value of a given field.
	 */
	String getString(int id, int index);

	/**
	 * Returns a string array for the field.
	 * 
	 * @param id identifier of the PIM field.
	 * @param index index of the field.
	 * @return the values of the specified field.
	 */
	String[] getStringArray(int id, int index);

	/**
	 * Indicates whether any data in this PIMItem instance has been modified since this object was created, 
	 * since the last {@link com.nokia.mid.pim.PIMList#importPIMItem PIMList.importPIMItem()} on this object, 
	 * or since the last time {@link #commit() commit()} was called on this object, whichever is most recent.
	 * 
	 * @return <code>true</code> when data has been modified; returns
	 * <code>false</code> when data has not been modified.
	 */
	boolean isModified();

	/**
	 * Checks the maximum values a field can hold.
	 * 
	 * @return the value that corresponds to the maximum number of categories this item can be added to.
	 */
	int maxCategories();

	/**
	 * Removes a data item from categories in which the PIM data item exists.
	 * 
	 * @param category category name.
	 */
	void removeFromCategory(String category);

	/**
	 * Removes all values for the specified field. 
	 * 
	 * @param id identifier of the PIM field.
	 * @param index index number of the field.
	 */
	void removeValue(int id, int index);

	/**
	 * Sets the binary field.
	 * 
	 * @param id identifier of the PIM field.
	 * @param index index number of the field.
	 * @param attribute the attibute of the field.
	 * @param data the binary data to use.
	 * @param offset the offset within the specified data array to set.
	 * @param length the length of the data array.
	 * @throws NullPointerException if data parameter is <code>null</code>
	 * @throws IllegalArgumentException when the offset or logical length is negative, 
	 * when the offset plus the logical length is greater than the size of the data, or when a 
	 * logical length of the array is not a multiple of the string array element size.
	 */
	void setBinary(int id, int index, int attribute, byte[] data, int offset, int length);

	/**
	 * Sets the attribute and value of a boolean.
	 * 
	 * @param id identifier of the PIM field.
	 * @param index index number of the field.
	 * @param attribute the attibute of the field.
	 * @param value the boolean value to set.
	 * @throws IllegalArgumentException when the attribute value is not supported.
	 */
	void setBoolean(int id, int index, int attribute, boolean value);
	
	/**
	 * Sets the new date field.
	 * 
	 * @param id identifier of the PIM field.
	 * @param index index number of the field.
	 * @param attribute the attibute of the field.
	 * @param date the new date value.
	 * @throws IllegalArgumentException when the attribute value is not supported.
	 */
	void setDate(int id, int index, int attribute, long date);
	
	/**
	 * Sets the attribute and value of a integer.
	 * 
	 * @param id identifier of the PIM field.
	 * @param index index number of the field.
	 * @param attribute the attibute of the field.
	 * @param value the integer value to set.
	 * @throws IllegalArgumentException when the attribute value is not supported.
	 */
	void setInt(int id, int index, int attribute, int value);

	/**
	 * Sets the value and the attribute of a String.
	 * 
	 * @param id identifier of the PIM field.
	 * @param index index number of the field.
	 * @param attribute the attibute of the field.
	 * @param str the new string value.
	 * @throws IllegalArgumentException when the attribute value is not supported.
	 */
	void setString(int id, int index, int attribute, String str);

	/**
	 * Sets the attribute and value of a String array.
	 * 
	 * @param id identifier of the PIM field.
	 * @param index index number of the field.
	 * @param attributes the attibute of the field.
	 * @param strArray the new string array.
	 * @throws NullPointerException if strArray parameter is <code>null</code>.
	 * @throws IllegalArgumentException when the offset or logical length is negative, when the 
	 * offset plus the logical length is greater than the size of the data, or when a logical length 
	 * of the array is not a multiple of the string array element size.
	 */
	void setStringArray(int id, int index, int attributes, String[] strArray);
}
