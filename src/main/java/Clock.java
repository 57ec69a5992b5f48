// A platform-independent high-resolution timer. Members of this class work in
// milliseconds and microseconds. On Windows without System.nanoTime(),
// startTimer() starts a sampling thread that stopTimer() ends.

public class Clock {
  //==========================================================================
  // Private objects

  private static Clock instance = new Clock();


  //==========================================================================
  // Public methods

  public static void startTimer() {
    instance.start();
  }

  public static void stopTimer() {
    instance.stop();
  }

  public static long currentMillis() {
    return instance.millis();
  }

  public static long currentMicros() {
    return instance.micros();
  }


  //==========================================================================
  // Initialization of platform-specific implementations

  static {
    initClock();
  }

  /**
   * Picks the implementation once, during class initialization: nanoTime-based when not flagged as
   * old Java and the method exists, else the sampling clock on Windows, else plain
   * currentTimeMillis.
   */
  private static void initClock() {
    if (!CoreEngine.oldJava) {
      try {
        // The reflective lookup throws on runtimes without nanoTime, which drops through to the
        // fallbacks below.
        Class.forName("java.lang.System").getMethod("nanoTime");
        instance = new Clock() {
          public final long millis() {
            // nanoTime has an arbitrary origin, so these values are meaningful only as
            // differences, not as wall-clock time.
            return System.nanoTime() / 1000000;
          }

          public final long micros() {
            return System.nanoTime() / 1000;
          }
        };
        return;
      }
      catch (Exception e) {
      }
    }

    if (System.getProperty("os.name").startsWith("Windows")) {
      instance = new WindowsClock();
    }
    else {
      instance = new Clock();
    }
  }


  //==========================================================================
  // Public methods (can be overriden)

  public long millis() {
    return System.currentTimeMillis();
  }

  public long micros() {
    // Resolution is only that of currentTimeMillis, so the last three digits are always zero: 1234
    // ms gives 1234000.
    return System.currentTimeMillis() * 1000;
  }


  //==========================================================================
  // Timer thread and a corresponding reference to it

  public void start() {
  }

  public void stop() {
  }

  protected static final class WindowsClock extends Clock implements Runnable {
    //========================================================================
    private long[] samples;
    private int sampleCount = 0;
    private int sampleIndex = 0;
    private long lastMillis;
    private long lastMicros;
    /**
     * Volatile so the sampling thread sees stop() or a later start() replacing it, which ends its
     * loop.
     */
    private volatile Thread timerThread;


    //========================================================================
    // Implementation of a per-platform timer

    public WindowsClock() {
      samples = new long[32];
    }

    public final void start() {
      timerThread = null;
      sampleCount = 0;
      sampleIndex = 0;

      lastMillis = System.currentTimeMillis();
      lastMicros = lastMillis * 1000;

      timerThread = new Thread(this, "Pulp-Win32Timer");
      timerThread.setDaemon(true);
      timerThread.setPriority(Thread.MAX_PRIORITY);
      timerThread.start();
    }

    public final void stop() {
      timerThread = null;
    }

    public final void run() {
      // Loops only while this thread is still the registered one; stop() clears the field and
      // start() installs a new thread, so an older sampler exits after its current tick.
      while (timerThread == Thread.currentThread()) {
        try {
          Thread.sleep(15);
        }
        catch (InterruptedException e) {
        }
        tick();
      }
    }


    //========================================================================
    // Helper methods

    private void tick() {
      long millis = System.currentTimeMillis();
      long delta = millis - lastMillis;
      addSample(delta);

      // Assume that if we've got a different millisecond value, it's time to
      // synchronize our two timers.

      if (millis > lastMillis) {
        // When the millisecond clock has moved, jump to it, but max keeps the counter from going
        // backwards if earlier extrapolation ran ahead.
        long synchronizedMicros = millis * 1000;
        lastMicros = Math.max(lastMicros, synchronizedMicros);
      }
      else {
        // Between millisecond steps, extrapolate by the average tick length: samples of 16, 15, 16
        // and 0 ms average 11.75 ms, adding 11750 micros.
        lastMicros += averageSampleMicros();
      }
      lastMillis = millis;
    }

    // Milliseconds are derived from the smoothed microsecond counter.

    public final long millis() {
      return Clock.currentMicros() / 1000;
    }

    public final long micros() {
      // Never reports less than the current millisecond clock; before start() lastMicros is 0, so
      // this is just currentTimeMillis times 1000.
      return Math.max(lastMicros, System.currentTimeMillis() * 1000);
    }

    private void addSample(long value) {
      // Ring buffer of 32: while filling, slots are written in order; once full, the slot at
      // sampleIndex holds the oldest sample, which is overwritten before the start advances.
      samples[(sampleIndex + sampleCount) & 31] = value;

      if (sampleCount == samples.length)
        sampleIndex = (sampleIndex + 1) & 31;
      else
        sampleCount++;
    }

    private long averageSampleMicros() {
      long sum = 0;
      for (int i = sampleCount - 1; i >= 0; i--) {
        sum += samples[(sampleIndex + i) & 31];
      }
      // sampleCount is at least 1 here because tick() adds a sample before calling this.
      return Math.round(1000.0 * sum / sampleCount);
    }
  }
}
