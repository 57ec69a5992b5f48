import java.awt.Container;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * Drives screens the way CoreEngine's frame loop does: a finished screen is disposed, the input
 * reset and the next screen initialised; then the input is updated and the screen updated and
 * rendered on a 550x400 PixelSurface. Input goes through InputManager's listener methods.
 */
final class Play {

    /** Loads the resource archive as the splash screen does, once. */
    static void loadArchive() {
        ResourceLoader.load("CaptureTheNewbies0.zip");
        while (ResourceLoader.getState() == 1) {
            Thread.yield();
        }
    }

    final Container window = new Container();
    final CoreEngine engine;
    final PixelSurface surface = new PixelSurface(new Bitmap(550, 400));
    Screen screen;

    Play(Screen first) {
        loadArchive();
        window.setSize(550, 400);
        engine = new CoreEngine(window, false, null);
        engine.input.attach(window);
        engine.input.focusGained(new FocusEvent(window, FocusEvent.FOCUS_GAINED));
        first.init(engine);
        screen = first;
    }

    void frame() {
        if (screen.isFinished()) {
            screen.dispose();
            engine.input.reset();
            screen = screen.nextScreen();
            if (screen == null) {
                // As CoreEngine does, a screen with no next starts over at the splash screen.
                screen = new SplashScreen();
            }
            screen.init(engine);
        }
        engine.input.update();
        screen.update(16);
        screen.render(surface);
    }

    Play frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
        return this;
    }

    /** Runs frames until the screen is of the given type, for at most 20 seconds. */
    <T> T until(Class<T> type) {
        long end = System.currentTimeMillis() + 20000;
        while (!type.isInstance(screen) && System.currentTimeMillis() < end) {
            frame();
            Thread.yield();
        }
        return type.cast(screen);
    }

    /** Taps Space until the screen is of the given type. */
    <T> T skipTo(Class<T> type) {
        long end = System.currentTimeMillis() + 20000;
        while (!type.isInstance(screen) && System.currentTimeMillis() < end) {
            key(KeyEvent.VK_SPACE);
            frames(8);
        }
        return type.cast(screen);
    }

    /** Puts the player on a tile centre facing a direction (degrees), as a map's start does. */
    static void place(GameMap map, int tx, int ty, int degrees) {
        map.player.x = (tx << 16) + 0x8000;
        map.player.y = (ty << 16) + 0x8000;
        map.player.facing = degrees * 8192 / 360;
    }

    /** Puts the player on a tile facing a direction and holds the Up key for some frames. */
    Play walk(GameMap map, int tx, int ty, int degrees, int n) {
        place(map, tx, ty, degrees);
        return hold(KeyEvent.VK_UP, n);
    }

    /** Plays on through the story and the level's opening hint into the level. */
    GameScreen level() {
        skipTo(DialogScreen.class);
        return skipTo(GameScreen.class);
    }

    void press(int code) {
        engine.input.keyPressed(new KeyEvent(window, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED));
    }

    void release(int code) {
        engine.input.keyReleased(new KeyEvent(window, KeyEvent.KEY_RELEASED, 0, 0, code, KeyEvent.CHAR_UNDEFINED));
    }

    /** Types a key that the screen maps by its character. */
    Play type(int code, char ch) {
        engine.input.keyPressed(new KeyEvent(window, KeyEvent.KEY_PRESSED, 0, 0, code, ch));
        frames(2);
        engine.input.keyReleased(new KeyEvent(window, KeyEvent.KEY_RELEASED, 0, 0, code, ch));
        return frames(2);
    }

    Play focus(boolean gained) {
        if (gained) {
            engine.input.focusGained(new FocusEvent(window, FocusEvent.FOCUS_GAINED));
        } else {
            engine.input.focusLost(new FocusEvent(window, FocusEvent.FOCUS_LOST));
        }
        return frames(2);
    }

    Play key(int code) {
        press(code);
        frames(2);
        release(code);
        return frames(2);
    }

    /** Holds a key down for the given number of frames. */
    Play hold(int code, int n) {
        press(code);
        frames(n);
        release(code);
        return frames(1);
    }

    void mouse(int id, int x, int y) {
        MouseEvent e = new MouseEvent(window, id, 0, 0, x, y, 1, false, MouseEvent.BUTTON1);
        if (id == MouseEvent.MOUSE_PRESSED) {
            engine.input.mousePressed(e);
        } else if (id == MouseEvent.MOUSE_RELEASED) {
            engine.input.mouseReleased(e);
        } else {
            engine.input.mouseMoved(e);
        }
    }

    Play click(int x, int y) {
        mouse(MouseEvent.MOUSE_MOVED, x, y);
        frames(1);
        mouse(MouseEvent.MOUSE_PRESSED, x, y);
        frames(2);
        mouse(MouseEvent.MOUSE_RELEASED, x, y);
        return frames(3);
    }
}
