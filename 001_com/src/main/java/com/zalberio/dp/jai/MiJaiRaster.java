/*
 * Draws a region of an already decoded image into a destination rectangle. The source pixel
 * rectangle is cropped from the image and run through the rendition operations. The result is
 * scaled by the ratio of destination to source size with nearest-neighbour sampling, then drawn
 * with a translation to the destination origin. A raster holds its image, rectangles and rendition
 * and can be drawn many times until dispose releases the image.
 */
package com.zalberio.dp.jai;

import com.zalberio.dp.MIRaster;
import com.zalberio.graphics.RasterRendition;
import com.zalberio.graphics.image.RasterRenditionOps;
import com.zalberio.util.DoubleRect;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;

import javax.media.jai.InterpolationNearest;
import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;

public class MiJaiRaster implements MIRaster {
    
    /**
     * Requested rectangle in image pixel coordinates; it may be fractional and may reach outside
     * the image.
     */
    private DoubleRect sourceRect;
    private DoubleRect bounds;
    private RasterRendition rendition;
    private RenderedImage image;
    
    public MiJaiRaster(RenderedImage image, DoubleRect sourceRect,
            DoubleRect imageBounds, RasterRendition rendition) {
        this.sourceRect = sourceRect;
        this.bounds = imageBounds;
        // A null rendition is replaced by a default one so draw always has one to pass to
        // RasterRenditionOps.
        this.rendition = (rendition == null) ? new RasterRendition() : rendition;
        this.image = image;
    }
    
    /**
     * The Graphics2D created here is disposed even when drawing throws.
     */
    public void draw(BufferedImage image) {
        Graphics2D g2d = image.createGraphics();
        try {
            draw(g2d);
        } finally {
            g2d.dispose();
        }
    }
    
    public void draw(Graphics2D g2d) {
        RenderedImage scratchImage = image;
        
        try {
            Rectangle2D geogRectF = new Rectangle2D.Float((float) sourceRect.xmin, (float) sourceRect.ymin, (float) sourceRect.width(),
                    (float) sourceRect.height());
            // getBounds widens the float rectangle to the smallest enclosing integer rectangle:
            // xmin 2.5 with width 3 spans 2.5 to 5.5 and gives x 2, width 4.
            Rectangle2D geogRect = geogRectF.getBounds();
            // Get the image bounds
            Rectangle2D imageRect = new java.awt.Rectangle(scratchImage.getMinX(), scratchImage.getMinY(), scratchImage.getWidth(),
                    scratchImage.getHeight());
            // Clips the crop rectangle to the image so Crop is only given a region inside the
            // image.
            if (!imageRect.contains(geogRect)) {
                geogRect = geogRect.createIntersection(imageRect);
            }
            ParameterBlock pb = new ParameterBlock();
            pb.addSource(scratchImage);
            pb.add((float) geogRect.getX());
            pb.add((float) geogRect.getY());
            pb.add((float) geogRect.getWidth());
            pb.add((float) geogRect.getHeight());
            scratchImage = JAI.create("Crop", pb);
            
            // how many pixels of output per input pixel
            double scaleX = bounds.width() / sourceRect.width();
            // Both ratios use the unclipped source size: a 100 by 50 source drawn into 300 by 100
            // gives scaleX 3 and scaleY 2.
            double scaleY = bounds.height() / sourceRect.height();
            
            // Apply any image operations
            scratchImage = RasterRenditionOps.applyRasterRendition(scratchImage, rendition);
            
            // The rendition has already been applied, at source resolution and only to the cropped
            // region, before this scale.
            pb = new ParameterBlock();
            pb.addSource(scratchImage);
            pb.add((float) scaleX);
            pb.add((float) scaleY);
            pb.add(0f);
            pb.add(0f);
            // add interpolation to provide nearest neighbor interpolation
            pb.add(new InterpolationNearest());
            // With bounds.xmin 10, a crop at x 5, sourceRect.xmin 3 and scaleX 2, the scaled image
            // starts at x 10, so the x translation is 10 + 2 * 2 - 10 = 4 and its left edge lands
            // at 14.
            scratchImage = JAI.create("Scale", pb);
            // Scale can move the image origin, so the translation subtracts the scaled image's
            // minX and minY to place it at bounds.xmin and bounds.ymin, offset by the scaled
            // difference between the crop origin and the source origin.
            g2d.drawRenderedImage(scratchImage, AffineTransform
                    .getTranslateInstance((bounds.xmin + (geogRect.getX() - sourceRect.xmin) * scaleX - scratchImage
                            .getMinX()), (bounds.ymin + (geogRect.getY() - sourceRect.ymin) * scaleY - scratchImage.getMinY())));
        } catch (Exception e) {
            // Any failure in cropping, rendition, scaling or drawing is rethrown wrapped in a
            // RuntimeException.
            throw new RuntimeException(e);
        } finally {
            // Only intermediate images built here are disposed; the source image is kept even
            // when the first operation fails.
            if (scratchImage != image && scratchImage instanceof PlanarImage) {
                ((PlanarImage) scratchImage).dispose();
            }
            scratchImage = null;
        }
    }
    
    /**
     * Builds a new Rectangle2D on each call from the same bounds that getBounds returns directly.
     */
    public java.awt.geom.Rectangle2D getDestinationBounds() {
        return new java.awt.geom.Rectangle2D.Double(bounds.xmin, bounds.ymin, bounds.width(), bounds.height());
    }

	public DoubleRect getBounds() {
		return bounds;
	}

	/**
	 * Disposes the image only when it is a PlanarImage and drops the reference, so a later draw
	 * fails.
	 */
	public void dispose() {
        if (image instanceof PlanarImage) {
            ((PlanarImage)image).dispose();
        }
        image = null;		
	}
}
