/*
 * Wraps a native ECW decoding library, loaded once when the class is initialized, behind
 * synchronized Java methods. Each public method ending in an underscore calls the private native
 * method of the same stem while holding the reader's lock, so calls on one reader never overlap.
 * Callers in this package call initialize_ with a file path before any other method. readTile
 * decodes one rectangle into packed int pixels and wraps them as a BufferedImage.
 */
package com.zalberio.dp.ecw;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.util.Hashtable;

class ECWImageReader
{
    /**
     * If the ecw_reader library cannot be found on java.library.path, class initialization fails
     * with UnsatisfiedLinkError on first use.
     */
    static
    {
        System.loadLibrary("ecw_reader");
    }
    
    /**
     * Each native method reports failure as ECWException, and the wrappers pass it on unchanged.
     */
    private native void initialize(String fileName) throws ECWException;
    
    private native int getWidth() throws ECWException;
    
    private native int getHeight() throws ECWException;
    
    private native double getXOrigin() throws ECWException;
    
    private native double getYOrigin() throws ECWException;
    
    private native double getXResolution() throws ECWException;
    
    private native double getYResolution() throws ECWException;
    
    private native String getDatum() throws ECWException;
    
    private native String getProjection() throws ECWException;
    
    private native int getEPSGCode() throws ECWException;
    
    private native int decodeECWToMemory(int PixBuffer[]) throws ECWException;
    
    private native int decodeECWTileToMemory(int x, int y, int w, int h, double magFactor, int PixBuffer[]) throws ECWException;
    
    private native int getFileBufferSize() throws ECWException;

    public synchronized void initialize_(String fileName)
        throws ECWException
    {
        initialize(fileName);
    }

    public synchronized int getWidth_()
        throws ECWException
    {
        return getWidth();
    }

    public synchronized int getHeight_()
        throws ECWException
    {
        return getHeight();
    }

    public synchronized double getXOrigin_()
        throws ECWException
    {
        return getXOrigin();
    }

    public synchronized double getYOrigin_()
        throws ECWException
    {
        return getYOrigin();
    }

    public synchronized double getXResolution_()
        throws ECWException
    {
        return getXResolution();
    }

    public synchronized double getYResolution_()
        throws ECWException
    {
        return getYResolution();
    }

    public synchronized String getDatum_()
        throws ECWException
    {
        return getDatum();
    }

    public synchronized String getProjection_()
        throws ECWException
    {
        return getProjection();
    }

    public synchronized int getEPSGCode_()
        throws ECWException
    {
        return getEPSGCode();
    }
    
    public synchronized BufferedImage readTile(int imageNumber, int tileX, int tileY, int w, int h, double magFactor)
        throws ECWException
    {
        int kImageWidth = w;
        int kImageHeight = h;
        DataBufferInt dataBuffer = null;
        // One packed int per output pixel, w*h in all; the native call fills it in place.
        int pixels[] = new int[kImageWidth * kImageHeight];
        
        // Tile indices are multiplied by 256, the same tile edge MIRasterECW uses, to give the
        // origin passed to the decoder.
        int m = decodeECWTileToMemory(tileX * 256, tileY * 256, w, h, magFactor, pixels);

        dataBuffer = new DataBufferInt(pixels, kImageWidth);
	
	// The masks put red in the low byte, green in the next byte and blue in the third; they must
	// match the color model below or the channels are misread.
	SinglePixelPackedSampleModel sample_model = new SinglePixelPackedSampleModel(DataBuffer.TYPE_INT, kImageWidth, kImageHeight, new int[] { 255, 65280, 0xff0000 });
        
        DirectColorModel color_model = new DirectColorModel(24, 255, 65280, 0xff0000);
        
        WritableRaster wr = Raster.createWritableRaster(sample_model, dataBuffer, new Point(0,0));

        return new BufferedImage(color_model, wr, true, new Hashtable());
    }
}
