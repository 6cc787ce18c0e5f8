/*
 * Describes one data store in SyncML device information: its supported fields, its accepted
 * content types, and whether it supports field-level changes and hierarchy. The Hashtable and the
 * Vector are kept by reference, so later changes the caller makes to them show through the
 * getters, equals and hashCode. Equality and the hash add these four members to the superclass
 * results.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

import java.util.Hashtable;
import java.util.Vector;

/**
 * SyncML DevInfo datastore element.
 */
public class SyncMLDevInfoDatastore extends SyncMLCommand
{
	/**
	 * Stored exactly as given, with no copy; it is null until set.
	 */
	private Hashtable supportedFields;
	private Vector contentTypes;
	/**
	 * Read and written through supportsFieldLevel and setSupportsFieldLevel.
	 */
	private boolean fieldLevel ; 
	private boolean supportsHierachy;

	/**
	 * Element name specific.
	 */
	public String name()
	{
		return "DataStore";
	}

	public Hashtable getSupportedFields()
	{
		return supportedFields;
	}

	public void setSupportedFields(Hashtable pSupportedFields)
	{
		supportedFields = pSupportedFields;
	}

	
	public void setContentTypes(Vector pContentTypes)
	{
		contentTypes = pContentTypes;
	}

	public Vector getContentTypes()
	{
		return contentTypes;
	}

	public void setSupportsHierachy(boolean pHW)
	{
		this.supportsHierachy = pHW;
	}
	
	public boolean supportsHierachy(){
		return this.supportsHierachy;
	}

	public int hashCode()
	{
		final int prime = 31;
		int result = super.hashCode();
		// Vector and Hashtable hash by content, so two stores with equal collections contribute
		// the same value here.
		result = prime * result + ((contentTypes == null) ? 0 : contentTypes.hashCode());
		result = prime * result + (fieldLevel ? 1231 : 1237);
		result = prime * result + ((supportedFields == null) ? 0 : supportedFields.hashCode());
		result = prime * result + (supportsHierachy ? 1231 : 1237);
		return result;
	}

	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (!super.equals(obj))
		{
			return false;
		}
		if (getClass() != obj.getClass())
		{
			return false;
		}
		SyncMLDevInfoDatastore other = (SyncMLDevInfoDatastore) obj;
		// The collections compare by content through Vector.equals and Hashtable.equals, and two
		// nulls match.
		if (contentTypes == null)
		{
			if (other.contentTypes != null)
			{
				return false;
			}
		}
		else if (!contentTypes.equals(other.contentTypes))
		{
			return false;
		}
		if (fieldLevel != other.fieldLevel)
		{
			return false;
		}
		if (supportedFields == null)
		{
			if (other.supportedFields != null)
			{
				return false;
			}
		}
		else if (!supportedFields.equals(other.supportedFields))
		{
			return false;
		}
		// Booleans compare directly; the hierarchy flag defaults to false until
		// setSupportsHierachy is called.
		if (supportsHierachy != other.supportsHierachy)
		{
			return false;
		}
		return true;
	}

	public boolean supportsFieldLevel() {
		return this.fieldLevel;
	}

	public void setSupportsFieldLevel(boolean fFieldLevel) {
		this.fieldLevel = fFieldLevel;
		
	}
}
