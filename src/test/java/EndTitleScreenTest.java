/*
 * Checks EndTitleScreen's picture against its static score and par. Score equal to par (30 and 30)
 * shows the perfect title, and 29 against par 30 shows the plain one. A click on the button, or
 * Space, then leads to the TitleScreen.
 */
import static org.junit.Assert.*;

import java.awt.event.KeyEvent;
import org.junit.Test;

public class EndTitleScreenTest {

    @Test
    public void theTitleIsPerfectAtParAndWooLeadsBackToTheTitle() throws Exception {
        // Both fields are static and are read when the screen is made, so they are set before
        // constructing it.
        EndTitleScreen.score = 30;
        EndTitleScreen.par = 30;
        Play play = new Play(new EndTitleScreen());
        play.frames(40);
        assertEquals(Bitmap.load("/end-title-perfect.img").pixels[0], play.surface.pixels[50 * 550 + 275]);
        play.click(275, 310);
        assertNotNull(play.until(TitleScreen.class));

        EndTitleScreen.score = 29;
        play = new Play(new EndTitleScreen());
        play.frames(40);
        assertEquals(Bitmap.load("/end-title.img").pixels[0], play.surface.pixels[50 * 550 + 275]);
        play.key(KeyEvent.VK_SPACE);
        assertNotNull(play.until(TitleScreen.class));
    }
}
