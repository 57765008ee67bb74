/*
 * A message-less IOException, told apart from other I/O failures only by its type.
 */
package com.brivolio.at.encoder;

import java.io.IOException;

public class CEStreamExhausted extends IOException
{
	public CEStreamExhausted()
	{

	}
}
