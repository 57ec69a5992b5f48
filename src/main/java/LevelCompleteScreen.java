/*
 * Runs the screen shown after a level is won: init slides the background in from above, fades in
 * the pest icon and hit counter after 750 ms, counts the counter up to the player's ammo and
 * schedules thump sounds. update drives those animations until the skip key or OK button sets
 * done, then finish blanks the filler bitmap and starts the exit slide. isFinished reports true
 * only once that slide ends, and render shifts every overlay by the background's y so all of it
 * moves together. init must run before update or render, since it builds every sprite.
 */
import java.awt.event.KeyEvent;
import java.util.Vector;

public final class LevelCompleteScreen implements Screen {


    private GameMap level;
    private CoreEngine game;
    private ImageSprite background;
    private NumberLabel countText;
    private Sprite levelText;
    private ImageSprite hudPest;
    private Bitmap bounds;
    private BitmapFont font;
    private boolean done;
    private SelectionButton okButton;
    private PulseCounter skipKey;
    private Vector thumps;


    public LevelCompleteScreen(GameMap level) {
        this.level = level;
        // A 550x400 filler drawn below the background's bottom edge while it slides; finish fills
        // it black.
        this.bounds = new Bitmap(550, 400);
    }


    public final void init(CoreEngine game) {
        this.game = game;

        game.setTargetFps(60);
        game.drawImage(bounds, 0, 0);

        skipKey = game.input.mapKeyPair("Skip", KeyEvent.VK_SPACE, KeyEvent.VK_ENTER, true);

        Bitmap gfx = null;
        BitmapFont gui = null;
        Object thump = null;

        // load gfx
        try {
            background = new ImageSprite(Bitmap.load("/options.img"), 0, 0);
            gfx = Bitmap.load("/button.img");
            gui = new BitmapFont(Bitmap.load("/default.font.img"),
                "/default.font.dat");
            font = new BitmapFont(Bitmap.load("/hud.font.img"),
                "/hud.font.dat");
            hudPest = new ImageSprite(Bitmap.load("/hud-pest.img"), 238, 185);

            thump = Sound.load("thump.au");
        }
        catch (Exception e) { }

        // Slides the background from y = -400 down to 0 over 500 ms.
        background.setTween(new Slider(0, -400, 0, 0, 500, Tween.easeIn));

        okButton = new SelectionButton(gfx, gui, "OK", 0, 300);
        // Centers the button in the 550-pixel-wide screen.
        okButton.x = (550 - okButton.width) / 2;

        levelText = new TextWidget(gui.withColor(0xffffff),
            "Level Complete!", 275, 120, 1.5f);
        levelText.zIndex = 4;

        hudPest.alpha = 0;
        hudPest.setTween(new AnimationSequence(
            new DelayEffect(750),
            new AlphaTween(0, 255, 250)));

        // 75 ms of counting per unit of ammo, so 10 ammo counts up over 750 ms.
        int countTime = 75 * level.player.getAmmo();

        // setup counter text
        String text = level.player.getAmmo() + " of " + level.enemyCount;
        int textWidth = font.stringWidth(text);
        // For a final text 100 pixels wide, x is (550 + 100) / 2 = 325.
        countText = new NumberLabel(font,
            "%1 of " + level.enemyCount, 0,
            (550 + textWidth) / 2, 245);
            countText.zIndex = 2;
        countText.alpha = 0;

        countText.setTween(new AnimationSequence(new Tween[] {
            new DelayEffect(750),
            new AlphaTween(0, 255, 250),
            new CounterSetter(0, level.player.getAmmo(), countTime)
        }));

        // These totals are static and grow each time init runs.
        EndTitleScreen.score += level.player.getAmmo();
        EndTitleScreen.par += level.enemyCount;

        // count out how many pests were shot
        if (level.player.getAmmo() != 0) {
            int count = level.player.getAmmo();
            // One thump per two pests, rounded up: 5 ammo gives 3 thumps, at 1150, 1300 and 1450
            // ms.
            count = (count + 1) / 2;
            int delay = 1150;
            int step = 150;
            thumps = new Vector();
            for (int i=0; i<count; i++) {
                thumps.addElement(Cue.delay(thump, delay));
                delay += step;
            }
        }
    }


    public final void dispose() {
    }


    public final Screen nextScreen() {
        return new CutsceneScreen(level);
    }


    public final boolean isFinished() {
        // done alone is not enough; the exit tween, delays included, must also have ended.
        if (done && !background.isTweening()) {
            return true;
        }
        return false;
    }


    public final void update(int elapsedTime) {

        okButton.update(elapsedTime);
        hudPest.update(elapsedTime);

        background.update(elapsedTime);
        countText.update(elapsedTime);
        // Once done, sprites keep animating but thumps and input are no longer processed.
        if (done) {
            return;
        }

        UpdatableNode.updateAll(thumps, elapsedTime);

        boolean fire = game.input.isClickHeld();

        // The skip key is ignored while the background is still sliding.
        boolean skip = skipKey.isTriggered() &&
            !background.isTweening();

        if (skip || okButton.handleInput(game.input, fire)) {
            done = true;
            finish();
        }
    }


    public final void render(PixelSurface g) {
        background.draw(g);

        // draw filler under the sliding background
        g.drawBitmap(bounds, 0, background.y + 400);

        // Bilinear filtering is switched on only for the title, which is drawn at scale 1.5.
        g.setBilinear(1);
        // Overlays are offset by background.y just for drawing and restored afterwards, so their
        // stored positions stay relative to the background.
        levelText.y += background.y;
        levelText.draw(g);
        levelText.y -= background.y;
        g.setBilinear(0);

        okButton.y += background.y;
        hudPest.y += background.y;
        countText.y += background.y;

        okButton.draw(g);
        hudPest.draw(g);
        countText.draw(g);

        okButton.y -= background.y;
        hudPest.y -= background.y;
        countText.y -= background.y;
    }


    private void finish() {
        Sound.play("click.au");

        // Blackens the filler so the area uncovered by the outgoing background appears black.
        PixelSurface g = new PixelSurface(bounds);
        g.setColor(0);
        g.fillRect(0, 0, 550, 400);

        okButton.setEnabled(false);

        game.setTargetFps(60);

        // 100 ms pause, a 500 ms slide from the current y up to -400, then 500 ms hold; isFinished
        // waits out all 1100 ms.
        background.setTween(new AnimationSequence(new Tween[] {
            new DelayEffect(100),
            new Slider(0, background.y, 0, -400, 500, Tween.easeIn),
            new DelayEffect(500)}));

        // Drops any pending fade or count so the icon and counter show their final state during
        // the exit.
        hudPest.setTween(null);
        hudPest.alpha = 255;

        countText.setTween(null);
        countText.setValue(level.player.getAmmo());
        countText.alpha = 255;
    }

}
