package com.brivolio.at.entity;

/**
 * One brand from the server's brand list.
 */
public class set_top_data
{
	int id;
	String brandname;
	int deviceid;
	String type;

	public set_top_data(int id, String brandname, int deviceid, String type)
	{
		this.id = id;
		this.brandname = brandname;
		this.deviceid = deviceid;
		this.type = type;
	}

	public int getId()
	{
		return id;
	}

	public String getBrandname()
	{
		return brandname;
	}
}
