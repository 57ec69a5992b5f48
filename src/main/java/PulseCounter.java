public final class PulseCounter {
	/**
	 * When 1, the counter latches after pulses have been consumed once and
	 * ignores further pulses until it is disarmed.
	 */
	private int mode;

	/**
	 * The number of pulses that have occurred and haven't been acted on.
	 */
	private int count;

	/**
	 * 0 idle, 1 pulsed, 2 latched.
	 */
	private int state;

	/**
	 * @param n name (unused)
	 */
	public PulseCounter(final String n) {
		this(n, 0);
	}

	/**
	 * @param n name (unused)
	 * @param mode latching mode
	 */
	public PulseCounter(final String n, final int mode) {
		super();
		this.mode = mode;
		reset();		
	}

	/**
	 * Resets the counter to its initial state, i.e. clears its count and
	 * state.
	 */
	public final void reset() {
		state = 0;
		count = 0;
	}

	/**
	 * Increments the pulse counter. This operation is thread-safe.
	 */
	public final synchronized void increment() {
		add(1);
	}

	/**
	 * Increments the pulse counter by an arbitrary amount. This operation
	 * is thread-safe.
	 * 
	 * @param step optional step amount
	 */
	public final synchronized void add(final int step) {
		// A latched counter (state 2) drops pulses until disarm or reset.
		if(state != 2) {
			count += step;
			state = 1;
		}
	}

	public final synchronized void disarm() {
		state = 0;
	}

	/**
	 * Consumes the pending pulses.
	 * 
	 * @return <code>true</code> if any pulses were pending
	 */
	public final synchronized boolean isTriggered() {
		if(consume() != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the number of pending pulses and clears them when idle, or
	 * latches the counter in mode 1.
	 * 
	 * @return number of pulses
	 */
	private synchronized int consume() {
		final int r = count;
		if(count != 0) {
			// After disarm (state 0), pending pulses are cleared. In state 1 with mode 0 they are
			// kept, so isTriggered keeps returning true until disarm or reset.
			if(state == 0) {
				count = 0;
			} else if(mode == 1) {
				// Mode 1 latches after the first consume that finds pulses.
				state = 2;
				count = 0;
			}
		}
		return r;
	}
}
