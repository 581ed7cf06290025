package com.zalberio.graphics;

import com.zalberio.util.DoubleRect;
import com.zalberio.xmlprot.composer.ImageRequestComposer;

import java.util.TooManyListenersException;

import org.jdom.Element;

/**
 * Wrapper for the renderer that renders on a background thread.  Allows rendering
 * to be interrupted easily.
 */
public class AsyncRenderer implements Renderer, Runnable 
{ 
  private Renderer m_renderer;

  private Element m_mapImageRequest;

  private Thread m_thread;

  private DoubleRect m_screenRect;

  public AsyncRenderer(Renderer renderer) {
    m_renderer = renderer;
  }

  public Renderer getRenderer()
  {
    return m_renderer;
  }

  public void setRenderer(Renderer r)
  {
    m_renderer = r;
  }

  public synchronized void addRenderListener(RenderListener renderListener) throws TooManyListenersException {
    m_renderer.addRenderListener(renderListener); 
  }

  public synchronized void removeRenderListener(RenderListener renderListener) throws TooManyListenersException {
    m_renderer.removeRenderListener(renderListener);
  }

  public synchronized void render(ImageRequestComposer mapImageRequest) throws Exception {
    render(mapImageRequest.build());
  }

  public synchronized void render(Element mapImageRequest) {
    // Interrupt renderer
    interrupt();
    m_screenRect = null;

    // Do async render by starting thread
    m_mapImageRequest = mapImageRequest;
    // A new thread per request; interrupt above has already joined the previous one, so two
    // renders never share the wrapped renderer.
    m_thread = new Thread(this);
    m_thread.start();
  }

  /**
   * Runs the the rendering in the background.
   */
  public void run() {
    // Only the thread started by render does the work; a direct call to run from any other thread
    // returns at once.
    if (Thread.currentThread() == m_thread) {
      try {
        m_renderer.render(m_mapImageRequest);
      } catch (Exception e) { e.printStackTrace(); }
    }
  }

  /**
   * Stops rendering in background and waits for the rendering thread to finish.
   */
  public synchronized void interrupt() {
    if (m_thread != null) { // If currently rendering
      try {
        m_renderer.interrupt();
      } catch (Exception e) { e.printStackTrace(); }
      try {
        // Waits for the background render to return, while holding this object's lock.
        m_thread.join();
      } catch (InterruptedException e) { return; }
      m_thread = null;
    }
  }

  /**
   * Will block until rendering is done
   */
  public synchronized void done() {
    if (m_thread != null) { // If currently rendering
      try {
        m_thread.join();
      } catch (InterruptedException e) { return; }
      m_thread = null;
    }
  }

  public synchronized String getImageType() {
    return m_renderer.getImageType();
  }

}
