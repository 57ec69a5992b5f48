/*
 * Enters the first level with hints on, then picks up the Net Shooter to open a DialogScreen.
 * Buttons are recognised by the first pixel colour of their images. OK appears only once a page's
 * typing is done, and OK turns the pages. "Tell me again" on the last page goes back to the first
 * page. OK on the last page resumes the very same GameScreen.
 */
import static org.junit.Assert.*;

import java.awt.event.KeyEvent;
import org.junit.Test;

public class DialogScreenTest {

    /**
     * These are the first pixels of the small and long button images, filled in by the test before
     * use and matched as markers for OK and "Tell me again".
     */
    private static int ok, tellAgain;

    private static boolean shows(Play play, int colour, int x, int y) {
        return play.surface.pixels[y * 550 + x] == colour;
    }

    /** Finishes each page's typing with Space and turns it with OK until "Tell me again" shows. */
    private static void turnToTheLastPage(Play play) {
        // At most five pages are tried, so a message longer than that fails the test.
        for (int page = 0; page < 5; page++) {
            play.key(KeyEvent.VK_SPACE);
            if (shows(play, tellAgain, 123, 67)) {
                return;
            }
            play.click(317, 111);
        }
        fail("no last page");
    }

    @Test
    public void okTurnsThePagesAndTellMeAgainGoesBackToTheFirst() throws Exception {
        Play.loadArchive();
        ok = Bitmap.load("/button-small.img").pixels[0];
        tellAgain = Bitmap.load("/button-long.img").pixels[0];
        Play play = new Play(new CutsceneScreen(1));
        // This flag is static and is set before entering the level, because the walk below must
        // end in a DialogScreen.
        GameScreen.hintsEnabled = true;
        GameScreen game = play.level();
        // Picking up the Net Shooter tells how it works, an "Understand, Cadet?" message.
        play.walk(game.world, 10, 4, 90, 25);
        play.until(DialogScreen.class);
        // After 50 frames of 16 ms the text is still typing, so OK is not drawn yet.
        play.frames(50);
        assertFalse(shows(play, ok, 290, 99));
        play.key(KeyEvent.VK_SPACE);
        assertTrue(shows(play, ok, 290, 99));
        assertFalse(shows(play, tellAgain, 123, 67));
        play.click(317, 111);
        assertFalse(shows(play, ok, 290, 99));
        turnToTheLastPage(play);
        // After "Tell me again" neither button shows, because the first page is typing again.
        play.click(123, 67);
        assertFalse(shows(play, tellAgain, 123, 67));
        assertFalse(shows(play, ok, 290, 99));
        turnToTheLastPage(play);
        play.click(317, 111);
        assertSame(game, play.until(GameScreen.class));
    }
}
