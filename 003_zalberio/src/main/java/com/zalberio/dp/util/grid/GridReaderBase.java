package com.zalberio.dp.util.grid;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Base for grid readers: produces the requested region of the grid as an ARGB image, one row at
 * a time from readRow. Subclasses set the region fields (see requestRect in the readers).
 */
public abstract class GridReaderBase implements ImageProducer
{
  /** first grid column and row of the requested region */
  protected int startColumn;
  protected int startRow;
  /** size of the region as requested */
  protected int requestedColumns;
  protected int requestedRows;
  /** size of the region that lies in the grid, and so is read */
  protected int readColumns;
  protected int readRows;
  /** buffer for the colors of one row */
  protected int[] rowColors;

  private Vector consumers = new Vector();

  /**
   * Reads readColumns cell values of one grid row from the given column and turns them into ARGB
   * colors.
   */
  protected abstract void readRow(int column, int row, int[] colors) throws Exception;

  /**
   * The whole image is produced within this call while the producer's lock is held. The consumer
   * is always removed at the end, so each registration gets one image, and a consumer that is
   * already being served is ignored.
   */
  public synchronized void addConsumer(ImageConsumer ic)
  {
    if (consumers.contains(ic))
      return;
    consumers.addElement(ic);
    try
    {
      ic.setDimensions(readColumns, readRows);
      ic.setProperties(new Hashtable());
      ic.setColorModel(ColorModel.getRGBdefault());
      ic.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES
          | ImageConsumer.SINGLEPASS | ImageConsumer.SINGLEFRAME);
      // The isConsumer check lets a consumer that calls removeConsumer from its own callbacks stop
      // production after the current row.
      for (int y = 0; y < readRows && isConsumer(ic); y++)
      {
        // rowColors must hold at least readColumns values; pixel row y is grid row startRow + y.
        readRow(startColumn, startRow + y, rowColors);
        ic.setPixels(0, y, readColumns, 1, ColorModel.getRGBdefault(), rowColors, 0, readColumns);
      }
      if (isConsumer(ic))
        ic.imageComplete(ImageConsumer.STATICIMAGEDONE);
    }
    catch (Exception e)
    {
      if (isConsumer(ic))
        ic.imageComplete(ImageConsumer.IMAGEERROR);
    }
    finally
    {
      removeConsumer(ic);
    }
  }

  public synchronized boolean isConsumer(ImageConsumer ic)
  {
    return consumers.contains(ic);
  }

  public synchronized void removeConsumer(ImageConsumer ic)
  {
    consumers.removeElement(ic);
  }

  public void startProduction(ImageConsumer ic)
  {
    addConsumer(ic);
  }

  /**
   * Rows are always sent top-down and left to right, so there is nothing to resend.
   */
  public void requestTopDownLeftRightResend(ImageConsumer ic)
  {
  }
}
