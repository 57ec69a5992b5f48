/*
 * Holds an image as a row-major array of packed ARGB ints plus a draw offset, and builds new
 * images from it. load reads a big-endian binary resource through ResourceLoader: a header,
 * optional animation data, then pixels in one of seven encodings. When the header declares more
 * than one column or row, load wraps the result in an AnimatedSprite. crop, scale, scaleTo,
 * flipHorizontal, tint and halve each return a fresh Bitmap, leaving this one unchanged, and carry
 * the offset over, adjusted to the new geometry.
 */
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Uncompressed 32-bit ARGB bitmap.
 */
public class Bitmap {
	public int width, height;
	public boolean translucent;
	/**
	 * Row-major, so pixel (x, y) sits at index y * width + x; the private constructors size it to
	 * width * height.
	 */
	public int[] pixels;
	/**
	 * Each transform below maps the offset into the new image's coordinates.
	 */
	public int offsetX, offsetY;
	public Bitmap() {
	}
	public Bitmap(int width, int height, boolean translucent, int[] pixels) {
		this.width = width;
		this.height = height;
		this.translucent = translucent;
		this.pixels = pixels;
	}
	public Bitmap(int width, int height) {
		this(width, height, false);
	}
	private Bitmap(int width, int height, boolean translucent) {
		this(width, height, translucent, new int[width*height]);
	}
	public final void setOffset(int x, int y) {
		this.offsetX = x;
		this.offsetY = y;
	}
	/**
	 * Empty for a plain bitmap; load can return an AnimatedSprite in its place.
	 */
	public void animate(int millis) {
	}
	public static Bitmap load(String resourceName) throws IOException {
		InputStream in = ResourceLoader.getResourceStream(resourceName);
		if (in == null) {
			throw new IOException();
		}
		DataInputStream dis = new DataInputStream(new BufferedInputStream(in));
		long magic = dis.readLong();
		// The stream must begin with this fixed 8-byte value; any other value is rejected before
		// anything else is read.
		if (magic != 8103502334583990025L) {
			throw new IOException();
		}
		// After the magic value, the header holds width, height, format, offsetX, offsetY, columns
		// and rows, each a signed 16-bit value. Formats 4 and up always carry alpha, so they start
		// out translucent. Formats 1 and 2 set the flag below only when a palette color is not
		// fully opaque.
		int w = dis.readShort();
		int h = dis.readShort();
		int format = dis.readShort();
		Bitmap bmp = new Bitmap(w, h, format >= 4);
		bmp.setOffset(dis.readShort(), dis.readShort());
		boolean anim = false;
		boolean loop = false;
		int[] frames = null;
		int[] times = null;
		int cols = dis.readShort();
		int rows = dis.readShort();
		// Only a grid larger than one cell carries animation data: a loop flag byte, a frame
		// count, that many frame indexes, then the same number of per-frame times.
		if (cols > 1 || rows > 1) {
			anim = true;
			loop = (dis.readByte() != 0);
			frames = new int[dis.readShort()];
			times = new int[frames.length];
			for (int i = 0; i < frames.length; i++) {
				frames[i] = dis.readShort();
			}
			for (int i = 0; i < frames.length; i++) {
				times[i] = dis.readShort();
			}
		}
		int[] bp = bmp.pixels;
		switch (format) {
			case 0:
				for (int i = 0; i < bp.length; i++) {
					int g = dis.readByte() & 255;
					bp[i] = 0xff000000 | g << 16 | g << 8 | g << 0;
				}
				break;
			case 1: {
				// A count of 0 means 16 entries; each entry is a 4-byte ARGB int.
				int colorsUsed = dis.readByte() & 255;
				if (colorsUsed == 0) {
					colorsUsed = 16;
				}
				int[] palette = new int[colorsUsed];
				for (int i = 0; i < palette.length; i++) {
					palette[i] = dis.readInt();
				}
				// Two pixels per byte, high nibble first; with an odd pixel count, the low nibble
				// of the last byte is read but not used.
				for (int i = 0; i < bp.length; i += 2) {
					int indexes = dis.readByte() & 255;
					bp[i] = palette[indexes >> 4];
					if (bp[i] >>> 24 != 0xff) {
						bmp.translucent = true;
					}
					if (i+1 < bp.length) {
						bp[i+1] = palette[indexes & 15];
						if (bp[i+1] >>> 24 != 0xff) {
							bmp.translucent = true;
						}
					}
				}
				break;
			}
			case 2: {
				// A count of 0 means 256, since a byte can only reach 255.
				int colorsUsed = dis.readByte() & 255;
				if (colorsUsed == 0) {
					colorsUsed = 256;
				}
				int[] palette = new int[colorsUsed];
				for (int i = 0; i < palette.length; i++) {
					palette[i] = dis.readInt();
				}
				for (int i = 0; i < bp.length; i++) {
					bp[i] = palette[dis.readByte() & 255];
					if (bp[i] >>> 24 != 0xff) {
						bmp.translucent = true;
					}
				}
				break;
			}
			case 3:
				for (int i = 0; i < bp.length; i++) {
					bp[i] = 0xff000000
							| (dis.readByte() & 255) << 16
							| (dis.readByte() & 255) << 8
							| (dis.readByte() & 255) << 0;
				}
				break;
			case 4: {
				// One shared color, with each pixel supplying only its alpha byte.
				int color = dis.readInt();
				for (int i = 0; i < bp.length; i++) {
					bp[i] = color | ((dis.readByte() & 255) << 24);
				}
				bmp.translucent = true;
				break;
			}
			case 5:
				for (int i = 0; i < bp.length; i++) {
					int a = dis.readByte() & 255;
					int g = dis.readByte() & 255;
					bp[i] = a << 24 | g << 16 | g << 8 | g << 0;
				}
				bmp.translucent = true;
				break;
			case 6:
				for (int i = 0; i < bp.length; i++) {
					// Three bytes pack four 6-bit channels in the order red, green, blue, alpha.
					// Each mask keeps six bits and places them at the top of an 8-bit value.
					int rgb = (dis.readByte() & 255) << 16
							| (dis.readByte() & 255) << 8
							| (dis.readByte() & 255) << 0;
					int r = rgb >> 16 & 63 << 2;
					int g = rgb >> 10 & 63 << 2;
					int b = rgb >> 4 & 63 << 2;
					int a = rgb << 2 & 63 << 2;
					// Copying the top two bits into the bottom two stretches 6 bits to the full
					// 0..255 range, e.g. 63 becomes 252 | 3 = 255 and 32 becomes 128 | 2 = 130.
					r |= r >> 6;
					g |= g >> 6;
					b |= b >> 6;
					a |= a >> 6;
					bp[i] = a << 24 | r << 16 | g << 8 | b << 0;
				}
				bmp.translucent = true;
				break;
		}
		dis.close();
		Bitmap res;
		// frames, times and loop are only filled in when anim is true.
		if (anim) {
			AnimatedSprite spr = new AnimatedSprite(bmp, cols, rows);
			spr.setSequence(frames, times, loop);
			res = spr;
		} else {
			res = bmp;
		}
		return res;
	}
	public final Bitmap crop(int x, int y, int cols, int rows) {
		Bitmap bmp = new Bitmap(cols, rows, translucent);
		bmp.setOffset(offsetX, offsetY);
		int[] p1 = pixels;
		// Start index in the source; each row copies cols pixels and then steps the source by a
		// full row width. The region must lie inside this image, otherwise arraycopy throws.
		int p1ptr = (y * width) + x;
		int[] p2 = bmp.pixels;
		int p2ptr = 0;
		for (int i = 0; i < rows; i++) {
			System.arraycopy(p1, p1ptr, p2, p2ptr, cols);
			p1ptr += width;
			p2ptr += cols;
		}
		return bmp;
	}
	public final Bitmap scale(float ratio) {
		// Math.round, e.g. a ratio of 0.5 on a 15-pixel width gives round(7.5) = 8.
		return scaleTo(Math.round(ratio*width), Math.round(ratio*height));
	}
	public Bitmap scaleTo(int newWidth, int newHeight) {
		Bitmap bmp = new Bitmap(newWidth, newHeight, translucent);
		// The offset scales with integer division, e.g. offsetX 10 at width 20 scaled to newWidth
		// 30 gives 15. The image is then drawn stretched onto the new one with bilinear filtering
		// on.
		bmp.setOffset(offsetX*newWidth/width, offsetY*newHeight/height);
		PixelSurface canvas = new PixelSurface(bmp);
		canvas.setBilinear(1);
		canvas.blendMode = 1;
		canvas.drawBitmapScaled(this, 0, 0, newWidth, newHeight);
		return bmp;
	}
	public Bitmap flipHorizontal() {
		Bitmap bmp = new Bitmap(width, height, translucent);
		// The offset is mirrored so it points at the same pixel, e.g. width 10 and offsetX 2 give
		// 7.
		bmp.setOffset(width-1-offsetX, offsetY);
		int[] p1 = pixels;
		int[] p2 = bmp.pixels;
		int ptr = 0;
		for (int yc = 0; yc < height; yc++) {
			for (int xc = 0; xc < width; xc++) {
				p2[ptr+xc] = p1[ptr+width-1-xc];
			}
			ptr += width;
		}
		return bmp;
	}
	public final Bitmap tint(int color) {
		// Alpha comes from each source pixel, so only the shape survives and every RGB value
		// becomes color.
		color &= 0x00ffffff;
		Bitmap bmp = new Bitmap(width, height, translucent);
		bmp.setOffset(offsetX, offsetY);
		int[] p1 = pixels;
		int[] p2 = bmp.pixels;
		for (int i = 0; i < p1.length; i++) {
			p2[i] = (p1[i] & 0xff000000) | color;
		}
		return bmp;
	}
	public Bitmap halve() {
		// An odd width or height drops the last column or row.
		Bitmap bmp = new Bitmap(width/2, height/2, translucent);
		bmp.setOffset(offsetX/2, offsetY/2);
		int[] p1 = pixels;
		int p1Stride = width * 2;
		int ptr1 = 0;
		int[] p2 = bmp.pixels;
		int ptr2 = 0;
		int width2 = bmp.width;
		for (int yc = 0; yc < bmp.height; yc++) {
			int r1 = ptr1;
			for (int xc = 0; xc < width2; xc++) {
				int a1 = p1[r1];
				int a2 = p1[r1 + 1];
				int b1 = p1[r1 + width];
				int b2 = p1[r1 + width + 1];
				// Each channel is the floored mean of the 2x2 block, e.g. alphas 255, 255, 0 and 0
				// give 510 >> 2 = 127.
				int c = (((((a1 >> 24) & 255) + ((a2 >> 24) & 255) + ((b1 >> 24) & 255) + ((b2 >> 24) & 255)) >> 2) << 24)
						| (((((a1 >> 16) & 255) + ((a2 >> 16) & 255) + ((b1 >> 16) & 255) + ((b2 >> 16) & 255)) >> 2) << 16)
						| (((((a1 >> 8) & 255) + ((a2 >> 8) & 255) + ((b1 >> 8) & 255) + ((b2 >> 8) & 255)) >> 2) << 8)
						| (((((a1 >> 0) & 255) + ((a2 >> 0) & 255) + ((b1 >> 0) & 255) + ((b2 >> 0) & 255)) >> 2) << 0);
				p2[ptr2++] = c;
				r1 += 2;
			}
			ptr1 += p1Stride;
		}
		return bmp;
	}
}
