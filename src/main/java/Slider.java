/**
 * Moves a tween target's x and y in a straight line from a start point to an end point over the
 * given duration: onStart snaps to the start, each onUpdate sets both coordinates through the
 * inherited interpolate, and onFinish lands exactly on the end. getAngle returns the slide
 * direction via atan2.
 */
public final class Slider extends Tween {


    public int startX;
    public int startY;
    public int endX;
    public int endY;


    public Slider(int startX, int startY, int endX, int endY, int duration) {
        this(startX, startY, endX, endY, duration, null);
    }


    public Slider(int startX, int startY, int endX, int endY, int duration,
            float[] easing)
    {
        super(duration, easing);
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
    }


    public final void onStart() {
        target.x = startX;
        target.y = startY;
    }


    public final void onFinish() {
        target.x = endX;
        target.y = endY;
    }


    public final void onUpdate() {
        target.x = interpolate(startX, endX);
        target.y = interpolate(startY, endY);
    }


    public final int getAngle() {
        // angle of the slide direction
        return FixedMath.atan2(endY - startY, endX - startX);
    }
}
