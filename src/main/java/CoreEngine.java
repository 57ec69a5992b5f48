/*
 * Drives the game from one worker thread: start launches it, and run repeatedly calls loop. Each
 * frame, loop fits the display to the container and installs a splash screen when none is set. It
 * then swaps screens when the current one finishes, updates input, and updates and renders the
 * screen under its lock. Finally it waits for the paint and sleeps to approach targetFps. stop
 * clears the thread field, which ends both loops, and then blocks until the thread exits; destroy
 * also disposes the screen. setTargetFps wakes a sleeping loop through the shared lock.
 */
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.net.URL;

public final class CoreEngine implements Runnable {
	/**
	 * Both loops run only while this field names the current thread; volatile so a null written by
	 * stop or clearThread is seen by the worker.
	 */
	private volatile Thread thread;
	private GameCanvas display;
	private Screen screen;
	private Container container;
	private long lastTime;
	// FPS counting
	public String fpsText;
	private int frameCount;
	private long fpsStart;
	private int targetFps = 20;
	private int sleepMillis = 10;
	private boolean fpsChanged;
	private float sleepAdjust = 10;
	// Misc
	private static boolean printBanner = true;
	public final InputManager input;
	public final static boolean oldJava;
	private final Object lock = new Object();

	static {
		boolean temp = false;
		try {
			String ver = System.getProperty("java.version");
			// True only when java.version starts with 1.0 or 1.1; stays false if the property
			// cannot be read.
			temp = ver.startsWith("1.0") || ver.startsWith("1.1");
		} catch(Exception e) {}
		oldJava = temp;
	}

	public CoreEngine(Container container, boolean talkback, URL talkbackUrl) {
		this.container = container;
		if (printBanner) {
			System.out.println("PulpCore 0.2.0 (build 94) by Example Games, Inc.");
			printBanner = false;
		}
		this.input = new InputManager();
	}

	public int getWidth() {
		return (display == null) ? -1 : display.getWidth();
	}

	public int getHeight() {
		return (display == null) ? -1 : display.getHeight();
	}

	public void setTargetFps(int fps) {
		if (targetFps == fps)
			return;
		// Any rate below 1 becomes -1, which loop treats as full speed with no sleep.
		if (fps < 1)
			fps = -1;
		synchronized(lock) {
			targetFps = fps;
			fpsChanged = true;
			lock.notify();
		}
	}

	public synchronized void start() {
		if (thread == null) {
			Clock.startTimer();
			Sound.start();
			thread = new Thread(this, "Pulp-CoreEngine");
			thread.start();
		}
	}

	public synchronized void stop() {
		Clock.stopTimer();
		Sound.stop();
		if (thread != null) {
			Thread t = thread;
			thread = null;
			waitForThread(t);
		}
		if (display != null) {
			display.wakeUp();
			display = null;
		}
	}

	public synchronized void destroy() {
		stop();
		if (screen != null) {
			screen.dispose();
			screen = null;
		}
	}

	public void run() {
		while (thread == Thread.currentThread())  {
			try {
				loop();
			} catch(Throwable t) {
				// Dropping the screen makes the next loop call start over from a new splash
				// screen; other throwables pause one second before retrying.
				screen = null;
				if (t instanceof ThreadDeath) {
					clearThread();
					t.printStackTrace();
				} else {
					t.printStackTrace();
					try {
						Thread.sleep(1000);
					} catch(InterruptedException e) {
					}
				}
			}
		}
	}

	public void resetTiming() {
		lastTime = Clock.currentMillis();
		frameCount = 0;
		fpsStart = lastTime;
	}

	private synchronized void clearThread() {
		if (thread == Thread.currentThread())
			thread = null;
	}

	private void loop() {
		resetTiming();
		while (thread == Thread.currentThread()) {
			Dimension size = container.getSize();
			if(size.width > 0 && size.height > 0) {
				// A new canvas is made only when the size changes, and input is re-attached to its
				// component.
				if(display == null || display.getWidth() != size.width || display.getHeight() != size.height) {
					display = GameCanvas.create(container, size.width, size.height);
					input.attach(display.component);
				} else {
					display.renderer.reset();
				}
				if (screen == null) {
					input.reset();
					Screen splash = new SplashScreen();
					splash.init(this);
					screen = splash;
					resetTiming();
				}
				if (updateScreen()) {
					resetTiming();
					if (screen == null)
						return;
				}

				int elapsed = (int)(Clock.currentMillis() - lastTime);
				// lastTime advances by exactly the elapsed value handed to the screen, so no time
				// is lost between frames.
				lastTime += elapsed;

				input.update();

				// Update and render while holding the screen's lock
				synchronized(screen) {
					screen.update(elapsed);
					screen.render(display.renderer);
				}
				display.waitForPaint();
				frameCount++;

				// Framerate management
				long fpsElapsed = Clock.currentMillis() - fpsStart;
				if (targetFps == -1) {
					// Max speed
					sleepMillis = 0;
					// FPS is updated once every half-second or so
					if (fpsElapsed > 500) {
						// Fixed-point frames per second; e.g. 30 frames over 600 ms gives
						// 1000*toFixed(30)/600, i.e. 50.0.
						int framesPerSecond = (int)((1000L * FixedMath.toFixed(frameCount)) / fpsElapsed);
						fpsText = FixedMath.toDecimalString(framesPerSecond, 1) + "fps";
						frameCount = 0;
						fpsStart = Clock.currentMillis();
					}
				} else if (fpsChanged) {
					fpsChanged = false;
					// Sleep is the frame budget minus measured overhead, capped at two budgets;
					// e.g. target 20 with sleepAdjust 10 gives min(100, 40) = 40 ms.
					sleepMillis = Math.round(Math.min(2000f / targetFps, 1000f / targetFps - sleepAdjust));
					if (sleepMillis < 0 || sleepAdjust < 0)
						sleepMillis = 0;
					frameCount = 0;
					fpsStart = Clock.currentMillis();
				} else if (fpsElapsed > 500) {
					// FPS is updated once every half-second or so
					int framesPerSecond = (int)((1000L * FixedMath.toFixed(frameCount)) / fpsElapsed);
					
					fpsText = FixedMath.toDecimalString(framesPerSecond, 1) + "fps";
					// Average real frame time minus the sleep used, i.e. the per-frame work; 600
					// ms over 12 frames with 40 ms sleep gives 10.
					sleepAdjust = ((float)fpsElapsed / frameCount) - sleepMillis;
					fpsText = fpsText + " (" + sleepMillis +"ms sleep)";
					// Any sleep would be between 0-1000ms
					sleepMillis = Math.round(Math.min(2000f / targetFps, 1000f / targetFps - sleepAdjust));
					if (sleepMillis < 0 || sleepAdjust < 0)
						sleepMillis = 0;
					frameCount = 0;
					fpsStart = Clock.currentMillis();
				}
				if (sleepMillis > 0) {
					synchronized(lock) {
						try {
							// Waiting on lock instead of sleeping lets setTargetFps cut the wait
							// short.
							lock.wait(sleepMillis);
						} catch(InterruptedException e) {}
					}
				} else {
					Thread.yield();
				}
			} else {
				try {
					// A zero-sized container is polled every 100 ms, and timing is reset so the
					// pause is not counted as frame time.
					Thread.sleep(100);
				} catch(InterruptedException e) {
				}
				resetTiming();
			}
		}
	}

	/**
	 * Returns true when a switch happened: the finished screen is disposed and input reset before
	 * the next one is set up. A null next screen leaves screen null so loop returns, and garbage
	 * collection runs only when no sound is playing.
	 */
	private boolean updateScreen() {
		if (!screen.isFinished())
			return false;
		screen.dispose();
		input.reset();
		Screen next = screen.nextScreen();
		if(Sound.getPlayingCount() == 0) {
			System.gc();
		}
		if (next != null) {
			next.init(this);
			screen = next;
		} else {
			screen = null;
		}
		return true;
	}

	public void drawImage(Bitmap image, int x, int y) {
		display.blit(image, x, y);
	}

	public boolean paint(Graphics g) {
		display.paintIfDirty(g);
		return false;
	}

	public static boolean isDisabled() {
		return false;
	}

	public static void waitForThread(Thread thread) {
		// Joins in 100 ms steps, ignoring interrupts, until the thread has ended.
		while (thread.isAlive()) {
			try {
				thread.join(100);
			} catch(InterruptedException e) {}
		}
	}
}
