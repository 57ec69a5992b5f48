/**
 * An animation implemented as a series of images. Inherits much of its
 * functionality from the <code>Bitmap</code> class, whose pixels are
 * switched to the current frame.
 */
public final class AnimatedSprite extends Bitmap {
	/**
	 * Table of animation frames when no frame map used or list of possible
	 * frames when using a frame map.
	 */
	private int[][] frames;

	/**
	 * Defines the frame sequence.
	 */
	private int[] frameMap;

	/**
	 * Duration of each frame in the sequence.
	 */
	private int[] frameDurations;

	/**
	 * Looping of the animation.
	 */
	public boolean looping;

	private boolean playing;

	private int elapsed;

	/**
	 * The current frame.
	 */
	private int frameIndex;

	/**
	 * Creates a new instance of this class using animation frames from a
	 * previous instance of this class. The frames of the previous instance
	 * are merely referenced and not copied.
	 * 
	 * @param anim an existing and initialised instance of this class
	 */
	public AnimatedSprite(final AnimatedSprite anim) {
		super();
		// The frame arrays are shared with anim, not copied, so sharesFrames reports true for the
		// pair. This must come before setSequence, which calls setFrame and reads frames.
		frames = anim.frames;
		setSequence(anim.frameMap, anim.frameDurations, anim.looping);
		width = anim.width;
		height = anim.height;
		translucent = anim.translucent;
		this.setOffset(anim.offsetX, anim.offsetY);
		playing = true;
	}

	/**
	 * Creates a new instance of this class using the given spritesheet
	 * and number of frames.
	 * 
	 * @param strip the spritesheet containing all frames
	 * @param s the number of images on x (horizontal)
	 * @param t the number of images on y (vertical)
	 */
	public AnimatedSprite(final Bitmap strip, final int columns, final int rows) {
		super();
		// Integer division: a 100-pixel-wide strip with 3 columns gives frames 33 pixels wide, and the
		// last column is never used.
		width = strip.width / columns;
		height = strip.height / rows;
		translucent = strip.translucent;
		setOffset(strip.offsetX, strip.offsetY);
		// Extract each frame from the spritesheet.
		frames = new int[columns * rows][];
		for(int i = 0; i < frames.length; ++i) {
			// Frames are cut row by row: with 3 columns, frame 4 is column 1 of row 1, at (width,
			// height).
			Bitmap b = strip.crop((i % columns) * width,
				(i / columns) * height, width, height);
			frames[i] = b.pixels;
		}
		this.setFrame(0);
		playing = true;
	}
	
	public final boolean sharesFrames(final AnimatedSprite anim) {
		// Reference comparison: only instances that still hold the same frames array match.
		if(frames == anim.frames) {
			return true;
		}
		return false;
	}

	/**
	 * If this animation has no frame map, the frames in the spritsheet are
	 * taken in linear order.
	 * 
	 * @return the number of frames
	 */
	public final int getFrameCount() {
		if(frameMap == null) {
			return frames.length;
		}
		return frameMap.length;
	}

	public final void setUniformDuration(final int duration,
		final boolean isLooping)
	{
		// A new array gets one entry per spritesheet frame. An existing one keeps its length,
		// which after setSequence is the length of the durations passed there.
		if(frameDurations == null) {
			frameDurations = new int[frames.length];
		}
		looping = isLooping;
		for(int i = 0; i < frameDurations.length; ++i) {
			frameDurations[i] = duration;
		}
		this.setFrame(0);
	}

	/**
	 * If only a subset of the frames in the spritesheet need to be played,
	 * this method can be used with a custom frame map and subsequently a
	 * corresponding array of frame durations.
	 * 
	 * @param map indices of the frames to play, in order
	 * @param durations duration of each entry in the sequence
	 * @param isLooping <code>true</code> if animation loops
	 */
	public final void setSequence(final int[] map, final int[] durations,
		final boolean isLooping)
	{
		// A spritesheet with no frame map, or no durations yet, is copied with null ones.
		frameMap = map == null ? null : new int[map.length];
		frameDurations = durations == null ? null : new int[durations.length];
		looping = isLooping;
		if (map != null)
			System.arraycopy(map, 0, frameMap, 0, map.length);
		if (durations != null)
			System.arraycopy(durations, 0, frameDurations, 0, durations.length);
		this.setFrame(0);
	}

	/**
	 * Advances the animation while it is playing.
	 * 
	 * @param millis elapsed time
	 */
	public final void animate(final int millis) {
		super.animate(millis);
		if(playing == true && frameDurations != null) {
			elapsed += millis;
			// setFrame zeroes elapsed, so with positive durations one call moves at most one frame
			// and drops any leftover time.
			while(elapsed >= frameDurations[frameIndex]) {
				elapsed -= frameDurations[frameIndex];
				// The sequence length is taken from frameDurations, so the map and durations given
				// to setSequence are expected to have equal lengths.
				if(frameIndex == (frameDurations.length - 1)) {
					if(looping) {
						this.setFrame(0);
					} else {
						// A non-looping animation halts on its last frame. stop() rewinds it to
						// frame 0.
						playing = false;
						return;
					}
				} else {
					this.setFrame(frameIndex + 1);
				}
			}
		}
	}

	/**
	 * Jumps to the given position in the sequence.
	 * 
	 * @param i sequence position
	 */
	public final void setFrame(final int i) {
		frameIndex = i;
		elapsed = 0;
		if(frameMap == null) {
			pixels = frames[frameIndex];
		} else {
			pixels = frames[frameMap[frameIndex]];
		}
	}

	/**
	 * Return the index of the animation frame being currently played.
	 * 
	 * @return current frame (index)
	 */
	public final int getFrameIndex() {
		if(frameMap == null) {
			return frameIndex;
		}
		// With a frame map this is the spritesheet index, not the position in the sequence.
		return frameMap[frameIndex];
	}

	/**
	 * Resumes this animation.
	 */
	public final void play() {
		playing = true;
	}

	/**
	 * Stops this animation and rewinds it to the first frame.
	 */
	public final void stop() {
		playing = false;
		this.setFrame(0);
	}

	/**
	 * Returns a scaled copy of this animation. Overridden to ensure frame data
	 * and offset are also scaled.
	 * 
	 * @see Bitmap.scaleTo
	 */
	public final Bitmap scaleTo(final int w, final int h) {
		AnimatedSprite scaled = new AnimatedSprite(this);
		scaled.width = w;
		scaled.height = h;
		// Offsets scale with the size and truncate toward zero: offsetX 10 in a 20-pixel frame
		// becomes 20 at w = 40.
		scaled.setOffset(offsetX * w / width, offsetY * h / height);
		// Fresh arrays replace the ones shared by the copy constructor, so the source animation
		// keeps its unscaled frames.
		scaled.frames = new int[frames.length][];
		for(int i = 0; i < frames.length; ++i) {
			Bitmap f = new Bitmap(width, height, translucent, frames[i]);
			scaled.frames[i] = f.scaleTo(w, h).pixels;
		}
		scaled.setFrame(0);
		return scaled;
	}

	/**
	 * Returns a horizontally mirrored copy of this animation.
	 */
	public final Bitmap flipHorizontal() {
		AnimatedSprite flipped = new AnimatedSprite(this);
		// Mirrors the hotspot: column x maps to width - 1 - x, so offsetX 3 in a 16-pixel frame
		// becomes 12.
		flipped.setOffset(width - 1 - offsetX, offsetY);
		flipped.frames = new int[frames.length][];
		for(int i = 0; i < frames.length; ++i) {
			Bitmap f = new Bitmap(width, height, translucent, frames[i]);
			flipped.frames[i] = f.flipHorizontal().pixels;
		}
		flipped.setFrame(0);
		return flipped;
	}
}
