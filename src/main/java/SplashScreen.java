import java.io.IOException;

/**
 * Shows a large image (<code>splash.img</code>) while resources are being
 * loaded, and an error message with a retry button if loading fails.
 */
public final class SplashScreen implements Screen {
	private CoreEngine engine;
	private ImageSprite logo;

	/**
	 * Progress bar image.
	 */
	private Bitmap loadingBar;

	/**
	 * Current loader state.
	 */
	private int phase;

	private boolean loadingVisible;

	/**
	 * The time since loading started. Used to prevent the progress bar
	 * from appearing in case of a very fast resource loading process.
	 */
	private int elapsed;

	/**
	 * Image that is shown if an error occurs during loading.
	 */
	private ImageSprite errorMessage;

	private SelectionButton retryButton;

	public final Screen nextScreen() {
		return new TitleScreen();
	}

	/**
	 * Whether loading has completed and the splash screen is done.
	 */
	public final boolean isFinished() {
		// Done only when loaded, shown for at least 2500 ms and the logo has no running tween.
		// update starts the fade under the same timing.
		if(phase == 3 && elapsed >= 2500 && logo.isTweening() == false) {
			return true;
		}
		return false;
	}

	/**
	 * Loads the splash images and starts loading resources.
	 */
	public final void init(final CoreEngine engine) {
		this.engine = engine;
		try {
			final Bitmap logoImage = Bitmap.load("/splash.img");
			loadingBar = Bitmap.load("/loading.img");
			logo = new ImageSprite(logoImage,
				(engine.getWidth() - logoImage.width) / 2,
				(engine.getHeight() - logoImage.height) / 2);
		} catch(final IOException ioe) {
			// Missing images are ignored here.
		}
		startLoading();
	}

	private void startLoading() {
		// Lower the frame rate while loading; it is set to 60 once loading
		// completes.
		engine.setTargetFps(10);
		logo.setTween((Tween)null);
		// Restarts timing so the 2000 ms progress-bar delay and the 2500 ms minimum count from
		// this load attempt.
		elapsed = 0;
		ResourceLoader.load("CaptureTheNewbies0.zip");
	}

	public final void dispose() {}
	
	/**
	 * Advances loading, the splash fade-out and the error screen.
	 */
	public final void update(final int deltaMillis) {
		// The loader state drives everything: 0 idle, 1 loading, 2 failed, 3 loaded.
		phase = ResourceLoader.getState();
		if(phase == 0) {
			// Loader idle: (re)start loading.
			startLoading();
		} else if(phase == 1) {
			elapsed += deltaMillis;
			// The bar appears only after 2000 ms and only if at least 5000 ms of loading remain.
			// Once shown it stays.
			if(loadingVisible == false && elapsed >= 2000) {
				// Only show a progress bar that would really be necessary.
				if(ResourceLoader.getRemainingMillis() >= 5000)
					loadingVisible = true;
			}
		} else if(phase == 3) {
			elapsed += deltaMillis;
			if(elapsed >= 2500 && logo.isTweening() == false) {
				// Restore the frame rate lowered while loading.
				engine.setTargetFps(60);
				logo.setTween(new AlphaTween(255, 0, 300));
			}
			logo.update(deltaMillis);
		} else if(phase == 2) {
			// The first failed frame only builds the error widgets. If their images fail to load,
			// the next frame tries again.
			if(retryButton == null) {
				try {
					errorMessage = new ImageSprite(
						Bitmap.load("/error-message.img"), 275, 150);
					errorMessage.zIndex = 12;
					retryButton = new SelectionButton(
						Bitmap.load("/try-again.img"), 275, 280);
					// Centred on a 550-pixel width rather than the display width.
					retryButton.x = (550 - retryButton.width) / 2;
				} catch(final IOException ioe) {
					return;
				}
			} else {
				errorMessage.update(deltaMillis);
				retryButton.update(deltaMillis);
				final InputManager input = engine.input;
				// A click restarts loading; the new loader state is read on the next update.
				if(retryButton.handleInput(input, input.isClickHeld())) {
					startLoading();
				}
			}
		}
	}

	/**
	 * Draws the splash image and progress bar, or the error screen.
	 */
	public final void render(final PixelSurface dc) {
		dc.setColor(0x00FFFFFF);
		dc.fill();
		if(phase == 2) {
			errorMessage.draw(dc);
			retryButton.draw(dc);
			return;
		}
		logo.draw(dc);
		if(loadingVisible == false) { return; }
		final int loadingBarX = (dc.width - loadingBar.width) / 2;
		final int loadingBarY = dc.height - loadingBar.height * 3;
		if(phase == 3) {
			// Once loaded, the bar fades with the logo.
			dc.setOpacity(logo.alpha);
			dc.drawBitmap(loadingBar, loadingBarX, loadingBarY);
			dc.setOpacity(255);
		} else {
			// The whole bar at half opacity forms the track, and the clipped full-opacity copy
			// over it is the filled part.
			dc.setOpacity(127);
			dc.drawBitmap(loadingBar, loadingBarX, loadingBarY);
			final int pixels =
				Math.round(loadingBar.width * ResourceLoader.getProgress());
			dc.setOpacity(255);
			dc.setClip(loadingBarX, loadingBarY, pixels, loadingBar.height);
			dc.drawBitmap(loadingBar, loadingBarX, loadingBarY);
			dc.resetClip();
		}
	}
}
