/*
 * Holds a SyncML Alert command's anchors, maximum object size and extended meta information on top
 * of what SyncMLCommand keeps. Equality and the hash code build on the superclass results and add
 * these four fields.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

import java.io.IOException;

/**
 * SyncML Alert command element.
 */

public class SyncMLAlert extends SyncMLCommand implements VisitableElement
{
	private String emi; // extended Meta Information
	private String lastAnchor;
	private String nextAnchor;
	/**
	 * Stays 0 until it is set.
	 */
	private int maxObjSize;

	/**
	 * Element name specific.
	 */
	public String name()
	{
		return "Alert";
	}

	public String getLastAnchor()
	{
		return lastAnchor;
	}

	public void setLastAnchor(String pLastAnchor)
	{
		lastAnchor = pLastAnchor;
	}

	public String getNextAnchor()
	{
		return nextAnchor;
	}

	public void setNextAnchor(String pNextAnchor)
	{
		nextAnchor = pNextAnchor;
	}

	public int getMaxObjSize()
	{
		return maxObjSize;
	}

	public void setMaxObjSize(int pMaxObjSize)
	{
		maxObjSize = pMaxObjSize;
	}

	/*
	 * (non-Javadoc)
	 * @see com.torsavio.syncml.sdk.syncmlcodecs.VisitableElement#accept(com.torsavio.syncml.sdk.syncmlcodecs.Visitor)
	 */
	public void accept(Visitor pVisitor) throws IOException
	{
		// Double dispatch: the static type of this selects the visitor's SyncMLAlert overload.
		pVisitor.processElement(this);
	}

	public String getEmi()
	{
		return emi;
	}

	public void setEmi(String pEmi)
	{
		emi = pEmi;
	}

	public int hashCode()
	{
		final int prime = 31;
		// Starts from the superclass hash and folds in each field with a multiplier of 31, using 0
		// for a null string.
		int result = super.hashCode();
		result = prime * result + ((emi == null) ? 0 : emi.hashCode());
		result = prime * result + ((lastAnchor == null) ? 0 : lastAnchor.hashCode());
		result = prime * result + maxObjSize;
		result = prime * result + ((nextAnchor == null) ? 0 : nextAnchor.hashCode());
		return result;
	}

	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		// Inherited state is checked first. The exact class test then means that an instance of a
		// subclass never equals a plain SyncMLAlert.
		if (!super.equals(obj))
		{
			return false;
		}
		if (getClass() != obj.getClass())
		{
			return false;
		}
		SyncMLAlert other = (SyncMLAlert) obj;
		// Two nulls count as equal; otherwise String.equals decides.
		if (emi == null)
		{
			if (other.emi != null)
			{
				return false;
			}
		}
		else if (!emi.equals(other.emi))
		{
			return false;
		}
		if (lastAnchor == null)
		{
			if (other.lastAnchor != null)
			{
				return false;
			}
		}
		else if (!lastAnchor.equals(other.lastAnchor))
		{
			return false;
		}
		if (maxObjSize != other.maxObjSize)
		{
			return false;
		}
		if (nextAnchor == null)
		{
			if (other.nextAnchor != null)
			{
				return false;
			}
		}
		else if (!nextAnchor.equals(other.nextAnchor))
		{
			return false;
		}
		return true;
	}
}
