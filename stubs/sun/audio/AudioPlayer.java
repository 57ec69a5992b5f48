/*
 * Stand-in for sun.audio.AudioPlayer, which left the JDK: only what SunAudioPlayer calls.
 * start() plays a stream of 8-bit mu-law samples at 8000 Hz, mono, through javax.sound.
 */
package sun.audio;

import java.io.InputStream;

public final class AudioPlayer {

    public static final AudioPlayer player = new AudioPlayer();

    private AudioPlayer() {
    }

    /**
     * Starts playing the stream on a channel of its own and returns at once.
     */
    public void start(InputStream stream) {
        AudioDevice.device.open(stream);
    }
}
