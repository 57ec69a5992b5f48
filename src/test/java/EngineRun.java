import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

/**
 * Runs the game's CoreEngine on its own thread over a 550x400 window whose repaints reach the
 * engine on the event thread, as AWT hands them to CoreApplet.update.
 */
final class EngineRun {

    final BufferedImage shown = new BufferedImage(550, 400, BufferedImage.TYPE_INT_RGB);
    final Container window;
    final CoreEngine engine;

    EngineRun() {
        window = new Container() {
            public void repaint() {
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        engine.paint(shown.getGraphics());
                    }
                });
            }
        };
        window.setSize(550, 400);
        engine = new CoreEngine(window, false, null);
        engine.start();
    }

    /** The screen the engine is running. */
    Screen screen() throws Exception {
        Field field = CoreEngine.class.getDeclaredField("screen");
        field.setAccessible(true);
        return (Screen) field.get(engine);
    }

    /** Waits up to 20 seconds for the engine to run a screen of the given type. */
    <T> T waitFor(Class<T> type) throws Exception {
        for (int i = 0; i < 1000 && !type.isInstance(screen()); i++) {
            Thread.sleep(20);
        }
        return type.cast(screen());
    }

    /** Taps Space, as a player does, until the engine runs a screen of the given type. */
    <T> T skipTo(Class<T> type) throws Exception {
        for (int i = 0; i < 100 && !type.isInstance(screen()); i++) {
            key(KeyEvent.VK_SPACE);
            Thread.sleep(150);
        }
        return type.cast(screen());
    }

    /** Plays on through the story and the level's opening hint into the level. */
    GameScreen level() throws Exception {
        skipTo(DialogScreen.class);
        return skipTo(GameScreen.class);
    }

    void key(int code) {
        engine.input.keyPressed(new KeyEvent(window, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED));
        engine.input.keyReleased(new KeyEvent(window, KeyEvent.KEY_RELEASED, 0, 0, code, KeyEvent.CHAR_UNDEFINED));
    }

    void focus() {
        engine.input.focusGained(new FocusEvent(window, FocusEvent.FOCUS_GAINED));
    }
}
