import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

/**
    Plays sounds using the javax.sound API.
*/
public final class JavaSoundPlayer extends Sound {


    // 8kHz, 16-bit signed mono
    private static final AudioFormat FORMAT = new AudioFormat(
        AudioFormat.Encoding.PCM_SIGNED,
        8000,
        16,
        1,  // 1 channel
        2,  // frame size
        8000,
        true);  // big-endian

    private LineThread[] lines = new LineThread[0];


    /**
     * Asks the default mixer how many source lines it can give in FORMAT, capped at 8. Any
     * Exception leaves the count at 0.
     */
    private static int findMaxLineCount() {
        int maxCount = 0;
        try {
            // The SourceDataLine class is looked up by name once and cached in the static field. A
            // missing class throws NoClassDefFoundError, which is an Error and passes through
            // catch (Exception).
            DataLine.Info info = new DataLine.Info(
                sourceLineClass == null ?
                    (sourceLineClass = loadClass("javax.sound.sampled.SourceDataLine"))
                        : sourceLineClass, FORMAT);

            Mixer mixer = AudioSystem.getMixer(null);
            maxCount = mixer.getMaxLines(info);
        }
        catch (Exception ex) { }

        // -1 means an unlimited number of lines; use 8 lines max here
        if (maxCount == -1 || maxCount > 8) {
            maxCount = 8;
        }

        return maxCount;
    }


    public JavaSoundPlayer() {
        int maxCount = findMaxLineCount();
        // With a count of 0 no LineThreads are created and 'lines' stays empty.
        if (maxCount != 0) {
            lines = new LineThread[maxCount];
            for (int i=0; i<maxCount; i++) {
                lines[i] = new LineThread("PulpCore-Sound" + i);
            }
        }
    }


    public final void shutdown() {
        for (int i=0; i<lines.length; i++) {
            lines[i].shutdown();
        }
    }


    /**
     * Each input byte becomes one 16-bit frame, high byte first, to match the big-endian FORMAT.
     * Example: 8000 samples become 16000 bytes, which is one second at 8000 frames/s. The offset
     * only goes to super; the whole array is converted.
     */
    public final Object encodeSamples(byte[] samples, int offset) {
        super.encodeSamples(samples, offset);

        // convert to signed, 16-bit big-endian samples
        byte[] bytes = new byte[samples.length * 2];
        int n = 0;
        for (int i=0; i<samples.length; i++) {
            int sample = encodeSample(samples[i]);
            bytes[n++] = (byte)((sample >> 8) & 0xff);
            bytes[n++] = (byte)(sample & 0xff);
        }

        return bytes;
    }


    /**
     * soundData must be a byte[] from encodeSamples(). It goes to the first idle line; when every
     * line is busy the sound is not played.
     */
    public final void playSamples(Object soundData) {
        for (int i=0; i<lines.length; i++) {
            if (lines[i].queueBuffer((byte[])soundData)) {
                break;
            }
        }
    }


    // number of lines that are still busy
    public final int getChannelCount() {
        // A line counts as busy while it holds pending data or before its estimated end time.
        int num = 0;
        for (int i=0; i<lines.length; i++) {
            if (!lines[i].isReadyForData()) {
                num++;
            }
        }
        return num;
    }



    public static Class sourceLineClass;


    public static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }


    public static AudioFormat getFormat() {
        return FORMAT;
    }


    /**
     * One daemon thread per SourceDataLine that plays one buffer at a time. A buffer is handed
     * over through 'pending', and 'pending' and 'running' are changed under this object's monitor.
     */
    private static final class LineThread extends Thread {

        // silence written before and after each buffer
        private static byte[] data;
        private byte[] pending;
        private SourceDataLine line;
        private boolean running = true;
        /**
         * Wall-clock time in ms when the last written audio should have finished. isReadyForData()
         * refuses new data until then, because write() returns while the line's buffer is still
         * sounding.
         */
        private long lastEndTime;


        LineThread(String name) {
            super(name);

            try {
                line = (SourceDataLine)AudioSystem.getLine(new DataLine.Info(
                    sourceLineClass == null ?
                        (sourceLineClass = loadClass("javax.sound.sampled.SourceDataLine"))
                            : sourceLineClass, getFormat()));
                line.open(getFormat());

                // The silence buffer is static and shared by all lines. It is sized from the first
                // line that opens and is only read after that.
                if (data == null) {
                    data = new byte[line.getBufferSize()];
                }
            }
            catch (Exception ex) {
                line = null;
                running = false;
            }

            if (line != null) {
                // Daemon threads don't keep the JVM alive. A thread whose line failed to open is
                // never started.
                setDaemon(true);

                setPriority(Thread.MAX_PRIORITY);

                start();
            }
        }


        /**
         * Returns false while shutting down, when the line never opened, or while still busy, so
         * play() tries the next line. notify() wakes run() out of wait().
         */
        public final synchronized boolean queueBuffer(byte[] buffer) {
            if (!running || !isReadyForData()) {
                return false;
            }
            this.pending = buffer;
            notify();
            return true;
        }


        public final synchronized boolean isReadyForData() {
            return pending == null &&
                System.currentTimeMillis() >= lastEndTime;
        }


        /**
         * notify() is needed so a thread blocked in wait() sees running == false, leaves its loop
         * and closes the line.
         */
        public final synchronized void shutdown() {
            running = false;
            notify();
        }


        public final void run() {
            if (line == null) {
                return;
            }

            while (running) {

                // wait for data
                synchronized (this) {
                    while (running && pending == null) {
                    // The loop re-checks its condition after every wake-up, so interrupts and
                    // spurious wake-ups just wait again.
                        try { wait(); }
                        catch (InterruptedException ex) { }
                    }
                }

                // setup the audio line
                if (running && pending != null) {
                    try {

                        // 160 bytes is 10 milliseconds
                        int fillSize = Math.min(160, data.length);

                        // how long before the 'pending' data will finish
                        // playing, when we can queue more data
                        long length = (pending.length + fillSize + data.length) *
                            1000L / 16000L; // 8000Hz * 2 bytes per frame = 16000
                        lastEndTime = System.currentTimeMillis() + length;

                        // start the line before writing data
                        if (!line.isRunning()) {
                            // The line is started before writing because write() blocks until all
                            // bytes are accepted. On a line that isn't running the buffer would
                            // never drain.
                            line.start();
                        }

                        // start with a little empty data
                        line.write(data, 0, fillSize);

                        // bytes left to write
                        int size = pending.length;

                        // write the rest of the data (looping in case
                        // if all the bytes can't be written at once)
                        while (size > 0) {
                            int offset = pending.length - size;
                            size -= line.write(pending, offset, size);
                        }

                        // end the data also with empty data
                        size = data.length;
                        // A full buffer of trailing silence pushes the real samples out through
                        // the line's buffer before the thread waits again.
                        while (size > 0) {
                            int offset = data.length - size;
                            size -= line.write(data, offset, size);
                        }
                    }
                    catch (Exception ex) {
                        // Any failure stops this thread for good. queueBuffer() then always
                        // returns false, so play() skips this line.
                        running = false;
                    }
                    finally {
                        // Cleared even on failure, so the data is never left stuck in 'pending'.
                        pending = null;
                    }
                }
            }

            running = false;

            try {
                line.close();
            }
            catch (Exception ex) { }
        }
    }
}
