/*
 * Stand-in for javax.media.jai.PlanarImage of Java Advanced Imaging (JAI), which no package
 * registry serves: a tiled java.awt.image.RenderedImage whose subclasses give the tiles;
 * only what the program uses.
 */
package javax.media.jai;

import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Vector;

/**
 * Holds an image's bounds, tile grid and models in one ImageLayout that a subclass must pass to
 * setImageLayout before any getter is called, works out tile indices from it by rounding-down
 * division, and builds getData and copyData by copying, from each tile that getTile gives, the
 * part inside the requested rectangle.
 */
public abstract class PlanarImage implements RenderedImage
{
	private ImageLayout layout;

	public PlanarImage()
	{
	}

	protected void setImageLayout(ImageLayout layout)
	{
		this.layout = layout;
	}

	public abstract Raster getTile(int tileX, int tileY);

	/**
	 * Releases the image's resources.
	 */
	public synchronized void dispose()
	{
	}

	public Vector getSources()
	{
		return null;
	}

	public Object getProperty(String name)
	{
		return java.awt.Image.UndefinedProperty;
	}

	public String[] getPropertyNames()
	{
		return null;
	}

	public ColorModel getColorModel()
	{
		return layout.colorModel;
	}

	public SampleModel getSampleModel()
	{
		return layout.sampleModel;
	}

	public int getWidth()
	{
		return layout.width;
	}

	public int getHeight()
	{
		return layout.height;
	}

	public int getMinX()
	{
		return layout.minX;
	}

	public int getMinY()
	{
		return layout.minY;
	}

	public int getTileWidth()
	{
		return layout.tileWidth;
	}

	public int getTileHeight()
	{
		return layout.tileHeight;
	}

	public int getTileGridXOffset()
	{
		return layout.tileGridXOffset;
	}

	public int getTileGridYOffset()
	{
		return layout.tileGridYOffset;
	}

	public int getMinTileX()
	{
		return floorDiv(getMinX() - getTileGridXOffset(), getTileWidth());
	}

	public int getMinTileY()
	{
		return floorDiv(getMinY() - getTileGridYOffset(), getTileHeight());
	}

	public int getNumXTiles()
	{
		return floorDiv(getMinX() + getWidth() - 1 - getTileGridXOffset(), getTileWidth()) - getMinTileX() + 1;
	}

	public int getNumYTiles()
	{
		return floorDiv(getMinY() + getHeight() - 1 - getTileGridYOffset(), getTileHeight()) - getMinTileY() + 1;
	}

	private static int floorDiv(int a, int b)
	{
		int q = a / b;
		return ((a % b != 0) && ((a < 0) != (b < 0))) ? q - 1 : q;
	}

	public Raster getData()
	{
		return getData(new Rectangle(getMinX(), getMinY(), getWidth(), getHeight()));
	}

	public Raster getData(Rectangle rect)
	{
		WritableRaster r = Raster.createWritableRaster(getSampleModel().createCompatibleSampleModel(rect.width, rect.height),
			new java.awt.Point(rect.x, rect.y));
		return copyData(r);
	}

	public WritableRaster copyData(WritableRaster raster)
	{
		Rectangle bounds = raster.getBounds();
		int tx0 = floorDiv(bounds.x - getTileGridXOffset(), getTileWidth());
		int ty0 = floorDiv(bounds.y - getTileGridYOffset(), getTileHeight());
		int tx1 = floorDiv(bounds.x + bounds.width - 1 - getTileGridXOffset(), getTileWidth());
		int ty1 = floorDiv(bounds.y + bounds.height - 1 - getTileGridYOffset(), getTileHeight());
		for (int ty = Math.max(ty0, getMinTileY()); ty <= Math.min(ty1, getMinTileY() + getNumYTiles() - 1); ty++)
		{
			for (int tx = Math.max(tx0, getMinTileX()); tx <= Math.min(tx1, getMinTileX() + getNumXTiles() - 1); tx++)
			{
				Raster tile = getTile(tx, ty);
				Rectangle common = tile.getBounds().intersection(bounds);
				if (!common.isEmpty())
					raster.setRect(tile.createChild(common.x, common.y, common.width, common.height,
						common.x, common.y, null));
			}
		}
		return raster;
	}
}
