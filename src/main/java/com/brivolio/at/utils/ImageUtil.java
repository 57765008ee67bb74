/*
 * Fetches an image over a network stream and decodes it into a Drawable, closing the stream
 * whether decoding returns or throws.
 */
package com.brivolio.at.utils;

import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ImageUtil {

	/** Downloads url and decodes it; null when it is no image. */
	public static Drawable loadImageFromUrl(String url) throws IOException {
		InputStream is = new URL(url).openStream();
		try {
			return Drawable.createFromStream(is, "src");
		} finally {
			is.close();
		}
	}
}
