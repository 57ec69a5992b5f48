/*
 * Runs the options menu. init loads images and fonts and builds check-box toggles for sound,
 * smooth sprites and tips, five view-size radio buttons and an OK button. When opened from a
 * GameScreen or DialogScreen, it also adds a Paused caption and an End Game button. Each update
 * writes toggle changes straight into Sound and GameScreen's static settings, so they apply at
 * once. OK or Escape returns to the parent screen; End Game hands over to a ConfirmScreen whose
 * Yes leads to a new TitleScreen and whose No leads back to this screen. isFinished then waits for
 * the OK button's fade.
 */
import java.awt.event.KeyEvent;

/**
 * Screen with user customizable options.
 */
public final class OptionsScreen implements Screen {
    /**
     * Screen returned to when OK or Escape is used.
     */
    private Screen parentScreen;
    private Screen nextScreen;
    private CoreEngine engine;
    private Bitmap optionsImage;
    private Bitmap checkboxImage;
    private BitmapFont font;
    private Sprite pausedText;

    private SelectionButton soundToggle;
    private SelectionButton smoothToggle;
    private SelectionButton tipsToggle;
    private SelectionButton okButton;
    private SelectionButton endGameButton;
    /**
     * Radio buttons in reverse zoom order: with five buttons, index 0 is zoom level 4 and index 4
     * is level 0.
     */
    private SelectionButton[] sizeButtons = new SelectionButton[5];
    private PulseCounter skipButton;

    public OptionsScreen(Screen parentScreen) {
        this.parentScreen = parentScreen;
    }

    public final void init(CoreEngine engine) {
        this.engine = engine;

        engine.setTargetFps(10);
        skipButton = engine.input.mapKey("Skip", KeyEvent.VK_ESCAPE, true);

        nextScreen = null;
        Bitmap buttonImage = null;
        Bitmap radioButtonImage = null;
        BitmapFont speechFont = null;

        try {
            optionsImage = Bitmap.load("/options.img");
            buttonImage = Bitmap.load("/button.img");
            font = new BitmapFont(Bitmap.load("/default.font.img"), "/default.font.dat");
            speechFont = new BitmapFont(Bitmap.load("/normal-speech.font.img"), "/normal-speech.font.dat");
            checkboxImage = Bitmap.load("/checkbox.img");
            radioButtonImage = Bitmap.load("/button-radio.img");
        }
        catch (Exception e) {}

        soundToggle = makeToggle("Play Sound", !Sound.isMuted(), 50, 90);
        smoothToggle = makeToggle("Smooth 3D Sprites", GameScreen.blendEnabled, 50, 130);
        tipsToggle = makeToggle("Show tips (for pests and gadgets)", GameScreen.hintsEnabled, 50, 170);

        // The radio row starts just after the "View Size:  Small " label drawn in render, and each
        // button is placed right after the previous one.
        int x = 50 + 33 + font.stringWidth("View Size:  Small ");
        for (int i = 0; i < sizeButtons.length; i++) {
            // With five buttons, i = 0 maps to level 4 and i = 4 to level 0, matching the
            // Small-to-Large labels on either side.
            int level = sizeButtons.length - 1 - i;
            sizeButtons[i] = new SelectionButton(radioButtonImage, x, 220, true);
            sizeButtons[i].setToggled(GameScreen.zoomLevel == level);
            x += sizeButtons[i].width;
        }

        okButton = new SelectionButton(buttonImage, font, "OK", 0, 335);
        okButton.x = (550 - okButton.width) / 2;

        // Only these parents get the End Game button and caption, which is why later code checks
        // endGameButton for null.
        if (parentScreen instanceof GameScreen || parentScreen instanceof DialogScreen) {
            pausedText = new TextWidget(font, "Paused", 275, 35, 1.5f);
            pausedText.zIndex = 12;

            endGameButton = new SelectionButton(buttonImage, speechFont, "End Game", 0, 272);
            endGameButton.x = (550 - endGameButton.width) / 2;
        }
    }

    /**
     * Clears only the check-box image and font; other fields keep their references.
     */
    public final void dispose() {
        checkboxImage = null;
        font = null;
    }

    public final Screen nextScreen() {
        return nextScreen;
    }

    public final boolean isFinished() {
        return nextScreen != null && !okButton.isTweening();
    }

    public final void update(int delta) {
        soundToggle.update(delta);
        okButton.update(delta);
        smoothToggle.update(delta);
        tipsToggle.update(delta);

        for (int i = 0; i < sizeButtons.length; i++) {
            sizeButtons[i].update(delta);
        }

        if (endGameButton != null) {
            endGameButton.update(delta);
        }

        // Widgets keep animating after a choice so the fade can finish, but input is no longer
        // read.
        if (nextScreen != null) {
            return;
        }

        boolean mouseDown = engine.input.isClickHeld();
        if (soundToggle.handleInput(engine.input, mouseDown)) {
            // The sound check box shows "playing", so sound is muted when it is unchecked.
            Sound.setMuted(!soundToggle.toggled);
        }
        if (smoothToggle.handleInput(engine.input, mouseDown)) {
            GameScreen.blendEnabled = smoothToggle.toggled;
        }
        if (tipsToggle.handleInput(engine.input, mouseDown)) {
            GameScreen.hintsEnabled = tipsToggle.toggled;
        }

        boolean zoomChanged = false;
        for (int i = 0; i < sizeButtons.length; i++) {
            int level = sizeButtons.length - 1 - i;
            if (sizeButtons[i].handleInput(engine.input, mouseDown)) {
                GameScreen.zoomLevel = level;
                zoomChanged = true;
            }
        }
        // Resyncs every radio button so only the chosen zoom level stays toggled, making the
        // choice exclusive.
        if (zoomChanged) {
            for (int i = 0; i < sizeButtons.length; i++) {
                int level = sizeButtons.length - 1 - i;
                sizeButtons[i].setToggled(GameScreen.zoomLevel == level);
            }
        }

        // Any check box in state 2 raises the frame rate to 60; otherwise the screen drops back to
        // 10.
        boolean hovering = soundToggle.state == 2 || smoothToggle.state == 2 || tipsToggle.state == 2;
        engine.setTargetFps(hovering ? 60 : 10);

        if (skipButton.isTriggered() || okButton.handleInput(engine.input, mouseDown)) {
            Sound.play("click.au");
            nextScreen = parentScreen;
            fadeOut();
        }
        if (endGameButton != null && endGameButton.handleInput(engine.input, mouseDown)) {
            Sound.play("click.au");
            // Passing this screen as the No choice brings the user back to these same options.
            nextScreen = new ConfirmScreen("Are you sure you want to end the current game?", new TitleScreen(), this);
            fadeOut();
        }
    }

    public final void render(PixelSurface g) {
        g.drawBitmap(optionsImage, 0, 0);

        if (pausedText != null) {
            // Bilinear filtering is switched on only around the caption drawn at 1.5 size, then
            // off again for everything else.
            g.setBilinear(1);
            pausedText.draw(g);
            g.setBilinear(0);
        }

        soundToggle.draw(g);
        smoothToggle.draw(g);
        okButton.draw(g);
        tipsToggle.draw(g);
        if (endGameButton != null) {
            endGameButton.draw(g);
        }

        g.drawText(font, "View Size:  Small ", 50 + 33, 225);
        for (int i = 0; i < sizeButtons.length; i++) {
            sizeButtons[i].draw(g);
        }
        // The "Large" label is placed right after the last radio button, closing the row.
        g.drawText(font, "Large", sizeButtons[sizeButtons.length - 1].x + sizeButtons[sizeButtons.length - 1].width, 225);
    }

    /**
     * Disables every control so no more input is taken, then fades OK, and End Game if present,
     * after a 50-unit delay over 200 units.
     */
    private void fadeOut() {
        soundToggle.setEnabled(false);
        smoothToggle.setEnabled(false);
        okButton.setEnabled(false);
        tipsToggle.setEnabled(false);
        for (int i = 0; i < sizeButtons.length; i++) {
            sizeButtons[i].setEnabled(false);
        }

        engine.setTargetFps(60);
        okButton.setTween(new AnimationSequence(
                new DelayEffect(50),
                new AlphaTween(255, 0, 200)));
        if (endGameButton != null) {
            endGameButton.setEnabled(false);
            endGameButton.setTween(new AnimationSequence(
                    new DelayEffect(50),
                    new AlphaTween(255, 0, 200)));
        }
    }

    /**
     * Builds a check-box button preset to the current setting and fixes its box at 384 by 32,
     * whatever the check-box image size.
     */
    private SelectionButton makeToggle(String text, boolean toggled, int x, int y) {
        SelectionButton button = new SelectionButton(checkboxImage, font, text, x, y, true);
        button.setToggled(toggled);
        button.setLabelPosition(33, 5, 9);
        button.offsetOnPress = false;
        button.width = 384;
        button.height = 32;
        return button;
    }
}
