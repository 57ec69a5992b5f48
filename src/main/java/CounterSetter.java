/**
 * Tween that drives a NumberLabel's value: onStart shows from, each onUpdate shows
 * interpolate(from, to), and onFinish sets to exactly; a target that is not a NumberLabel makes
 * the casts throw ClassCastException.
 */
public final class CounterSetter extends Tween {
  //==========================================================================
  // Private objects

  private int from;
  private int to;


  //==========================================================================
  // Constructors

  public CounterSetter(int from, int to, int duration) {
    // The public path always hands Tween a null function.
    this(from, to, duration, null);
  }

  private CounterSetter(int from, int to, int duration, float[] function) {
    super(duration, function);

    this.from = from;
    this.to = to;
  }


  //==========================================================================
  // Implementation of the action interface

  public final void onStart() {
    ((NumberLabel) target).setValue(from);
  }

  public final void onFinish() {
    ((NumberLabel) target).setValue(to);
  }

  public final void onUpdate() {
    ((NumberLabel) target).setValue(interpolate(from, to));
  }
}
