/*
 * Shows an instructions image with an OK button until the button is clicked or Space or Enter is
 * pressed, then hands over to the screen given at construction. init loads the assets and lowers
 * the frame rate to 10. finish restores 60 fps and starts a fade on the button, and isFinished
 * turns true only once that fade ends.
 */
import java.awt.event.KeyEvent;

public final class InstructionsScreen implements Screen {
   private Screen nextScreen;
   private CoreEngine game;
   private ImageSprite instructions;
   private boolean done;
   private SelectionButton okButton;
   private PulseCounter skipButton;

   public InstructionsScreen(Screen next) {
      this.nextScreen = next;
   }

   public final void init(CoreEngine engine) {
      this.game = engine;
      engine.setTargetFps(10);
      this.skipButton = engine.input.mapKeyPair("Skip", KeyEvent.VK_SPACE, KeyEvent.VK_ENTER, true);
      Bitmap buttonImg = null;
      BitmapFont font = null;

      try {
         this.instructions = new ImageSprite(Bitmap.load("/instructions.img"), 0, 0);
         buttonImg = Bitmap.load("/button.img");
         Bitmap fontImg = Bitmap.load("/default.font.img");
         font = new BitmapFont(fontImg, "/default.font.dat");
      } catch (Exception e) {
         ;
      }

      this.okButton = new SelectionButton(buttonImg, font, "OK", 0, 335);
      // Centers the button across 550 pixels; e.g. width 100 gives x 225.
      this.okButton.x = (550 - this.okButton.width) / 2;
   }

   public final void dispose() {
   }

   public final Screen nextScreen() {
      return this.nextScreen;
   }

   public final boolean isFinished() {
      // Waiting on the tween keeps this screen up until the button has faded out.
      return this.done && !this.okButton.isTweening()?true:false;
   }

   public final void update(int delta) {
      this.okButton.update(delta);
      if(!this.done) {
         boolean mouseDown = this.game.input.isClickHeld();
         boolean skipPressed;
         // The skip key is checked first, so a key press skips the button's input handling for
         // that frame.
         if((skipPressed = this.skipButton.isTriggered()) || this.okButton.handleInput(this.game.input, mouseDown)) {
            this.done = true;
            this.finish();
         }

      }
   }

   public final void render(PixelSurface ps) {
      this.instructions.draw(ps);
      this.okButton.draw(ps);
   }

   private void finish() {
      this.done = true;
      Sound.play("click.au");
      this.okButton.setEnabled(false);
      this.game.setTargetFps(60);
      // Waits 50, then fades alpha from 255 to 0 over 200, in the units the tween classes use.
      Tween playButtonAnim = new AnimationSequence(new DelayEffect(50), new AlphaTween(255, 0, 200));
      this.okButton.setTween(playButtonAnim);
   }
}
