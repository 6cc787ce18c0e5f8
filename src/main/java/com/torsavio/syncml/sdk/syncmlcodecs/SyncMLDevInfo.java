package com.torsavio.syncml.sdk.syncmlcodecs;

/**
 * Device information (DevInf). Its elements are the SyncMLDevInfoDatastores of the device.
 */
public abstract class SyncMLDevInfo extends SyncMLCommand
{
	private String manufacturer;
	private String model;
	private String softwareVersion;
	private String hardwareVersion;
	private String deviceId;
	private String deviceType;
	private boolean utcSupported;

	public String getManufacturer()
	{
		return manufacturer;
	}

	public void setManufacturer(String pManufacturer)
	{
		manufacturer = pManufacturer;
	}

	public String getModel()
	{
		return model;
	}

	public void setModel(String pModel)
	{
		model = pModel;
	}

	public String getSoftwareVersion()
	{
		return softwareVersion;
	}

	public void setSoftwareVersion(String pSoftwareVersion)
	{
		softwareVersion = pSoftwareVersion;
	}

	public String getHardwareVersion()
	{
		return hardwareVersion;
	}

	public void setHardwareVersion(String pHardwareVersion)
	{
		hardwareVersion = pHardwareVersion;
	}

	public String getDeviceId()
	{
		return deviceId;
	}

	public void setDeviceId(String pDeviceId)
	{
		deviceId = pDeviceId;
	}

	public String getDeviceType()
	{
		return deviceType;
	}

	public void setDeviceType(String pDeviceType)
	{
		deviceType = pDeviceType;
	}

	public boolean isUTCSupported()
	{
		return utcSupported;
	}

	public void setUTCSupported(boolean pUTCSupported)
	{
		utcSupported = pUTCSupported;
	}

	/**
	 * Must cover the same fields as equals. A field added to one must be added to the other.
	 */
	public int hashCode()
	{
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((deviceId == null) ? 0 : deviceId.hashCode());
		result = prime * result + ((deviceType == null) ? 0 : deviceType.hashCode());
		result = prime * result + ((hardwareVersion == null) ? 0 : hardwareVersion.hashCode());
		result = prime * result + ((manufacturer == null) ? 0 : manufacturer.hashCode());
		result = prime * result + ((model == null) ? 0 : model.hashCode());
		result = prime * result + ((softwareVersion == null) ? 0 : softwareVersion.hashCode());
		result = prime * result + (utcSupported ? 1231 : 1237);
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
		SyncMLDevInfo other = (SyncMLDevInfo) obj;
		if (deviceId == null)
		{
			if (other.deviceId != null)
			{
				return false;
			}
		}
		else if (!deviceId.equals(other.deviceId))
		{
			return false;
		}
		if (deviceType == null)
		{
			if (other.deviceType != null)
			{
				return false;
			}
		}
		else if (!deviceType.equals(other.deviceType))
		{
			return false;
		}
		if (hardwareVersion == null)
		{
			if (other.hardwareVersion != null)
			{
				return false;
			}
		}
		else if (!hardwareVersion.equals(other.hardwareVersion))
		{
			return false;
		}
		if (manufacturer == null)
		{
			if (other.manufacturer != null)
			{
				return false;
			}
		}
		else if (!manufacturer.equals(other.manufacturer))
		{
			return false;
		}
		if (model == null)
		{
			if (other.model != null)
			{
				return false;
			}
		}
		else if (!model.equals(other.model))
		{
			return false;
		}
		if (softwareVersion == null)
		{
			if (other.softwareVersion != null)
			{
				return false;
			}
		}
		else if (!softwareVersion.equals(other.softwareVersion))
		{
			return false;
		}
		if (utcSupported != other.utcSupported)
		{
			return false;
		}
		return true;
	}
}
