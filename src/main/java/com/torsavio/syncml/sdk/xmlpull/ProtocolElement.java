/*
 * Holds one protocol element's id, one-byte code, tag name, name-space number and boolean-tag
 * flag. All are fixed by the constructor.
 */
package com.torsavio.syncml.sdk.xmlpull;

public final class ProtocolElement {
	protected int id;
	protected byte code, ns;
	protected String name;
	protected boolean bool;

	public ProtocolElement(int id, int code, String name, int ns){
		this(id, code, name, ns, false);
	}

	public ProtocolElement(int id, int code, String name, int ns, boolean bool) {
		this.id=id;
		// Values above 127 wrap, so 0x85 is stored as -123.
		this.code=(byte)code;
		this.ns=(byte)ns;
		this.name=name;
		this.bool=bool;
	}
	
	public boolean isBool() {
		return bool;
	}
	
	public byte getCode() {
		return code;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public byte getNs() {
		return ns;
	}
}
