/*
 * Checks three things about Sound. It checks mu-law decoding and volume scaling. It checks that
 * loading from the archive succeeds, fails on a missing name, and that play tolerates bad names.
 * It checks that muting stops playback and that an unmuted click reaches the device, seen as the
 * raw output file growing.
 */
import static org.junit.Assert.*;

import java.io.File;
import org.junit.Test;

/** Runs with the stand-in sound device of stubs/asound.conf (see pom.xml). */
public class SoundTest {

    @Test
    public void decodesMuLawAndScalesByLevel() {
        assertEquals(0, Sound.encodeSample((byte) 0xff));
        assertEquals(32124, Sound.encodeSample((byte) 0x80));
        assertEquals(-32124, Sound.encodeSample((byte) 0x00));

        // SunAudioPlayer keeps the samples in mu-law and opens no line, so the device stays free.
        Sound player = new SunAudioPlayer();
        // Level 8 keeps full amplitude and level 4 halves it, so 32124 becomes about 16062. The
        // 512 tolerance allows for re-encoding to mu-law, which can only hit its own quantized
        // steps.
        byte[] full = (byte[]) player.encodeSamples(new byte[] {(byte) 0x80, 0x00}, 8);
        byte[] half = (byte[]) player.encodeSamples(new byte[] {(byte) 0x80, 0x00}, 4);
        assertEquals(32124, Sound.encodeSample(full[0]));
        assertEquals(-32124, Sound.encodeSample(full[1]));
        assertEquals(16062, Sound.encodeSample(half[0]), 512);
        assertEquals(-16062, Sound.encodeSample(half[1]), 512);
    }

    @Test
    public void loadReadsTheSoundsAndFailsOnAMissingOne() throws Exception {
        Play.loadArchive();
        assertEquals(2 * 800, ((byte[]) Sound.load("click.au")).length);
        try {
            Sound.load("no-such-sound.au");
            fail();
        } catch (java.io.IOException expected) {
        }
        // Unlike load, play must not throw on a missing name or on null.
        Sound.play("no-such-sound.au");
        Sound.play((Object) null);
    }

    @Test
    public void playsOnTheDeviceUnlessMuted() throws Exception {
        Play.loadArchive();
        Sound.start();
        File out = new File("/tmp/game-sound.raw");
        try {
            // A muted play starts nothing, so the playing count stays at 0.
            Sound.setMuted(true);
            Sound.play("click.au");
            assertEquals(0, Sound.getPlayingCount());
            Sound.setMuted(false);
            long before = out.length();
            Sound.play("click.au");
            assertEquals(1, Sound.getPlayingCount());
            // Playback runs on another thread, so this polls up to 100 times at 20 ms, about two
            // seconds, for the file to grow.
            for (int i = 0; i < 100 && out.length() <= before; i++) {
                Thread.sleep(20);
            }
            assertTrue(out.length() > before);
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the sound system running.
            Sound.stop();
        }
    }
}
