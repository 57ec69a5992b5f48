/*
 * Caches images by name plus a variant suffix, and texture mipmaps by index, in static tables
 * shared by all callers. loadImageVariant is the one path into the image table: it reuses a cached
 * entry, or else derives a mirrored variant from the cached base or loads "/name.img", then stores
 * the result. Animated callers get a new AnimatedSprite built from the cached one. clearCache
 * swaps in empty tables, so later calls load files again.
 */
import java.util.Hashtable;
import java.util.Vector;

public final class AssetCache {
	private static Vector textures = new Vector();
	private static Hashtable imageCache = new Hashtable();

	public static void preloadAll(String[] array) {
		for (int i = 0; i < array.length; i++) {
			loadCachedImage(array[i], false);
		}
	}

	public static Bitmap loadMirroredImage(String name) {
		return loadImageVariant(name, true, ":mirror");
	}

	public static Bitmap loadImage(String name) {
		return loadCachedImage(name, true);
	}

	private static Bitmap loadCachedImage(String resource, boolean animated) {
		return loadImageVariant(resource, animated, "");
	}

	public static Bitmap loadImageVariant(String resource, boolean animated, String extra) {
		String key = resource + extra;
		Bitmap pattern = (Bitmap)imageCache.get(key);
		if (pattern == null) {
			// A variant starts from the cached base image when there is one
			if (extra != "")
				pattern = (Bitmap)imageCache.get(resource);
			if (pattern == null) {
				try {
					pattern = Bitmap.load("/" + resource + ".img");
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
			if (extra == ":mirror") {
				pattern = pattern.flipHorizontal();
			}
			imageCache.put(key, pattern);
		}
		return
			animated && pattern instanceof AnimatedSprite
			? (Bitmap)new AnimatedSprite((AnimatedSprite)pattern)
			: pattern;
	}

	public static TextureMipmap getTexture(int index) {
		// Grows the vector so the index exists, with new slots null until loaded; e.g. index 5 on
		// an empty vector sets size 6.
		if (textures.size() < index + 1)
			textures.setSize(index + 1);
		TextureMipmap t = (TextureMipmap)textures.elementAt(index);
		if (t == null) {
			String fileName = textureFileName(index);
			Bitmap texture = null;
			try {
				texture = Bitmap.load(fileName);
			} catch(Exception e) {
				// A texture that fails to load falls back to texture 0, which has no fallback.
				if (index == 0)
					throw new RuntimeException(e);
				return getTexture(0);
			}
			t = new TextureMipmap(texture, index);
			textures.setElementAt(t, index);
		}
		return t;
	}

	private static String textureFileName(int index) {
		// Single digits are zero-padded, so 3 gives /texture03.img and 12 gives /texture12.img.
		return index < 10 ? "/texture0" + index + ".img" : "/texture" + index + ".img";
	}

	public static void clearCache() {
		textures = new Vector();
		imageCache = new Hashtable();
	}
}
