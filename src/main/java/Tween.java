public abstract class Tween {
	/**
	 * Pre-defined ease-in animation curve.
	 */
	public static final float[] easeIn = {
		0.0f, 0.025072098f, 0.09903115f, 0.2181685f,
		0.3765102f, 0.5661163f, 0.77747905f, 1.0f
	};

	/**
	 * Pre-defined animation curve; the mirror image of
	 * <code>easeIn</code>.
	 * 
	 * @see easeIn
	 */
	public static final float[] easeOut = {
		0.0f, 0.22252093f, 0.43388373f, 0.6234898f,
		0.7818315f, 0.90096885f, 0.9749279f, 1.0f
	};

	/**
	 * Pre-defined animation curve that eases in and out.
	 * 
	 * @see easeIn
	 */
	public static final float[] easeInOut = {
		0.0f, 0.16943835f, 0.2803604f, 0.3642638f, 0.4349207f,
		0.5f, 0.56507933f, 0.6357362f, 0.7196396f, 0.83056164f, 1.0f
	};

	/**
	 * Pre-defined animation curve. This curve overshoots the target value
	 * before settling on it.
	 * 
	 * @see easeIn
	 */
	public static final float[] easeBack = {
		0.0f, 0.38627124f, 0.73473155f, 1.0112712f,
		1.1888207f, 1.25f, 1.1888207f, 1.0f
	};

	/**
	 * The duration of this tween (i.e. the animation time). The
	 * animation will proceed <code>start</code> to <code>end</code> values
	 * in time <code>duration</code>.
	 */
	public final int duration;

	public float[] curve;

	/**
	 * The elapsed time of animation for the tween. Used to compute
	 * interpolation value for current frame.
	 */
	public int elapsed;

	public Sprite target;

	public Tween(final int duration) {
		this(duration, null);
	}

	public Tween(final int duration, final float[] curve) {
		super();
		this.duration = duration;
		this.curve = curve;
	}

	/**
	 * The target is set before onStart so subclasses can write to it. Since elapsed restarts at 0,
	 * a tween can be started again.
	 */
	public final void start(final Sprite target) {
		this.target = target;
		elapsed = 0;
		onStart();
	}

	public abstract void onUpdate();

	public abstract void onStart();

	public abstract void onFinish();

	public final boolean isRunning() {
		if(elapsed < duration) {
			return true;
		}
		return false;
	}

	public final int advance(final int delta) {
		elapsed += delta;
		if(elapsed >= duration) {
			// over is the part of delta used before reaching the end: duration 100, elapsed 90 and
			// delta 30 give 10. Zero or less means the end was already reached, so only onFinish
			// runs and 0 is returned.
			int over = duration - elapsed + delta;
			elapsed = duration;
			if(over > 0) {
				onUpdate();
				onFinish();
				return over;
			} else {
				onFinish();
			}
			return 0;
		}
		if(curve != null) {
			// Somewhat hacky way to use the existing onUpdate() declaration
			// to support a different time/value mapping.
			int realElapsed = elapsed;
			// Compute eased delay by replacing it temporarily.
			elapsed = Math.round(easedProgress() * duration);
			onUpdate();
			elapsed = realElapsed;
		} else {
			onUpdate();
		}
		return delta;
	}

	public final int interpolate(final int start, final int end) {
		// Duration can't be 0 (or it'd fail with divide-by-zero).
		return start + ((end - start) * elapsed / duration);
	}

	private float easedProgress() {
		final float absProgress = ((float)elapsed / (float)duration);
		if(curve == null) {
			return absProgress;
		}
		// Piecewise-linear lookup: with 8 points, progress 0.5 gives p = 3.5, halfway between
		// curve[3] and curve[4]. Values above 1, as in easeBack, push interpolate past end.
		float p = absProgress * (curve.length - 1);
		int i = (int)p;
		if(i < 0) {
			return curve[0];
		}
		if(i >= curve.length - 1) {
			return curve[curve.length - 1];
		}
		return curve[i] + ((curve[i + 1] - curve[i]) * (p - i));
	}
}
