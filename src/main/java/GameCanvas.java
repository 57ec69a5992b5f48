/*
 * Owns an off-screen Bitmap and a PixelSurface that draws into it, while subclasses implement
 * paint() to put that bitmap on the component. waitForPaint() marks the buffer dirty, requests a
 * repaint and blocks; paintIfDirty() paints only when dirty, clears the flag and notifies the
 * waiter, and wakeUp() releases it early. create() uses the BufferedImage-based subclass when that
 * class exists and Java is not flagged old, otherwise the image-producer one.
 */
import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.DirectColorModel;

// An off-screen pixel buffer that is painted onto an AWT component when the
// component repaints. create() picks an implementation depending on what the
// runtime offers.

public abstract class GameCanvas {
  //==========================================================================
  // Private objects

  private boolean dirty;

  public PixelSurface renderer;
  public Bitmap buffer;

  public Component component;


  //==========================================================================
  // Abstract methods

  public abstract void paint(Graphics g);

  public GameCanvas(Component canvas, int width, int height) {
    component = canvas;
    buffer = new Bitmap(width, height);
    renderer = new PixelSurface(buffer);
  }

  public final int getWidth() {
    return buffer.width;
  }

  public final int getHeight() {
    return buffer.height;
  }

  public final synchronized void wakeUp() {
    notify();
  }

  public final synchronized void waitForPaint() {
    dirty = true;
    component.repaint();

    try {
      // Bounded wait, so the caller resumes after one second even if no paintIfDirty() call
      // arrives.
      wait(1000);
    }
    catch (InterruptedException e) { }
  }

  public final void paintIfDirty(Graphics g) {
    if (!dirty)
      return;
    paint(g);
    dirty = false;

    synchronized (this) {
      notify();
    }
  }

  /**
   * Masks for 24-bit packed RGB: red in bits 16-23, green 8-15, blue 0-7.
   */
  public static final DirectColorModel COLOR_MODEL = new DirectColorModel(24, 0xFF0000 , 0xFF00, 0xFF);


  //========================================================================
  // Other helper methods

  public final void blit(Bitmap image, int dx, int dy) {
    PixelSurface screen = new PixelSurface(image);
    // Negative offsets place the canvas pixel at (dx, dy) on the image's top-left corner.
    screen.drawBitmap(buffer, -dx, -dy);
  }

  public static GameCanvas create(Component parent, int width, int height) {
    if (!CoreEngine.oldJava) {
      try {
        Class.forName("java.awt.image.BufferedImage");
        return new PixelBufferCanvas(parent, width, height);
      }
      catch (Exception e) {
      }
    }
    return new PixelImageProducer(parent, width, height);
  }
}
