package com.zalberio.graphics;

import java.util.EventListener;

/**
 * Listener for the progress of a Renderer.
 */
public interface RenderListener extends EventListener
{
  /**
   * Called when rendering begins.
   */
  public void begin(RenderEvent e);

  /**
   * Called periodically while rendering, about every getNotificationRate() milliseconds.
   */
  public void update(RenderEvent e);

  /**
   * Called when rendering has ended, normally or not.
   */
  public void end(RenderEvent e);

  /**
   * The interval between update calls, in milliseconds.
   */
  public int getNotificationRate();
}
