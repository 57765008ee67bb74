package com.brivolio.at.gif;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a GIF one frame at a time (colour tables, graphic control extension, LZW, interlace,
 * disposal) and reports the first frame, the end and errors to a GifAction.
 */
class GifDecoder {
	private final GifAction action;
	private byte[] data;
	private int pos;
	private int width;
	private int height;
	private int[] gct;
	// composed image that each frame is drawn over
	private int[] image;
	private int frames;
	private int delay;
	private int frameDelay;
	private int disposal;
	private int transIndex = -1;
	private int lastDisposal;
	private int lx, ly, lw, lh;
	private int[] saved;

	GifDecoder(InputStream is, GifAction action) {
		this.action = action;
		try {
			data = is.readAllBytes();
			is.close();
			if (data.length < 13 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
				throw new IOException("not a GIF");
			}
			pos = 6;
			width = readShort();
			height = readShort();
			int packed = data[pos++] & 0xff;
			pos += 2;
			if ((packed & 0x80) != 0) {
				gct = readColorTable(2 << (packed & 7));
			}
			image = new int[width * height];
		} catch (Exception e) {
			data = null;
			action.parseReturn(GifAction.RETURN_ERROR);
		}
	}

	int getWidth() {
		return width;
	}

	int getHeight() {
		return height;
	}

	/** Delay of the frame last returned by next(), in milliseconds. */
	int getDelay() {
		return frameDelay;
	}

	/** Decodes the next frame, or returns null after the last one or on an error. */
	Bitmap next() {
		if (data == null) {
			return null;
		}
		try {
			while (true) {
				int code = data[pos++] & 0xff;
				if (code == 0x21) {
					int label = data[pos++] & 0xff;
					if (label == 0xf9) {
						pos++;
						int packed = data[pos++] & 0xff;
						disposal = (packed >> 2) & 7;
						delay = readShort() * 10;
						transIndex = (packed & 1) != 0 ? data[pos] & 0xff : -1;
						pos++;
					}
					skipBlocks();
				} else if (code == 0x2c) {
					Bitmap frame = readImage();
					if (++frames == 1) {
						action.parseReturn(GifAction.RETURN_FIRST);
					}
					return frame;
				} else if (code == 0x3b) {
					data = null;
					action.parseReturn(GifAction.RETURN_FINISH);
					return null;
				} else {
					throw new IOException("bad block " + code);
				}
			}
		} catch (Exception e) {
			data = null;
			action.parseReturn(GifAction.RETURN_ERROR);
			return null;
		}
	}

	private Bitmap readImage() {
		// undo the previous frame as its disposal method asks
		if (lastDisposal == 2) {
			for (int y = ly; y < ly + lh && y < height; y++) {
				for (int x = lx; x < lx + lw && x < width; x++) {
					image[y * width + x] = 0;
				}
			}
		} else if (lastDisposal == 3 && saved != null) {
			System.arraycopy(saved, 0, image, 0, image.length);
		}
		lx = readShort();
		ly = readShort();
		lw = readShort();
		lh = readShort();
		int packed = data[pos++] & 0xff;
		int[] act = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : gct;
		boolean interlace = (packed & 0x40) != 0;
		int minCodeSize = data[pos++] & 0xff;
		byte[] pixels = decodeLzw(readBlocks(), minCodeSize, lw * lh);
		if (disposal == 3) {
			saved = image.clone();
		}
		// rows[r] is the line that the r-th decoded row belongs on
		int[] rows = new int[lh];
		int k = 0;
		int[] start = { 0, 4, 2, 1 };
		int[] step = { 8, 8, 4, 2 };
		for (int pass = interlace ? 0 : 4; pass < 4; pass++) {
			for (int y = start[pass]; y < lh; y += step[pass]) {
				rows[k++] = y;
			}
		}
		for (; k < lh; k++) {
			rows[k] = k;
		}
		for (int r = 0; r < lh; r++) {
			int y = ly + rows[r];
			for (int c = 0; c < lw && y < height && lx + c < width; c++) {
				int index = pixels[r * lw + c] & 0xff;
				if (index != transIndex && index < act.length) {
					image[y * width + lx + c] = act[index];
				}
			}
		}
		lastDisposal = disposal;
		disposal = 0;
		transIndex = -1;
		frameDelay = delay > 0 ? delay : 100;
		delay = 0;
		return Bitmap.createBitmap(image, width, height, Bitmap.Config.ARGB_8888);
	}

	private byte[] decodeLzw(byte[] in, int minCodeSize, int count) {
		int clear = 1 << minCodeSize;
		int[] prefix = new int[4096];
		byte[] suffix = new byte[4096];
		byte[] stack = new byte[4097];
		for (int i = 0; i < clear; i++) {
			suffix[i] = (byte) i;
		}
		byte[] out = new byte[count];
		int size = minCodeSize + 1, avail = clear + 2, old = -1, first = 0;
		int bits = 0, datum = 0, p = 0, n = 0;
		while (n < count) {
			while (bits < size) {
				if (p >= in.length) {
					return out;
				}
				datum |= (in[p++] & 0xff) << bits;
				bits += 8;
			}
			int code = datum & ((1 << size) - 1);
			datum >>= size;
			bits -= size;
			if (code == clear) {
				size = minCodeSize + 1;
				avail = clear + 2;
				old = -1;
				continue;
			}
			if (code == clear + 1) {
				break;
			}
			if (old == -1) {
				out[n++] = suffix[code];
				old = first = code;
				continue;
			}
			int inCode = code, top = 0;
			if (code >= avail) {
				stack[top++] = (byte) first;
				code = old;
			}
			while (code >= clear) {
				stack[top++] = suffix[code];
				code = prefix[code];
			}
			first = suffix[code] & 0xff;
			stack[top++] = (byte) first;
			if (avail < 4096) {
				prefix[avail] = old;
				suffix[avail] = (byte) first;
				avail++;
				if ((avail & ((1 << size) - 1)) == 0 && avail < 4096) {
					size++;
				}
			}
			old = inCode;
			while (top > 0 && n < count) {
				out[n++] = stack[--top];
			}
		}
		return out;
	}

	private int[] readColorTable(int entries) {
		int[] table = new int[entries];
		for (int i = 0; i < entries; i++) {
			table[i] = 0xff000000 | (data[pos] & 0xff) << 16 | (data[pos + 1] & 0xff) << 8
					| (data[pos + 2] & 0xff);
			pos += 3;
		}
		return table;
	}

	private byte[] readBlocks() {
		int length = 0;
		for (int p = pos; data[p] != 0; p += (data[p] & 0xff) + 1) {
			length += data[p] & 0xff;
		}
		byte[] out = new byte[length];
		int n = 0;
		while (data[pos] != 0) {
			int size = data[pos++] & 0xff;
			System.arraycopy(data, pos, out, n, size);
			n += size;
			pos += size;
		}
		pos++;
		return out;
	}

	private void skipBlocks() {
		while (data[pos] != 0) {
			pos += (data[pos] & 0xff) + 1;
		}
		pos++;
	}

	private int readShort() {
		int value = (data[pos] & 0xff) | (data[pos + 1] & 0xff) << 8;
		pos += 2;
		return value;
	}
}
