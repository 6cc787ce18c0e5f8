package com.torsavio.dsp.service.pim;

/**
 * The <code>PIMService</code> class represents the entry point to the PIM package user interface.
 * <br/><br/>
 * The main purpose of this class is to provide access to a PIM list.
 */
public interface PIMService {
	/**
	 * Retrieves the list names supported by this PIM implementation for a particular PIM list type.
	 * 
	 * @param pimListType the type of PIM list.
	 * @return the names of the supported PIM lists for the specified PIM list type. Return null if the 
	 * specified PIM list type is not supported.
	 */
	String[] listPIMLists(int pimListType);

	/**
	 * Opens a PIM list.
	 * 
	 * @param mode the access mode in which to open the PIM list. Must be {@link PIMList#READ_ONLY PIMList.READ_ONLY},  
	 * {@link PIMList#WRITE_ONLY PIMList.WRITE_ONLY} or {@link PIMList#READ_WRITE PIMList.READ_WRITE}.
	 * @param pimListType the PIM list type.
	 * @return the PIMList instance of the opened PIM list.
	 * @throws Exception when the openPIMList() is called with a non-existing PIM list or when the mode is not one of 
	 * {@link PIMList#READ_ONLY PIMList.READ_ONLY}, {@link PIMList#WRITE_ONLY PIMList.WRITE_ONLY} or 
	 * {@link PIMList#READ_WRITE PIMList.READ_WRITE}.
	 */
	PIMList openPIMList(int mode, int pimListType) throws Exception;
	
	/**
	 * Opens a PIM list by name. 
	 * <br/><br/>
	 * Open an existing, named list of the given type, either in read-only, write-only, or read-write mode.
	 * 
	 * @param mode the access mode in which to open the PIM list.
	 * @param pimListType the PIM list type.
	 * @param listName name of the list to be opened.
	 * @return the PIMList instance of the opened PIM list.
	 * @throws Exception when the openPIMList() is called with a non-existing PIM list or when the mode is not one of 
	 * {@link PIMList#READ_ONLY PIMList.READ_ONLY}, {@link PIMList#WRITE_ONLY PIMList.WRITE_ONLY} or 
	 * {@link PIMList#READ_WRITE PIMList.READ_WRITE}.
	 */
	PIMList openPIMList(int mode, int pimListType, String listName) throws Exception;
}
