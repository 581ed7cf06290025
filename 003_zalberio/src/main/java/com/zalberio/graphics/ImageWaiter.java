package com.zalberio.graphics;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;

/**
 * Waits until an image produced asynchronously by a Toolkit is fully loaded.
 */
public class ImageWaiter implements ImageObserver
{
  private final Toolkit toolkit;

  public ImageWaiter(Toolkit toolkit)
  {
    this.toolkit = toolkit;
  }

  /**
   * Starts loading the image if needed and blocks until it is complete.
   * @param img the image
   * @return true if the image loaded completely, false if loading failed or was aborted
   */
  public synchronized boolean waitForImage(Image img)
  {
    // prepareImage returns true when the image is already complete, so no wait is needed. Passing
    // this as the observer makes later imageUpdate calls wake the loop below.
    if (toolkit.prepareImage(img, -1, -1, this))
      return true;
    while (true)
    {
      int status = toolkit.checkImage(img, -1, -1, this);
      if ((status & (ALLBITS | FRAMEBITS)) != 0)
        return true;
      if ((status & (ERROR | ABORT)) != 0)
        return false;
      try
      {
        // The timed wait re-polls checkImage every 100 ms even if no update arrives to call
        // notifyAll.
        wait(100);
      }
      catch (InterruptedException e)
      {
        // Restores the interrupt flag for the caller; an interrupted wait counts as a failed load.
        Thread.currentThread().interrupt();
        return false;
      }
    }
  }

  public synchronized boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height)
  {
    notifyAll();
    // Watching stops at ALLBITS, not FRAMEBITS: a producer may send a frame before the whole image,
    // and an image left with no watcher while it is still produced is aborted and its pixels dropped.
    return (infoflags & (ALLBITS | ERROR | ABORT)) == 0;
  }
}
