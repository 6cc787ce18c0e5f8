package com.torsavio.syncml.sdk.syncmlcodecs;

/**
 * SyncML header (SyncHdr). The inherited source is the device id and the target the server URL;
 * its id stays 0, the CmdRef of the statuses that answer it.
 */
public class SyncMLHeader extends SyncMLCommand
{
	private String version;
	private String protoVersion;
	private String sessionId;
	private int messageId;
	/**
	 * The user name, sent as the LocName of the source.
	 */
	private String locName;
	/**
	 * The URL the server wants the next message sent to.
	 */
	private String respURI;
	private int maxMsgSize;
	private String emi; // extended Meta Information
	private String metaVersion;
	private SyncMLCred cred;

	/**
	 * Element name specific; the Cmd of the status that answers the header.
	 */
	public String name()
	{
		return "SyncHdr";
	}

	public String getVersion()
	{
		return version;
	}

	public void setVersion(String pVersion)
	{
		version = pVersion;
	}

	public String getProtoVersion()
	{
		return protoVersion;
	}

	public void setProtoVersion(String pProtoVersion)
	{
		protoVersion = pProtoVersion;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String pSessionId)
	{
		sessionId = pSessionId;
	}

	public int getMessageId()
	{
		return messageId;
	}

	public void setMessageId(int pMessageId)
	{
		messageId = pMessageId;
	}

	public String getLocName()
	{
		return locName;
	}

	public void setLocName(String pLocName)
	{
		locName = pLocName;
	}

	public String getRespURI()
	{
		return respURI;
	}

	public void setRespURI(String pRespURI)
	{
		respURI = pRespURI;
	}

	public int getMaxMsgSize()
	{
		return maxMsgSize;
	}

	public void setMaxMsgSize(int pMaxMsgSize)
	{
		maxMsgSize = pMaxMsgSize;
	}

	public String getEmi()
	{
		return emi;
	}

	public void setEmi(String pEmi)
	{
		emi = pEmi;
	}

	public String getMetaVersion()
	{
		return metaVersion;
	}

	public void setMetaVersion(String pMetaVersion)
	{
		metaVersion = pMetaVersion;
	}

	public SyncMLCred getCred()
	{
		return cred;
	}

	public void setCred(SyncMLCred pCred)
	{
		cred = pCred;
	}

	/**
	 * Must cover the same fields as equals. A field added to one must be added to the other.
	 */
	public int hashCode()
	{
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((cred == null) ? 0 : cred.hashCode());
		result = prime * result + ((emi == null) ? 0 : emi.hashCode());
		result = prime * result + ((locName == null) ? 0 : locName.hashCode());
		result = prime * result + maxMsgSize;
		result = prime * result + messageId;
		result = prime * result + ((metaVersion == null) ? 0 : metaVersion.hashCode());
		result = prime * result + ((protoVersion == null) ? 0 : protoVersion.hashCode());
		result = prime * result + ((respURI == null) ? 0 : respURI.hashCode());
		result = prime * result + ((sessionId == null) ? 0 : sessionId.hashCode());
		result = prime * result + ((version == null) ? 0 : version.hashCode());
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
		SyncMLHeader other = (SyncMLHeader) obj;
		if (cred == null)
		{
			if (other.cred != null)
			{
				return false;
			}
		}
		else if (!cred.equals(other.cred))
		{
			return false;
		}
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
		if (locName == null)
		{
			if (other.locName != null)
			{
				return false;
			}
		}
		else if (!locName.equals(other.locName))
		{
			return false;
		}
		if (maxMsgSize != other.maxMsgSize)
		{
			return false;
		}
		if (messageId != other.messageId)
		{
			return false;
		}
		if (metaVersion == null)
		{
			if (other.metaVersion != null)
			{
				return false;
			}
		}
		else if (!metaVersion.equals(other.metaVersion))
		{
			return false;
		}
		if (protoVersion == null)
		{
			if (other.protoVersion != null)
			{
				return false;
			}
		}
		else if (!protoVersion.equals(other.protoVersion))
		{
			return false;
		}
		if (respURI == null)
		{
			if (other.respURI != null)
			{
				return false;
			}
		}
		else if (!respURI.equals(other.respURI))
		{
			return false;
		}
		if (sessionId == null)
		{
			if (other.sessionId != null)
			{
				return false;
			}
		}
		else if (!sessionId.equals(other.sessionId))
		{
			return false;
		}
		if (version == null)
		{
			if (other.version != null)
			{
				return false;
			}
		}
		else if (!version.equals(other.version))
		{
			return false;
		}
		return true;
	}
}
