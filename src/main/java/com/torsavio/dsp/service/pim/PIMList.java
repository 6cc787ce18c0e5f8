package com.torsavio.dsp.service.pim;

import java.util.Enumeration;

/**
 * The PIMList class forms the basis of access to the device PIM data items such as ToDo, Contact or Event items. 
 * This class stores all the necessary data that is defining the characteristics of each PIM data item type.
 * <br/><br/>
 * The way to have access to the device PIM data items is to use the {@link PIMService#openPIMList PIMService.openPIMList()}
 */
public interface PIMList {
	/**
	 * The contact list type.
	 */
	public static final int CONTACT_LIST = 0x1;
	
	/**
	 * The date list type.
	 */
	public static final int EVENT_LIST = 0x2;
	
	/**
	 * The read only mode
	 */
	public static final int READ_ONLY = 0x1;
	
	/**
	 * The read write mode.
	 */
	public static final int READ_WRITE = 0x3;
	
	/**
	 * The todo list type.
	 */
	public static final int TODO_LIST = 0x3;
	
	/**
	 * The write only mode.
	 */
	public static final int WRITE_ONLY = 0x2;

	/**
	 * Adds a new category to the list of categories.
	 * 
	 * @param category category name.
	 * @throws Exception when a specific <code>PIMItem</code> field value does not exist or is not 
	 * listed in the PIMItem definition, when an attempt is made to modify a closed PIM list instance, 
	 * and when the category limit is reached.
	 */
	void addCategory(String category) throws Exception;

	/**
	 * Closes this {@link PIMList} instance. Once this method has been called, further use of this list is impossible.
	 * <br/><br/>
	 * Possible {@link java.lang.OutOfMemoryError OutOfMemoryError} may occur if resources are not closed. 
	 * The <code>close</code> method makes sure that resources are cleaned up.
	 * 
	 * @throws Exception when an attempt is made to close an already closed PIM list instance.
	 */
	void close() throws Exception;

	/**
	 * Creates a new empty {@link PIMItem} instance. This instance can be used to create new entries in a list, 
	 * using the {@link PIMItem#commit commit()} method. 
	 * 
	 * @return The newly created PIM data item.
	 */
	PIMItem createItem();

	/**
	 * Deletes a category from the list of categories.
	 * 
	 * @param category category name.
	 * @param delete remove flag. If the <code>delete</code> parameter is set to <code>true</code>, all items in 
	 * the category will be deleted. If the <code>delete</code> parameter is set to <code>false</code>, 
	 * the category is removed only from items in the category and no items are deleted.
	 * @throws Exception when a specific PIMItem field value does not exist or is not listed in the 
	 * PIMItem definition, when an attempt is made to modify a closed PIM list instance, when no such PIMITem 
	 * (or category name) exists, and when the category parameter contains a category that cannot be deleted.
	 */
	void deleteCategory(String category, boolean delete) throws Exception;
	
	/**
	 * Returns the user-readable label for element elem of field id, as getFieldLabel does for a
	 * whole field.
	 */
	String getArrayElementLabel(int id, int elem);
	
	/**
	 * Returns the user-readable label describing an attribute.
	 * 
	 * @param attr the integer description of the attribute.
	 * @return text describing the attribute.
	 * @throws IllegalArgumentException when the attribute is not programmed correctly.
	 */
	String getAttributeLabel(int attr);

	/**
	 * Returns an array of categories.
	 * 
	 * @return the category array in the PIM list.
	 * @throws Exception when the data type is not string.
	 */
	String[] getCategories() throws Exception;

	/**
	 * Returns the data type of the identified field. This method returns the <code>PIMItem</code> data 
	 * types, such as {@link PIMItem#BINARY PIMItem.BINARY}, {@link PIMItem#BOOLEAN  PIMItem.BOOLEAN}, and others.
	 * 
	 * @param id identifier of the PIM field.
	 * @return the integer value identifying the datat type of the specified field.
	 * @throws IllegalArgumentException when the field ID is not configured.
	 */
	int getFieldDataType(int id);

	/**
	 * Returns a user-readable label describing the field.
	 * 
	 * @param id identifier of the PIM field.
	 * @return user-readable text label describing the field.
	 * @throws IllegalArgumentException when the field id is not defined in 
	 * {@link com.nokia.mid.pim.contact.Contact Contact} or any other PIM field interface.
	 */
	String getFieldLabel(int id);

	/**
	 * Returns the name of this PIMList instance.
	 * 
	 * @return this PIMList name.
	 */
	String getName();

	/**
	 * Returns an array with all settings for a string array.
	 * 
	 * In case the field is empty (with no values), the method returns <code>null</code>.
	 * 
	 * @param id identifier of the PIM field.
	 * @return if at least one value is set then the array has the same size as 
	 * {@link #stringArraySize stringArraySize()}, with each array element having the same status value as 
	 * {@link PIMItem#STRING PIMItem.STRING} has for String type of fields; otherwise <code>null</code>.
	 * @throws IllegalArgumentException when the id parameter is not specified properly.
	 */
	int[] getSupportedArrayElements(int id);

	/**
	 * Returns a list of supported attributes for a field. 
	 * 
	 * The client should use this information to determine the attributes for each field. In case an 
	 * attribute has no meaningful value for a field, the {@link PIMItem#ATTR_NONE PIMItem.ATTR_NONE}must be set.
	 * 
	 * @param id identifier of the PIM field.
	 * @return the array containing the supported attributes.
	 * @throws IllegalArgumentException when a field is not set properly.
	 */ 
	int[] getSupportedAttributes(int id);

	/**
	 * Creates and returns an array of valid field identifiers.
	 * 
	 * @return the non-negative field identifiers of possible fields.
	 */
	int[] getSupportedFields();

	/**
	 * Returns <code>true</code> if the field is a member of the category; returns <code>false</code> if 
	 * the field is not a member of the category.
	 * 
	 * @param category the category name.
	 * @return <code>true</code> if category already exitsts; <code>false</code> if a new category is required.
	 * @throws Exception when the category was not opened.
	 */
	boolean isCategory(String category) throws Exception;

	/**
	 * Checks, if an array element is supported.
	 * 
	 * @param id identifier of the PIM field.
	 * @param index the index of the array element.
	 * @return <code>true</code> when the element is supported; otherwise <code>false</code>.
	 * @throws IllegalArgumentException when:
	 * <br/><br/>
	 * <ul>
	 *  <li /> the id parameter is not specified properly;
	 *  <li /> if id refers to the single-valued string field (such as 
	 *  {@link com.nokia.mid.pim.contact.Contact#FORMATTED_NAME Contact.FORMATTED_NAME}  or 
	 *  {@link com.nokia.mid.pim.event.Event#NOTE Event.NOTE});
	 *  <li /> the index parameter is less than zero or greater or equal to 
	 *  {@link #stringArraySize stringArraySize(id)}.
	 * </ul>
	 */
	boolean isSupportedArrayElement(int id, int index);

	/**
	 * Checks if a specific attribute is supported.
	 * 
	 * @param id identifier of the PIM field.
	 * @param attribute attributes of the field.
	 * @return when the field is supported it returns <code>true</code>, otherwise it is <code>false</code>.
	 * @throws IllegalArgumentException when the id parameter is not specified properly.
	 */
	boolean isSupportedAttribute(int id, int attribute);

	/**
	 * Checks if a field is supported or not.
	 * 
	 * @param id identifier of the PIM field.
	 * @return when the field is supported it returns <code>true</code>; otherwise it returns <code>false</code>.
	 */
	boolean isSupportedField(int id);

	/**
	 * Enumerates all PIM items in the list.
	 * 
	 * @return Enumeration of all PIM items on the list.
	 * @throws Exception <code>SecurityException</code> is thrown if the caller does not have read 
	 * permission for this list.
	 */
	Enumeration items() throws Exception;

	/**
	 * Enumerates all matching PIMItem instances in this list
	 * @param matchingItem the matching PIM item
	 * @return enumeration of matching items
	 */
	Enumeration items(PIMItem matchingItem) throws Exception;
	
	/**
	 * Enumerates all PIM items that belong to a specific category.
	 * 
	 * @param category name of the category.
	 * @return Enumeration of all PIM items owned by the specified category, if any.
	 * @throws Exception when a category is not a valid category in this list.
	 */
	Enumeration items(String category) throws Exception;

	/**
	 * Checks the maximum number of values a field can hold. 
	 * 
	 * <code>Integer.MAX_VALUE</code> (<code>0x7fffffff</code>) is returned whenever fields hold 
	 * an unlimited number of values.
	 * 
	 * @param id identifier of the PIM field.
	 * @return the value corresponds to the maximum number of duplicated fields allowed in this PIM list.
	 */
	int maxValues(int id);

	/**
	 * Returns the maximum number of categories to which a PIMItem can be added.
	 * 
	 * <code>Integer.MAX_VALUE</code> (<code>0x7fffffff</code>) is returned whenever categories hold 
	 * an unlimited number of items.
	 * 
	 * @return an integer of the maximum number of categories to which a PIMItem can belong.
	 */
	int maxCategories();

	/**
	 * Removes an item from the database. 
	 * 
	 * @param item the item to be removed.
	 * @throws Exception when the data item does not exist.
	 */
	void removeItem(PIMItem item) throws Exception;

	/**
	 * Changes an existing category name.
	 * 
	 * @param currentCategory the current category name.
	 * @param newCategory the new category name.
	 * @throws Exception when the data type is not string.
	 */
	void renameCategory(String currentCategory, String newCategory) throws Exception;
	
	/**
	 * The preferred number of elements in the specified string array field.
	 * 
	 * @param id identifier of the PIM field. If the PIM field is not supported or is not the instance of 
	 * a string array field, the size of zero is returned.
	 * @return the integer value corresponding to the preferred number of array elements in the string 
	 * array field with the specified id.
	 */
	int stringArraySize(int id);
}
