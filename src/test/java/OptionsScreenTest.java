/*
 * Clicks through OptionsScreen, ConfirmScreen and the game's bottom bar by screen position, and
 * checks the static settings they change. The boxes flip Sound's mute and GameScreen's blend and
 * hint flags and set the zoom level. End Game asks before leading to a title, and the bar's help
 * screen returns to the same game.
 */
import static org.junit.Assert.*;

import java.awt.event.KeyEvent;
import org.junit.Test;

public class OptionsScreenTest {

    @Test
    public void theBoxesSetSoundSpritesTipsAndViewSize() throws Exception {
        Sound.setMuted(false);
        GameScreen.blendEnabled = true;
        GameScreen.hintsEnabled = true;
        GameScreen.zoomLevel = 0;
        TitleScreen title = new TitleScreen();
        Play play = new Play(new OptionsScreen(title));
        // Two frames render the screen before the first click. Clicking (100, 100) twice mutes and
        // then unmutes.
        play.frames(2).click(100, 100);
        assertTrue(Sound.isMuted());
        play.click(100, 100);
        assertFalse(Sound.isMuted());
        play.click(100, 140);
        assertFalse(GameScreen.blendEnabled);
        play.click(100, 180);
        assertFalse(GameScreen.hintsEnabled);
        // The size buttons follow the label, as OptionsScreen lays them out; the first is the smallest.
        BitmapFont font = new BitmapFont(Bitmap.load("/default.font.img"), "/default.font.dat");
        // The click lands 12 pixels past the label text that starts at x 83, on the first size
        // button, which sets zoomLevel 4.
        play.click(83 + font.stringWidth("View Size:  Small ") + 12, 232);
        assertEquals(4, GameScreen.zoomLevel);
        play.key(KeyEvent.VK_ESCAPE);
        assertSame(title, play.until(TitleScreen.class));
    }

    @Test
    public void endGameAsksAndYesLeadsToANewTitleNoBack() {
        Play play = new Play(new CutsceneScreen(1));
        GameScreen game = play.level();
        // Clicking (44, 386) on the bar opens OptionsScreen.
        play.click(44, 386);
        OptionsScreen options = play.until(OptionsScreen.class);
        // Clicking (275, 297) opens the confirmation. There, (356, 325) returns to the same
        // OptionsScreen, and (173, 325) leads to a TitleScreen.
        play.frames(2).click(275, 297);
        play.until(ConfirmScreen.class);
        play.frames(2).click(356, 325);
        assertSame(options, play.until(OptionsScreen.class));
        play.frames(2).click(275, 297);
        play.until(ConfirmScreen.class);
        play.frames(2).click(173, 325);
        assertNotNull(play.until(TitleScreen.class));
    }

    @Test
    public void theBottomBarMutesAndItsHelpReturnsToTheGame() {
        Sound.setMuted(false);
        Play play = new Play(new CutsceneScreen(1));
        GameScreen game = play.level();
        // Clicking (525, 386) on the bar toggles mute, and (110, 386) opens InstructionsScreen.
        // Both a click at (275, 360) and Space there return to the same game.
        play.click(525, 386);
        assertTrue(Sound.isMuted());
        play.click(525, 386);
        assertFalse(Sound.isMuted());
        play.click(110, 386);
        play.until(InstructionsScreen.class);
        play.frames(2).click(275, 360);
        assertSame(game, play.until(GameScreen.class));
        play.click(110, 386);
        play.until(InstructionsScreen.class);
        play.frames(2).key(KeyEvent.VK_SPACE);
        assertSame(game, play.until(GameScreen.class));
    }
}
