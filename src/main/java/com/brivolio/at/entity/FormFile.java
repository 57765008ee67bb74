package com.brivolio.at.entity;

/**
 * A file part of a multipart/form-data upload.
 */
public class FormFile
{
	byte[] data;
	String filename;
	String parameterName;
	String contentType;

	public FormFile(byte[] data, String filename, String parameterName,
			String contentType)
	{
		this.data = data;
		this.filename = filename;
		this.parameterName = parameterName;
		this.contentType = contentType;
	}

	public byte[] getData()
	{
		return data;
	}

	public String getFilename()
	{
		return filename;
	}

	public String getParameterName()
	{
		return parameterName;
	}

	public String getContentType()
	{
		return contentType;
	}
}
