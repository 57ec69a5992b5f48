/**
 * Resizes the tween's target: onStart sets its width and height to the start size, onUpdate sets
 * each dimension from interpolate between start and end, and onFinish sets the end size exactly.
 * The public constructor passes a null curve to the superclass.
 */
public final class ResizeTween extends Tween {
	public int startWidth;

	public int endWidth;

	public int startHeight;

	public int endHeight;

	public ResizeTween(final int w1, final int h1, final int w2,
		final int h2, final int duration)
	{
		this(w1, h1, w2, h2, duration, null);
	}

	private ResizeTween(final int w1, final int h1, final int w2,
		final int h2, final int duration, final float[] curve)
	{
		super(duration, curve);
		startWidth = w1;
		startHeight = h1;
		endWidth = w2;
		endHeight = h2;
	}
	
	public final void onStart() {
		target.width = startWidth;
		target.height = startHeight;
	}
	
	public final void onFinish() {
		target.width = endWidth;
		target.height = endHeight;
	}
	
	public final void onUpdate() {
		target.width = this.interpolate(startWidth, endWidth);
		target.height = this.interpolate(startHeight, endHeight);
	}
}
