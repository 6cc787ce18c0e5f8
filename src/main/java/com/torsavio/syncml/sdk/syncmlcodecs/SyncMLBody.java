/*
 * Models the SyncML SyncBody element as a command container that also holds a status and a
 * final-message flag. addElement accepts only commands that implement VisitableElement, so any
 * child added through this method can be passed to a visitor.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

/**
 * SyncML Body command element.
 */
public class SyncMLBody extends SyncMLCommand
{
	private SyncMLStatus status;
	private boolean finalMsg;

	/**
	 * Element name specific.
	 */
	public String name()
	{
		return "SyncBody";
	}

	public SyncMLStatus getStatus()
	{
		return status;
	}

	public void setStatus(SyncMLStatus pStatus)
	{
		status = pStatus;
	}

	public boolean isFinalMsg()
	{
		return finalMsg;
	}

	public void setFinalMsg(boolean pFinalMsg)
	{
		finalMsg = pFinalMsg;
	}

	public void addElement(SyncMLCommand pElement)
	{
		// The check runs before the superclass adds anything, so a rejected element is never
		// stored.
		if (!(pElement instanceof VisitableElement))
		{
			throw new IllegalArgumentException("element should implement VisitableElement interface");
		}
		super.addElement(pElement);
	}

	public int hashCode()
	{
		final int prime = 31;
		int result = super.hashCode();
		// The values 1231 and 1237 stand for true and false, the same numbers that
		// Boolean.hashCode uses.
		result = prime * result + (finalMsg ? 1231 : 1237);
		result = prime * result + ((status == null) ? 0 : status.hashCode());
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
		// Compared after the superclass state and the exact class match; a null status equals only
		// another null status.
		SyncMLBody other = (SyncMLBody) obj;
		if (finalMsg != other.finalMsg)
		{
			return false;
		}
		if (status == null)
		{
			if (other.status != null)
			{
				return false;
			}
		}
		else if (!status.equals(other.status))
		{
			return false;
		}
		return true;
	}
}
