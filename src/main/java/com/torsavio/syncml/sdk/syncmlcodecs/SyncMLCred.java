package com.torsavio.syncml.sdk.syncmlcodecs;

/**
 * Credentials (Cred) of a SyncML header: the format (for example "b64"), the authentication type
 * (for example "syncml:auth-basic") and the encoded credentials.
 */
public class SyncMLCred
{
	private String format;
	private String type;
	private String data;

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

	public String getData()
	{
		return data;
	}

	public void setData(String pData)
	{
		data = pData;
	}

	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((data == null) ? 0 : data.hashCode());
		result = prime * result + ((format == null) ? 0 : format.hashCode());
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
		SyncMLCred other = (SyncMLCred) obj;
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
