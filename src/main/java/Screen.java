/**
    A screen that the engine updates and draws.
*/
public interface Screen {


    /**
        Gets the next Screen to display.
    */
    public Screen nextScreen();


    /**
        Returns true if this Screen is finished and the nextScreen()
        method should be called.
    */
    public boolean isFinished();


    /**
        Initializes the Screen.
    */
    public void init(CoreEngine engine);


    /**
        Cleans up/shuts down the Screen.
    */
    public void dispose();


    /**
        Updates the Screen by the elapsed time.
    */
    public void update(int elapsedTime);


    /**
        Draws the Screen.
    */
    public void render(PixelSurface g);
}
