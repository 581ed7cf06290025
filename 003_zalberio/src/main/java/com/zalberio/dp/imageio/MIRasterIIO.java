package com.zalberio.dp.imageio;

import com.zalberio.dp.MIRaster;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorModel;

import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;

/**
 * Defers decoding until drawn, keeping the reader, the read parameters and the scaling op.
 */
public class MIRasterIIO implements MIRaster
{
	private ImageReader imageReader;
	private ImageReadParam imageReadParam;
	private BufferedImageOp imageOp;
	

	public MIRasterIIO(ImageReader imageReader, ImageReadParam imageReadParam, BufferedImageOp imageOp)
	{
		this.imageReader = imageReader;
		this.imageReadParam = imageReadParam;
		this.imageOp = imageOp;
	}

	/**
	 * Shares the same reader, parameter and op objects as the source raster.
	 */
	public MIRasterIIO(MIRasterIIO miRaster)
	{
		this.imageReader = miRaster.getImageReader();
		this.imageReadParam = miRaster.getImageReadParam();
		this.imageOp = miRaster.getImageOp();
	}


	public ImageReader getImageReader()
	{
		return this.imageReader;		
	}

	public ImageReadParam getImageReadParam()
	{
		return this.imageReadParam;		
	}

	public BufferedImageOp getImageOp()
	{
		return this.imageOp;
	}

	/*
	 *	Reads the image, applies the image op and draws it at the destination offset.
	 */
	public void draw(java.awt.Graphics2D g) {
		try{
			// Kept before it is cleared on the shared parameter object.
			Point offPoint = imageReadParam.getDestinationOffset();
			imageReadParam.setDestinationOffset(new Point(0,0)); // read at 0,0; the offset is applied when drawing

			BufferedImage bi = imageReader.read(0, imageReadParam);
			imageReadParam.setDestinationOffset(offPoint);
			// A null destination makes the op create a new image.
			if (imageOp != null)
            			bi = imageOp.filter(bi, null);

			g.drawImage(bi, offPoint.x, offPoint.y, null);
			bi.flush();
		}
		catch (Exception e){
			// Errors are printed, not propagated; nothing is drawn.
			e.printStackTrace();
		}

	}

	/* 
	 * Reads directly into the given image when its type matches the raw image type
	 */
	public void draw(java.awt.image.BufferedImage dbi) {
		try{
		ImageTypeSpecifier rawIts = imageReader.getRawImageType(0);
		ColorModel rcm = rawIts.getColorModel();
		
		// Reads straight into the target only when the sample type and colour model match and a
		// reduced read (render size or subsampling) is set.
		if(rawIts.getSampleModel().getDataType() == dbi.getSampleModel().getDataType()
			&& rcm.equals(dbi.getColorModel()) 
			&& ((imageReadParam.getSourceRenderSize() != null) ||
				imageReadParam.getSourceXSubsampling() !=  1 || imageReadParam.getSourceYSubsampling() != 1)){
			
			// The reader writes into dbi instead of allocating a new image.
			imageReadParam.setDestination(dbi);
			imageReader.read(0, imageReadParam);
		}
		else{ //fall back to drawing through a Graphics2D, whose image op fits the subsampled read
			Graphics2D gr = dbi.createGraphics();
			draw(gr);
		}

		}
		catch (Exception e){
		e.printStackTrace();	
		}


	}

}
