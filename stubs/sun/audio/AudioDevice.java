/*
 * Stand-in for sun.audio.AudioDevice, which left the JDK: only what SunAudioPlayer calls.
 * Each stream AudioPlayer starts plays on a javax.sound line of its own; openChannels() counts
 * the streams still playing.
 */
package sun.audio;

import java.io.InputStream;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * open counts a channel before it starts the daemon thread that plays the stream, and that thread
 * uncounts it in finally, so a stream that fails without a device stops being counted.
 */
public final class AudioDevice {

    public static final AudioDevice device = new AudioDevice();

    private static final AudioFormat MU_LAW =
        new AudioFormat(AudioFormat.Encoding.ULAW, 8000, 8, 1, 1, 8000, false);

    private int channels;

    private AudioDevice() {
    }

    public synchronized int openChannels() {
        return channels;
    }

    synchronized void open(final InputStream stream) {
        channels++;
        Thread thread = new Thread("sun.audio channel") {
            public void run() {
                try {
                    play(stream);
                }
                catch (Exception e) {
                    // No device: the stream is dropped.
                }
                finally {
                    close();
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    private synchronized void close() {
        channels--;
    }

    private static void play(InputStream stream) throws Exception {
        AudioInputStream pcm = AudioSystem.getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED,
            new AudioInputStream(stream, MU_LAW, AudioSystem.NOT_SPECIFIED));
        SourceDataLine line = AudioSystem.getSourceDataLine(pcm.getFormat());
        line.open(pcm.getFormat());
        line.start();
        byte[] buffer = new byte[1024];
        for (int n; (n = pcm.read(buffer, 0, buffer.length)) > 0; ) {
            line.write(buffer, 0, n);
        }
        line.drain();
        line.close();
    }
}
