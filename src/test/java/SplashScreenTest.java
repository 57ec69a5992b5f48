import static org.junit.Assert.*;

import org.junit.Test;

/** Runs in a JVM of its own (surefire forks each test class), so the archive is not loaded yet. */
public class SplashScreenTest {

    @Test
    public void theSplashLoadsTheArchiveAndHandsOverTheTitle() {
        Play play = new Play(new SplashScreen());
        assertNotNull(play.until(TitleScreen.class));
        assertEquals(3, ResourceLoader.getState());
    }
}
