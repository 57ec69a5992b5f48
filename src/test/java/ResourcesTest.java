/*
 * Loads the asset archive, then fetches a fixed list of images, numbered textures, animated
 * sprites, fonts and sounds by the names the tests give. Each is checked for presence, a nonzero
 * size, an exact width, pixel count or minimum frame count. A missing image must fail with a
 * RuntimeException that wraps an IOException. A second test checks that an image stored with six
 * bits per channel reads back as full ARGB.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ResourcesTest {

    private static final String[] IMAGES = {
        "title", "options", "instructions", "logo", "button", "button-small", "button-long",
        "button-options", "button-help", "button-mute", "checkbox", "button-radio", "ui-background",
        "speech", "head0", "head1", "bg0", "bg1", "border-top", "border-bottom", "border-left",
        "border-right", "texture-door-side0", "texture-door-side1", "texture-door-floor0",
        "texture-door-floor1", "texture-door0", "texture-door1", "texture-door-off0",
        "texture-door-off1", "texture-door-on0", "texture-door-on1", "texture-switch-off0",
        "texture-switch-off1", "texture-switch-on0", "texture-switch-on1", "lava", "hud-net",
        "hud-pest", "netgun", "grapplegun", "pest-idle", "pest-front", "pest-left", "pest-back",
        "pest-dead", "zosky-idle", "zosky-left", "zosky-dead", "zosky-scared", "kaput-idle",
        "kaput-left", "kaput-dead", "kaput-what-the", "bernie-idle", "bernie-left", "bernie-walk",
        "bernie-happy", "corneil", "corneil-item", "candy", "key0", "key1", "health", "grapplenet",
        "net-thrower", "object-null", "cine-bg0", "cine-bg1", "cine-bg2", "cine-zim", "cine-kaput",
        "cine-zosky", "cine-jimmy", "cine-photo", "cine-candb", "cine-ship", "end-title",
        "end-title-perfect"};

    private static final String[] SOUNDS = {
        "click", "startup", "teleport", "loser", "capture", "door0", "door1", "button", "dialog-in",
        "dialog-out", "item", "fire", "chomp", "winner", "thump"};

    @Test
    public void everyNameTheCodeLoadsComesBackFromTheArchive() throws Exception {
        // The archive is loaded before any lookup, because every load below reads from it.
        Play.loadArchive();
        // These four are only checked for presence, not for their size.
        for (String name : new String[] {"splash", "loading", "error-message", "try-again"}) {
            assertNotNull(name, Bitmap.load("/" + name + ".img"));
        }
        for (String name : IMAGES) {
            Bitmap image = Bitmap.load("/" + name + ".img");
            assertTrue(name, image.width > 0 && image.height > 0);
        }
        // Runs 17 textures, 0 through 16, with names padded to two digits: i = 7 gives
        // "/texture07.img" and i = 12 gives "/texture12.img". Each must be 128 pixels wide.
        for (int i = 0; i <= 16; i++) {
            assertEquals(128, Bitmap.load(i < 10 ? "/texture0" + i + ".img" : "/texture" + i + ".img").width);
        }
        // Lava must be exactly 256 by 256, which is 65536 pixels.
        assertEquals(256 * 256, Bitmap.load("/lava.img").pixels.length);
        // Bitmap.load must return an AnimatedSprite for these names; otherwise the cast throws
        // ClassCastException.
        assertTrue(((AnimatedSprite) Bitmap.load("/hud-life.img")).getFrameCount() >= 6);
        assertTrue(((AnimatedSprite) Bitmap.load("/hud-inventory.img")).getFrameCount() >= 6);
        assertTrue(((AnimatedSprite) Bitmap.load("/net.img")).getFrameCount() >= 2);
        for (String name : new String[] {"default", "hud", "normal-speech"}) {
            // A font is built from a glyph image plus a .dat file, and it must cover printable
            // ASCII from space to tilde.
            BitmapFont font = new BitmapFont(Bitmap.load("/" + name + ".font.img"), "/" + name + ".font.dat");
            assertEquals(' ', font.firstChar);
            assertEquals('~', font.lastChar);
            assertTrue(font.stringWidth("Cadet") > 0);
        }
        for (String name : SOUNDS) {
            // Sound names take no leading slash and end in .au, unlike the image paths.
            assertNotNull(name, Sound.load(name + ".au"));
        }
        try {
            AssetCache.loadImage("no-such-image");
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof java.io.IOException);
        }
    }

    /**
     * A channel at its six-bit maximum of 63 must become 0xff, so this pixel is opaque pure red,
     * 0xffff0000.
     */
    @Test
    public void aSixBitFormatImageReadsAsArgb() throws Exception {
        // One pixel whose 24 bits hold red 63, green 0, blue 0 and alpha 63, in that order.
        assertEquals(0xffff0000, Bitmap.load("/format6.img").pixels[0]);
    }
}
