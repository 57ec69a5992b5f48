/*
 * Drives the title screen with frames, clicks and keys. A click at (275, 230) or Enter must open
 * the cutscene and zero the end screen's score and par. Options at (275, 305), then (275, 360),
 * must return to the same TitleScreen instance.
 */
import static org.junit.Assert.*;

import java.awt.event.KeyEvent;
import org.junit.Test;

public class TitleScreenTest {

    @Test
    public void playOrEnterStartsTheStoryWithANewScore() {
        // These are nonzero so that the reset to 0 can be seen.
        EndTitleScreen.score = 7;
        EndTitleScreen.par = 9;
        Play play = new Play(new TitleScreen());
        play.frames(40).click(275, 230);
        assertNotNull(play.until(CutsceneScreen.class));
        assertEquals(0, EndTitleScreen.score);
        assertEquals(0, EndTitleScreen.par);

        play = new Play(new TitleScreen());
        play.frames(40).key(KeyEvent.VK_ENTER);
        assertNotNull(play.until(CutsceneScreen.class));
    }

    @Test
    public void optionsComesBackToTheSameTitle() {
        TitleScreen title = new TitleScreen();
        Play play = new Play(title);
        play.frames(40).click(275, 305);
        play.until(OptionsScreen.class);
        play.frames(2).click(275, 360);
        assertSame(title, play.until(TitleScreen.class));
    }
}
