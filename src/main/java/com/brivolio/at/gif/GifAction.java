/*
 * Callback contract for GIF decoding: parseReturn receives one of the status codes 1 to 4 declared
 * here, and loopEnd marks a finished pass.
 */
package com.brivolio.at.gif;

public interface GifAction
{
	/**
	 * GIF 显示开始
	 */
	final int RETURN_FIRST = 1;
	/**
	 * GIF 显示结束
	 */
	final int RETURN_FINISH = 2;
	/**
	 * GIF 绘制结束
	 */
	final int RETURN_CACHE_FINISH = 3;
	/**
	 * GIF 解析错误
	 */
	final int RETURN_ERROR = 4;

	/**
	 * GIF 显示一轮，即到RETURN_FINISH中调用，已GIF完毕。
	 */
	public void parseReturn(int ret);

	/**
	 * GIF 显示一轮，即显示好一轮，开始接着显示下一轮
	 */
	public void loopEnd();
}
