import static org.junit.Assert.*;

import java.awt.Container;
import java.awt.EventQueue;
import java.awt.image.BufferedImage;
import org.junit.Test;

public class CoreEngineTest {

    @Test
    public void theEngineStartsOnTheSplashAndPaintsAtItsFrameRate() throws Exception {
        final CoreEngine[] engine = new CoreEngine[1];
        final BufferedImage shown = new BufferedImage(550, 400, BufferedImage.TYPE_INT_RGB);
        // Repaints reach the engine on the event thread, as AWT hands them to CoreApplet.update.
        Container window = new Container() {
            public void repaint() {
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        engine[0].paint(shown.getGraphics());
                    }
                });
            }
        };
        window.setSize(550, 400);
        engine[0] = new CoreEngine(window, false, null);
        engine[0].start();
        try {
            Thread.sleep(2000);
            String fps = engine[0].fpsText;
            assertNotNull("no frame rate measured yet", fps);
            assertTrue(fps, Float.parseFloat(fps.substring(0, fps.indexOf("fps"))) > 5);
            assertEquals(Bitmap.load("/splash.img").pixels[0] & 0xffffff, shown.getRGB(275, 200) & 0xffffff);
        } finally {
            engine[0].destroy();
        }
    }
}
