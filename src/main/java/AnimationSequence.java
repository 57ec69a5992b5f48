/**
 * Chains child tweens end to end into one tween on a shared target. onStart starts the first
 * child, onUpdate hands this tween's elapsed time to the current child and starts the next one
 * once it stops running, and onFinish makes the last child start and finish. The current index is
 * the only state carried between these callbacks.
 */
public final class AnimationSequence extends Tween {
    private Tween[] children;
    private int current;

    public AnimationSequence(Tween a, Tween b) {
        this(a, b, (float[]) null);
    }

    private AnimationSequence(Tween a, Tween b, float[] initStorage) {
        this(new Tween[]{a, b}, initStorage);
    }

    public AnimationSequence(Tween[] children) {
        this(children, (float[]) null);
    }

    private AnimationSequence(Tween[] children, float[] initStorage) {
        // The sequence's own duration is the sum of its children's, so its elapsed time spans all
        // of them back to back.
        super(totalDuration(children), initStorage);
        this.children = children;
    }

    private static int totalDuration(Tween[] children) {
        int d = 0;
        for (int i = 0; i < children.length; i++) {
            d += children[i].duration;
        }
        return d;
    }

    @Override
    public final void onStart() {
        this.current = 0;
        this.children[this.current].start(this.target);
    }

    @Override
    public final void onFinish() {
        // Finishing early jumps straight to the last child, so middle children not yet reached are
        // never started.
        if (this.current != this.children.length - 1) {
            this.current = this.children.length - 1;
            this.children[this.current].start(this.target);
        }
        this.children[this.current].onFinish();
    }

    @Override
    public final void onUpdate() {
        // endTime is when the current child began, in this sequence's time; for example, child
        // durations 10 and 20 with current at 1 give 10.
        int endTime = 0;
        for (int i = 0; i < this.current; i++) {
            endTime += this.children[i].duration;
        }
        int endTime2 = endTime + this.children[this.current].elapsed;
        while (this.elapsed > endTime2 && this.current < this.children.length) {
            if (this.children[this.current].isRunning()) {
                endTime2 += this.children[this.current].advance(this.elapsed - endTime2);
            } else {
                startNext();
            }
        }
    }

    private void startNext() {
        this.current++;
        if (this.current < this.children.length) {
            this.children[this.current].start(this.target);
        }
    }
}
