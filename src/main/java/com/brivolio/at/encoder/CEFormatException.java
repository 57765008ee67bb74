/*
 * An IOException subclass carrying a message, so callers can catch it along with other I/O
 * failures.
 */
package com.brivolio.at.encoder;

import java.io.IOException;

public class CEFormatException extends IOException
{
	public CEFormatException(String msg)
	{
		super(msg);
	}
}
