package com.brivolio.at.encoder;

import android.util.Base64;

public class BASE64Encoder
{
	/** Standard Base64 with padding, on one line. */
	public String encode(byte[] data)
	{
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
