package com.torsavio.syncml.sdk.syncmlcodecs;

/**
 * Challenge (Chal) of a status: the authentication type and format the server asks for and the
 * nonce for the next MD5 credentials.
 */
public class SyncMLChal
{
	private String format;
	private String type;
	private String nextNonce;

	public String getFormat()
	{
		return format;
	}

	public void setFormat(String pFormat)
	{
		format = pFormat;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String pType)
	{
		type = pType;
	}

	public String getNextNonce()
	{
		return nextNonce;
	}

	public void setNextNonce(String pNextNonce)
	{
		nextNonce = pNextNonce;
	}

	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((format == null) ? 0 : format.hashCode());
		result = prime * result + ((nextNonce == null) ? 0 : nextNonce.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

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
		SyncMLChal other = (SyncMLChal) obj;
		if (format == null)
		{
			if (other.format != null)
			{
				return false;
			}
		}
		else if (!format.equals(other.format))
		{
			return false;
		}
		if (nextNonce == null)
		{
			if (other.nextNonce != null)
			{
				return false;
			}
		}
		else if (!nextNonce.equals(other.nextNonce))
		{
			return false;
		}
		if (type == null)
		{
			if (other.type != null)
			{
				return false;
			}
		}
		else if (!type.equals(other.type))
		{
			return false;
		}
		return true;
	}
}
