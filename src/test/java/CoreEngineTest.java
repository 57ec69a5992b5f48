/*
 * Starts the real engine through EngineRun and checks, after two seconds, that it has measured a
 * frame rate above 5 and painted the splash image's first colour at (275, 200). A separate test
 * checks that FixedMath keeps the fraction of negative values in decimal text.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CoreEngineTest {

    @Test
    public void theEngineStartsOnTheSplashAndPaintsAtItsFrameRate() throws Exception {
        EngineRun run = new EngineRun();
        try {
            Thread.sleep(2000);
            String fps = run.engine.fpsText;
            assertNotNull("no frame rate measured yet", fps);
            // The fpsText has the form "60.0fps". Only the number before "fps" is parsed, and text
            // without that suffix makes substring throw.
            assertTrue(fps, Float.parseFloat(fps.substring(0, fps.indexOf("fps"))) > 5);
            assertEquals(Bitmap.load("/splash.img").pixels[0] & 0xffffff, run.shown.getRGB(275, 200) & 0xffffff);
        } finally {
            // Destroying the engine in finally stops its thread even when an assertion fails.
            run.engine.destroy();
        }
    }

    @Test
    public void aNegativeFixedPointValueKeepsItsFractionInText() {
        assertEquals("-1.5", FixedMath.toDecimalString(-0x18000, 1));
        assertEquals("-0.25", FixedMath.toDecimalString(-0x4000, 2));
    }
}
