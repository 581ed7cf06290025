/*
 * Adapts an AdrgImageReader to a JAI PlanarImage. The layout takes the reader's full size, its
 * tile size and its first image type, and each tile request goes to the reader for image 0.
 */
package com.zalberio.adrg.reader;

import java.awt.image.Raster;
import java.io.IOException;

import javax.imageio.ImageTypeSpecifier;
import javax.media.jai.ImageLayout;
import javax.media.jai.PlanarImage;

public class ReaderPlanarImage extends PlanarImage{
	private AdrgImageReader reader;
	
	public ReaderPlanarImage(AdrgImageReader _reader){
		super();
		this.reader = _reader;
		
		ImageTypeSpecifier it = (ImageTypeSpecifier)reader.getImageTypes().next();
		setImageLayout(new ImageLayout(0, 0, 
				reader.getDimension().width, reader.getDimension().height, 
				0, 0, /*!!tiles分割行列(0--零象限左上角)*/
				reader.getTileWidth(), reader.getTileHeight(), 
				it.getSampleModel(), it.getColorModel()));
	}
	
	public Raster getTile(int tileX, int tileY){
		try {
			/* tile号编制从 0开始 */
			return reader.readTileRaster(0, tileX, tileY);
		} catch (IOException e) {
			// getTile cannot throw checked exceptions, so read failures surface as a
			// RuntimeException.
			throw new RuntimeException(e);
		}
	}
	
	public synchronized void dispose(){
		reader.dispose();
		super.dispose();
	}
}
