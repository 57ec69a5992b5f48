/*
 * Feeds key events straight into InputManager's listener methods and reads
 * PulseCounter.isTriggered for two kinds of key pair. With the flag true, a press triggers once,
 * further presses do nothing until a release, and either key of the pair works. With the flag
 * false, a held key triggers on every read and once more after its release before stopping.
 */
import static org.junit.Assert.*;

import java.awt.Container;
import java.awt.event.KeyEvent;
import org.junit.Test;

public class InputManagerTest {

    /**
     * A bare Container serves only as the events' source.
     */
    private final Container window = new Container();

    private KeyEvent key(int id, int code) {
        return new KeyEvent(window, id, 0, 0, code, KeyEvent.CHAR_UNDEFINED);
    }

    @Test
    public void aRepeatKeyPairTriggersOncePerPress() {
        InputManager input = new InputManager();
        PulseCounter skip = input.mapKeyPair("Skip", KeyEvent.VK_SPACE, KeyEvent.VK_ENTER, true);
        input.keyPressed(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_SPACE));
        assertTrue(skip.isTriggered());
        input.keyPressed(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_SPACE));
        assertFalse(skip.isTriggered());
        // Releasing Space before pressing Enter shows that the second key of the pair triggers on
        // its own press.
        input.keyReleased(key(KeyEvent.KEY_RELEASED, KeyEvent.VK_SPACE));
        input.keyPressed(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_ENTER));
        assertTrue(skip.isTriggered());
    }

    @Test
    public void aHeldKeyTriggersUntilReleased() {
        InputManager input = new InputManager();
        PulseCounter forward = input.mapKeyPair("Move forward", KeyEvent.VK_UP, KeyEvent.VK_W, false);
        input.keyPressed(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_W));
        assertTrue(forward.isTriggered());
        assertTrue(forward.isTriggered());
        input.keyReleased(key(KeyEvent.KEY_RELEASED, KeyEvent.VK_W));
        // The first read after the release still reports a trigger, and only the second read is
        // false.
        assertTrue(forward.isTriggered());
        assertFalse(forward.isTriggered());
    }
}
