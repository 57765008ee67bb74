/*
 * Three GIF display modes, each carrying a fixed int from 0 to 2 in nativeInt.
 */
package com.brivolio.at.gif;

public enum GifImageType
{
	WAIT_FINISH(0), /**
	 * 等待GIF图片完全显示后隐藏
	 **/
	SYNC_DECODER(1), /**
	 * 实时显示动画,无缓存
	 **/
	COVER(2);
	/**
	 * 不隐藏GIF图片，直接覆盖掉，会出现闪动的问题，不建议使用,这里保留这选项只用于测试。
	 **/

	GifImageType(int i)
	{
		nativeInt = i;
	}

	final int nativeInt;
}
