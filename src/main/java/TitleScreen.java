/*
 * Shows the title menu. init loads the title image, slides the logo in from above and builds the
 * Play! and Options buttons, fading them in only for the first TitleScreen of the run. Play!,
 * Space or Enter starts a game: the buttons fade and a ColorBox fades in over the screen. Options
 * fades only the buttons. isFinished waits for those fades; nextScreen then returns a new
 * OptionsScreen with this screen as parent, or resets EndTitleScreen's score and par and returns
 * the first cutscene.
 */
import java.awt.event.KeyEvent;
import java.io.IOException;

/**
 * Animated Title Screen.
 * Contains two buttons: "Play!" and "Options".
 */
public final class TitleScreen implements Screen {
    /**
     * Static, so the banner and button fade-in happen only for the first instance in the running
     * program.
     */
    private static boolean firstRun = true;

    private Sprite popup;
    private ImageSprite title;
    private ImageSprite logo;

    private SelectionButton playButton;
    private SelectionButton optionsButton;

    private PulseCounter skipButton;

    private boolean startedGame;
    private boolean openedOptions;
    private CoreEngine engine;

    public TitleScreen() {
        if (TitleScreen.firstRun) {
            System.out.println("Scared3D Engine 1.2. Example Studio");
        }
    }

    public final Screen nextScreen() {
        // Builds a new screen on each call; score and par are reset only when a game is starting.
        if (openedOptions) {
            return new OptionsScreen(this);
        }
        EndTitleScreen.score = 0;
        EndTitleScreen.par = 0;
        return new CutsceneScreen(1);
    }

    public final boolean isFinished() {
        // Never finished until a choice is made; after one, it waits for both the button fade and
        // any popup fade.
        if (openedOptions || startedGame) {
            if (playButton.isTweening()) {
                return false;
            }
            if (popup != null && popup.isTweening()) {
                return false;
            }
        }
        else {
            return false;
        }
        return true;
    }

    public final void init(CoreEngine engine) {
        this.engine = engine;
        engine.setTargetFps(60);
        startedGame = false;
        openedOptions = false;

        Bitmap logoImage;
        Bitmap titleImage;
        Bitmap buttonImage;
        BitmapFont font;
        try {
            logoImage = Bitmap.load("/logo.img");
            titleImage = Bitmap.load("/title.img");
            buttonImage = Bitmap.load("/button.img");

            title = new ImageSprite(titleImage, 0, 0);
            // The logo starts fully above the top edge and eases down to y 0 over 400 units.
            logo = new ImageSprite(logoImage, 112, -logoImage.height);
            logo.setTween(new Slider(logo.x, logo.y, logo.x, 0, 400, Tween.easeBack));

            font = new BitmapFont(Bitmap.load("/default.font.img"), "/default.font.dat");
            playButton = new SelectionButton(buttonImage, font, "Play!", 0, 205);
            // Centres the button on the 550-pixel-wide screen.
            playButton.x = (550 - playButton.width) / 2;
            optionsButton = new SelectionButton(buttonImage, font, "Options", 0, 280);
            optionsButton.x = (550 - optionsButton.width) / 2;

            if (TitleScreen.firstRun) {
                TitleScreen.firstRun = false;
                playButton.alpha = 0;
                optionsButton.alpha = 0;
                playButton.setTween(new AnimationSequence(new DelayEffect(400), new AlphaTween(0, 255, 100)));
                optionsButton.setTween(new AnimationSequence(new DelayEffect(400), new AlphaTween(0, 255, 100)));
            }
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
        skipButton = engine.input.mapKeyPair("Skip", KeyEvent.VK_SPACE, KeyEvent.VK_ENTER, true);
    }

    public final void dispose() {
    }

    public final void update(int delta) {
        title.update(delta);
        logo.update(delta);
        playButton.update(delta);
        optionsButton.update(delta);
        if (popup != null) {
            popup.update(delta);
        }
        // Once the intro animations settle and no game has started, the frame rate drops to 20.
        if (!startedGame && !playButton.isTweening() && !logo.isTweening()) {
            engine.setTargetFps(20);
        }
        // After a choice, only the animations keep updating, so a second choice cannot be made.
        if (startedGame || openedOptions) {
            return;
        }

        boolean mouseDown = engine.input.isClickHeld();
        if (skipButton.isTriggered()) {
            startedGame = true;
            playButton.setState(2);
            fadeOutMenu();
            return;
        }
        if (playButton.handleInput(engine.input, mouseDown)) {
            startedGame = true;
            fadeOutMenu();
        }
        else if (optionsButton.handleInput(engine.input, mouseDown)) {
            openedOptions = true;
            fadeOutMenu();
        }
    }

    public final void render(PixelSurface g) {
        title.draw(g);
        g.setColor(0);
        g.drawRect(0, 0, 550, 400);
        logo.draw(g);
        playButton.draw(g);
        optionsButton.draw(g);
        if (popup != null) {
            popup.draw(g);
        }
    }

    private void fadeOutMenu() {
        Sound.play("click.au");
        playButton.setEnabled(false);
        optionsButton.setEnabled(false);
        engine.input.reset();
        playButton.setTween(new AlphaTween(255, 0, 200));
        optionsButton.setTween(new AlphaTween(255, 0, 200));
        engine.setTargetFps(60);
        if (startedGame) {
            // The box spans the whole 550 by 400 screen with color 0. It starts transparent, waits
            // 200 units and then fades in over 500, so starting a game takes 700 units before
            // isFinished turns true.
            popup = new ColorBox(0, 0, 550, 400, 0);
            popup.alpha = 0;
            popup.setTween(new AnimationSequence(new DelayEffect(200), new AlphaTween(0, 255, 500)));
        }
    }
}
