/*
 * Exposes the canvas's pixel buffer as an AWT Image by acting as that image's ImageProducer. When
 * the toolkit needs the image's pixels it calls startProduction or addConsumer, and the consumer
 * receives the whole buffer. Each paint pushes the current pixels to that consumer again before
 * drawing the image. Only one consumer is tracked, and a different one replaces it.
 */
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;

public final class PixelImageProducer extends GameCanvas implements ImageProducer {
    private ImageConsumer consumer;
    private Image image;

    public PixelImageProducer(Component backing, int width, int height) {
        super(backing, width, height);
        this.image = Toolkit.getDefaultToolkit().createImage(this);
    }

    public final void paint(Graphics g) {
        if (this.consumer != null) {
            int w = this.buffer.width;
            int h = this.buffer.height;
            this.consumer.setPixels(0, 0, w, h, COLOR_MODEL, this.buffer.pixels, 0, w);
            // SINGLEFRAMEDONE (2) marks one frame complete while telling the consumer that more
            // frames will follow, so later paints can keep sending pixels.
            this.consumer.imageComplete(2);
        }
        g.drawImage(this.image, 0, 0, null);
    }

    @Override
    public final void addConsumer(ImageConsumer ic) {
        if (ic != null && this.consumer != ic) {
            int width = this.buffer.width;
            int height = this.buffer.height;
            int[] pixels = this.buffer.pixels;
            this.consumer = ic;
            this.consumer.setDimensions(width, height);
            this.consumer.setColorModel(COLOR_MODEL);
            // Hints 6 combine TOPDOWNLEFTRIGHT and COMPLETESCANLINES, matching the whole-buffer,
            // row-order delivery used here and in paint.
            this.consumer.setHints(6);
            this.consumer.setPixels(0, 0, width, height, COLOR_MODEL, pixels, 0, width);
            this.consumer.imageComplete(2);
        }
    }

    @Override
    public final boolean isConsumer(ImageConsumer ic) {
        if (this.consumer == ic) {
            return true;
        }
        return false;
    }

    @Override
    public final void removeConsumer(ImageConsumer ic) {
        if (this.consumer == ic) {
            this.consumer = null;
        }
    }

    @Override
    public final void startProduction(ImageConsumer ic) {
        addConsumer(ic);
    }

    @Override
    public final void requestTopDownLeftRightResend(ImageConsumer ic) {
    }
}
