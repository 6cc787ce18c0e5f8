package com.torsavio.syncml.sdk.syncmlcodecs;

import java.io.IOException;

/**
 * SyncML Status element. The inherited data holds the status code as a decimal string; msgRef and
 * cmdRef name the message and command it answers, cmdRef 0 being the header (SyncHdr).
 */
public class SyncMLStatus extends SyncMLCommand implements VisitableElement
{
	private int msgRef;
	private int cmdRef;
	private String cmd;
	private String targetRef;
	private String sourceRef;
	/**
	 * Only set when the server asks for (other) credentials.
	 */
	private SyncMLChal chal;

	/**
	 * Element name specific.
	 */
	public String name()
	{
		return "Status";
	}

	public int getMsgRef()
	{
		return msgRef;
	}

	public void setMsgRef(int pMsgRef)
	{
		msgRef = pMsgRef;
	}

	public int getCmdRef()
	{
		return cmdRef;
	}

	public void setCmdRef(int pCmdRef)
	{
		cmdRef = pCmdRef;
	}

	public String getCmd()
	{
		return cmd;
	}

	public void setCmd(String pCmd)
	{
		cmd = pCmd;
	}

	public String getTargetRef()
	{
		return targetRef;
	}

	public void setTargetRef(String pTargetRef)
	{
		targetRef = pTargetRef;
	}

	public String getSourceRef()
	{
		return sourceRef;
	}

	public void setSourceRef(String pSourceRef)
	{
		sourceRef = pSourceRef;
	}

	public SyncMLChal getChal()
	{
		return chal;
	}

	public void setChal(SyncMLChal pChal)
	{
		chal = pChal;
	}

	/*
	 * (non-Javadoc)
	 * @see com.torsavio.syncml.sdk.syncmlcodecs.VisitableElement#accept(com.torsavio.syncml.sdk.syncmlcodecs.Visitor)
	 */
	public void accept(Visitor pVisitor) throws IOException
	{
		pVisitor.processElement(this);
	}

	/**
	 * Must cover the same fields as equals. A field added to one must be added to the other.
	 */
	public int hashCode()
	{
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((chal == null) ? 0 : chal.hashCode());
		result = prime * result + ((cmd == null) ? 0 : cmd.hashCode());
		result = prime * result + cmdRef;
		result = prime * result + msgRef;
		result = prime * result + ((sourceRef == null) ? 0 : sourceRef.hashCode());
		result = prime * result + ((targetRef == null) ? 0 : targetRef.hashCode());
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
		SyncMLStatus other = (SyncMLStatus) obj;
		if (chal == null)
		{
			if (other.chal != null)
			{
				return false;
			}
		}
		else if (!chal.equals(other.chal))
		{
			return false;
		}
		if (cmd == null)
		{
			if (other.cmd != null)
			{
				return false;
			}
		}
		else if (!cmd.equals(other.cmd))
		{
			return false;
		}
		if (cmdRef != other.cmdRef)
		{
			return false;
		}
		if (msgRef != other.msgRef)
		{
			return false;
		}
		if (sourceRef == null)
		{
			if (other.sourceRef != null)
			{
				return false;
			}
		}
		else if (!sourceRef.equals(other.sourceRef))
		{
			return false;
		}
		if (targetRef == null)
		{
			if (other.targetRef != null)
			{
				return false;
			}
		}
		else if (!targetRef.equals(other.targetRef))
		{
			return false;
		}
		return true;
	}
}
