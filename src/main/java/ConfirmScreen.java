/**
 * Yes/no confirmation screen.
 */
public final class ConfirmScreen implements Screen {
    private final String message;
    private final Screen yesScreen;
    private final Screen noScreen;

    /**
     * Stays null until Yes or No is picked. Once set, it is the screen handed back by nextScreen,
     * and update stops reading input.
     */
    private Screen nextScreen;
    private Bitmap background;
    private Sprite[] textLines;
    private SelectionButton yesButton;
    private SelectionButton noButton;
    private CoreEngine engine;

    public ConfirmScreen(String message, Screen yesScreen, Screen noScreen) {
        this.message = message;
        this.yesScreen = yesScreen;
        this.noScreen = noScreen;
    }

    public final void init(CoreEngine engine) {
        this.engine = engine;
        nextScreen = null;
        // A low frame rate is enough while the screen waits for a choice; fadeOut raises it to 60
        // so the fade runs smoothly.
        engine.setTargetFps(10);
        Bitmap buttonImage = null;
        BitmapFont font = null;

        try {
            buttonImage = Bitmap.load("/button.img");
            font = new BitmapFont(Bitmap.load("/default.font.img"), "/default.font.dat");
            background = Bitmap.load("/options.img");
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }

        yesButton = new SelectionButton(buttonImage, font, "Yes", 113, 300);
        noButton = new SelectionButton(buttonImage, font, "No", 296, 300);

        // Wraps the message to 450 pixels and stacks the lines from y 120 down by one font line
        // height each. For example, with a line height of 20, three lines sit at y 120, 140 and
        // 160.
        String[] lines = TextWidget.wrapText(message, font, 450);
        textLines = new TextWidget[lines.length];
        int textY = 120;
        for (int i = 0; i < textLines.length; i++) {
            textLines[i] = new TextWidget(font, lines[i], 50, textY);
            textY += font.lineHeight();
        }
    }

    public final void dispose() {
        background = null;
        yesButton = null;
        noButton = null;
        textLines = null;
    }

    public final Screen nextScreen() {
        return nextScreen;
    }

    public final boolean isFinished() {
        // Both buttons get tweens of the same length at the same moment in fadeOut, so waiting on
        // the Yes button's tween covers both fades.
        return nextScreen != null && !yesButton.isTweening();
    }

    public final void update(int delta) {
        yesButton.update(delta);
        noButton.update(delta);

        for (int i = 0; i < textLines.length; i++) {
            textLines[i].update(delta);
        }

        // Buttons and text keep animating after a choice so the fade can finish; only input
        // handling stops.
        if (nextScreen != null) {
            return;
        }

        boolean mouseDown = engine.input.isClickHeld();
        // Yes is checked first, so if both buttons report a press in the same update, Yes wins.
        if (yesButton.handleInput(engine.input, mouseDown)) {
            nextScreen = yesScreen;
            fadeOut();
        } else if (noButton.handleInput(engine.input, mouseDown)) {
            nextScreen = noScreen;
            fadeOut();
        }
    }

    public final void render(PixelSurface g) {
        g.drawBitmap(background, 0, 0);
        yesButton.draw(g);
        noButton.draw(g);
        for (int i = 0; i < textLines.length; i++) {
            textLines[i].draw(g);
        }
    }

    /**
     * Disables both buttons so they take no more input, then fades each one after a short delay:
     * 50 units of delay, then alpha from 255 to 0 over 200, in the same units as update's delta.
     */
    private void fadeOut() {
        Sound.play("click.au");
        yesButton.setEnabled(false);
        noButton.setEnabled(false);

        engine.setTargetFps(60);
        yesButton.setTween(new AnimationSequence(
                new DelayEffect(50),
                new AlphaTween(255, 0, 200)));
        noButton.setTween(new AnimationSequence(
                new DelayEffect(50),
                new AlphaTween(255, 0, 200)));
    }
}
