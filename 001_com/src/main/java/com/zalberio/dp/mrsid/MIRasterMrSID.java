/*
 * Renders part of a MrSID image onto a Graphics2D by splitting the source region into tiles and
 * drawing them one at a time. draw maps the region to a range of tile columns and rows and reads
 * each tile from the shared MrSIDImageReader at the stored magnification. It places each tile with
 * a transform built from the magnification, the tile position, an optional AffineTransformOp and
 * the caller's transform. Reader errors surface as MapXtremeRuntimeException, and the caller's
 * transform is put back when draw ends.
 */
package com.zalberio.dp.mrsid;

import com.zalberio.dp.MIRaster;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.MapXtremeRuntimeException;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;

import javax.imageio.ImageReadParam;

/** MapXtreme MrSID MIRaster implementation
 * * @see com.zalberio.dp.MIRaster*/

/** Draws the source region tile by tile, reading each 256 pixel tile
 *	at the chosen magnification and placing it with an affine transform.
 */

public class MIRasterMrSID implements MIRaster
{
    /**
     * Supplies the tiles, and the full image size used when no source region is set.
     */
    private MrSIDImageReader imageReader;
    /**
     * Only its source region is read, measured in source image pixels.
     */
    private ImageReadParam imageReadParam;
    /**
     * May be null; an AffineTransformOp adds its matrix to each tile's transform, while any other
     * op filters each tile image.
     */
    private BufferedImageOp bufferedImageOp;
    /**
     * Ratio of tile pixels to source pixels: a 256 pixel tile spans (int)(256/dMagnification)
     * source pixels, which is 512 at 0.5.
     */
    double dMagnification;


    public MIRasterMrSID(MrSIDImageReader reader, ImageReadParam imageReadParam, BufferedImageOp op,double magnification)
    {

	this.imageReader = reader;
	this.imageReadParam = imageReadParam;
	this.bufferedImageOp = op;
	this.dMagnification = magnification;
    }

    
    public void draw(Graphics2D g2d)
    {
	BufferedImage bim = null;

	AffineTransform orginalTransform = null;
	try
	{
	    // Saved before any tile changes the transform, so every tile composes with the caller's
	    // own transform and the finally block can restore it.
	    orginalTransform = g2d.getTransform();
	
	    int startX=0;
	    int endX=0;
	    int startY=0;
	    int endY=0;

	    Rectangle region = imageReadParam.getSourceRegion();		    
	    // No source region means the whole image.
	    if(region==null)
		region = new Rectangle(0,0,imageReader.getWidth_(),imageReader.getHeight_());
	    int endWidthRemainder = 0;
	    int endHeightRemainder = 0;

	    if(region!=null)
	    {
		// Tile indices come from integer division by the tile span; at 0.5 the span is 512, so a
		// region starting at x=1000 begins in column 1.
		startX = (int)region.getX()/(int)(256./dMagnification);
		startY = (int)region.getY()/(int)(256./dMagnification);	
		// The end index is the tile holding the region's right edge, which can be past the last
		// fully covered tile.
		endX = (int)(region.getX()+region.getWidth())/(int)(256./dMagnification);
		// Source pixels left over past the last whole tile, scaled to output pixels; with span
		// 512, x+width=1300 leaves 276, which becomes 138 at 0.5.
		endWidthRemainder = (int)(region.getX() + region.getWidth()) - ((int)(region.getX() + region.getWidth())/(int)(256./dMagnification))*(int)(256./dMagnification);
		// The compound assignment casts the double product back to int, truncating it.
		endWidthRemainder *= dMagnification;
		endY = (int)(region.getY() + region.getHeight())/(int)(256./dMagnification);
		endHeightRemainder = (int)(region.getY() + region.getHeight()) - ((int)(region.getY() + region.getHeight())/(int)(256./dMagnification))*(int)(256./dMagnification);
		endHeightRemainder *= dMagnification;
	    }
	    // Both loops include the end tile.
	    for(int y=startY; y<=endY; y++)
		for(int x=startX; x<=endX; x++)
		{

		    // The bottom-right tile is read at the remainder size in both directions, and only
		    // when both remainders are positive.
		    if(x==endX && y==endY && endWidthRemainder > 0  && endHeightRemainder > 0)
		    {
			bim = imageReader.readTile(0,x,y,endWidthRemainder, endHeightRemainder,dMagnification); 	    					
			// Scaling by 1/dMagnification turns tile pixels back into source units: at 0.5 a 256
			// pixel tile covers 512.
			AffineTransform tx1 = AffineTransform.getScaleInstance(1./dMagnification,1./dMagnification);
			// Scale first, then place the tile at its column and row; the op's transform and then
			// the caller's transform are applied after both.
			tx1.preConcatenate(AffineTransform.getTranslateInstance(256*x/dMagnification,256*y/dMagnification));
			if(bufferedImageOp!=null)
			{
			    // An affine op only adds its matrix to the placement; any other op replaces the
			    // tile with its filtered result.
			    if(bufferedImageOp instanceof AffineTransformOp)
				tx1.preConcatenate(((AffineTransformOp)bufferedImageOp).getTransform());
			    else
				bim = bufferedImageOp.filter(bim,null);
			}
			tx1.preConcatenate(orginalTransform);
			g2d.setTransform(tx1);
			// Drawn at the origin because the whole placement is in the transform.
			g2d.drawImage(bim,0,0,null);

		    }
		    // A last column whose right edge falls exactly on a tile boundary has a remainder of
		    // 0 and is skipped.
		    if(x==endX  && y!=endY  && endWidthRemainder > 0)
		    {
			// The last column is cut to the width remainder but keeps the full 256 pixel height.
			bim = imageReader.readTile(0,x,y,endWidthRemainder, 256,dMagnification); 	    					
			AffineTransform tx1 = AffineTransform.getScaleInstance(1./dMagnification,1./dMagnification);
			tx1.preConcatenate(AffineTransform.getTranslateInstance(256*x/dMagnification,256*y/dMagnification));
			if(bufferedImageOp!=null)
			{
			    if(bufferedImageOp instanceof AffineTransformOp)
				tx1.preConcatenate(((AffineTransformOp)bufferedImageOp).getTransform());
			    else
				bim = bufferedImageOp.filter(bim,null);
			}
			tx1.preConcatenate(orginalTransform);
			g2d.setTransform(tx1);
			g2d.drawImage(bim,0,0,null);
		    }

		    if(x!=endX && y==endY  && endHeightRemainder > 0)
		    {
			// The last row keeps the full 256 pixel width and is cut to the height remainder.
			bim = imageReader.readTile(0,x,y,256, endHeightRemainder,dMagnification); 			
			AffineTransform tx1 = AffineTransform.getScaleInstance(1./dMagnification,1./dMagnification);
			tx1.preConcatenate(AffineTransform.getTranslateInstance(256*x/dMagnification,256*y/dMagnification));
			
	    
			if(bufferedImageOp!=null)
			{
			    if(bufferedImageOp instanceof AffineTransformOp)
				tx1.preConcatenate(((AffineTransformOp)bufferedImageOp).getTransform());
			    else
				bim = bufferedImageOp.filter(bim,null);
			}
			tx1.preConcatenate(orginalTransform);
			g2d.setTransform(tx1);
			g2d.drawImage(bim,0,0,null);
		    }

		    // The four cases split on last column and last row, so each tile is read and drawn at
		    // most once.
		    if(x!=endX  && y!=endY)
		    {
			bim = imageReader.readTile(0,x,y,256,256,dMagnification); 			
			AffineTransform tx1 = AffineTransform.getScaleInstance(1./dMagnification,1./dMagnification);
			tx1.preConcatenate(AffineTransform.getTranslateInstance(256*x/dMagnification,256*y/dMagnification));
			
	    
			if(bufferedImageOp!=null)
			{
			    if(bufferedImageOp instanceof AffineTransformOp)
				tx1.preConcatenate(((AffineTransformOp)bufferedImageOp).getTransform());
			    else
				bim = bufferedImageOp.filter(bim,null);
			}
			tx1.preConcatenate(orginalTransform);
			g2d.setTransform(tx1);
			g2d.drawImage(bim,0,0,null);
		    }

		}
	}
	catch(MrSIDException mrsidException)
	{
	    // Reader failures leave draw as an unchecked exception that carries the original one.
	    throw new MapXtremeRuntimeException(mrsidException);
	}
	finally
	{
	    // Runs after success or failure, so the Graphics2D does not keep a tile's transform; the
	    // null check covers a failure in getTransform itself.
	    if(orginalTransform!=null)
		g2d.setTransform(orginalTransform);
	    if(bim!=null)
	    {
		// At this point bim holds the most recently read tile.
		bim.flush();
		bim = null;
	    }
	}
    }

    public void draw(BufferedImage bim)
    {
	// Draws through a new Graphics2D for the image, which starts from an identity transform.
	draw(bim.createGraphics());
    }

    
    public DoubleRect getBounds()
    {
	return new DoubleRect();//no-op
    }
    

	/**
	Nothing to release.
	*/
	public void dispose() {
	}

}
