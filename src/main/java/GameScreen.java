/*
 * Renders a first-person view of a tile grid and runs the per-frame game logic behind it. init
 * loads fonts, trig tables and key bindings and sizes the view. update advances the world, the
 * weapon's position, the HUD gauges and the scripted-actor letterbox bars, and it picks the next
 * screen. render calls castRays first, which fills the per-column distance, texture and barrier
 * arrays, the wall and floor bounds and the visible-tile list. drawBackground, drawWalls,
 * drawFloor, collectSprites and drawSprites then read that state in that order. Resizing through
 * setViewSize reallocates every column array and reloads the background, the borders and the
 * weapon sprite.
 */
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.Vector;

/**
 * The main game screen. Renders the maze with a column raycaster and
 * handles in-game input.
 *
 * Key subsystems:
 * - Raycasting: one ray per screen column, grid traversal for walls/doors
 * - Floor rendering: scanline floor texturing with per-row mipmap selection
 * - Sprite rendering: depth-sorted billboard sprites with column occlusion
 * - HUD: weapon bob, gauges, flash border
 * - Input routing: keyboard, mouse tracking, focus-based pause
 */
public final class GameScreen extends MenuScreen {
	/**
	 * Read by drawSprites to turn bilinear filtering on or off while sprites are scaled.
	 */
	public static boolean blendEnabled = true;
	/**
	 * Ranges from 0 to 4 and is clamped in update; each step shrinks the view by 66 by 44 pixels.
	 */
	public static int zoomLevel = 0;
	/**
	 * Gates the tutorial messages in onSpriteHit and onSpriteEvent.
	 */
	public static boolean hintsEnabled = true;
	/**
	 * Set once by initialize, so later init calls only reapply the zoom instead of reloading
	 * everything.
	 */
	private boolean initialized = false;
	// 16.16 fixed-point trigonometry tables, 8192 steps per turn.
	public static int[] cosTable;
	public static int[] sinTable;
	/**
	 * Indexed like cosTable; castRays uses these to step rays from one grid line to the next.
	 */
	public static int[] tanTable;
	public static int[] cotTable;
	/**
	 * Current size of the 3D view, kept between 286 and 550 wide and between 194 and 370 high by
	 * setViewSize.
	 */
	private int viewWidth, viewHeight;
	/**
	 * viewX and viewY centre the view inside a 550 by 370 area, and bufferOffset is that top-left
	 * corner as an index into a 550-wide pixel array.
	 */
	private int bufferOffset, viewX, viewY;
	/**
	 * Eye-to-projection-plane distance in pixels, in 16.16 fixed point; dividing it by a 16.16
	 * distance gives a projected size.
	 */
	private int projectionDistance;
	/**
	 * Angle offset of each column from the facing direction, in 8192-step table units.
	 */
	private int[] columnAngles;
	/**
	 * Perpendicular distance to the wall hit by each column's ray, or Integer.MAX_VALUE when the
	 * ray leaves the grid.
	 */
	private int[] columnDistances;
	/**
	 * Screen row of the lower edge of each column's wall; drawFloor paints only rows below it.
	 */
	private int[] columnTops;
	/**
	 * Horizontal texture coordinate of each wall hit, as a 16-bit fraction across the tile face.
	 */
	private int[] columnBottoms;
	/**
	 * Distance to the nearest barrier tile in front of each column's wall, or Integer.MAX_VALUE
	 * when there is none.
	 */
	private int[] columnLimits;
	private TextureMipmap[] columnSprites;
	/**
	 * Set when any column records a barrier, which makes render split sprite drawing around
	 * dimFarColumns.
	 */
	private boolean hasWallHit;
	/**
	 * Set by drawFloor when a kind 13 tile is drawn; update animates the solid texture only on the
	 * frame after that and then clears the flag.
	 */
	private boolean solidFloorVisible;
	/**
	 * Farthest wall distance of the frame; drawSprites skips any sprite that lies beyond it.
	 */
	private int maxColumnDistance;
	/**
	 * Screen-space bounds filled by castRays; x grows leftward because column 0 is drawn at the
	 * right edge.
	 */
	private Rectangle wallBounds = new Rectangle();
	private Rectangle floorBounds = new Rectangle();
	/**
	 * Tiles queued by markVisibleTile during castRays and emptied by collectSprites.
	 */
	private Vector visibleTiles = new Vector(128);
	/**
	 * Makes drawBackground repaint the margins around a shrunken view on the next frame.
	 */
	private boolean needsRedraw;

	private DialogScreen messageBox;
	private boolean messageVisible;
	/**
	 * Holds the startup sound back until the first frame that shows no intro hint.
	 */
	private boolean introPending;
	/**
	 * Scripted actors taken from the world; while any remain, update runs only them, the weapon
	 * and the letterbox bars.
	 */
	private Vector movingActors = new Vector();
	private TextWidget pauseDialog;
	private int backgroundColor, overlayColor;
	private BitmapFont defaultFont;

	private Bitmap backgroundImage;
	private int backgroundScale;
	private Bitmap borderTop, borderLeft, borderRight, borderBottom;

	private int flashTimer;

	private BitmapFont hudFont;
	private HudGauge leftPanel, middlePanel, rightPanel;
	private Vector popupPanels;
	/**
	 * Letterbox bars grown from the top and bottom edges of the view while scripted actors move.
	 */
	private ColorBox leftBar, rightBar;
	public GameMap world;
	public boolean firstRun;
	/**
	 * One flag per intro line, indexed by tile layer, so each hint shows only once.
	 */
	private boolean[] hintShown = new boolean[DialogueText.introLines.length];

	private PulseCounter largerButton;
	private PulseCounter smallerButton;
	private PulseCounter optionsKey;
	/**
	 * Mouse x last seen while the weapon should stay centred; Integer.MAX_VALUE once the weapon
	 * follows the mouse, so every later frame keeps following.
	 */
	private int lastTick;
	private Screen nextScreen;
	private ColorBox overlay;
	/**
	 * Recoil tween from updateTrack; centerTarget keeps tracking the mouse only while this tween,
	 * and no other, is running.
	 */
	private Tween trackEffect;
	private Object[] captureSound;
	private CoreEngine context;
	private PulseCounter frameRateButton;
	private boolean showDebug;

	/**
	 * Converts a fixed-point angle in radians to a table index in [0, 8192).
	 */
	public static int normalizeAngle(int fixedAngle) {
		// Scales the angle so that FIXED_TWO_PI maps to 8192 steps; the mask then wraps it, so for
		// example -1 becomes 8191.
		int angleIndex = FixedMath.multiplyDivide(fixedAngle,
				8192, FixedMath.FIXED_TWO_PI);
		return angleIndex & 0x1fff;
	}

	public final void attachWorld(GameMap world, boolean firstRun) {
		// Points the player back at this screen and queues the intro; the background is reloaded
		// only if one already exists, because loadBackground needs the view size that setViewSize
		// sets.
		this.world = world;
		this.firstRun = firstRun;
		world.player.screen = this;
		introPending = true;
		if (backgroundImage != null) {
			loadBackground();
		}
	}

	/** Gets the absolute ray angle for a screen x (player angle minus the column's offset). */
	public final int getRayAngle(int x) {
		// Clamps x into the view so the columnAngles index stays valid.
		if ((x -= viewX) < 0)
			x = 0;
		if (x >= viewWidth)
			x = viewWidth - 1;
		// castRays draws column i at screen x viewWidth-1-i and the offsets are nearly symmetric
		// about the centre, so subtracting the offset for x gives about the same ray direction.
		return world.player.facing - columnAngles[x] & 0x1fff;
	}

	public final int scaleToView(float f) {
		// Scales a length given against a 1365-unit width to the current view width; at width 550,
		// 1365 becomes 550.
		return Math.round(f * viewWidth / 1365f);
	}

	private int scaleToColumns(int x) {
		// Inverse of scaleToView, truncated by integer division.
		return x * 1365 / viewWidth;
	}

	private void applyZoom() {
		// Level 0 gives 550 by 370 and level 4 gives 286 by 194, the clamp limits of setViewSize.
		setViewSize(550 - zoomLevel * 66, 370 - zoomLevel * 44);
	}

	private void setViewSize(int width, int height) {
		if (width > 550)
			width = 550;
		else if (width < 286)
			width = 286;
		if (height > 370)
			height = 370;
		else if (height < 194)
			height = 194;
		// Returning early keeps the arrays, the loaded images and the timing untouched when the
		// size does not change.
		if (width == viewWidth && height == viewHeight)
			return;
		viewWidth = width;
		viewHeight = height;
		// For example, 418 by 282 gives viewX 66, viewY 44 and bufferOffset 66 + 44 * 550 = 24266.
		viewX = 550 - viewWidth >> 1;
		viewY = 370 - viewHeight >> 1;
		bufferOffset = viewX + viewY * 550;
		columnAngles = new int[width];
		columnDistances = new int[width];
		columnTops = new int[width];
		columnBottoms = new int[width];
		columnLimits = new int[width];
		columnSprites = new TextureMipmap[width];
		double halfView = width / 2.0;
		double halfFOV = 0.523470943865975;
		double tanHalfFOV = Math.tan(halfFOV);
		// Placed so that a ray at the half field of view lands on the view edge, halfView pixels
		// from the centre.
		projectionDistance = (int) Math.round(65536.0 * halfView / tanHalfFOV);
		for (int i = 0; i < width; i++) {
			// The atan spreads columns evenly across the projection plane rather than evenly in
			// angle; i = 0 gives minus the half field of view and i = halfView gives 0.
			double angle = Math.atan(tanHalfFOV * (i / halfView - 1.0));
			columnAngles[i] = (int) Math.round(angle * 8192.0 / 6.283185307179586);
		}
		// Background, borders and weapon sprite depend on the view size, so each is rebuilt here.
		loadBackground();
		loadBorders();
		needsRedraw = true;
		context.resetTiming();
	}

	private void loadBackground() {
		// The background image chosen depends on the world variant.
		String path = new StringBuffer().append("/bg").append(world.getVariant()).append(".img").toString();
		try {
			Bitmap raw;
			// The image is used as loaded when it is already half the view height; otherwise it is
			// resampled bilinearly to that height, keeping its aspect ratio.
			if ((raw = Bitmap.load(path)).height == viewHeight / 2)
				backgroundImage = raw;
			else {
				int h = viewHeight / 2;
				int w = raw.width * h / raw.height;
				backgroundImage = new Bitmap(w, h);
				PixelSurface canvas;
				(canvas = new PixelSurface(backgroundImage)).setBilinear(1);
				canvas.drawBitmapScaled(raw, 0, 0, w, h);
			}
			// drawBackground multiplies the image width by this factor to get how far the
			// background scrolls over one full turn.
			backgroundScale = Math.round(viewWidth * 8192f / (backgroundImage.width * 1365));
		} catch (IOException e) {
			// With no background, drawBackground just fills the view with backgroundColor.
			backgroundImage = null;
		}
	}

	public final boolean isFinished() {
		// True while a message is waiting with no scripted actors left, or when a next screen has
		// been chosen.
		if (!isMessageShowing() && nextScreen == null)
			return false;
		return true;
	}

	private boolean isMessageShowing() {
		// Messages wait until every scripted actor has finished.
		if (messageVisible && movingActors.size() == 0)
			return true;
		return false;
	}

	public final Screen nextScreen() {
		if (nextScreen != null)
			return nextScreen;
		// Hands over the message box once, clearing the flag so it is not shown again, and fits it
		// to the current view and variant.
		if (isMessageShowing()) {
			messageVisible = false;
			messageBox.setHeadPosition(world.getVariant(), viewX, viewY, viewWidth, viewHeight);
			return messageBox;
		}
		return null;
	}

	private void initialize() {
		overlayColor = backgroundColor = 0;
		captureSound = GameMap.loadSounds("capture.au");
		// A failed load is ignored and leaves the matching field null.
		try {
			defaultFont = new BitmapFont(Bitmap.load("/default.font.img"), "/default.font.dat");
			hudFont = new BitmapFont(Bitmap.load("/hud.font.img"), "/hud.font.dat");
			borderLeft = Bitmap.load("/border-left.img");
			borderRight = Bitmap.load("/border-right.img");
			borderTop = Bitmap.load("/border-top.img");
			borderBottom = Bitmap.load("/border-bottom.img");
		} catch (IOException e) {
		}
		// The three fixed gauges are bound to shield, weapon charge and ammo; the middle one gets
		// its meter once a weapon exists.
		leftPanel = new HudGauge(0, hudFont, world.player.shield);
		middlePanel = new HudGauge(1, hudFont, null);
		rightPanel = new HudGauge(2, hudFont, world.player.ammo);
		// popupPanels must exist before applyZoom, because loadBorders lays out every popup.
		popupPanels = new Vector();
		if (world.player.weapon != null)
			middlePanel.setGauge(world.player.weapon.charge);
		// Needs context, which init sets before calling initialize.
		applyZoom();
		(pauseDialog = new TextWidget(defaultFont, "Paused - Click to Continue", 275, 185)).zIndex = 36;
		pauseDialog.setOutlineColor(-1426063361, true);
		pauseDialog.outlineWidth = 5;
		messageBox = new DialogScreen(this);
		// Built before layoutPanels and before any frame is drawn, which both read the tables.
		initTrigTables();
		layoutPanels();
		initialized = true;
	}

	private static void initTrigTables() {
		cosTable = new int[8192];
		sinTable = new int[8192];
		tanTable = new int[8192];
		cotTable = new int[8192];
		for (int i = 0; i < 8192; i++) {
			// Index i is i/8192 of a turn and each value is scaled by 65536, so index 2048 stores
			// cos 0 and sin 65536.
			double period = i * 2 * Math.PI / 8192.0;
			cosTable[i] = (int) Math.round(Math.cos(period) * 65536.0);
			sinTable[i] = (int) Math.round(Math.sin(period) * 65536.0);
			tanTable[i] = (int) Math.round(Math.tan(period) * 65536.0);
			cotTable[i] = (int) Math.round(65536.0 / Math.tan(period));
		}
	}

	public final void init(CoreEngine ctx) {
		context = ctx;
		InputManager input = ctx.input;
		nextScreen = null;
		// A fresh list, so no tile queued in an earlier session is carried over.
		visibleTiles = new Vector(128);
		if (!initialized) {
			initialize();
		} else {
			applyZoom();
		}
		// Starting from the current mouse x keeps the weapon centred until the mouse actually
		// moves.
		lastTick = input.getMouseX();
		// With the shield set, the world is reloaded, an overlay fades from opaque to clear over
		// 1000 ms, the intro is queued again and the weapon slides back in.
		if (world.player.hasShield()) {
			popupPanels = new Vector();
			world.reload(true);
			overlay = new ColorBox(viewX, viewY, viewWidth, viewHeight, 16777215);
			overlay.setTween(new AlphaTween(255, 0, 1000));
			introPending = true;
			layoutPanels();
		}
		if (world.player.weapon != null)
			input.setCursor(Cursor.CROSSHAIR_CURSOR);
		else
			input.setCursor(Cursor.DEFAULT_CURSOR);
		// Key mappings are made after the base class init.
		super.init(ctx);
		ctx.setTargetFps(60);
		frameRateButton = input.mapKey("Toggle Frame Rate", KeyEvent.VK_R, true);
		largerButton = input.mapChar("Larger Screen", '=', true);
		smallerButton = input.mapChar("Smaller Screen", '-', true);
		optionsKey = input.mapKey("Go to Options Screen", KeyEvent.VK_ESCAPE, true);
		world.player.bindControls(input);
		needsRedraw = true;
	}

	public final void dispose() {
		overlay = null;
	}

	public final void update(int delta) {
		// Click handling runs first, and a chosen screen ends this frame's update.
		nextScreen = super.handleClick(delta, context.input.isClickHeld());
		if (nextScreen != null)
			return;
		// Nothing advances while the window lacks focus; drawHud shows the pause dialog meanwhile.
		if (!context.input.focused)
			return;
		// Animates the solid floor texture only if drawFloor drew it last frame.
		if (solidFloorVisible) {
			solidFloorVisible = false;
			world.solidTexture.animate(delta);
		}
		// Scripted-actor branch: only the actors, world objects and weapon advance, and any actors
		// they spawn are added to the world.
		if (movingActors.size() != 0) {
			Vector spawned = UpdatableNode.updateAll(movingActors, delta);
			world.updateObjects(delta);
			centerTarget(delta);
			GrappleWeapon weapon;
			if ((weapon = world.player.weapon) != null)
				weapon.update(delta);
			if (spawned != null) {
				for (int i = 0; i < spawned.size(); i++)
					world.addObject((Actor) spawned.elementAt(i));
			}
			// Once the last actor finishes, input state is refreshed and the bars are dropped.
			if (movingActors.size() == 0) {
				context.input.updateAll();
				leftBar = null;
				rightBar = null;
			} else if (leftBar == null) {
				// The bars start 1 pixel high and grow to 58/370 of the view height over 400 ms; a
				// 370-high view gives 58 pixels.
				int barHeight = viewHeight * 58 / 370;
				leftBar = new ColorBox(viewX, viewY, viewWidth, 1, 0);
				leftBar.zIndex = 9;
				leftBar.setTween(new ResizeTween(leftBar.width, 0, leftBar.width, barHeight, 400));
				rightBar = new ColorBox(viewX, viewY + viewHeight - 1, viewWidth, 1, 0);
				rightBar.zIndex = 17;
				rightBar.setTween(new ResizeTween(rightBar.width, 0, rightBar.width, barHeight, 400));
			} else {
				leftBar.update(delta);
				rightBar.update(delta);
			}
			// Skips the normal world update while the cut-scene runs.
			return;
		}
		if (flashTimer > 0)
			flashTimer -= delta;
		SceneNode tile;
		// Standing on a kind 6 tile shows the intro line for its layer once; the second argument
		// is 2 while the startup sound has not yet played.
		if ((tile = world.getTileAt(world.player)).kind == 6 && tile.layer < this.hintShown.length
				&& !hintShown[tile.layer]) {
			hintShown[tile.layer] = true;
			showMessage(DialogueText.introLines[tile.layer], !introPending ? 1 : 2);
			// Returns so the startup sound and the world update wait for a later frame.
			return;
		}
		if (introPending) {
			Sound.play("startup.au");
			introPending = false;
		}
		// Zoom keys are ignored while the player has the shield; "larger" lowers the zoom level.
		if (!world.player.hasShield()) {
			if (largerButton.isTriggered()) {
				if (--zoomLevel < 0)
					zoomLevel = 0;
				applyZoom();
			}
			if (smallerButton.isTriggered()) {
				if (++zoomLevel >= 5)
					zoomLevel = 4;
				applyZoom();
			}
		}
		if (optionsKey.isTriggered())
			nextScreen = new OptionsScreen(this);
		if (frameRateButton.isTriggered()) {
			showDebug = !showDebug;
			needsRedraw = true;
		}
		world.update(delta);
		centerTarget(delta);
		leftPanel.update(delta);
		middlePanel.update(delta);
		rightPanel.update(delta);
		for (int i = 0; i < popupPanels.size(); i++) {
			HudGauge tile2;
			(tile2 = (HudGauge) popupPanels.elementAt(i)).update(delta);
		}
		// A changed world ends the level before pending actors are checked.
		if (world.changed) {
			Sound.play("teleport.au");
			nextScreen = new LevelCompleteScreen(world);
			return;
		}
		// Pending actors switch the next frames into the scripted-actor branch.
		if (world.hasPending()) {
			movingActors = world.takePending();
			return;
		}
		if (overlay == null) {
			// When the player's image offset reaches -16384, an overlay fades in over 1000 ms and
			// a sound plays.
			if (world.player.imageOffset == -16384) {
				overlay = new ColorBox(viewX, viewY, viewWidth, viewHeight, 16777215);
				overlay.alpha = 0;
				overlay.setTween(new AlphaTween(0, 255, 1000));
				Sound.play("loser.au");
			}
		} else { // End the overlay animation and/or end the game.
			// After the fade, the fail line for the variant is shown if the player has the shield;
			// otherwise the overlay is removed.
			if (!overlay.isTweening()) {
				if (world.player.hasShield()) {
					showMessage(DialogueText.failLines[world.getVariant()], 3);
				} else {
					overlay = null;
				}
			} else {
				overlay.update(delta);
			}
		}
	}

	/** Moves the weapon horizontally toward the mouse position or the view center. */
	private void centerTarget(int delta) {
		InputManager input;
		int mouseX = (input = context.input).getMouseX();
		int mouseY = input.getMouseY();
		GrappleWeapon weapon;
		// With no weapon, the mouse x is still recorded so that tracking starts fresh when a
		// weapon appears.
		if ((weapon = world.player.weapon) == null) {
			lastTick = mouseX;
			return;
		}
		// Other tweens own the weapon's position; only the recoil tween lets horizontal tracking
		// continue.
		if (weapon.isTweening() && weapon.getTween() != trackEffect)
			return;
		// Moving without the shield snaps the weapon back toward centre until the mouse moves
		// again.
		if (!world.player.hasShield() && world.player.isMoving())
			lastTick = mouseX;
		boolean followMouse = movingActors.size() == 0 && input.mouseInside && lastTick != mouseX;
		if (followMouse)
			lastTick = Integer.MAX_VALUE;
		int currentX = weapon.x;
		int centerX;
		if (followMouse && input.mouseInside && mouseX >= viewX && mouseX < viewX + viewWidth && mouseY >= viewY
				&& mouseY < viewY + viewHeight) {
			// Keeps the weapon in the middle three fifths of the view; a 550-wide view allows 110
			// to 440.
			int clamped = Math.min(Math.max(mouseX - viewX, viewWidth / 5), viewWidth * 4 / 5);
			centerX = viewX + clamped;
		} else {
			centerX = viewX + viewWidth / 2;
		}
		// The target adds the sprite's own offset and a lean that grows with the turn speed.
		int targetX = centerX + weapon.image.offsetX + scaleToView(world.player.turnSpeed / 32f);
		int diff = targetX - currentX;
		// A gap under 2 pixels is closed at once, to avoid jitter.
		if (Math.abs(diff) < 2) {
			weapon.x = targetX;
			return;
		}
		// The speed grows with the gap. At width 550, a 100-pixel gap is 248 reference units,
		// giving 227 + 992 = 1219, which scales to 491 pixels per second, or 7 pixels in a 16 ms
		// frame.
		int step = Math.max(1, scaleToView((float) (227 + scaleToColumns(Math.abs(diff)) * 4)) * delta / 1000);
		if (step > Math.abs(diff)) {
			weapon.x = targetX;
			return;
		}
		if (currentX > targetX) {
			weapon.x -= step;
			return;
		}
		weapon.x += step;
	}

	public final void startFlash() {
		// Starts a 200 ms border flash; when the shield is set, the weapon also slides out below
		// the view over 500 ms.
		flashTimer = 200;
		if (world.player.hasShield()) {
			context.input.setCursor(Cursor.DEFAULT_CURSOR);
			GrappleWeapon weapon;
			if ((weapon = world.player.weapon) != null) {
				int endY = viewY + viewHeight + weapon.image.offsetY;
				weapon.setTween(new Slider(weapon.x, weapon.y, weapon.x, endY, 500, Tween.easeIn));
			}
		}
	}

	private void showMessage(String msg) {
		// Layer 1 is the default for hints.
		showMessage(msg, 1);
	}

	public final void showMessage(String msg, int layer) {
		messageBox.setMessage(msg, layer);
		messageVisible = true;
	}

	public final void onSpriteHit(Actor actor) {
		// The capture sound is played at the actor's position.
		world.playSound(captureSound, actor.x, actor.y);
		if (world.player.getAmmo() == 0 && firstRun && hintsEnabled) {
			showMessage("Good job! Now run over and pick up the pest.");
			return;
		}
	}

	public final void onSpriteEvent(Actor actor) {
		int idx;
		// A Critter with a known slot gets a type 0 popup and nothing else.
		if (actor instanceof Critter && (idx = getEventIndex(actor)) != -1) {
			addPanel(0, idx);
			return;
		}
		switch (actor.kind) {
		case 1:
			if (actor.slot == 3)
				Cue.queuePestLine(world, world.player.x >> 16, world.player.y >> 16);
			// For kind 1, slot 2 gives a type 0 popup and any other slot type 1, indexed by
			// getEventIndex.
			addPanel(actor.slot == 2 ? 0 : 1, getEventIndex(actor));
			return;
		case 2:
			leftPanel.setActive(true);
			return;
		case 3:
			if (actor.slot == 1)
				Cue.queuePestWall(world, world.player.x >> 16, world.player.y >> 16);
			// A shooter hint is shown only for a slot inside the line table whose entry is
			// non-null.
			if (actor.slot >= 0 && actor.slot < DialogueText.netShooterLines.length
					&& DialogueText.netShooterLines[actor.slot] != null && hintsEnabled) {
				showMessage(DialogueText.netShooterLines[actor.slot]);
				return;
			}
			break;
		case 4:
			if (world.player.getAmmo() == 1 && firstRun && hintsEnabled) {
				showMessage(
						"Great! There are more pests in the next room....<br>Capture as many as you can.<br>"
								+ "But don't get too close because <b>pests can bite</b>.<br>Good luck!");
				return;
			}
			break;
		}
		return;
	}

	private static int getEventIndex(Actor actor) {
		if (actor instanceof Critter) {
			// Critter slots 241, 242 and 244 map to 0, 1 and 2; for other kind 1 actors the index
			// is slot + 2 capped at 5, so slot 2 gives 4 and slot 7 gives 5. Everything else gives
			// -1.
			if (actor.slot == 241)
				return 0;
			if (actor.slot == 242)
				return 1;
			else if (actor.slot == 244)
				return 2;
		} else if (actor.kind == 1)
			return Math.min(actor.slot + 2, 5);
		return -1;
	}

	public final void clearEvent(Actor actor) {
		int idx;
		if ((idx = getEventIndex(actor)) != -1)
			removePanelsOfType(idx);
	}

	private void removePanelsOfType(int type) {
		for (int i = 0; i < popupPanels.size(); i++) {
			HudGauge tile;
			if ((tile = (HudGauge) popupPanels.elementAt(i)).getGaugeValue() == type) {
				popupPanels.removeElementAt(i);
				// Steps back so the element shifted into this index is also checked.
				i--;
			}
		}
	}

	private void addPanel(int defaultType, int subtype) {
		// Any existing panel with this subtype is replaced, so this path never adds a second one.
		removePanelsOfType(subtype);
		HudGauge object;
		(object = new HudGauge(3 + defaultType, hudFont, new Meter(subtype, subtype, subtype)))
				.layout(viewX, viewY, viewWidth);
		popupPanels.addElement(object);
	}

	public final void layoutPanels() {
		GrappleWeapon weapon;
		int destY, startY;
		if ((weapon = world.player.weapon) == null) {
			middlePanel.setGauge((Meter) null);
			return;
		}
		middlePanel.setGauge(weapon.charge);
		scalePanel();
		// The weapon slides up from just below the view to 290/370 of its height over 200 ms; a
		// 370-high view at y 0 ends at 290.
		startY = viewY + viewHeight + weapon.image.offsetY;
		destY = viewY + 290 * viewHeight / 370;
		weapon.x = viewX + viewWidth / 2 + weapon.image.offsetX;
		weapon.setTween(new Slider(weapon.x, startY, weapon.x, destY, 200, Tween.easeIn));
	}

	public final void updateTrack() {
		GrappleWeapon weapon;
		if ((weapon = world.player.weapon) == null)
			return;
		int startY, midY, endY, duration;
		endY = viewY + viewHeight;
		startY = viewY + 290 * viewHeight / 370;
		midY = startY + (endY - startY) / 2;
		// The recoil lasts 5/4 of the cooldown: the first quarter drops to midY and the rest
		// returns to rest. A 400 ms cooldown gives 125 ms down and 375 ms up.
		duration = weapon.cooldownMs * 5 / 4;
		trackEffect = new AnimationSequence(new YPositionSetter(weapon.y, midY, duration * 1 / 4),
				new YPositionSetter(midY, startY, duration - duration * 1 / 4));
		weapon.setTween(trackEffect);
	}

	private void loadBorders() {
		scalePanel();
		leftPanel.layout(viewX, viewY, viewWidth);
		middlePanel.layout(viewX, viewY, viewWidth);
		rightPanel.layout(viewX, viewY, viewWidth);
		for (int i = 0; i < popupPanels.size(); i++) {
			HudGauge reference;
			(reference = (HudGauge) popupPanels.elementAt(i)).layout(viewX, viewY, viewWidth);
		}
		// Reloading before scaling keeps repeated resizes from compounding the scale factor.
		try {
			borderLeft = Bitmap.load("/border-left.img");
			borderRight = Bitmap.load("/border-right.img");
			borderTop = Bitmap.load("/border-top.img");
			borderBottom = Bitmap.load("/border-bottom.img");
		} catch (IOException e) {
		}
		float scaleRatio;
		if ((scaleRatio = viewWidth / 550f) != 1f) {
			borderLeft = borderLeft.scale(scaleRatio);
			borderRight = borderRight.scale(scaleRatio);
			borderTop = borderTop.scale(scaleRatio);
			borderBottom = borderBottom.scale(scaleRatio);
		}
	}

	private void scalePanel() {
		GrappleWeapon weapon;
		if ((weapon = world.player.weapon) == null)
			return;
		// Reloaded before scaling for the same reason as the borders; the tween is cleared and y
		// is set to the rest position, or below the view when the shield is set.
		weapon.loadSprite();
		float ratio;
		if ((ratio = viewWidth / 550f) != 1f)
			weapon.image = weapon.image.scale(ratio);
		weapon.setTween((Tween) null);
		if (world.player.hasShield())
			weapon.y = viewY + viewHeight + weapon.image.offsetY;
		else
			weapon.y = viewY + 290 * viewHeight / 370;
	}

	public final void render(PixelSurface g) {
		// While a message shows, the frame is drawn into the message box's canvas, and the margins
		// are marked for a repaint on return.
		if (isMessageShowing()) {
			needsRedraw = true;
			g = messageBox.newCanvas();
		}
		// Must come first: every draw step below reads the column arrays and bounds it fills.
		castRays();
		g.setClip(viewX, viewY, viewWidth, viewHeight);
		drawBackground(g);
		drawWalls(g);
		drawFloor(g);
		Vector sprites;
		sprites = collectSprites();
		// With barriers present, sprites behind barriers are drawn, the barrier columns are tinted
		// over them, and then the sprites in front are drawn untinted.
		if (hasWallHit && SceneNode.unit > 0) {
			drawSprites(g, sprites, 1);
			dimFarColumns(g);
			drawSprites(g, sprites, 2);
		} else {
			drawSprites(g, sprites, 0);
		}
		drawHud(g);
		g.resetClip();
		g.setColor(overlayColor);
		g.drawRect(viewX, viewY, viewWidth, viewHeight);
		drawDebugText(g);
		if (overlay != null)
			overlay.draw(g);
		if (leftBar != null) {
			leftBar.draw(g);
			rightBar.draw(g);
		}
		super.draw(g);
	}

	private void drawBackground(PixelSurface g) {
		if (backgroundImage == null) {
			g.setColor(backgroundColor);
			g.fill();
			return;
		}
		// Margins outside a shrunken view are cleared only once after a resize or a message.
		if (needsRedraw) {
			needsRedraw = false;
			if (viewWidth < 550 || viewHeight < 370) {
				g.setColor(backgroundColor);
				g.resetClip();
				g.fillRect(0, 0, 550, viewY);
				g.fillRect(0, viewY + viewHeight, 550, 370 - (viewY + viewHeight));
				g.fillRect(0, viewY, viewX, viewHeight);
				g.fillRect(viewX + viewWidth, viewY, 550 - (viewX + viewWidth), viewHeight);
				g.setClip(viewX, viewY, viewWidth, viewHeight);
			}
		}
		// The background is clipped to the columns and rows that lie above some wall, and scrolls
		// horizontally with the facing.
		if (wallBounds.height > 0) {
			g.setClip(wallBounds.x + viewX, viewY, wallBounds.width, wallBounds.height);
			int bgWidth = backgroundImage.width * backgroundScale;
			for (int offsetX = (world.player.facing & 0x1fff) * bgWidth / 8192 - bgWidth; offsetX < viewWidth;
					offsetX += backgroundImage.width) {
				g.drawBitmap(backgroundImage, viewX + offsetX, viewY);
			}
			g.setClip(viewX, viewY, viewWidth, viewHeight);
		}
	}

	private void castRays() {
		int facing = world.player.facing;
		int playerMapX = world.player.x;
		int playerMapY = world.player.y;
		// Eye height in 16.16, raised or lowered by the player's image offset.
		int zAxis = world.player.imageOffset + 32768;
		long cosFacing = cosTable[facing];
		long sinFacing = sinTable[facing];
		maxColumnDistance = 0;
		wallBounds.setBounds(0, 0, -1, -1);
		floorBounds.setBounds(0, 0, -1, -1);
		hasWallHit = false;
		solidFloorVisible = false;
		visibleTiles.removeAllElements();
		// The player's own tile is marked first, so sprites next to the player are collected even
		// when the ray leaves at once.
		markVisibleTile(playerMapX >> 16, playerMapY >> 16);
		SceneNode[][] grid = world.tiles;
		for (int col = 0; col < viewWidth; col++) {
			int rayAngle = columnAngles[col] + facing & 0x1fff;
			int hitTex = 0, vitTex = 0;
			int cellX = 0, cellY = 0;
			int rayMapX = 0, rayMapY = 0;
			int stepX = 0, stepY = 0;
			int horizontalDist = Integer.MAX_VALUE, nearestWallDistance = Integer.MAX_VALUE;
			TextureMipmap horizontalTexture = null, nearestWallTexture = null;
			columnLimits[col] = Integer.MAX_VALUE;
			// Crossings of vertical grid lines; -1 steps left, 0 never crosses one.
			int horizontalDirection;
			// Strictly between a quarter turn and three quarters the ray heads toward smaller x;
			// exactly at 2048 or 6144 it runs parallel to the vertical grid lines.
			if (rayAngle > 2048 && rayAngle < 6144) {
				horizontalDirection = -1;
				rayMapX = playerMapX & ~0xffff;
				stepX = -65536;
				stepY = tanTable[rayAngle];
				cellX = -1 + (rayMapX >> 16);
			} else if (rayAngle >= 2048 && rayAngle <= 6144) {
				horizontalDirection = 0;
			} else {
				horizontalDirection = 1;
				rayMapX = 65536 + (playerMapX & ~0xffff);
				stepX = 65536;
				stepY = -tanTable[rayAngle];
				cellX = rayMapX >> 16;
			}
			if (horizontalDirection != 0) {
				// The first crossing's y comes from the tangent of the angle, and each later
				// crossing adds stepY.
				for (cellY = (rayMapY = playerMapY + FixedMath.multiplyFixed(playerMapX - rayMapX,
						tanTable[rayAngle])) >> 16; cellX >= 0 && cellX < world.width && cellY >= 0
								&& cellY < world.height; cellY = (rayMapY += stepY) >> 16, cellX += horizontalDirection) {
					SceneNode tile;
					if ((tile = grid[cellX][cellY]).isBlocked()) {
						int kind;
						// Kinds 1, 7 and 5 stop the ray at the grid line. The texture coordinate
						// is mirrored when stepping toward smaller x, so the texture keeps its
						// orientation, and the distance is projected onto the facing to avoid
						// fisheye.
						if ((kind = tile.kind) == 1 || kind == 7 || kind == 5) {
							vitTex = rayMapY & 0xffff;
							if (horizontalDirection == -1)
								vitTex = 65535 - vitTex;
							nearestWallDistance = (int) ((rayMapX - playerMapX) * cosFacing
									- (rayMapY - playerMapY) * sinFacing >> 16);
							if (world.isNextToDoorHorizontal(cellX, cellY)) {
								nearestWallTexture = world.doorSideTexture;
								break;
							}
							if (kind == 5) {
								nearestWallTexture = world.getSwitchTexture(tile);
								break;
							}
							nearestWallTexture = tile.texture;
							break;
						}
						// A blocking tile is tested half a step in, at its centre line; tile.scale
						// sets the open part, and the texture is shifted by it so it slides.
						if (tile.isBlocking()) {
							vitTex = rayMapY + (stepY >> 1) & 0xffff;
							if (tile.scale <= vitTex) { // Closed.
								vitTex -= tile.scale;
								nearestWallDistance = (int) ((rayMapX - playerMapX + (stepX >> 1)) * cosFacing
										- (rayMapY - playerMapY + (stepY >> 1)) * sinFacing >> 16);
								nearestWallTexture = world.getDoorTexture(tile);
								break;
							}
						} else if (kind == 8) {
							int faceY;
							int barrierDist;
							// Ignore hits near the tile edges; keep the nearest barrier for this column.
							if ((faceY = rayMapY + (stepY >> 1) & 0xffff) >= 1024 && faceY < 64512
									&& (barrierDist = (int) ((rayMapX - playerMapX + (stepX >> 1)) * cosFacing
											- (rayMapY - playerMapY + (stepY >> 1)) * sinFacing >> 16)) < columnLimits[col]) {
								columnLimits[col] = barrierDist;
								hasWallHit = true;
							}
						} else if (kind == 4) {
							int dodgeX = FixedMath.multiplyFixed(tile.scale, stepX);
							int dodgeY = FixedMath.multiplyFixed(tile.scale, stepY);
							if (rayMapY + dodgeY >> 16 == cellY) {
								vitTex = rayMapY + dodgeY & 0xffff;
								if (horizontalDirection == -1)
									vitTex = 65535 - vitTex;
								nearestWallDistance = (int) ((rayMapX - playerMapX + dodgeX) * cosFacing
										- (rayMapY - playerMapY + dodgeY) * sinFacing >> 16);
								nearestWallTexture = tile.texture;
								break;
							}
						}
					}
					// Mark this tile and its neighbours for sprite collection.
					markVisibleTile(cellX, cellY);
					rayMapX += stepX;
				}
			}
			// Crossings of horizontal grid lines; -1 steps up, 0 never crosses one.
			int verticalDirection;
			if (rayAngle > 0 && rayAngle < 4096) {
				verticalDirection = -1;
				rayMapY = playerMapY & ~0xffff;
				stepX = cotTable[rayAngle];
				stepY = -65536;
				// Parsed as (rayMapY - 1) >> 16, the row just above the starting boundary.
				cellY = -1 + rayMapY >> 16;
			} else if (rayAngle > 4096 && rayAngle < 8192) {
				verticalDirection = 1;
				rayMapY = 65536 + (playerMapY & ~0xffff);
				stepX = -cotTable[rayAngle];
				stepY = 65536;
				cellY = rayMapY >> 16;
			} else {
				verticalDirection = 0;
			}
			if (verticalDirection != 0) {
				int rowX;
				for (int rowCellX = (rowX = playerMapX + FixedMath.multiplyFixed(playerMapY - rayMapY,
						cotTable[rayAngle])) >> 16; rowCellX >= 0 && rowCellX < world.width && cellY >= 0
								&& cellY < world.height; rowCellX = rowX >> 16, cellY += verticalDirection) {
					SceneNode tile;
					if ((tile = grid[rowCellX][cellY]).isBlocked()) {
						int kind;
						if ((kind = tile.kind) == 1 || kind == 7 || kind == 5) {
							hitTex = rowX & 0xffff;
							if (verticalDirection == 1)
								hitTex = 65535 - hitTex;
							horizontalDist = (int) ((rowX - playerMapX) * cosFacing
									- (rayMapY - playerMapY) * sinFacing >> 16);
							if (world.isNextToDoorVertical(rowCellX, cellY)) {
								horizontalTexture = world.doorSideTexture;
								break;
							}
							if (kind == 5) {
								horizontalTexture = world.getSwitchTexture(tile);
								break;
							}
							horizontalTexture = tile.texture;
							break;
						}
						if (tile.isBlocking()) {
							hitTex = rowX + (stepX >> 1) & 0xffff;
							if (tile.scale <= hitTex) { // Closed.
								hitTex -= tile.scale;
								horizontalDist = (int) ((rowX - playerMapX + (stepX >> 1)) * cosFacing
										- (rayMapY - playerMapY + (stepY >> 1)) * sinFacing >> 16);
								horizontalTexture = world.getDoorTexture(tile);
								break;
							}
						} else if (kind == 9) {
							int faceX;
							int barrierDist;
							// Ignore hits near the tile edges; keep the nearest barrier for this column.
							if ((faceX = rowX + (stepX >> 1) & 0xffff) >= 1024 && faceX < 64512
									&& (barrierDist = (int) ((rowX - playerMapX + (stepX >> 1)) * cosFacing
											- (rayMapY - playerMapY + (stepY >> 1)) * sinFacing >> 16)) < columnLimits[col]) {
								columnLimits[col] = barrierDist;
								hasWallHit = true;
							}
						} else if (kind == 4) {
							int dodgeX = FixedMath.multiplyFixed(tile.scale, stepX);
							int dodgeY = FixedMath.multiplyFixed(tile.scale, stepY);
							if (rowX + dodgeX >> 16 == rowCellX) {
								hitTex = rowX + dodgeX & 0xffff;
								if (verticalDirection == 1)
									hitTex = 65535 - hitTex;
								horizontalDist = (int) ((rowX - playerMapX + dodgeX) * cosFacing
										- (rayMapY - playerMapY + dodgeY) * sinFacing >> 16);
								horizontalTexture = tile.texture;
								break;
							}
						}
					}
					// Mark this tile and its neighbours for sprite collection.
					markVisibleTile(rowCellX, cellY);
					rowX += stepX;
					rayMapY += stepY;
				}
			}
			// The nearer of the two crossings wins, with its texture coordinate and texture.
			if ((horizontalDist > 0 && horizontalDist < Integer.MAX_VALUE)
					|| (nearestWallDistance > 0 && nearestWallDistance < Integer.MAX_VALUE)) {
				int wallDist;
				if (horizontalDist < nearestWallDistance) {
					wallDist = horizontalDist;
					columnBottoms[col] = hitTex;
					columnSprites[col] = horizontalTexture;
				} else {
					wallDist = nearestWallDistance;
					columnBottoms[col] = vitTex;
					columnSprites[col] = nearestWallTexture;
				}
				columnDistances[col] = wallDist;
				// A barrier behind the wall is hidden, so it is dropped.
				if (wallDist < columnLimits[col])
					columnLimits[col] = Integer.MAX_VALUE;
				// Compute maximum visible sprite distance.
				maxColumnDistance = Math.max(maxColumnDistance, wallDist);
				// Record screen bounds if the wall will be at least 1 pixel high.
				int gradient;
				// gradient is the projected wall height in pixels; bottom is the view centre plus
				// the projected eye height, rounded up. height counts rows from the view top down
				// to the row below the wall top.
				if ((gradient = FixedMath.divideFixed(projectionDistance, wallDist) >> 16) > 0) {
					int top;
					int bottom = viewHeight / 2 - 1 + ((top = FixedMath.multiplyDivide(projectionDistance, zAxis, wallDist)
							+ 65535) >> 16);
					int height = bottom - gradient + 2;

					columnTops[col] = bottom;
					if (height > 0) {
						// Column i is drawn at screen x viewWidth-1-i, so the bounds extend
						// leftward as col grows.
						int columnX = viewWidth - 1 - col;
						if (wallBounds.width == -1) {
							wallBounds.x = columnX;
							wallBounds.y = 0;
							wallBounds.width = 1;
							wallBounds.height = height;
						} else {
							wallBounds.width += wallBounds.x - columnX;
							wallBounds.height = Math.max(wallBounds.height, height);
							wallBounds.x = columnX;
						}
					}
					// The floor can show only when the wall ends above the last row.
					if (bottom < viewHeight - 1) {
						int columnX = viewWidth - 1 - col;
						if (floorBounds.width == -1) {
							floorBounds.x = columnX;
							floorBounds.y = bottom + 1;
							floorBounds.width = 1;
							floorBounds.height = viewHeight - floorBounds.y;
						} else {
							int minBottom = Math.min(floorBounds.y, bottom + 1);

							floorBounds.width += floorBounds.x - columnX;
							floorBounds.height += floorBounds.y - minBottom;
							floorBounds.x = columnX;
							floorBounds.y = minBottom;
						}
					}
				}
			} else {
				// A ray that hits nothing leaves no wall, and drawWalls skips the column.
				columnDistances[col] = Integer.MAX_VALUE;
			}
		}
	}

	private void markVisibleTile(int tx, int ty) {
		SceneNode tile;
		// Order 2 means the tile's neighbourhood is already queued; order 1 marks a queued tile.
		// collectSprites resets both to 0.
		if ((tile = world.tiles[tx][ty]).order == 2)
			return;
		int maxX = world.width - 1, maxY = world.height - 1;
		// The 3 by 3 block around the tile, clamped to the grid.
		int x0 = tx <= 0 ? 0 : tx - 1, x1 = tx >= maxX ? maxX : tx + 1, y0 = ty <= 0 ? 0 : ty - 1,
				y1 = ty >= maxY ? maxY : ty + 1;
		for (int x = x0; x <= x1; x++) {
			SceneNode[] gridCol = world.tiles[x];
			for (int y = y0; y <= y1; y++) {
				SceneNode se;
				if ((se = gridCol[y]).order == 0) {
					se.order = 1;
					visibleTiles.addElement(se);
				}
			}
		}
		tile.order = 2;
		return;
	}

	private void drawWalls(PixelSurface g) {
		int playerAltitude = world.player.imageOffset + 32768;
		int[] dest = g.pixels;
		int surfaceWidth = g.width;
		// Draw the upper half of the walls, then the lower half.
		for (int edge = 1;;) {
			int screenX = viewWidth - 1;
			// Both passes start on the row just above the centre at the rightmost column, because
			// column 0 is drawn at the right edge.
			int screenY = viewHeight / 2 - 1;
			int idx = screenX + screenY * surfaceWidth;
			for (int i = 0; i < viewWidth; i++) {
				int dist;
				int wallHeight;
				if ((dist = columnDistances[i]) != Integer.MAX_VALUE
						&& (wallHeight = FixedMath.divideFixed(projectionDistance, dist) >> 16) > 0) {
					TextureMipmap wallTex;
					(wallTex = columnSprites[i]).selectLevel(wallHeight);
					// Texture's mipmap level.
					int bit = wallTex.currentLevel;
					// Pixmap block for this wall.
					int[] block = wallTex.getCurrent().pixels;
					// Horizontal position on source texture.
					int srcX = columnBottoms[i] >> (16 - bit);
					// advance is the number of texels per screen pixel in 16.16. At level 6 with a
					// 128-pixel wall it is 32768, half a texel. srcY is the texel row at the
					// centre row, set by the eye height.
					int advance = (65536 << bit) / (wallHeight);
					int srcY = (((65536 - playerAltitude) << bit) - advance);

					if (edge != 0) { // Draw upper half of wall.
						int sourceY = srcY;
						int offset = bufferOffset + idx;
						// Stops at the texture's top row or the view's top.
						for (int screenY2 = viewHeight / 2 - 1; sourceY >= 0 && screenY2 >= 0; screenY2--) {
							dest[offset] = block[srcX + ((sourceY >> 16) << bit)];
							sourceY -= advance;
							offset -= surfaceWidth;
						}
					} else { // Draw lower half of wall.
						int sourceY = srcY + advance;
						int offset = bufferOffset + idx + surfaceWidth;
						int startY = 65536 << bit;
						// Stops at the texture's bottom or the view's bottom.
						for (int screenY2 = viewHeight / 2; sourceY < startY && screenY2 < viewHeight; screenY2++) {
							dest[offset] = block[srcX + ((sourceY >> 16) << bit)];
							sourceY += advance;
							offset += surfaceWidth;
						}
					}
				}
				idx--;
			}
			if (edge == 0)
				break;
			edge = 0;
		}
	}

	private void dimFarColumns(PixelSurface g) {
		int top, bottom;
		int distance, projectedHeight;
		int playerAltitude = world.player.imageOffset + 32768;
		int[] dest = g.pixels;
		int surfaceWidth = g.width;
		for (int col = 0; col < viewWidth; col++) {
			// Columns with no barrier, or whose barrier projects to no pixels, are left untouched.
			if ((distance = columnLimits[col]) == Integer.MAX_VALUE
					|| (projectedHeight = FixedMath.multiplyDivide(projectionDistance, SceneNode.unit, distance)
							>> 16) <= 0)
				continue;
			int gradient;
			bottom = viewHeight / 2 - 1
					+ ((gradient = FixedMath.multiplyDivide(projectionDistance, playerAltitude, distance) + 65535)
							>> 16);
			// The barrier is SceneNode.unit high, and its rows are clamped to the view.
			top = Math.max(0, bottom - projectedHeight + 2);
			bottom = Math.min(viewHeight - 1, bottom);
			int distUnitsEdge = viewWidth - 1 - col;
			int memStart = bufferOffset + distUnitsEdge + top * surfaceWidth;
			int memLimit = memStart + (bottom - top + 1) * surfaceWidth;
			// Halving each channel and masking the bits shifted in from the neighbouring channel
			// darkens, so 0xFF0000 becomes 0x7F0000. Setting the high bits instead brightens, so
			// black becomes 0x808080.
			if (world.getVariant() == 0) {
				// Darken to half brightness.
				for (int memOffset = memStart; memOffset < memLimit; memOffset += surfaceWidth)
					dest[memOffset] = dest[memOffset] >> 1 & ~0x808080;
			} else {
				// Lighten towards white.
				for (int memOffset = memStart; memOffset < memLimit; memOffset += surfaceWidth)
					dest[memOffset] = dest[memOffset] >> 1 | 0x808080;
			}
		}
		return;
	}

	private void drawFloor(PixelSurface g) {
		if (floorBounds.height <= 0)
			return;
		int facing = world.player.facing;
		int playerMapX = world.player.x;
		int playerMapY = world.player.y;
		int zOffset = world.player.imageOffset + 32768;
		long cosFacing = cosTable[facing];
		long sinFacing = sinTable[facing];
		int[] dest = g.pixels;
		int surfaceWidth = g.width;
		SceneNode[][] grid = world.tiles;
		// distX and distY rotate the eye-to-floor vector for the rightmost column into world
		// space; dividing by a row's distance below the centre gives that row's world position.
		int left = FixedMath.multiplyFixed(projectionDistance, zOffset);
		int right = (viewWidth / 2 - 1) * zOffset;
		long distX = left * cosFacing + right * sinFacing;
		long distY = -left * sinFacing + right * cosFacing;
		// The world-space step between neighbouring columns, before the division by the row.
		long ctsX = -zOffset * sinFacing;
		long ctsY = -zOffset * cosFacing;
		int destOffset = bufferOffset + viewWidth - 1 + floorBounds.y * surfaceWidth;
		int lastX = -1, lastY = -1;
		int[] block = null;
		int texShift = 0;
		int startCol;
		// Converts the mirrored screen bounds back to column indices.
		int endCol = (startCol = viewWidth - (floorBounds.x + floorBounds.width)) + floorBounds.width;
		for (int loopY = floorBounds.y; loopY < viewHeight; loopY++) {
			// rowOffset is at least 1 here, because the floor starts below the wall's lower edge.
			// The mip choice follows the distance; with zOffset 32768 and rowOffset 64, rowScale
			// is 65536 and level 1 is used.
			int rowOffset = loopY - (viewHeight >> 1);
			int rowScale;
			int mipLevel;
			// Choose the mipmap level from the row's distance.
			if ((rowScale = (zOffset << 7) / rowOffset) > 131072L)
				mipLevel = 3;
			else if (rowScale > 65536L)
				mipLevel = 2;
			else if (rowScale > 32768L)
				mipLevel = 1;
			else
				mipLevel = 0;
			// World position of the row's first column, with the player's position added.
			int drawX = (int) (distX / rowOffset >> 16) + playerMapX;
			int drawY = (int) (distY / rowOffset >> 16) + playerMapY;
			long rayColX = ctsX / rowOffset;
			long rayColY = ctsY / rowOffset;
			// The per-column world step is split into whole (incX) and 16-bit fractional (fracStepX)
			// parts. The fractions carry into the whole part through sumX, avoiding long math per
			// pixel.
			int incX = (int) (rayColX >> 16);
			int incY = (int) (rayColY >> 16);
			int fracStepX = (int) (rayColX & 0xffffL);
			int fracStepY = (int) (rayColY & 0xffffL);
			int fracX = startCol * fracStepX;
			int fracY = startCol * fracStepY;
			int offset = destOffset - startCol;
			int worldX = drawX + startCol * incX;
			int worldY = drawY + startCol * incY;
			for (int col = startCol; col < endCol; col++) {
				// Floor shows only below the wall's lower edge.
				if (columnTops[col] < loopY) {
					int gridX = worldX >> 16;
					int gridY = worldY >> 16;
					// Different tile than the last pixel?
					if (gridX != lastX || gridY != lastY) {
						SceneNode tile;
						if ((tile = grid[gridX][gridY]).kind == 13) {
							solidFloorVisible = true;
							block = world.solidTexture.getLevel(mipLevel).pixels;
						} else {
							block = tile.floorTexture.getLevel(mipLevel).pixels;
						}
						// Textures are 128 >> mipLevel texels wide, so the shift turns the 16-bit
						// tile fraction into a texel index.
						texShift = 7 - mipLevel;
						lastX = gridX;
						lastY = gridY;
					}
					dest[offset] = block[((worldX & 0xffff) << texShift >> 16)
							+ ((worldY & 0xffff) << texShift >> 16 << texShift)];
				}
				int sumX = fracX + fracStepX;
				int sumY = fracY + fracStepY;
				worldX += incX + (sumX >> 16);
				worldY += incY + (sumY >> 16);
				fracX = sumX & 0xffff;
				fracY = sumY & 0xffff;
				offset--;
			}
			destOffset += surfaceWidth;
		}
	}

	private Vector collectSprites() {
		Vector sprites = new Vector();
		for (int i = 0; i < visibleTiles.size(); i++) {
			SceneNode tile;
			(tile = (SceneNode) visibleTiles.elementAt(i)).order = 0;
			Vector children;
			if ((children = tile.children) != null) {
				for (int j = 0; j < children.size(); j++)
					sprites.addElement(children.elementAt(j));
			}
		}
		visibleTiles.removeAllElements();
		int facing = world.player.facing;
		int playerX = world.player.x;
		int playerY = world.player.y;
		int cosFacing = cosTable[facing];
		int sinFacing = sinTable[facing];
		// Insertion sort by depth, farthest first.
		for (int i = 0; i < sprites.size(); i++) {
			Actor actor = (Actor) sprites.elementAt(i);

			actor.computeDepth(cosFacing, sinFacing, playerX, playerY);
			int j;
			// The strict comparison keeps equal depths in collection order, and farther sprites
			// come first, so nearer ones are drawn over them.
			for (j = i; j > 0 && actor.depth > ((Actor) sprites.elementAt(j - 1)).depth; j--);
			if (j != i) {
				sprites.removeElementAt(i);
				sprites.insertElementAt(actor, j);
			}
		}
		return sprites;
	}

	private void drawSprites(PixelSurface g, Vector sprites, int mode) {
		if (sprites.size() == 0)
			return;
		int facing = world.player.facing;
		int centerX = world.player.x;
		int centerY = world.player.y;
		int zAxis = world.player.imageOffset + 32768;
		int cosFacing = cosTable[facing];
		int sinFacing = sinTable[facing];
		int screenW, screenH, spriteX, screenY;
		g.setBilinear(GameScreen.blendEnabled ? 1 : 0);
		for (int idx = 0; idx < sprites.size(); idx++) {
			Actor actor;
			int perpX, relX, actorHeight, screenX, colHalfWidthFixed, dodgeColFixed;

			// Skip sprites too close or beyond the farthest wall.
			if ((actorHeight = (actor = (Actor) sprites.elementAt(idx)).depth) <= 8192
					|| actorHeight > this.maxColumnDistance) {
				continue;
			}
			// Sprite size scales with the projection over depth and shrinks by the actor's
			// strength.
			Bitmap image = actor.image;
			// Size of sprite image on screen.
			screenW = FixedMath.multiplyDivide(projectionDistance, image.width, actorHeight) / actor.strength;
			screenH = FixedMath.multiplyDivide(projectionDistance, image.height, actorHeight) / actor.strength;
			// Skip sprites at most one pixel high.
			if (screenH <= 1)
				continue;
			// Horizontal displacement of sprite's center from screen center.
			perpX = (int) ((long) (actor.x - centerX) * sinFacing + (long) (actor.y - centerY) * cosFacing >> 16);
			// Horizontal distance from sprite's center to its edge of silhouette.
			colHalfWidthFixed = (image.width << 16) / (2 * actor.strength);
			// perpX is the sprite centre's sideways offset from the view axis; subtracting half
			// the width gives its left edge.
			relX = perpX - colHalfWidthFixed;
			// Sprite offscreen horizontally?
			if ((screenX = (viewWidth >> 1) + (FixedMath.multiplyDivide(projectionDistance, relX, actorHeight) >> 16))
					+ screenW < 0 || screenX >= viewWidth)
				continue;
			// Height of the sprite's top relative to the eye.
			dodgeColFixed = zAxis - (image.height + actor.imageOffset << 16) / (actor.strength);
			// The top edge comes from the eye height minus the sprite's scaled height and image
			// offset.
			screenY = (viewHeight >> 1) + (FixedMath.multiplyDivide(projectionDistance, dodgeColFixed, actorHeight) >> 16);
			int drawLeft = Math.max(0, screenX);
			int drawRight = Math.min(viewWidth - 1, screenX + screenW);
			int spanStart = -1;
			// Visible columns are collected into spans, and each span closes at a hidden column or
			// at drawRight; the whole scaled image is blitted, clipped to that span.
			for (spriteX = drawLeft; spriteX <= drawRight; spriteX++) {
				// Is this column of the sprite in front of the wall?
				boolean visible = actorHeight < columnDistances[viewWidth - spriteX - 1];
				if (mode == 1)
					// Only parts behind the barrier.
					visible &= actorHeight >= columnLimits[viewWidth - spriteX - 1];
				else if (mode == 2)
					// Only parts in front of the barrier.
					visible &= actorHeight < columnLimits[viewWidth - spriteX - 1];
				if (spriteX < drawRight && visible) {
					if (spanStart == -1)
						spanStart = spriteX;
				} else if (spanStart != -1) {
					g.setClip(viewX + spanStart, viewY, spriteX - spanStart, viewHeight);
					g.drawBitmapScaled(image, screenX + viewX, screenY + viewY, screenW, screenH);
					spanStart = -1;
				}
			}
		}
		// Filtering and clip are restored for the HUD.
		g.setBilinear(0);
		g.setClip(viewX, viewY, viewWidth, viewHeight);
	}

	private void drawHud(PixelSurface g) {
		GrappleWeapon panel;
		if ((panel = world.player.weapon) != null) {
			int bob = 0;
			if (!panel.isTweening() && world.player.isMoving()) {
				float scale = viewWidth / 100f,
						speed = world.player.getSpeed();
				// The bob repeats every 512 ms: millis << 13 >> 9 is millis * 16, which covers the
				// 8192-step table once. The amplitude is viewWidth/100 times the speed.
				long millis = Clock.currentMillis() & 511;
				bob = Math.round(cosTable[(int) (millis << 13 >> 9)] * scale * speed / 65536f);
			}
			// Bob the weapon vertically while moving.
			panel.y += bob;
			panel.draw(g);
			// Undoes the offset so the stored y keeps its rest value.
			panel.y -= bob;
		}
		if (flashTimer > 0) {
			// Opacity rises from 0 at 200 ms to 255 at 100 ms, then falls back to 0; at 150 ms it
			// is 127.
			if (flashTimer >= 100) { // Fading in.
				g.setOpacity((200 - flashTimer) * 2 * 255 / 200);
			} else { // Fading out.
				g.setOpacity(flashTimer * 255 / 100);
			}
			g.drawBitmap(borderTop, viewX, viewY);
			g.drawBitmap(borderLeft, viewX, viewY + borderTop.height);
			g.drawBitmap(borderRight, viewX + viewWidth - borderRight.width, viewY + borderTop.height);
			g.drawBitmap(borderBottom, viewX, viewY + viewHeight - borderBottom.height);
			g.setOpacity(255);
		}
		leftPanel.draw(g);
		middlePanel.draw(g);
		rightPanel.draw(g);
		for (int i = 0; i < popupPanels.size(); i++) {
			HudGauge reference;
			(reference = (HudGauge) popupPanels.elementAt(i)).draw(g);
		}
		// Unfocused, the pause dialog is drawn and the frame rate drops to 10 to save work.
		if (!context.input.focused) {
			pauseDialog.draw(g);
			context.setTargetFps(10);
			return;
		}
		context.setTargetFps(60);
	}

	private void drawDebugText(PixelSurface g) {
		if (showDebug) {
			String text = context.fpsText;
			// A box is filled behind the text only when the view is narrower than the full width.
			if (viewWidth != 550) {
				g.setColor(16777215);
				g.fillRect(5, 5, defaultFont.stringWidth(text), defaultFont.lineHeight());
			}
			g.drawText(defaultFont, context.fpsText, 5, 5);
		}
	}
}
