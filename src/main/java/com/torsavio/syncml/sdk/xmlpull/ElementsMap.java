/*
 * Keeps lookup tables that translate SyncML protocol elements between numeric id, one-byte code
 * and tag name, across three name spaces. Subclasses fill the tables by calling putToMap for each
 * ProtocolElement, so the Hashtable fields must be created before that. Lookups by id choose the
 * name space from the id range. Lookups by code or name take an explicit name-space number.
 * Name-space URIs map to these numbers, and the default URI includes the version field.
 */
package com.torsavio.syncml.sdk.xmlpull;

import java.util.Hashtable;

public abstract class ElementsMap {
	public static final int NS_DEFAULT=0;
	public static final int NS_METINF=1;
	public static final int NS_DEVINF=2;
	
	protected int version;
	
	protected Hashtable mappingDefaultId,	mappingMetinfId, mappingDevinfId;
	protected Hashtable mappingDefaultName, mappingMetinfName, mappingDevinfName;
	protected Hashtable mappingDefaultCode, mappingMetinfCode, mappingDevinfCode;
	/**
	 * Keys are ns*256+code, and the values are ignored. isBoolTag must build keys the same way as
	 * putToMap.
	 */
	protected Hashtable booleanTags;

	/**
	 * A duplicate id, code or name throws. Any entries put before the duplicate stay in the
	 * tables.
	 */
	protected void putToMap(ProtocolElement element){
		Hashtable tableId, tableName, tableCode;
		
		switch (element.getNs()){
		case NS_DEFAULT: tableId=mappingDefaultId; tableName=mappingDefaultName; tableCode=mappingDefaultCode; break;
		case NS_METINF: tableId=mappingMetinfId; tableName=mappingMetinfName; tableCode=mappingMetinfCode; break;
		case NS_DEVINF: tableId=mappingDevinfId; tableName=mappingDevinfName; tableCode=mappingDevinfCode; break; 
		default: throw new IllegalArgumentException("invalid tag");
		}
		safePut(tableId, new Integer(element.getId()), element);
		safePut(tableCode, new Byte(element.getCode()), element);
		safePut(tableName, element.getName(), element);
		// For example, ns 2 with code 0x0A gives key 2*256+10 = 522.
		if (element.isBool()) booleanTags.put(new Integer(element.getNs()*256+element.getCode()), "");
	}

	protected void safePut(Hashtable table, Object key, ProtocolElement value){
		if (table.containsKey(key)) throw new IllegalArgumentException("table already has key "+key.toString());
		table.put(key, value);
	}
	public int getVersion(){
		return version;
	}
	/**
	 * Ids below 100 belong to the default space, below 200 to metinf, and below 300 to devinf. An
	 * id that is in range but not registered makes get return null, so the call fails with
	 * NullPointerException.
	 */
	public String name(int id) {
		String res;
		if (id<100) res=((ProtocolElement)mappingDefaultId.get(new Integer(id))).getName();
		else
		if (id<200) res=((ProtocolElement)mappingMetinfId.get(new Integer(id))).getName();
		else 
		if (id<300) res=((ProtocolElement)mappingDevinfId.get(new Integer(id))).getName();
		else throw new IllegalArgumentException("invalid tag");
		return res;
	}
	public byte nsId(int id){
		byte res;
		if (id<100) res=((ProtocolElement)mappingDefaultId.get(new Integer(id))).getNs();
		else
		if (id<200) res=((ProtocolElement)mappingMetinfId.get(new Integer(id))).getNs();
		else 
		if (id<300) res=((ProtocolElement)mappingDevinfId.get(new Integer(id))).getNs();
		else throw new IllegalArgumentException("invalid tag");
		return res;
	}
	/**
	 * The default URI carries the version, so version 2 gives "SYNCML:SYNCML1.2".
	 */
	public String nsId2String(byte id) {
		String res;
		switch(id){
		case NS_DEFAULT: res="SYNCML:SYNCML1."+getVersion(); break;
		case NS_METINF: res="syncml:metinf"; break;
		case NS_DEVINF: res="syncml:devinf"; break;
		default: throw new IllegalArgumentException("invalid name space");
		}
		return res;
	}
	public String ns(int id){
		return nsId2String(nsId(id));
	}
	/**
	 * Matching is exact and case-sensitive. The default URI is accepted only with this map's own
	 * version.
	 */
	public byte nsStringToId(String ns) {
		byte res;
		if (ns.equals("SYNCML:SYNCML1."+getVersion())) res=NS_DEFAULT;
		else
		if (ns.equals("syncml:metinf")) res=NS_METINF;
		else 
		if (ns.equals("syncml:devinf")) res=NS_DEVINF;
		else throw new IllegalArgumentException("unknown name space: "+ns);
		return res;
	}
	/**
	 * An unknown name makes get return null and fails with NullPointerException. code2name instead
	 * throws IllegalArgumentException for an unknown code.
	 */
	public byte code(byte ns, String name){
		Hashtable table;
		switch(ns){
		case NS_DEFAULT: table=mappingDefaultName; break;
		case NS_METINF: table=mappingMetinfName; break;
		case NS_DEVINF: table=mappingDevinfName; break;
		default: throw new IllegalArgumentException("invalid name space");
		}
		return ((ProtocolElement)table.get(name)).getCode();
	}
	public String code2name(byte code, byte ns) {
		Hashtable table;
		switch (ns){
		case NS_DEFAULT: table=mappingDefaultCode; break;
		case NS_METINF: table=mappingMetinfCode; break;
		case NS_DEVINF: table=mappingDevinfCode; break; 
		default: throw new IllegalArgumentException("invalid name space");
		}
		ProtocolElement el = (ProtocolElement)table.get(new Byte(code));
		if (el==null) throw new IllegalArgumentException("unknown code [0x"+Integer.toHexString(code)+"] for name space ["+ns+"]");
		return el.getName();
	}
	public boolean isBoolTag(byte code, byte ns){
		return booleanTags.containsKey(new Integer(ns*256+code));
	}
	/**
	 * The name is first turned into a code, so an unknown name fails there instead of returning
	 * false.
	 */
	public boolean isBoolTag(String name, byte ns){
		return booleanTags.containsKey(new Integer(ns*256+code(ns, name)));
	}
}
