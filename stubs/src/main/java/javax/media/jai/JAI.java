/*
 * Stand-in for javax.media.jai.JAI of Java Advanced Imaging (JAI), which no package registry
 * serves. Only the operations the program runs: "FileLoad" and "URL" read through
 * javax.imageio, "Crop" and "Scale" run on java.awt.image.
 */
package javax.media.jai;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;

import javax.imageio.ImageIO;

public final class JAI
{
	private JAI()
	{
	}

	/**
	 * Runs "FileLoad" (a file path) or "URL" (a java.net.URL).
	 */
	public static PlanarImage create(String operation, Object param)
	{
		try
		{
			BufferedImage image;
			if ("FileLoad".equalsIgnoreCase(operation))
				image = ImageIO.read(new File((String)param));
			else if ("URL".equalsIgnoreCase(operation))
				image = ImageIO.read((URL)param);
			else
				throw new IllegalArgumentException("Unsupported operation " + operation);
			if (image == null)
				throw new IllegalArgumentException("No image reader for " + param);
			return new Buffered(image, 0, 0);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Runs "Crop" (source; x, y, width, height) or "Scale" (source; xScale, yScale,
	 * xTrans, yTrans, interpolation; nearest neighbour).
	 */
	public static PlanarImage create(String operation, ParameterBlock pb)
	{
		RenderedImage src = (RenderedImage)pb.getSource(0);
		if ("Crop".equalsIgnoreCase(operation))
		{
			int x = Math.round(pb.getFloatParameter(0));
			int y = Math.round(pb.getFloatParameter(1));
			int w = Math.round(pb.getFloatParameter(2));
			int h = Math.round(pb.getFloatParameter(3));
			BufferedImage b = toBufferedImage(src);
			BufferedImage sub = b.getSubimage(x - src.getMinX(), y - src.getMinY(), w, h);
			return new Buffered(sub, x, y);
		}
		if ("Scale".equalsIgnoreCase(operation))
		{
			// Parameter 4, the interpolation, is never read: this stub always samples nearest
			// neighbour, unlike JAI, which uses the given Interpolation.
			float sx = pb.getFloatParameter(0);
			float sy = pb.getFloatParameter(1);
			float tx = pb.getFloatParameter(2);
			float ty = pb.getFloatParameter(3);
			BufferedImage b = toBufferedImage(src);
			int w = Math.max(1, Math.round(b.getWidth() * sx));
			int h = Math.max(1, Math.round(b.getHeight() * sy));
			// nearest neighbour, pixel by pixel, so that any sample model (banded ones too) scales
			Raster in = b.getRaster();
			WritableRaster out = in.createCompatibleWritableRaster(w, h);
			Object pixel = null;
			for (int y = 0; y < h; y++)
			{
				int srcY = Math.min(b.getHeight() - 1, (int)((y + 0.5) / sy));
				for (int x = 0; x < w; x++)
				{
					pixel = in.getDataElements(in.getMinX() + Math.min(b.getWidth() - 1, (int)((x + 0.5) / sx)), in.getMinY() + srcY, pixel);
					out.setDataElements(x, y, pixel);
				}
			}
			BufferedImage dst = new BufferedImage(b.getColorModel(), out, b.isAlphaPremultiplied(), null);
			return new Buffered(dst, Math.round(src.getMinX() * sx + tx), Math.round(src.getMinY() * sy + ty));
		}
		throw new IllegalArgumentException("Unsupported operation " + operation);
	}

	private static BufferedImage toBufferedImage(RenderedImage image)
	{
		if (image instanceof BufferedImage)
			return (BufferedImage)image;
		if (image instanceof Buffered)
			return ((Buffered)image).image;
		ColorModel cm = image.getColorModel();
		Raster data = image.getData();
		WritableRaster r = data.createCompatibleWritableRaster(image.getWidth(), image.getHeight());
		r.setRect(-data.getMinX(), -data.getMinY(), data);
		return new BufferedImage(cm, r, cm.isAlphaPremultiplied(), new Hashtable());
	}

	/** An image held in memory, placed at (minX, minY). */
	private static final class Buffered extends PlanarImage
	{
		final BufferedImage image;
		private final int minX;
		private final int minY;

		Buffered(BufferedImage image, int minX, int minY)
		{
			this.image = image;
			this.minX = minX;
			this.minY = minY;
			setImageLayout(new ImageLayout(minX, minY, image.getWidth(), image.getHeight(), minX, minY,
				image.getWidth(), image.getHeight(), image.getSampleModel(), image.getColorModel()));
		}

		public Raster getTile(int tileX, int tileY)
		{
			return image.getRaster().createWritableTranslatedChild(minX, minY);
		}
	}
}
