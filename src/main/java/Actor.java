public class Actor extends Sprite {
	public int kind;

	public int slot;

	public Bitmap image;

	/**
	 * Vertical offset of the image, derived from the image's offset and
	 * height.
	 */
	public int imageOffset;

	public int facing;

	/**
	 * Friction factor in 16.16 fixed point.
	 */
	public int friction;

	/**
	 * The strength of the actor, 192 by default.
	 */
	public int strength;

	public int state;

	/**
	 * <code>true</code> if the object has been removed.
	 */
	public boolean removed;

	public int depth;

	public SceneNode group;

	public Actor next;

	public Actor(final int kind, final int x, final int y) {
		super(x, y, 0, 0);
		// Until computeDepth runs, depth stays at Integer.MAX_VALUE.
		depth = Integer.MAX_VALUE;
		this.kind = kind;
		imageOffset = 0;
		friction = 0x00004000; // 0.25 in fixed point
		strength = 192;
		state = 2;
		removed = false;
	}

	/**
	 * Computes the render depth as the projection of this actor's position,
	 * relative to <code>(ox, oy)</code>, onto the direction
	 * <code>(od3x, -od3y)</code>.
	 * 
	 * @param od3x direction x (fixed point)
	 * @param od3y direction y (fixed point)
	 * @param ox origin x
	 * @param oy origin y
	 */
	public final void computeDepth(final int od3x, final int od3y,
		final int ox, final int oy)
	{
		// Longs keep the fixed-point products from overflowing, and the shift converts back to
		// whole units. With od3x = 0x10000, od3y = 0 and x - ox = 5, depth is 5.
		depth = (int)((((long)od3x * (x - ox)) -
			((long)od3y * (y - oy))) >> 16);
	}

	public void update(final int delta) {
		super.update(delta);
		this.advanceImage(delta);
	}

	public void onTick(final int tickCount) {}

	public final void advanceImage(final int deltaMillis) {
		if(image != null) {
			// For an AnimatedSprite this advances the animation by deltaMillis.
			image.animate(deltaMillis);
		}
	}

	public final void setImage(final Bitmap n) {
		if(n == null) {
			// Reset to default object image.
			image = AssetCache.loadImage("object-null");
		} else {
			image = n;
		}
		if(image.offsetY == 0) {
			imageOffset = 0;
		} else {
			// An offsetY of 0 means no offset. Otherwise offsetY 40 with height 32 gives 8.
			imageOffset = image.offsetY - image.height;
		}
	}

	/**
	 * Marks this actor as removed.
	 */
	public final void die() {
		removed = true;
		state = 0;
	}

	public final void render(final PixelSurface dc) {
	}

	public final Actor takeNext() {
		// Unlinks the next actor while returning it, so it is handed out only once.
		Actor base = next;
		next = null;
		return base;
	}

	/**
	 * Whether this actor can collide with the given actor; always
	 * <code>true</code> here.
	 */
	public boolean canCollideWith(final Actor n) {
		return true;
	}
}
