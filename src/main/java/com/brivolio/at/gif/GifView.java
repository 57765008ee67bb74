package com.brivolio.at.gif;

import android.content.Context;
import android.widget.ImageView;

/**
 * ImageView that plays an animated GIF resource through a GifDrawable.
 */
public class GifView extends ImageView {
	private GifDrawable gifDrawable;

	public GifView(Context context) {
		super(context);
	}

	/** Shows the GIF in resource resId and starts playing it once. */
	public void setGifImage(int resId) {
		destroy();
		gifDrawable = new GifDrawable(getResources().openRawResource(resId));
		setImageDrawable(gifDrawable);
		gifDrawable.start();
	}

	/** Plays the GIF over and over instead of once. */
	public void setLoopAnimation() {
		gifDrawable.setLoopAnimation();
	}

	public void pauseGifAnimation() {
		gifDrawable.pauseGifAnimation();
	}

	/** Plays on from the frame where pauseGifAnimation stopped it. */
	public void restartGifAnimation() {
		gifDrawable.start();
	}

	public void destroy() {
		if (gifDrawable != null) {
			gifDrawable.destroy();
			setImageDrawable(null);
		}
		gifDrawable = null;
	}
}
