/*
 * Drives CutsceneScreen through Play. The first Space completes a page's typing, which brings up
 * the small button. The second Space turns to a fresh page where the button is gone again. More
 * taps end the story in a level, on the splash screen or on the end title, depending on the story
 * number and on which images load.
 */
import static org.junit.Assert.*;

import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.util.Hashtable;
import org.junit.Test;

public class CutsceneScreenTest {

    @Test
    public void spaceFinishesTheTypingThenTurnsThePageAndTheLastLeadsToTheLevel() throws Exception {
        Play.loadArchive();
        int button = Bitmap.load("/button-small.img").pixels[0];
        Play play = new Play(new CutsceneScreen(1));
        play.frames(2);
        // The index y * 550 + x reads the pixel at (478, 353) on the 550-wide surface, where the
        // small button shows once a page is fully typed.
        assertNotEquals(button, play.surface.pixels[353 * 550 + 478]);
        play.key(KeyEvent.VK_SPACE);
        assertEquals(button, play.surface.pixels[353 * 550 + 478]);
        play.key(KeyEvent.VK_SPACE);
        assertTrue(play.screen instanceof CutsceneScreen);
        assertNotEquals(button, play.surface.pixels[353 * 550 + 478]);
        assertNotNull(play.skipTo(GameScreen.class));
    }

    @Test
    public void aStoryWhoseLevelImagesAreMissingStillEndsAndTheGameStartsOver() throws Exception {
        Play.loadArchive();
        // Removing netgun.img from ResourceLoader's private entries table by reflection makes that
        // image unavailable. The finally block puts it back so that later tests in the same JVM
        // still find it.
        Field field = ResourceLoader.class.getDeclaredField("entries");
        field.setAccessible(true);
        Hashtable entries = (Hashtable) field.get(null);
        Object image = entries.remove("netgun.img");
        try {
            assertNotNull(new Play(new CutsceneScreen(2)).skipTo(SplashScreen.class));
        } finally {
            entries.put("netgun.img", image);
        }
    }

    @Test
    public void theLastStoryLeadsToTheEndTitle() {
        // Story 255 runs to EndTitleScreen rather than to a level.
        assertNotNull(new Play(new CutsceneScreen(255)).skipTo(EndTitleScreen.class));
    }
}
