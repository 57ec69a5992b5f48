// An action that interpolates between two values in the range 0..8191, taking
// the shorter way around the circle. Both values are masked to 0..8191 first;
// if they are more than half a turn apart, the from value is moved by a full
// turn, and every value written to the target is masked again.

public final class WrapRangeSetter extends Tween {
  //==========================================================================
  // Private objects

  private int from;
  private int to;


  //==========================================================================
  // Constructors

  public WrapRangeSetter(int from, int to, int duration) {
    this(from, to, duration, null);
  }

  public WrapRangeSetter(int from, int to, int duration, float[] function) {
    super(duration, function);

    // Masking maps any int into 0..8191. For example, -1 becomes 8191 and 8200 becomes 8.
    from &= 8191;
    to &= 8191;
    int delta = Math.abs(from - to);

    // Example: from 8000 and to 100 are 7900 apart. from becomes -192, so the value climbs 292
    // steps through 0 instead of falling 7900.
    if (delta > 4096) {
      if ((from < 4096) && (to > 4096))
        from += 8192;
      else if ((from > 4096) && (to < 4096))
        from -= 8192;
    }

    this.from = from;
    this.to = to;
  }


  //==========================================================================
  // Implementation of the action interface

  public final void onStart() {
    ((Actor) target).facing = from & 8191;
  }

  public final void onFinish() {
    ((Actor) target).facing = to & 8191;
  }

  public final void onUpdate() {
    ((Actor) target).facing = interpolate(from, to) & 8191;
  }
}
