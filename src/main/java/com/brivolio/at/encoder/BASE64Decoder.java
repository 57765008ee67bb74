package com.brivolio.at.encoder;

import android.util.Base64;

import java.io.IOException;

public class BASE64Decoder
{
	/** Decodes standard Base64 (line breaks skipped); bad padding throws CEFormatException. */
	public byte[] decodeBuffer(String str) throws IOException
	{
		try
		{
			return Base64.decode(str, Base64.DEFAULT);
		}
		catch (IllegalArgumentException e)
		{
			throw new CEFormatException(e.getMessage());
		}
	}
}
