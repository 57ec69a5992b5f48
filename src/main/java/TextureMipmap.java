/** 
* Chain of pixel buffers in which each successive level is half the dimensions.
*/
public final class TextureMipmap
{
	private Bitmap[] levels;
	
	private int levelBits;
	
	public int currentLevel;
	
	/**
	* Creates a list of textures from a single texture. The original texture 
	* will become the topmost level with the greatest resolution.
	*/
	public TextureMipmap(Bitmap bitmap)
	{
		this(bitmap, -1);
	}
	
	/**
	* Creates a list of textures from a single texture. The original texture 
	* will become the topmost level with the greatest resolution.
	* <p/>
	* The lower levels are blurred for types 17 and 18.
	*/
	public TextureMipmap(Bitmap bitmap, int type)
	{
		// For a power-of-two width, this is log2(width). A width of 64 gives 6, so there are four
		// levels: 64, 32, 16 and 8.
		this.levelBits = FixedMath.bitCount(bitmap.width - 1);
		this.currentLevel = levelBits;
		this.levels = new Bitmap[4];
		
		// Create the first most level.
		levels[0] = bitmap;

		// Generate the remaining levels.
		for (int i = 1; i < levels.length; i++)
		{
			levels[i] = levels[i - 1].halve();
			
			// Blur the lower buffers.
			if (type == 17 || type == 18)
				blur(levels[i], levelBits - i);
		}
	}
	
	public void animate(int millis)
	{
		for (int i = 0; i < levels.length; i++)
			levels[i].animate(millis);
	}
	
	public void selectLevel(int distance)
	{
		// Smaller distances select a higher index in getCurrent(). With levelBits 6, a distance
		// under 16 picks levels[3].
		if (distance < 1 << (levelBits - 2))
			currentLevel = levelBits - 3;
		else
		if (distance < 1 << (levelBits - 1))
			currentLevel = levelBits - 2;
		else
		if (distance < 1 << levelBits)
			currentLevel = levelBits - 1;
		else
			currentLevel = levelBits;
	}
	
	public Bitmap getCurrent()
	{
		return levels[levelBits - currentLevel];
	}
	
	public Bitmap getLevel(int i)
	{
		return levels[i];
	}
	
	/** 
	* Blurs the image by mixing each pixel with its four neighbours,
	* wrapping around at the edges.
	*/
	private static void blur(Bitmap bitmap, int levelBits)
	{
		// The masks clear bits that each shift carries into the next lower colour byte, so R, G
		// and B do not mix. The weights are 1/8 for each neighbour plus 1/2 for the centre.
		final int MASK_3 = ~0x00E0E0E0;
		final int MASK_2 = ~0x00808080;
		
		// Duplicate data, since the array elements change as we update them.
		int[] pixels = bitmap.pixels;
		int[] copy = new int[pixels.length];
		System.arraycopy(pixels, 0, copy, 0, pixels.length);
		
		// Wrapping with the mask requires the bitmap to be square with a power-of-two side.
		int size = 1 << levelBits;
		int mask = size - 1;

		int off = 0;
		for (int y = 0; y < size; y++)
		{
			int u = ((y - 1) & mask) << levelBits;
			int v = y << levelBits;
			int w = ((y + 1) & mask) << levelBits;
			
			for (int x = 0; x < size; x++)
			{
				int left = (x - 1) & mask;
				int right = (x + 1) & mask;
				
				pixels[off++] = ((copy[x + u] >> 3) & MASK_3) + 
				                ((copy[left + v] >> 3) & MASK_3) + 
				                ((copy[x + v] >> 1) & MASK_2) + 
				                ((copy[right + v] >> 3) & MASK_3) + 
				                ((copy[x + w] >> 3) & MASK_3);
			}
		}
	}
}
