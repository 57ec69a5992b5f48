// Base for screens that show the bottom bar with the options, help and mute
// buttons. handleClick() returns the options or help screen when the matching
// button is pressed, and toggles the sound with the mute button.

public abstract class MenuScreen implements Screen {
  //==========================================================================
  // Private objects

  private Sprite background;
  private SelectionButton optionsButton;
  private SelectionButton helpButton;
  private SelectionButton muteButton;
  private CoreEngine engine;


  //==========================================================================
  // Screen interface

  public void init(CoreEngine engine) {
    // Kept for handleClick(), which reads engine.input.
    this.engine = engine;

    try {
      Bitmap image = Bitmap.load("/button-options.img");
      Bitmap help = Bitmap.load("/button-help.img");
      Bitmap mute = Bitmap.load("/button-mute.img");
      optionsButton = new SelectionButton(image, 14, 375);
      helpButton = new SelectionButton(help, 80, 375);
      // The extra true argument makes the mute button a toggle.
      muteButton = new SelectionButton(mute, 505, 375, true);
      muteButton.setToggled(!Sound.isMuted());
      // Background strip starts at y 370, just above the buttons at y 375.
      background = new ImageSprite(Bitmap.load("/ui-background.img"), 0, 370);
    }
    catch (Exception e) { }
  }

  public abstract Screen nextScreen();

  public abstract boolean isFinished();

  public abstract void update(int delta);

  public abstract void render(PixelSurface screen);

  public void dispose() {
  }


  //==========================================================================
  // Support methods

  public final Screen handleClick(int delta, boolean edges) {
    // Resyncs the toggle with the sound state on every call, so a mute change made elsewhere shows
    // here.
    muteButton.setToggled(!Sound.isMuted());

    optionsButton.update(delta);
    helpButton.update(delta);
    muteButton.update(delta);

    // Stays null unless options or help fires; if both fire in one call, help wins because it is
    // checked last.
    Screen next = null;

    if (optionsButton.handleInput(engine.input, edges)) {
      next = new OptionsScreen(this);
      Sound.play("click.au");
    }
    if (helpButton.handleInput(engine.input, edges)) {
      next = new InstructionsScreen(this);
      Sound.play("click.au");
    }
    if (muteButton.handleInput(engine.input, edges)) {
      // Toggled means sound on, so the new mute state is the inverse of the toggle after
      // handleInput.
      Sound.setMuted(!muteButton.toggled);
      Sound.play("click.au");
    }
    return next;
  }

  public final void draw(PixelSurface screen) {
    // Background first so the buttons paint over it.
    background.draw(screen);
    optionsButton.draw(screen);
    helpButton.draw(screen);
    muteButton.draw(screen);
  }
}
