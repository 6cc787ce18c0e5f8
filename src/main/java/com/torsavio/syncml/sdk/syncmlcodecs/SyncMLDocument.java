package com.torsavio.syncml.sdk.syncmlcodecs;

/**
 * A whole SyncML message: the header and the body.
 */
public class SyncMLDocument
{
	private SyncMLHeader header;
	private SyncMLBody body;

	public SyncMLHeader getHeader()
	{
		return header;
	}

	public void setHeader(SyncMLHeader pHeader)
	{
		header = pHeader;
	}

	public SyncMLBody getBody()
	{
		return body;
	}

	public void setBody(SyncMLBody pBody)
	{
		body = pBody;
	}

	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((body == null) ? 0 : body.hashCode());
		result = prime * result + ((header == null) ? 0 : header.hashCode());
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
		SyncMLDocument other = (SyncMLDocument) obj;
		if (body == null)
		{
			if (other.body != null)
			{
				return false;
			}
		}
		else if (!body.equals(other.body))
		{
			return false;
		}
		if (header == null)
		{
			if (other.header != null)
			{
				return false;
			}
		}
		else if (!header.equals(other.header))
		{
			return false;
		}
		return true;
	}
}
