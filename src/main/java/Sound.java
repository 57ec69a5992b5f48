import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads and plays the game's sounds: Sun .au files of 8-bit mu-law samples, 8000 Hz, mono. The
 * static methods are what the game calls; each subclass is a player for one audio API, and the
 * one the runtime supports is made by start().
 */
public abstract class Sound {

    private static Sound player;

    private static boolean muted;

    /**
     * Makes the player: JavaSoundPlayer where javax.sound is present, else SunAudioPlayer.
     */
    public static synchronized void start() {
        if (player != null) {
            return;
        }
        try {
            Class.forName("javax.sound.sampled.AudioSystem");
            player = new JavaSoundPlayer();
        }
        catch (Throwable t) {
            player = new SunAudioPlayer();
        }
    }

    public static synchronized void stop() {
        if (player != null) {
            try {
                player.shutdown();
            }
            catch (RuntimeException e) { }
            player = null;
        }
    }

    public static boolean isMuted() {
        return muted;
    }

    public static void setMuted(boolean m) {
        muted = m;
    }

    /**
     * Loads a sound at full volume.
     */
    public static Object load(String name) throws IOException {
        return load(name, 8);
    }

    /**
     * Loads a sound at level/8 of full volume, encoded for the player.
     */
    public static Object load(String name, int level) throws IOException {
        InputStream in = ResourceLoader.getResourceStream(name);
        if (in == null) {
            throw new IOException("Sound not found: " + name);
        }
        DataInputStream input = new DataInputStream(in);
        try {
            if (input.readInt() != 0x2e736e64) {
                throw new IOException("Not an .au file: " + name);
            }
            int dataOffset = input.readInt();
            int dataSize = input.readInt();
            input.skipBytes(dataOffset - 12);
            byte[] samples = new byte[dataSize];
            input.readFully(samples);
            start();
            return player.encodeSamples(samples, level);
        }
        finally {
            input.close();
        }
    }

    /**
     * Loads and plays a sound; a missing one plays nothing.
     */
    public static void play(String name) {
        if (muted) {
            return;
        }
        try {
            play(load(name));
        }
        catch (IOException e) { }
    }

    /**
     * Plays what load() returned; null plays nothing.
     */
    public static void play(Object samples) {
        Sound p = player;
        if (muted || samples == null || p == null) {
            return;
        }
        try {
            p.playSamples(samples);
        }
        catch (RuntimeException e) {
            // No sound device: the game goes on silently.
        }
    }

    /**
     * The number of channels still playing.
     */
    public static int getPlayingCount() {
        Sound p = player;
        try {
            return p == null ? 0 : p.getChannelCount();
        }
        catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * Scales the mu-law samples in place to level/8 of full volume (8 leaves them as they are)
     * and returns them. Players call this first, then encode the samples for their API.
     */
    public Object encodeSamples(byte[] samples, int level) {
        if (level < 8) {
            for (int i = 0; i < samples.length; i++) {
                samples[i] = toMuLaw(encodeSample(samples[i]) * level / 8);
            }
        }
        return samples;
    }

    /**
     * Decodes one 8-bit mu-law sample to a signed 16-bit linear one.
     */
    public static int encodeSample(byte sample) {
        int u = ~sample & 0xff;
        int t = (((u & 0x0f) << 3) + 0x84) << ((u & 0x70) >> 4);
        return (u & 0x80) != 0 ? 0x84 - t : t - 0x84;
    }

    private static byte toMuLaw(int linear) {
        int sign = (linear >> 8) & 0x80;
        if (sign != 0) {
            linear = -linear;
        }
        linear = Math.min(linear, 32635) + 0x84;
        int exponent = 7;
        for (int mask = 0x4000; (linear & mask) == 0 && exponent > 0; mask >>= 1) {
            exponent--;
        }
        return (byte) ~(sign | (exponent << 4) | ((linear >> (exponent + 3)) & 0x0f));
    }

    public abstract void playSamples(Object soundData);

    public void shutdown() {
    }

    public abstract int getChannelCount();
}
