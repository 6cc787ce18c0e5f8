package com.torsavio.syncml.sdk.syncmlcodecs;

import java.util.Vector;

/**
 * Base of every SyncML element: the command id, the source and target LocURIs, the data (for
 * example an Alert or Status code as a decimal string), the NoResp flag and the child elements.
 */
public abstract class SyncMLCommand
{
	private int id;
	private String source;
	private String target;
	private String data;
	private boolean noResponse;
	/**
	 * Never null. getElements returns this vector itself, so callers may change it in place.
	 */
	private final Vector elements = new Vector();

	/**
	 * Element name specific.
	 */
	public abstract String name();

	public int getId()
	{
		return id;
	}

	public void setId(int pId)
	{
		id = pId;
	}

	public String getSource()
	{
		return source;
	}

	public void setSource(String pSource)
	{
		source = pSource;
	}

	public String getTarget()
	{
		return target;
	}

	public void setTarget(String pTarget)
	{
		target = pTarget;
	}

	public String getData()
	{
		return data;
	}

	public void setData(String pData)
	{
		data = pData;
	}

	public boolean getNoResponse()
	{
		return noResponse;
	}

	public void setNoResponse(boolean pNoResponse)
	{
		noResponse = pNoResponse;
	}

	/**
	 * Returns the live vector of child elements, never null.
	 */
	public Vector getElements()
	{
		return elements;
	}

	/**
	 * Appends a child element. Subclasses may check the element and then call this.
	 */
	public void addElement(SyncMLCommand pElement)
	{
		elements.addElement(pElement);
	}

	/**
	 * Covers every field, the children included (in order). Subclasses add their own fields to
	 * this value.
	 */
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((data == null) ? 0 : data.hashCode());
		result = prime * result + elements.hashCode();
		result = prime * result + id;
		result = prime * result + (noResponse ? 1231 : 1237);
		result = prime * result + ((source == null) ? 0 : source.hashCode());
		result = prime * result + ((target == null) ? 0 : target.hashCode());
		return result;
	}

	/**
	 * Two commands are equal when they are of the same class and all fields and children are
	 * equal. Subclasses call this first and then compare their own fields.
	 */
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (getClass() != obj.getClass())
		{
			return false;
		}
		SyncMLCommand other = (SyncMLCommand) obj;
		if (data == null)
		{
			if (other.data != null)
			{
				return false;
			}
		}
		else if (!data.equals(other.data))
		{
			return false;
		}
		if (!elements.equals(other.elements))
		{
			return false;
		}
		if (id != other.id)
		{
			return false;
		}
		if (noResponse != other.noResponse)
		{
			return false;
		}
		if (source == null)
		{
			if (other.source != null)
			{
				return false;
			}
		}
		else if (!source.equals(other.source))
		{
			return false;
		}
		if (target == null)
		{
			if (other.target != null)
			{
				return false;
			}
		}
		else if (!target.equals(other.target))
		{
			return false;
		}
		return true;
	}
}
