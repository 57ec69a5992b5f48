/**
 * A numeric meter bounded by two values.
 */
public final class Meter {
    /**
     * Lower bound. With maxValue, it limits increment and decrement, and isAtMin compares against
     * it.
     */
    private int minValue;
    public int maxValue;
    /**
     * Public, so direct writes bypass the clamping that increment and decrement apply.
     */
    public int value;

    public Meter(int min, int max, int start) {
        minValue = min;
        maxValue = max;
        value = start;
    }

    public final void increment() {
        setClamped(value + 1);
    }

    public final void decrement() {
        setClamped(value - 1);
    }

    public final boolean isAtMax() {
        return value == maxValue;
    }

    public final boolean isAtMin() {
        return value == minValue;
    }

    /**
     * Clamps into the bounds. For example, with bounds 0 and 10, 11 becomes 10 and -1 becomes 0.
     */
    private void setClamped(int newValue) {
        if (newValue < minValue) {
            newValue = minValue;
        }
        if (newValue > maxValue) {
            newValue = maxValue;
        }
        value = newValue;
    }

    public final void setToMax() {
        value = maxValue;
    }

    public final void setToMin() {
        value = minValue;
    }
}
