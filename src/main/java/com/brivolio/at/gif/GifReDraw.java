/*
 * Single callback asked to redraw the canvas, returning an int to the caller.
 */
package com.brivolio.at.gif;

public interface GifReDraw
{
	/**
	 * draw the canvas
	 */
	int reDraw();
}
