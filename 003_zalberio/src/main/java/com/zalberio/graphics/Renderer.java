package com.zalberio.graphics;

import com.zalberio.xmlprot.composer.ImageRequestComposer;

import java.util.TooManyListenersException;

import org.jdom.Element;

/**
 * Interface for all renderers.  This sets up the render
 * method, the render listener, and the interrupt routine for all renderers
 * to use.
 */
public interface Renderer
{
  public void render(Element mapImageRequest) throws Exception;

  public void render(ImageRequestComposer composer) throws Exception;

  /**
   * An implementation may accept only one listener and throw TooManyListenersException on a second
   * add.
   */
  public void addRenderListener(RenderListener l)
    throws TooManyListenersException;

  public void removeRenderListener(RenderListener l)
    throws TooManyListenersException;

  /**
   * May throw; AsyncRenderer catches and prints such exceptions.
   */
  public void interrupt() throws Exception;

  public String getImageType();
}
