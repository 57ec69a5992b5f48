import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

// Loads Zip archives from URL locations, one at a time, in a background thread.
// Entries are read from the local file headers and kept in memory; stored
// entries are handed out as they are, all others are inflated as raw Deflate
// data when they are requested.
//
// The class also maintains a list of all file names ever loaded (for the entire
// duration of the application). An attempt to load a file which is in the list
// completes immediately.

public final class ResourceLoader implements Runnable {
  //==========================================================================
  // Private objects

  private static final Object lock = new Object();

  /**
   * Class object used by getResourceStream() for the class-path lookup when no loaded archive
   * holds a name.
   */
  private static Class loaderClass       = new ResourceLoader().getClass();
  private static Hashtable entries       = new Hashtable();  // Entry objects, mapped by paths
  private static Vector loadedNames      = new Vector();     // names loaded so far (Strings)
  private static URL baseUrl;                                // root of URL filespace
  private static URL resourceUrl;                            // location of current file
  private static String currentName;                         // name of current file
  private static int bytesRead;                              // total of bytes read so far
  private static int totalBytes;                             // size of archive
  private static Thread loaderThread;                        // thread driving the loader
  private static long startTime;                             // time when we started async jobs
  /**
   * State is written under lock by load() and run(), and read without the lock by getState().
   */
  private static int state = 0;                              // 0 idle, 1 busy, 2 error, 3 complete


  //==========================================================================
  // Public methods

  // Assigns the root for all further URL locations; used in load(). If no root
  // is set (null), archives are looked up on the system class path.
  
  public static void setBaseUrl(URL url) {
    baseUrl = url;
  }

  // Selects a different file filespace, and starts loading the archive if it
  // has not been loaded yet.

  public static void load(String name) {
    synchronized (lock) {
      // A repeated request for the archive that is already loading does nothing. Any other name
      // cancels the running load below.
      if (name.equals(currentName) && (state == 1))
        return;  // already loading this one

      // Names are added only after a complete download, so a match finishes at once: progress
      // reports 1/1 = 1.0 and the state jumps to 3.
      for (int i = 0; i < loadedNames.size(); i++) {
        if (name.equals(loadedNames.elementAt(i))) {
          bytesRead = 1;
          totalBytes = 1;
          state = 3;
          return;
        }
      }

      // This must come before currentName and resourceUrl change, because the old thread still
      // reads them.
      cancelLoading();

      currentName = name;
      try {
        if (baseUrl == null) {
          resourceUrl = ClassLoader.getSystemResource(name);
          if (resourceUrl == null)
            throw new MalformedURLException();
        }
        else {
          resourceUrl = new URL(baseUrl, name);
        }
      }
      catch (MalformedURLException e) {
        resourceUrl = null;
      }

      // A total of zero makes getProgress() report -1 until download() learns the content length.
      bytesRead = 0;
      totalBytes = 0;
      state = 1;
      // Each load gets a new thread. The thread compares itself with loaderThread to notice that
      // it has been cancelled.
      loaderThread = new Thread(new ResourceLoader(), "Pulp-ResourceLoader");
      loaderThread.start();
    }
  }

  // Tells the loader thread that is currently running (if any) to quit, and
  // hands it over to the engine to finish.

  private static void cancelLoading() {
    synchronized (lock) {
      Thread oldThread = loaderThread;
      loaderThread = null;  // commands the loader thread to quit

      // The old thread sees the mismatch at its next check, after an entry or a 1024-byte block,
      // and throws.
      if (oldThread == null)
        return;

      CoreEngine.waitForThread(oldThread);
    }
  }

  // Called from the main rendering thread to retrieve the current progress of
  // the bkground operation. Zero means just started, one means completed, -1
  // means the size of the archive is not known.

  public static float getProgress() {
    // getContentLength() gives -1 when the length is unknown. A total of 0 is also treated as
    // unknown, so the division below always has a positive divisor.
    if (totalBytes <= 0)
      return -1;
    return ((float)bytesRead / totalBytes);
  }

  // Returns 0 when idle, 1 while loading, 2 after an error and 3 when the
  // requested archive is complete.

  public static int getState() {
    return state;
  }

  // Called from the main rendering thread to retrieve the current estimate on
  // how much time (in milliseconds) is left until the loading operation is
  // complete. Zero means we're done, -1 means the disk job is running but we
  // don't have an estimate.

  public static int getRemainingMillis() {
    float progress;
    if ((progress = getProgress()) == -1)
      return -1;
    // Linear extrapolation: elapsed * (1 - p) / p. For example, 0.25 done after 2000 ms gives 2000
    // * 0.75 / 0.25 = 6000 ms left.
    return Math.round((1 - progress) * (Clock.currentMillis() - startTime) / progress);
  }


  //==========================================================================
  // Private nested classes

  private static final class Entry {
    public String name;
    public byte[] data;
    public int method;

    Entry(String name, byte[] data, int method) {
      this.name = name;
      this.data = data;
      this.method = method;
    }
  }


  //==========================================================================
  // Implementation of Runnable interface

  // Runs in a background thread, performs the loading operation, and assigns
  // "state" at the end of it.

  public final void run() {
    // startTime is taken on the loader thread itself, so estimates are measured from when the
    // download begins.
    startTime = Clock.currentMillis();

    try {
      download();

      synchronized (lock) {
        state = 3;
        loadedNames.addElement(currentName);
      }
    }
    catch (Throwable e) {
      synchronized (lock) {
        state = 2;
      }
    }
  }


  //==========================================================================
  // Private utility methods

  // Reads the archive entry by entry into the entries table, until the local
  // headers end or this thread is told to quit.

  private static void download() throws IOException {
    URLConnection connection = resourceUrl.openConnection();
    totalBytes = connection.getContentLength();
    DataInputStream input = new DataInputStream(connection.getInputStream());
    bytesRead = 0;

    try {
      Entry entry;
      while (true) {
        if ((entry = readEntry(input)) == null)
          break;

        // Entries from every archive share one table. A later entry with the same path replaces
        // the earlier one.
        entries.put(entry.name, entry);

        // This check runs after every entry as well as inside readEntry(). Either way, the finally
        // block still closes the stream.
        if (Thread.currentThread() != loaderThread)
          throw new IOException();
      }
    }
    finally {
      input.close();
    }
  }

  /**
   * Parses one local file header: 30 fixed bytes, then the name, the extra field and the data.
   * readInt() is big-endian, so the constant matches the bytes 'P','K',3,4 in file order. Any
   * other signature ends the archive.
   */
  private static Entry readEntry(DataInputStream input) throws IOException {
    if (input.readInt() != 0x504B0304)
      return null;  // probably Central Directory Header, end of archive

    input.readInt();  // skip version needed, general purpose

    short method = readLeShort(input);
    input.readInt();  // skip last mod

    input.readInt();  // skip CRC-32

    // Compressed size. The loop below reads exactly this many bytes.
    int dataSize = readLeInt(input);
    readLeInt(input);  // skip uncompressed size

    short nameLen = readLeShort(input);
    short extraLen = readLeShort(input);

    // Fixed header bytes consumed: 4+2+2+2+2+2+4+4+4+2+2 = 30.
    bytesRead += 30;

    byte[] nameBytes = new byte[nameLen];
    input.readFully(nameBytes);

    // Decoded with the platform default charset.
    String name = new String(nameBytes);

    bytesRead += nameLen;

    input.readFully(new byte[extraLen]);  // read and ignore extra field

    bytesRead += extraLen;

    final int BLOCK_SIZE = 1024;

    // The data is read in 1024-byte blocks so that cancellation is noticed and progress advances
    // during large entries.
    byte[] data = new byte[dataSize];
    for (int offset = 0; offset < dataSize; ) {
      int blockSize = Math.min(BLOCK_SIZE, dataSize - offset);
      input.readFully(data, offset, blockSize);

      if (Thread.currentThread() != loaderThread)
        throw new IOException();

      offset += blockSize;
      bytesRead += blockSize;
    }

    // Method 0 means stored. getResourceStream() treats every other value as Deflate.
    return new Entry(name, data, method);
  }

  /**
   * Zip fields are little-endian, unlike DataInputStream's own readers. For example, the bytes
   * 0x10 0x00 0x00 0x00 give 16.
   */
  private static int readLeInt(DataInputStream input) throws IOException {
    int byte0 = input.read();
    int byte1 = input.read();
    int byte2 = input.read();
    int byte3 = input.read();
    return (byte3 << 24) | (byte2 << 16) | (byte1 << 8) | byte0;
  }

  private static short readLeShort(DataInputStream input) throws IOException {
    int byte0 = input.read();
    int byte1 = input.read();
    return (short) ((byte1 << 8) | byte0);
  }


  //==========================================================================
  // Resource access (to be used by client code)

  // Retrieves a previously loaded resource file, or falls back to the class
  // path if no archive contained it.

  public static InputStream getResourceStream(String name) {
    // Table keys have no leading slash, so "/a.img" and "a.img" find the same entry.
    if (name.startsWith("/"))
      name = name.substring(1);

    Entry entry;
    if ((entry = (Entry) entries.get(name)) != null) {
      InputStream byteStream = new ByteArrayInputStream(entry.data);
      if (entry.method == 0) {
        return byteStream;
      }
      else {
        // nowrap = true because Zip entries hold raw Deflate data, with no zlib header or
        // checksum.
        return new InflaterInputStream(byteStream, new Inflater(true));
      }
    }
    else {
      // The leading slash makes the lookup absolute instead of relative to this class's package.
      return loaderClass.getResourceAsStream("/" + name);
    }
  }
}
