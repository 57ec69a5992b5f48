import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.util.Hashtable;

/** 
 * Canvas where the image pixels are rendered to directly.
 */
public final class PixelBufferCanvas extends GameCanvas
{
	/** The image backed by the raw pixel buffer. */
	public BufferedImage image;
	
	/**
	 * Creates a canvas with the given pixel width and height.
	 */
	public PixelBufferCanvas(Component component, int width, int height)
	{
		super(component, width, height);

		// The raster wraps buffer.pixels without copying, so drawing into the buffer shows up in
		// the image. It reads width × height ints as RGB with no alpha mask.
		WritableRaster raster = Raster.createWritableRaster(
			new SinglePixelPackedSampleModel(DataBuffer.TYPE_INT, width, height, 
				new int[] {0x00FF0000, 0x0000FF00, 0x000000FF}), 
			new DataBufferInt(buffer.pixels, width * height), new Point(0, 0));
		
		// COLOR_MODEL must match the three masks of the sample model.
		image = new BufferedImage(COLOR_MODEL, raster, true, new Hashtable());
	}

	/** Draws the internal Java image buffer to the display. */
	public void paint(Graphics g)
	{
		g.drawImage(image, 0, 0, null);
	}
}
