/**
 * Animates target.alpha from startValue to endValue over the given duration: onStart sets the
 * start value, onUpdate sets interpolate's result between the two, and onFinish sets the end
 * value.
 */
public final class AlphaTween extends Tween {
	private int startValue;
	private int endValue;

	public AlphaTween(int startValue, int endValue, int duration) {
		this(startValue, endValue, duration, null);
	}

	private AlphaTween(int startValue, int endValue, int duration, float[] animationPath) {
		super(duration, animationPath);
		this.startValue = startValue;
		this.endValue = endValue;
	}

	public void onStart() {
		target.alpha = startValue;
	}

	public void onFinish() {
		target.alpha = endValue;
	}

	public void onUpdate() {
		target.alpha = interpolate(startValue, endValue);
	}
}
