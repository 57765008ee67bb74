package com.brivolio.at.entity;

/**
 * A saved remote: one row of the model table.
 */
public class Model
{
	int pid;
	int remoteid;
	int brandid;
	int deviceid;
	String modelname;
	String path;

	public void setPid(int pid)
	{
		this.pid = pid;
	}

	public int getPid()
	{
		return pid;
	}

	public void setRemoteid(int remoteid)
	{
		this.remoteid = remoteid;
	}

	public int getRemoteid()
	{
		return remoteid;
	}

	public void setBrandid(int brandid)
	{
		this.brandid = brandid;
	}

	public int getBrandid()
	{
		return brandid;
	}

	public void setDeviceid(int deviceid)
	{
		this.deviceid = deviceid;
	}

	public int getDeviceid()
	{
		return deviceid;
	}

	public void setModelname(String modelname)
	{
		this.modelname = modelname;
	}

	public String getModelname()
	{
		return modelname;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getPath()
	{
		return path;
	}
}
