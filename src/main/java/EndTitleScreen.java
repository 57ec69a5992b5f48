import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.io.IOException;

/**
 * Displays "end" title images after the player completes the chapter.
 * <p/>
 * The player can click the continue button or press the skip key.
 */
public final class EndTitleScreen implements Screen
{
	/** The computed score for figuring out whether to show the victory. */
	public static int score;

	/** The par score to determine whether to show the victory. */
	public static int par;
	
	private Sprite overlay;
	
	private TextWidget scoreLabel;
	
	/** The main menu background. */
	private ImageSprite background;
	
	/** The chapter complete title. */
	private ImageSprite titleImage;
	
	/** The continue button. */
	private SelectionButton continueButton;
	
	/** The skip button. */
	private PulseCounter skipButton;
	
	/** Indicates the player exited the screen. */
	private boolean finished;

	private CoreEngine engine;
	
	public Screen nextScreen()
	{
		return new TitleScreen();
	}
	
	public boolean isFinished()
	{
		// Waits for the button fade and the black overlay to detach. With the 2500 ms fade plus
		// 2500 ms delay, that is about 5 s after finish().
		return (finished && !continueButton.isTweening() 
			&& (overlay == null || !overlay.isTweening()));
	}

	public void init(CoreEngine engine)
	{
		this.engine = engine;
		engine.setTargetFps(60);
		
		finished = false;
		
		try {
			String path = "end-title.img";
			// Reaching par exactly counts as the perfect ending.
			if (score >= par)
			{
				path = "end-title-perfect.img";
				Sound.play("winner.au");
			}

			Bitmap titleBitmap = Bitmap.load(path);
			Bitmap bgImage = Bitmap.load("/title.img");
			Bitmap buttonImage = Bitmap.load("/button.img");
			Bitmap pestImage = Bitmap.load("/hud-pest.img");
			
			PixelSurface surface = new PixelSurface(bgImage);
			surface.drawBitmap(pestImage, (550 - pestImage.width) / 2, 200);

			background = new ImageSprite(bgImage, 0, 0);
			
			// Centred on the 550-pixel width. It starts fully above the top edge and slides down
			// to 0 over 400 ms.
			titleImage = new ImageSprite(titleBitmap, (550 - titleBitmap.width) / 2, -titleBitmap.height);
			titleImage.setTween(new Slider(titleImage.x, titleImage.y, titleImage.x, 0, 400, Tween.easeBack));

			BitmapFont font = new BitmapFont(Bitmap.load("/default.font.img"), "/default.font.dat");
			continueButton = new SelectionButton(buttonImage, font, "Woo!", 0, 285);
			continueButton.x = (550 - continueButton.width) / 2;
			
			font = font.withColor(0x00FFFFFF);
			
			scoreLabel = new TextWidget(font, (score) + " of " + par, 275, 200 + pestImage.height);
			scoreLabel.zIndex = 4;
			
			continueButton.alpha = 0;
			continueButton.setTween(new AnimationSequence(new DelayEffect(400), new AlphaTween(0, 255, 100)));
		}
		catch (IOException ioe) {}
		
		skipButton = engine.input.mapKeyPair("Skip", KeyEvent.VK_SPACE, KeyEvent.VK_ENTER, true);
	}

	public void dispose()
	{}

	public void update(int dt)
	{
		background.update(dt);
		titleImage.update(dt);
		continueButton.update(dt);
		scoreLabel.update(dt);
		
		if (overlay != null)
			overlay.update(dt);

		// This is checked before the finished return, so the rate only drops once the intro
		// animations have detached.
		if (!finished && !continueButton.isTweening() 
			&& !titleImage.isTweening())
		{
			// Lower the frame rate once the animations are done.
			engine.setTargetFps(20);
		}
		
		if (finished)
			return;

		boolean mouseDown = engine.input.isClickHeld();
		
		// Skipping also sets the button to state 2 before the shared fade-out.
		if (skipButton.isTriggered())
		{
			finished = true;
			continueButton.setState(2);
			finish();
			return;
		}
		else if (continueButton.handleInput(engine.input, mouseDown))
		{
			finished = true;
			finish();
		}
	}

	public void render(PixelSurface surface)
	{
		background.draw(surface);
		titleImage.draw(surface);
		continueButton.draw(surface);
		scoreLabel.draw(surface);
		if (overlay != null)
			overlay.draw(surface);
	}
	
	private void finish()
	{
		Sound.play("click.au");
		continueButton.setEnabled(false);
		engine.input.setCursor(Cursor.DEFAULT_CURSOR);

		// Fade out the button.
		continueButton.setTween(new AlphaTween(255, 0, 200));
		
		// finish() brings the rate back up to 60 so the fades play smoothly after the idle drop to
		// 20.
		engine.setTargetFps(60);
		
		// Also fade to black.
		if (finished)
		{
			overlay = new ColorBox(0, 0, 550, 400, 0x00000000);
			overlay.alpha = 0;
			overlay.setTween(new AnimationSequence(new AlphaTween(0, 255, 2500), new DelayEffect(2500)));
		}
	}
}
