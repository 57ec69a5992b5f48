/**
 * Tween whose start, update and finish hooks do nothing, so it only spends its duration.
 */
public final class DelayEffect extends Tween {

    public DelayEffect(int duration) {
        super(duration);
    }

    public final void onStart() {
    }

    public final void onFinish() {
    }

    public final void onUpdate() {
    }

}
