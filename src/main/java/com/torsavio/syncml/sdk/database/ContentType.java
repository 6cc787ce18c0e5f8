/*
 * Describes one content format a database can hold as a MIME type, a version and a preferred flag,
 * and names constants for the type/version pairs declared here. Instances are immutable and
 * compare by value, so they work as keys in hashed collections.
 */
package com.torsavio.syncml.sdk.database;

public final class ContentType {
	/**
	 * Each *_TYPE constant pairs with the *_VERSION constant below it; the constructor never
	 * checks that an instance uses a matching pair.
	 */
	public static final String VCARD_TYPE = "text/x-vcard";
	public static final String VCARD_VERSION = "2.1";	
	public static final String VNOTE_TYPE = "text/x-vnote";
	public static final String VNOTE_VERSION = "1.1";	
	public static final String VCAL_TYPE = "text/x-vcalendar";
	public static final String VCAL_VERSION = "1.0";
	public static final String FOLDER_TYPE = "application/vnd.omads-folder+xml";
	public static final String FOLDER_VERSION = "1.2";
	public static final String FILE_TYPE = "application/vnd.omads-file+wbxml";
	public static final String FILE_VERSION = "1.2";
	public static final String VCONTGROUP_TYPE = "text/x-f1-mobilecontactgroup";
	public static final String VCONTGROUP_VERSION = "1.0";
	public static final String MESSAGE_TYPE = "text/x-f1-sms";
	public static final String MESSAGE_VERSION = "1.0";
	
	private final String type;
	
	private final String version;
	
	private final boolean preferred;

	public ContentType(String type, String version, boolean preferred) {
		this.type = type;
		this.version = version;
		this.preferred = preferred;
	}
	
	public String getType() {
		return this.type;
	}
	
	public String getVersion() {
		return this.version;
	}
	
	public boolean isPreferred() {
		return this.preferred;
	}
	
	/**
	 * Mixes in the same three fields that equals compares and treats null as 0; for preferred true
	 * with null type and version the hash is (31+1231)*31*31 = 1212782.
	 */
	public int hashCode() {
		int hash = 31 + (this.preferred ? 1231 : 1237);
		hash = hash * 31 + (this.type == null ? 0 : this.type.hashCode());
		hash = hash * 31 + (this.version == null ? 0 : this.version.hashCode());
		
		return hash;
	}
	
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (this.getClass() != obj.getClass())
			return false;
		final ContentType other = (ContentType) obj;
		// The preferred flag takes part in equality, so the same type and version with different
		// preferred flags are unequal.
		if (this.preferred != other.preferred)
			return false;
		if (this.type == null) {
			if (other.type != null)
				return false;
		} else if (!this.type.equals(other.type))
			return false;
		if (this.version == null) {
			if (other.version != null)
				return false;
		} else if (!this.version.equals(other.version))
			return false;
		return true;
	}
}
