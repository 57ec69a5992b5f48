/*
 * Shows a paged story cutscene chosen by mode while the next level loads on a background thread.
 * init lays the story text out as rows of sprites, three rows per page. loadPage gives each page's
 * text a typewriter delay and builds that page's pictures for the mode. update advances the
 * animations and handles Space, Enter or the button: a press first completes the typing, then
 * turns the page, and past the last page finishes the scene. isFinished also waits for the
 * loader's ready flag, and nextScreen gives the loaded level, or an end title when the session is
 * finished or mode is 255.
 */
import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.util.Vector;

public final class CutsceneScreen implements Screen, Runnable {
	private BitmapFont font;
	private CoreEngine engine;
	private InputManager input;
	private SelectionButton nextButton;
	private PulseCounter skipButton;
	private boolean finished;

	/**
	 * Selects the story text and scene builders; 255 picks the final scene, skips map loading and
	 * leads to the end title.
	 */
	private int mode;
	private GameMap session;
	private GameScreen level;
	/**
	 * Written by the loader thread and read by isFinished on the engine thread.
	 */
	private volatile boolean ready;

	private Vector sprites;
	private Sprite root;
	private Sprite[][] slots;
	private int pageIndex;
	private int pageCount;
	/**
	 * Milliseconds of text animation still to play on the current page; while positive the next
	 * button stays hidden.
	 */
	private int delayTicks;

	public CutsceneScreen(int mode) {
		session = new GameMap();
		this.mode = mode;
	}

	@Override
	public void init(CoreEngine engine) {
		finished = false;
		this.engine = engine;
		engine.setTargetFps(60);
		input = engine.input;
		skipButton = input.mapKeyPair("Skip", KeyEvent.VK_SPACE, KeyEvent.VK_ENTER, true);

		BitmapFont baseFont = null;
		Bitmap buttonImage = null;
		try {
			Bitmap fontImage = Bitmap.load("/normal-speech.font.img");
			baseFont = new BitmapFont(fontImage, "/normal-speech.font.dat");
			buttonImage = Bitmap.load("/button-small.img");
		} catch(Exception e) {}
		font = baseFont.withColor(0xFFFFFF);

		BitmapFont lockedFont = baseFont.withColor(0xFF5500);
		int lineCount = 3;
		// The index is clamped to the last story entry, so mode 255 reads the final one.
		String textToLayout = DialogueText.storyLines[Math.min(mode, DialogueText.storyLines.length - 1)];
		slots = DialogScreen.layoutText(font, lockedFont, textToLayout, 77, 275, 400, 22, lineCount);
		nextButton = new SelectionButton(buttonImage, baseFont, "OK", 475, 350);
		// Ceiling division, e.g. 7 rows at 3 per page gives 3 pages; render and loadPage also
		// assume 3 rows per page.
		pageCount = (int)Math.ceil((double)slots.length / lineCount);

		loadPage(0);

		// Load the next map in the background while the cutscene plays
		if (!session.isFinished() && mode != 255) {
			ready = false;
			Thread thread = new Thread(this, "Newbies-map-loader");
			try {
				thread.setPriority(Thread.MIN_PRIORITY + 3);
			} catch(Exception e) {}
			thread.start();
		} else {
			ready = true;
		}
	}

	/**
	 * Resumes an existing session, taking the mode from its state.
	 */
	public CutsceneScreen(GameMap session) {
		this.session = session;
		this.mode = session.state;
	}

	public void dispose() {}

	@Override
	public void update(int elapsed) {
		if (root != null)
			root.update(elapsed);
		nextButton.update(elapsed);
		for (int i = 0; i < sprites.size(); i++) {
			Sprite sprite = ((Sprite)sprites.elementAt(i));
			sprite.update(elapsed);
		}

		boolean mouseClicked = input.isClickHeld();
		boolean skipPressed = skipButton.isTriggered();
		boolean nextClicked = nextButton.handleInput(input, mouseClicked);

		boolean userFlipped = skipPressed || nextClicked;
		if (!finished && userFlipped) {
			// A press while text is still typing pushes every row forward by the remaining delay
			// so all text appears at once.
			if (delayTicks > 0) {
				for (int i = 0; i < slots.length; i++)
					for (int j = 0; j < slots[i].length; j++)
						if (slots[i][j] != null)
							slots[i][j].update(delayTicks);
				delayTicks = 0;
			} else if (pageIndex < pageCount - 1) {
				loadPage(pageIndex + 1);
			} else if (!finished) {
				finished = true;
				playTeleportSound();
			}
		} else if (delayTicks > 0) {
			// Without a press, the rows advance with real time and the remaining delay counts
			// down.
			for (int i = 0; i < slots.length; i++)
				for (int j = 0; j < slots[i].length; j++)
					if (slots[i][j] != null)
						slots[i][j].update(elapsed);
			delayTicks -= elapsed;
		}
		if (!finished && delayTicks <= 0)
			nextButton.visible = true;
	}

	@Override
	public boolean isFinished() {
		return finished && ready;
	}

	@Override
	public Screen nextScreen() {
		return ((!session.isFinished()) && mode != 255) ? level : new EndTitleScreen();
	}

	@Override
	public void render(PixelSurface surface) {
		surface.setColor(0x000000);
		surface.fill();

		// Once finished, only black is drawn and the rate drops to 10 fps while the loader
		// completes.
		if (finished) {
			engine.setTargetFps(10);
			return;
		}

		if (root != null) {
			surface.setClip(75, 75, 400, 150);
			root.draw(surface);
		}
		for (int i = 0; i < sprites.size(); i++) {
			Sprite sprite = ((Sprite)sprites.elementAt(i));
			sprite.draw(surface);
		}
		surface.resetClip();

		nextButton.draw(surface);
		// Draws only the current page's rows, from pageIndex*3 to at most pageIndex*3+2.
		int first = pageIndex * 3;
		int len = Math.min(slots.length - first, 3);
		for (int i = 0; i < len; i++) {
			Sprite[] lines = slots[first + i];
			for (int j = 0; j < lines.length; j++) {
				if (lines[j] != null)
					lines[j].draw(surface);
			}
		}
	}

	private void playTeleportSound() {
		Sound.play("teleport.au");
		input.setCursor(Cursor.DEFAULT_CURSOR);
	}

	/**
	 * Text is laid out before the scene builders run. A builder exception is ignored, keeping
	 * whatever root and sprites were already set.
	 */
	private void loadPage(int pageNumber) {
		layoutPage(pageNumber, 3);

		try {
			switch (mode) {
			case 1:
				buildScene1(pageNumber);
				break;
			case 2:
				buildScene2(pageNumber);
				break;
			case 3:
				buildScene3(pageNumber);
				break;
			case 4:
				buildScene4(pageNumber);
				break;
			case 5:
				buildScene5(pageNumber);
				break;
			case 255:
				buildScene6(pageNumber);
				break;
			default:
				break;
			}
		} catch(Exception e) {}
	}

	private void layoutPage(int pageNumber, int lineCount) {
		pageIndex = pageNumber;
		delayTicks = 0;

		// Each row starts after those before it: a null entry adds a 600 ms pause, and a label
		// types at 30 ms per character. For example, rows "Hi" and "Go" start at 0 and 60 ms, for
		// a total of 120.
		int first = pageIndex * lineCount;
		int len = Math.min(slots.length - first, lineCount);
		for (int i = 0; i < len; i++) {
			Sprite[] lines = slots[first + i];
			for (int j = 0; j < lines.length; j++) {
				if (lines[j] == null) {
					delayTicks += 600;
					continue;
				}
				if (lines[j] instanceof TextWidget) {
					TextWidget lp = (TextWidget)lines[j];
					String named = lp.text;
					int duration = 30 * named.length();
					lp.setTween(new AnimationSequence(
							new DelayEffect(delayTicks),
							new TypewriterLabel(named, duration)));
					// Text is emptied here so the typewriter tween fills it in after its delay.
					lp.setText("");
					delayTicks += duration;
				}
			}
		}
		if (pageIndex + 1 < pageCount)
			nextButton.setLabel(">>");
		else
			nextButton.setLabel("OK");
		// Stays hidden until update sees the delay used up.
		nextButton.visible = false;
	}

	/**
	 * Sets the background as root and adds a middle sprite that slides from x 275 to 465 after 200
	 * ms. The sprite is returned so callers can move its start and replace the tween.
	 */
	private Sprite loadCutscene(String bg, String middle) throws Exception {
		Bitmap b = Bitmap.load(bg);
		Bitmap m = Bitmap.load(middle);
		this.root = new ImageSprite(b, 75, 75);
		ImageSprite ts = new ImageSprite(m, 275, 225);
		ts.zIndex = 18;
		ts.setTween(new AnimationSequence(new DelayEffect(200), new Slider(ts.x, ts.y,     465, ts.y,  2000, Tween.easeOut)));
		sprites.addElement(ts);
		return ts;
	}

	private void loadBackground(String asset) throws Exception {
		Bitmap bitmap = Bitmap.load(asset);
		bitmap = bitmap.crop(400, 50, 475, 150);
		this.root = new ImageSprite(bitmap, 75, 75);
		// The background slides from x 75 to 0 over 3000 ms.
		this.root.setTween(new Slider(75, root.y,     0, root.y,  3000));
	}

	private void buildScene1(int pageNumber) throws Exception {
		// Page 0 shows the cutscene pictures and page 1 a sliding background; any later page gets
		// an empty sprite list and keeps the previous root.
		sprites = new Vector();
		if (pageNumber == 0) {
			loadCutscene("cine-bg0.img", "cine-zim.img");
		} else if (pageNumber == 1) {
			loadBackground("bg0.img");
		}
	}

	private void buildScene2(int pageNumber) throws Exception {
		if (pageNumber == 0) {
			sprites = new Vector();
			loadCutscene("cine-bg0.img", "cine-zim.img");
		} else if (pageNumber == 1) {
			sprites = new Vector();
			Bitmap bg = Bitmap.load("/cine-bg2.img");
			Bitmap k = Bitmap.load("/cine-kaput.img");
			Bitmap z = Bitmap.load("/cine-zosky.img");
			this.root = new ImageSprite(bg, 75, 75);
			ImageSprite ks = new ImageSprite(k, 75, 225);
			ImageSprite zs = new ImageSprite(z, 475, 225);
			ks.zIndex = 18;
			zs.zIndex = 17;
			ks.setTween(new Slider(ks.x, ks.y,     75 + k.width  + 25, ks.y, 1000, Tween.easeOut));
			zs.setTween(new AnimationSequence(new DelayEffect(1000), new Slider(zs.x, zs.y, 475 -  z.width - 35, zs.y,  750, Tween.easeOut)));
			sprites.addElement(ks);
			sprites.addElement(zs);
		}
	}

	private void buildScene3(int pageNumber) throws Exception {
		if (pageNumber == 0) {
			sprites = new Vector();
			loadCutscene("cine-bg0.img", "cine-zim.img");
		} else if (pageNumber == 1) {
			sprites = new Vector();
			Bitmap bg = Bitmap.load("/cine-bg2.img");
			Bitmap z = Bitmap.load("/cine-zosky.img");
			this.root = new ImageSprite(bg, 75, 75);
			ImageSprite zs = new ImageSprite(z, 475, 225);
			zs.zIndex = 17;
			zs.setTween(new Slider(zs.x, zs.y,     475 - z.width - 135, zs.y,  1750, Tween.easeOut));
			sprites.addElement(zs);
		} else if (pageNumber == 2) {
			// Page 2 keeps page 1's sprites and slides the same figure back out to x 475.
			Sprite zs = (Sprite)sprites.elementAt(0);
			zs.setTween(new Slider(zs.x, zs.y,     475, zs.y,  500, Tween.easeIn));
		}
	}

	private void buildScene4(int pageNumber) throws Exception {
		sprites = new Vector();
		if (pageNumber < 2) {
			// Pages 0 and 1 reuse scene 2's builders, which replace the sprite list again.
			buildScene2(pageNumber);
		} else if (pageNumber == 2) {
			loadBackground("bg1.img");
		}
	}

	private void buildScene5(int pageNumber) throws Exception {
		if (pageNumber == 0) {
			sprites = new Vector();
			Sprite ts = loadCutscene("cine-bg1.img", "cine-jimmy.img");
			ts.x = 75;
			ts.y = 225;
			// The tween is rebuilt after moving the sprite so the slide starts from the new
			// position.
			ts.setTween(new AnimationSequence(new DelayEffect(200), new Slider(ts.x, ts.y,     325, ts.y,  2000, Tween.easeOut)));
		} else if (pageNumber == 1) {
			sprites = new Vector();
			Sprite ts = loadCutscene("cine-bg1.img", "cine-photo.img");
			ts.x = 625;
			ts.y = 225;
			ts.setTween(new AnimationSequence(new DelayEffect(200), new Slider(ts.x, ts.y,     325, ts.y,  2000, Tween.easeOut)));
		}
	}

	private void buildScene6(int pageNumber) throws Exception {
		sprites = new Vector();
		if (pageNumber == 0) {
			// Page 0 reuses scene 5's first page.
			buildScene5(pageNumber);
		} else if (pageNumber == 1) {
			Sprite ts = loadCutscene("cine-bg1.img", "cine-candb.img");
			ts.x = 625;
			ts.y = 225;
			ts.setTween(new AnimationSequence(new DelayEffect(200), new Slider(ts.x, ts.y,     325, ts.y,  2000, Tween.easeOut)));
		} else if (pageNumber == 2) {
			loadBackground("bg1.img");
			Bitmap s = Bitmap.load("/cine-ship.img");
			ImageSprite ls = new ImageSprite(s, 175, 150);
			ls.setTween(new Slider(ls.x, ls.y,     475,  112,  5000));
			sprites.addElement(ls);
		} else if (pageNumber == 3) {
			loadBackground("bg0.img");
		}
	}

	/**
	 * Runs on the loader thread. ready is set once the map, images and level have all been built;
	 * if any of them throws, the level is dropped and nextScreen gives null, which the engine
	 * answers with the splash screen.
	 */
	@Override
	public void run() {
		try {
			// The cache is cleared first so the previous level's assets are dropped before the new
			// map and shared sprites load.
			AssetCache.clearCache();
			session.loadMap(mode);
			AssetCache.preloadAll(new String[] {
				"pest-idle",
				"pest-front",
				"pest-left",
				"pest-back",
				"pest-dead",
				"hud-life",
				"hud-net",
				"hud-pest",
				"hud-inventory",
				"netgun",
				"net",
				"grapplegun"
			});
			boolean firstRun = mode == 1;
			level = new GameScreen();
			level.attachWorld(session, firstRun);
			if (mode == 5)
				session.player.weapon = new GrappleWeapon(level, 2);
			ready = true;
		} catch(Exception e) {
			// Any failure still sets ready, so the cutscene can end rather than wait forever.
			level = null;
			ready = true;
		}
	}
}
