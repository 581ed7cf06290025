/*
 * Produces a grid image for the AWT image pipeline by pushing every row to a consumer as soon as
 * it is added, rather than on later requests. Subclasses set the origin, the sizes and the
 * m_pixels row buffer, and fill one row at a time in fillBuffer, while this class handles consumer
 * bookkeeping, the setup calls and the per-row hand-off. dispose runs after each delivery attempt,
 * whether it ends normally or by an exception.
 */
package com.zalberio.dp.util.grid;

import com.zalberio.dp.Attribute;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.util.Hashtable;
import java.util.Vector;

public abstract class GridImageProducer implements ImageProducer
{
    //----------------------------------------------------------------------
    //--- Member variables
    //----------------------------------------------------------------------
    private         static final  boolean   m_debug = false;    // false
    private         long                    m_timer;            // profiling

    private         Vector                  m_consumers         = new Vector();
    private         Hashtable               m_properties        = new Hashtable();
    private         ColorModel              m_colorModel        = ColorModel.getRGBdefault();

    protected       int[]                   m_pixels;
    protected       int                     m_x;
    protected       int                     m_y;
    protected       int                     m_requestedWidth;
    protected       int                     m_requestedHeight;
    protected       int                     m_returnedWidth;
    protected       int                     m_returnedHeight;

    //----------------------------------------------------------------------
    //--- Methods (abstract)
    //----------------------------------------------------------------------
    protected abstract void fillBuffer (int tileX, int tileY, int[] pixels) throws Exception;
    public abstract Attribute getCellValue (int row, int col) throws Exception;
    protected abstract void dispose();

    //----------------------------------------------------------------------
    //--- Methods (public)
    //----------------------------------------------------------------------
    public synchronized void addConsumer (ImageConsumer ic)
    {
        // Adding the same consumer twice returns at once, so it gets no second delivery.
        if ( m_consumers.contains (ic) ) return;

        m_consumers.addElement (ic);

        try
        {
            // The whole delivery runs inside this synchronized method, holding the producer's lock
            // until the last row is sent.
            initConsumer (ic);
            sendPixels (ic, m_x, m_y, m_requestedWidth, m_requestedHeight);

            if ( isConsumer(ic) ) ic.imageComplete (ImageConsumer.STATICIMAGEDONE);
            if ( isConsumer(ic) ) ic.imageComplete (ImageConsumer.IMAGEERROR);
            if ( isConsumer(ic) ) removeConsumer(ic);
        }
        catch (Exception ex)
        {
            if ( isConsumer(ic) ) ic.imageComplete (ImageConsumer.IMAGEERROR);
        }
        finally
        {
            dispose();
        }
    }

    public synchronized boolean isConsumer (ImageConsumer ic)
    {
        return m_consumers.contains (ic);
    }

    public synchronized void removeConsumer (ImageConsumer ic)
    {
        m_consumers.removeElement (ic);
    }

    /**
     * Does the same full delivery as addConsumer.
     */
    public void startProduction (ImageConsumer ic)
    {
        addConsumer (ic);
    }

    public void requestTopDownLeftRightResend (ImageConsumer ic)
    {
    }

    //----------------------------------------------------------------------
    //--- Methods (private)
    //----------------------------------------------------------------------
    private void initConsumer (ImageConsumer ic)
    {
        // Each step checks membership again because a consumer may remove itself from inside an
        // earlier callback; once removed, it gets no further calls.
        if ( isConsumer(ic) )
        {
            //dimensions
            ic.setDimensions (m_returnedWidth, m_returnedHeight);
        }

        if ( isConsumer(ic) )
        {
            //properties
            ic.setProperties (m_properties);
        }

        if ( isConsumer(ic) )
        {
            //colormodel
            ic.setColorModel (m_colorModel);
        }

        if ( isConsumer(ic) )
        {
            //hints
            ic.setHints   (ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES | ImageConsumer.SINGLEPASS | ImageConsumer.SINGLEFRAME);
        }
    }

    private void sendPixels (ImageConsumer ic, int tileX, int tileY, int width, int height) throws Exception
    {
        if ( isConsumer(ic) )
        {
            // Rows are sent top to bottom as single complete scanlines, matching the hints set in
            // initConsumer; for a 256 by 128 result this is 128 fillBuffer calls, each passing 256
            // pixels of row i.
            for (int i=0; i < m_returnedHeight; i++)
            {
                fillBuffer (tileX, tileY+i, m_pixels);
                // m_pixels must hold at least m_returnedWidth values, which the default RGB colour
                // model reads as packed ARGB ints.
                ic.setPixels (0, i, m_returnedWidth, 1, m_colorModel, m_pixels, 0, m_returnedWidth);
            }
        }
    }

} // GridImageProducer
