package com.brivolio.at.gif;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Drawable that plays a GIF. Frames are decoded one by one as they are first due and kept for
 * the following rounds. Without setLoopAnimation it stops on the last frame of the first round.
 */
public class GifDrawable extends Drawable implements Runnable, GifAction {
	private GifDecoder decoder;
	private final List<Bitmap> frames = new ArrayList<Bitmap>();
	private final List<Integer> delays = new ArrayList<Integer>();
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final int width;
	private final int height;
	private int current = 0;
	// true once the decoder has no more frames
	private boolean decoded = false;
	private boolean loop = false;
	private boolean running = false;

	public GifDrawable(InputStream is) {
		decoder = new GifDecoder(is, this);
		width = decoder.getWidth();
		height = decoder.getHeight();
		decodeNext();
	}

	private boolean decodeNext() {
		Bitmap frame = decoded ? null : decoder.next();
		if (frame == null) {
			return false;
		}
		frames.add(frame);
		delays.add(decoder.getDelay());
		return true;
	}

	@Override
	public void parseReturn(int ret) {
		if (ret == RETURN_FINISH || ret == RETURN_ERROR) {
			decoded = true;
		}
	}

	@Override
	public void loopEnd() {
		if (!loop) {
			running = false;
		}
	}

	/** Shows the next frame; runs when the current frame's delay is over. */
	@Override
	public void run() {
		if (current + 1 < frames.size() || decodeNext()) {
			current++;
		} else {
			loopEnd();
			if (!running) {
				return;
			}
			current = 0;
		}
		invalidateSelf();
		scheduleSelf(this, SystemClock.uptimeMillis() + delays.get(current));
	}

	public void start() {
		if (!running && !frames.isEmpty()) {
			running = true;
			scheduleSelf(this, SystemClock.uptimeMillis() + delays.get(current));
		}
	}

	public void setLoopAnimation() {
		loop = true;
	}

	public void pauseGifAnimation() {
		running = false;
		unscheduleSelf(this);
	}

	/** Stops the animation and frees the frames. */
	public void destroy() {
		pauseGifAnimation();
		for (Bitmap frame : frames) {
			frame.recycle();
		}
		frames.clear();
		decoder = null;
		decoded = true;
	}

	@Override
	public void draw(Canvas canvas) {
		if (current < frames.size()) {
			canvas.drawBitmap(frames.get(current), null, getBounds(), paint);
		}
	}

	@Override
	public int getIntrinsicWidth() {
		return width;
	}

	@Override
	public int getIntrinsicHeight() {
		return height;
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
