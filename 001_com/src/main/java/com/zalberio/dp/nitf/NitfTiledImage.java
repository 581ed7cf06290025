package com.zalberio.dp.nitf;

import java.awt.image.Raster;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageTypeSpecifier;
import javax.media.jai.ImageLayout;
import javax.media.jai.PlanarImage;

/**
 * JAI image whose tiles are pulled on demand from image 0 of the reader.
 */
public class NitfTiledImage extends PlanarImage {

	private NitfImageReader reader;

	public NitfTiledImage(NitfImageReader reader) throws IOException {
		this.reader = reader;
		Iterator iter = reader.getImageTypes();
		// Only the first image type is used for the sample and color models.
		ImageTypeSpecifier its = (ImageTypeSpecifier)iter.next();
		setImageLayout(new ImageLayout(0, 0, reader.getWidth(0), reader.getHeight(0), 0,
			0, reader.getTileWidth(0), reader.getTileHeight(0), its.getSampleModel(), its.getColorModel()));
	}

	@Override
	public Raster getTile(int tileX, int tileY) {
		try {
			// getData() copies the tile's raster, which is then placed at the tile's position. An
			// IOException is rethrown unchecked because getTile cannot throw checked exceptions.
			Raster res = reader.readTile(0, tileX, tileY).getData().createTranslatedChild(
				tileX * getTileWidth(), tileY * getTileHeight());
			return res;
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public synchronized void dispose() {
		// Disposing the image also disposes the shared reader, so the reader must not be used
		// afterwards.
		reader.dispose();
		super.dispose();
	}
}
