import java.io.ByteArrayInputStream;

import sun.audio.AudioDevice;
import sun.audio.AudioPlayer;

/**
    Plays sounds using the sun.audio API.
*/
public final class SunAudioPlayer extends Sound {


    /**
        Plays the specified bytes with the Sun audio system.
    */
    public final void playSamples(Object soundData) {
        // soundData must be a byte[] from encodeSamples(). Each call starts a separate stream on
        // the shared player.
        AudioPlayer.player.start(new ByteArrayInputStream(
            (byte[])soundData));
    }


    public final int getChannelCount() {
        // trap any errors, just in case
        try {
            // Throwable also catches Errors, so any failure in the device query reports 0
            // channels.
            return AudioDevice.device.openChannels();
        }
        catch (Throwable ex) {
            return 0;
        }
    }


    public final Object encodeSamples(byte[] samples, int offset) {

        super.encodeSamples(samples, offset);

        // pad the samples with 500ms of silence (4000 bytes at 8kHz)

        byte[] bytes = new byte[samples.length + 4000];

        // fill with samples
        System.arraycopy(samples, 0, bytes, 0, samples.length);

        // fill with silence
        for (int i=samples.length; i<bytes.length; i++) {
            bytes[i] = (byte)127;
        }
        return bytes;
    }
}
