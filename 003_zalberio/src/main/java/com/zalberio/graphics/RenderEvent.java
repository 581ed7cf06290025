package com.zalberio.graphics;

import java.util.EventObject;

/**
 * Event sent by a Renderer to its RenderListener when rendering begins, while it progresses
 * and when it ends. The end event tells whether the rendering was interrupted and whether an
 * error occurred.
 */
public class RenderEvent extends EventObject
{
  private final boolean m_interrupted;
  private final boolean m_error;

  /**
   * Event for the beginning or the progress of a rendering.
   * @param source the renderer
   */
  public RenderEvent(Object source)
  {
    // Begin and update events always report neither interruption nor error.
    this(source, false, false);
  }

  /**
   * Event for the end of a rendering.
   * @param source the renderer
   * @param interrupted true if the rendering was interrupted
   * @param error true if an error occurred while rendering
   */
  public RenderEvent(Object source, boolean interrupted, boolean error)
  {
    // EventObject rejects a null source with IllegalArgumentException.
    super(source);
    m_interrupted = interrupted;
    m_error = error;
  }

  public boolean isInterrupted()
  {
    return m_interrupted;
  }

  public boolean isError()
  {
    return m_error;
  }
}
