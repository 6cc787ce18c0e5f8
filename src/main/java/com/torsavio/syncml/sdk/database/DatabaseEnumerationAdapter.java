/*
 * Lets a plain java.util.Enumeration stand in as a DatabaseEnumeration, casting each element to
 * DatabaseItem.
 */
package com.torsavio.syncml.sdk.database;

import java.util.Enumeration;

public final class DatabaseEnumerationAdapter implements DatabaseEnumeration {
	private final Enumeration enumeration;

	public DatabaseEnumerationAdapter(Enumeration enumeration) {
		this.enumeration = enumeration;
	}

	public boolean hasMoreElements() {
		return this.enumeration.hasMoreElements();
	}

	public DatabaseItem nextElement() {
		// An element of any other type raises ClassCastException here; neither method throws the
		// interface's checked exceptions.
		return (DatabaseItem) this.enumeration.nextElement();
	}
}
