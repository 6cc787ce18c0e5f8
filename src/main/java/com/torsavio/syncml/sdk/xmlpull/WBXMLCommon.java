/*
 * Gives subclasses the WBXML token values, the content flag bit, integer-encoding masks and the
 * element map.
 */
package com.torsavio.syncml.sdk.xmlpull;

abstract class WBXMLCommon {
	/**
	 * 0x40 is set on a tag byte when the element has content, as WBXML specifies.
	 */
	protected static final int FLAG_TAG_HASCONTENT=64;

	protected static final int TOKEN_CP_SWITCH=0x00;
	protected static final int TOKEN_END=0x01;
	protected static final int TOKEN_STR_I=0x03;
	protected static final int TOKEN_LITERAL=0x04;
	protected static final int TOKEN_STR_T=0x83;
	protected static final int TOKEN_OPAQUE=0xc3;
	
	// bit groups of an int, highest first, for multi-byte integer encoding
	protected static final int[] INT_MASKS={0xf0000000, 0x0fe00000, 0x001fc000, 0x00003f80, 0x0000007f};
	
	/**
	 * Resolves element tag names and codes per name space.
	 */
	protected ElementsMap tagsMap;
	
}
