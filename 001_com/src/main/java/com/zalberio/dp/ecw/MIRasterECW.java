/*
 * Draws a region of an ECW file by decoding it tile by tile at reduced resolution and placing each
 * tile with its own transform. ECWDataProvider.getRaster supplies an initialized reader, a read
 * parameter holding the source region, a display transform op and a power-of-two magnification.
 * draw splits the region into a grid, decodes full 256-pixel tiles and narrower edge tiles through
 * ECWImageReader.readTile, and restores the caller's transform when it is done. Nothing is cached,
 * so every draw decodes again.
 */
package com.zalberio.dp.ecw;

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

/**
 *  <b>MIRaster class for ECW raster data.</b>
 *  This class implements the MIRaster interface.
 */
public class MIRasterECW
    implements MIRaster
{

    /**
     * Shared reader, already initialized on the file by getRaster; its lock serializes native
     * decoding across draws.
     */
    private ECWImageReader m_imageReader;
    private ImageReadParam m_imageReadParam;
    private BufferedImageOp m_bufferedImageOp;
    /**
     * Decode scale, a power of two in (0, 1] as built by getRaster: 0.5 means each decoded pixel
     * covers two source pixels.
     */
    private double m_dMagnification;
    
    public MIRasterECW(ECWImageReader imageReader, ImageReadParam imageReadParam, BufferedImageOp bufferedImageOp, double d)
    {
        m_imageReader = imageReader;
        m_imageReadParam = imageReadParam;
        m_bufferedImageOp = bufferedImageOp;
        m_dMagnification = d;
    }

    /**
     * Draw this image using the supplied graphics context, tile by tile.
     *
     * @param g A graphics context.
     */
    public void draw(Graphics2D g)
    {
        BufferedImage bufferedImage = null;
        AffineTransform originalTransform = null;
        try
        {
            originalTransform = g.getTransform();

            int startTileX = 0; 
            int startTileY = 0;
            int endTileX = 0;
            int endTileY = 0; 
            int lastTileWidth = 0;
            int lastTileHeight = 0;
            Rectangle sourceRegion = m_imageReadParam.getSourceRegion();
            // No source region means the whole image.
            if(sourceRegion == null)
                sourceRegion = new Rectangle(0, 0, m_imageReader.getWidth_(), m_imageReader.getHeight_());
            
            if(sourceRegion != null)
            {
                // A tile covers 256 decoded pixels, which is (int)(256/mag) source pixels: 256 at
                // 1, 512 at 0.5. A region starting at x 600 with mag 0.5 starts in tile 600/512 =
                // 1.
                startTileX = (int)(sourceRegion.getX() / (int)(256D / m_dMagnification));
                startTileY = (int)(sourceRegion.getY() / (int)(256D / m_dMagnification));
                // The end index is the tile that holds the right edge. When the edge sits exactly
                // on a tile boundary, such as 1024 at mag 0.5, it names a tile with nothing in it
                // and the remainder is 0.
                endTileX = (int)((sourceRegion.getX() + sourceRegion.getWidth()) / (int)(256D / m_dMagnification));
                // This is the remainder past the last whole tile, in decoded pixels. For a right
                // edge at 1100 and magnification 0.5 it is (1100 - 1024) * 0.5 = 38.
                lastTileWidth = (int)(((int)(sourceRegion.getX() + sourceRegion.getWidth()) - (int)(sourceRegion.getX() + sourceRegion.getWidth()) / (int)(256D / m_dMagnification) * (int)(256D / m_dMagnification)) * m_dMagnification);
                endTileY = (int)((sourceRegion.getY() + sourceRegion.getHeight()) / (int)(256D / m_dMagnification));
                lastTileHeight = (int)(((int)(sourceRegion.getY() + sourceRegion.getHeight()) - (int)(sourceRegion.getY() + sourceRegion.getHeight()) / (int)(256D / m_dMagnification) * (int)(256D / m_dMagnification)) * m_dMagnification);
            }
            
            // Both ranges are inclusive. Inner tiles are drawn full size, while the last column,
            // last row and corner are cut to the remainders. A zero remainder skips that column or
            // row altogether, because every edge branch requires it to be above zero and the
            // continue bypasses the full-tile read.
            for(int tileY = startTileY; tileY <= endTileY; tileY++) {
                for(int tileX = startTileX; tileX <= endTileX; tileX++) {
                    if(tileX == endTileX && tileY == endTileY && lastTileWidth > 0 && lastTileHeight > 0) {
                        bufferedImage = m_imageReader.readTile(0, tileX, tileY, lastTileWidth, lastTileHeight, m_dMagnification);
                        // Scales decoded pixels back to source pixels, shifts to the tile origin,
                        // then applies the display transform and the caller's transform.
                        AffineTransform tileTransform = AffineTransform.getScaleInstance(1.0D / m_dMagnification, 1.0D / m_dMagnification);
                        tileTransform.preConcatenate(AffineTransform.getTranslateInstance((tileX * 256) / m_dMagnification, (tileY * 256) / m_dMagnification));
                        if(m_bufferedImageOp != null) {
                            // The matrix of an AffineTransformOp is folded into the drawing
                            // transform, so drawImage resamples each tile once under the graphics
                            // hints rather than the op's own interpolation; any other op filters
                            // the decoded tile before drawing.
                            if(m_bufferedImageOp instanceof AffineTransformOp) {
                                tileTransform.preConcatenate(((AffineTransformOp)m_bufferedImageOp).getTransform());
                            } else {
                                bufferedImage = m_bufferedImageOp.filter(bufferedImage, null);
                            }
                        }
                        // The caller's transform is applied last, so any map-level scaling already
                        // set on g still holds for every tile.
                        tileTransform.preConcatenate(originalTransform);
                        g.setTransform(tileTransform);
                        g.drawImage(bufferedImage, 0, 0, null);
                    }
                    if(tileX == endTileX && tileY != endTileY && lastTileWidth > 0) {
                        bufferedImage = m_imageReader.readTile(0, tileX, tileY, lastTileWidth, 256, m_dMagnification);
                        AffineTransform tileTransform = AffineTransform.getScaleInstance(1.0D / m_dMagnification, 1.0D / m_dMagnification);
                        tileTransform.preConcatenate(AffineTransform.getTranslateInstance((tileX * 256) / m_dMagnification, (tileY * 256) / m_dMagnification));
                        if(m_bufferedImageOp != null) {
                            if(m_bufferedImageOp instanceof AffineTransformOp) {
                                tileTransform.preConcatenate(((AffineTransformOp)m_bufferedImageOp).getTransform());
                            } else {
                                bufferedImage = m_bufferedImageOp.filter(bufferedImage, null);
                            }
                        }
                        tileTransform.preConcatenate(originalTransform);
                        g.setTransform(tileTransform);
                        g.drawImage(bufferedImage, 0, 0, null);
                    }
                    if(tileX != endTileX && tileY == endTileY && lastTileHeight > 0) {
                        bufferedImage = m_imageReader.readTile(0, tileX, tileY, 256, lastTileHeight, m_dMagnification);
                        AffineTransform tileTransform = AffineTransform.getScaleInstance(1.0D / m_dMagnification, 1.0D / m_dMagnification);
                        tileTransform.preConcatenate(AffineTransform.getTranslateInstance((tileX * 256) / m_dMagnification, (tileY * 256) / m_dMagnification));
                        if(m_bufferedImageOp != null) {
                            if(m_bufferedImageOp instanceof AffineTransformOp) {
                                tileTransform.preConcatenate(((AffineTransformOp)m_bufferedImageOp).getTransform());
                            } else {
                                bufferedImage = m_bufferedImageOp.filter(bufferedImage, null);
                            }
                        }
                        tileTransform.preConcatenate(originalTransform);
                        g.setTransform(tileTransform);
                        g.drawImage(bufferedImage, 0, 0, null);
                    }
                    // Edge tiles were handled above, so only interior tiles reach the full 256 by
                    // 256 read.
                    if(tileX == endTileX || tileY == endTileY) {
                        continue;
                    }
                    bufferedImage = m_imageReader.readTile(0, tileX, tileY, 256, 256, m_dMagnification);
                    AffineTransform tileTransform = AffineTransform.getScaleInstance(1.0D / m_dMagnification, 1.0D / m_dMagnification);
                    tileTransform.preConcatenate(AffineTransform.getTranslateInstance((tileX * 256) / m_dMagnification, (tileY * 256) / m_dMagnification));
                    if(m_bufferedImageOp != null) {
                        if(m_bufferedImageOp instanceof AffineTransformOp) {
                            tileTransform.preConcatenate(((AffineTransformOp)m_bufferedImageOp).getTransform());
                        } else {
                            bufferedImage = m_bufferedImageOp.filter(bufferedImage, null);
                        }
                    }
                    tileTransform.preConcatenate(originalTransform);
                    g.setTransform(tileTransform);
                    g.drawImage(bufferedImage, 0, 0, null);
                }
            }
        }
        catch(ECWException ee)
        {
            // draw declares no checked exceptions, so decoder errors are rethrown unchecked and
            // abort the rest of the grid.
            throw new MapXtremeRuntimeException(ee);
        }
        finally
        {
            // Each tile replaced g's transform; putting the original back leaves g as the caller
            // gave it, even after an error.
            if(originalTransform != null)
                g.setTransform(originalTransform);
            if(bufferedImage != null)
            {
                // Only the last decoded tile is still referenced here; earlier ones were dropped
                // as the loop went on.
                bufferedImage.flush();
                bufferedImage = null;
            }
        }
        return;
    }
    
    public void draw(BufferedImage bImage)
    {
        // The image's own graphics context is the target, so the display transform is read in that
        // image's pixel space.
        draw(bImage.createGraphics());
    }

    /**
     * Returns an empty rectangle.
     *
     * @return An empty DoubleRect.
     */
    public DoubleRect getBounds()
    {
      // The empty rectangle is returned whatever region is drawn.
      return new DoubleRect();
    }

    /**
     * Holds no resources; does nothing.
     *
     */
    public void dispose()
    {
       
    }
    
}
