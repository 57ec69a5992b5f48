/*
 * Points the loader at an empty directory so the archive load fails. It then checks that the
 * splash screen draws the error message and the retry button. Once the base URL is reset, a click
 * on retry must load the archive and reach the title screen.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

/** Runs in a JVM of its own (surefire forks each test class), so the archive is not loaded yet. */
public class SplashErrorTest {

    @Test
    public void anUnreachableArchiveShowsTheRetryButtonWhichLoadsItOnceItIsThere() throws Exception {
        File empty = Files.createTempDirectory("no-archive").toFile();
        ResourceLoader.setBaseUrl(empty.toURI().toURL());
        SplashScreen splash = new SplashScreen();
        Play play = new Play(splash);
        // Loading runs elsewhere, so this spins until the loader leaves state 1.
        while (ResourceLoader.getState() == 1) {
            Thread.yield();
        }
        play.frames(3);
        assertEquals(2, ResourceLoader.getState());
        // The surface is 550 wide, so index 200 * 550 + 275 is the pixel at x 275, y 200.
        assertEquals(Bitmap.load("/error-message.img").pixels[0], play.surface.pixels[200 * 550 + 275]);
        assertEquals(Bitmap.load("/try-again.img").pixels[0], play.surface.pixels[300 * 550 + 275]);

        ResourceLoader.setBaseUrl(null);
        // This is the same point where the try-again image was found.
        play.click(275, 300);
        assertNotNull(play.until(TitleScreen.class));
    }
}
