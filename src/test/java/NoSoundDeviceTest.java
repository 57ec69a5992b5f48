import static org.junit.Assert.*;

import org.junit.Test;

/** Runs with no sound device at all (see pom.xml): the game must go on silently. */
public class NoSoundDeviceTest {

    @Test
    public void playsNothingWithoutADevice() throws Exception {
        Play.loadArchive();
        Sound.start();
        Sound.play(Sound.load("click.au"));
        Sound.play("fire.au");
        assertEquals(0, Sound.getPlayingCount());
        Sound.stop();

        // The player itself, with no lines at all, plays nothing and counts none.
        JavaSoundPlayer player = new JavaSoundPlayer();
        player.playSamples(player.encodeSamples(new byte[800], 8));
        assertEquals(0, player.getChannelCount());
        player.shutdown();
    }
}
