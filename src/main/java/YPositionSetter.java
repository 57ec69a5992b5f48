// An "action" that adjust's the target's vertical position property.

public final class YPositionSetter extends Tween {
  //==========================================================================
  // Public objects

  public int fromY;
  public int toY;


  //==========================================================================
  // Constructors

  public YPositionSetter(int fromY, int toY, int duration) {
    this(fromY, toY, duration, null);
  }

  /**
   * Private, so the public constructor always passes a null function to Tween.
   */
  private YPositionSetter(int fromY, int toY, int duration, float[] function) {
    super(duration, function);
    this.fromY = fromY;
    this.toY = toY;
  }


  //==========================================================================
  // Implementation of the Action interface

  public final void onStart() {
    target.y = fromY;
  }

  public final void onFinish() {
    // The exact end value is written, so the final position does not depend on interpolation
    // rounding.
    target.y = toY;
  }

  public final void onUpdate() {
    target.y = interpolate(fromY, toY);
  }
}
