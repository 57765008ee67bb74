/*
 * GIF playback listener: frameCount reports the decoded frame count, gifEnd the end, with
 * show-type constants 1 to 3.
 */
package com.brivolio.at.gif;

public interface GifListener
{
	/**
	 * 仅仅显示一轮动画的时间
	 */
	int LOOP_ONLY = 1;
	/**
	 * 仅仅显示完毕解码后一个GIF图片
	 */
	int FRAME_COUNT_ONLY = 2;
	/**
	 * 显示完一轮动画和GIF图片的所有帧数
	 */
	int LOOP_AND_FRAME_COUNT = 3;

	/**
	 * GIF 解析后的帧数，若采用FrameCount_Only将不被调用
	 */
	void frameCount(int retValue);

	/**
	 * GIF动画显示结束
	 * 
	 * @param showType
	 *            显示类型
	 */
	void gifEnd(int showType);

}
