package com.zalberio.dp.util.grid;

import com.zalberio.dp.Attribute;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.util.Hashtable;
import java.util.Vector;

/**
 * class ImageProducer designed for grid data types.
 */
public abstract class GridImageProducer implements ImageProducer
{
  /**
   * Consumers in order of addition; membership is rechecked before every callback because a
   * consumer may remove itself during delivery.
   */
  private Vector consumers            = new Vector();
  protected int  width, height, originX, originY, regionWidth, regionHeight;
  private ColorModel    colorModel    = ColorModel.getRGBdefault();
  private Hashtable     properties    = new Hashtable();
  private static final boolean debugEnabled = false;
  private long          changeId;
  protected int[]       pixels;

  /**
   * Adds an <code>ImageConsumer</code> to the list of consumers interested
   * in data for this image, and immediately starts delivery of the image data
   * through the <code>ImageConsumer</code> interface.
   * 
   * @param ic the <code>ImageConsumer</code> to be added.
   * @see ImageConsumer
   */
  public synchronized void addConsumer(ImageConsumer ic)
  {
    // A consumer that is already registered is ignored, so no data is sent to it twice.
    if (consumers.contains(ic))
      return;
    consumers.addElement(ic);
    try
    {
      sendHeaderInfo(ic);
      // The whole image is produced synchronously on the calling thread, while this producer's
      // lock is held.
      sendPixels(ic, originX, originY, regionWidth, regionHeight);
      if (isConsumer(ic))
      {
        ic.imageComplete(ImageConsumer.STATICIMAGEDONE);
        // A consumer that is still registered after the image is complete is sent IMAGEERROR and
        // dropped, so no consumer stays registered after a pass.
        if (isConsumer(ic))
        {
          ic.imageComplete(ImageConsumer.IMAGEERROR);
          removeConsumer(ic);
        }
      }
    } 
    catch (Exception except)
    {
      // Exceptions from production are not passed on to the caller; the consumer only sees
      // IMAGEERROR.
      if (isConsumer(ic))
      {
        ic.imageComplete(ImageConsumer.IMAGEERROR);
      }
      removeConsumer(ic);
      return;
    }
    finally
    {
      // Runs after every pass, whether it succeeded or failed.
      endProduction();
    }
  }

  /**
   * Determines whether a specified <code>ImageConsumer</code> has been added
   * as a consumer in the list of consumers interested in data for this image.
   * 
   * @param ic the specified <code>ImageConsumer</code>
   * @return <code>true</code> if the specified <code>ImageConsumer</code>
   *         is in the list of consumers for this image; <code>false</code>
   *         if it is not.
   * @see ImageConsumer
   */
  public synchronized boolean isConsumer(ImageConsumer ic)
  {
    return (consumers.contains(ic));
  }

  /**
   * Removes an <code>ImageConsumer</code> object from the list of consumers
   * interested in data for this image.
   * 
   * @param ic the <code>ImageConsumer</code> to be removed.
   * @see ImageConsumer
   */
  public synchronized void removeConsumer(ImageConsumer ic)
  {
    consumers.removeElement(ic);
  }

  /**
   * Adds an <code>ImageConsumer</code> to the list of consumers interested
   * in data for this image, and starts delivery of the image data through the
   * <code>ImageConsumer</code> interface. Calls the method addConsumer to
   * add the consumer specified by the argument to the list of interested
   * consumers, and initiates production.
   * 
   * @param ic the <code>ImageConsumer</code> to be added.
   * @see ImageConsumer
   */
  public void startProduction(ImageConsumer ic)
  {
    addConsumer(ic);
  }


  /**
   * Resending is not supported; this does nothing.
   * 
   * @param ic the<code>ImageConsumer</code> asking for the resend.
   * @see ImageConsumer
   */
  public void requestTopDownLeftRightResend(ImageConsumer ic)
  {
  }

  /**
   * Called after each production pass has finished.
   */
  protected abstract void endProduction();

  /**
   * Fills <code>rgb</code> with the pixels of one row, starting at the given
   * column and row.
   */
  protected abstract void fillRow(int x0, int y0, int[] rgb) throws Exception;

  /**
   * @param col1 column of the cell
   * @param row1 row of the cell
   * @return gridcell value
   * @throws Exception if exception occurs
   */
  public abstract Attribute getCellValue(int col1, int row1) throws Exception;

  /**
   * Sends dimensions, properties, color model and hints to the consumer.
   * 
   * @param ic the consumer
   * @see ImageConsumer
   */

  private void sendHeaderInfo(ImageConsumer ic)
  {
    if (isConsumer(ic))
      ic.setDimensions(width, height);
    if (isConsumer(ic))
      ic.setProperties(properties);

    if (isConsumer(ic))
      ic.setColorModel(colorModel);

    // These hints promise whole rows, top to bottom, in one pass, which is how sendPixels delivers
    // them.
    if (isConsumer(ic))
      ic.setHints((ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES 
          | ImageConsumer.SINGLEPASS | ImageConsumer.SINGLEFRAME));
  }

  /**
   * send pixels, one row at a time, for the full image width and height
   * 
   * @param ic the consumer
   * @param x0 first column
   * @param y0 first row
   * @param w region width
   * @param h region height
   * @throws Exception if exception occurs
   */
  private void sendPixels(ImageConsumer ic, int x0, int y0, int w, int h)
      throws Exception
  {
    if (!isConsumer(ic))
    {
      return;
    }

    // pixels is reused for every row, so it must hold at least width entries before production
    // starts.
    for (int y = 0; y < height; y++)
    {
      fillRow(x0, y0 + y, pixels);
      ic.setPixels(0, y, width, 1, colorModel, pixels, 0, width);
    }
  }

}
