package com.zalberio.graphics;

/**
 * Interface for all clients that want to assert
 * some influence over the current rendering in progress.
 * Callback instances must execute relatively quickly.
 * 
 */
public interface  RendererCallback 
{
  
  /**
   * Called from the Renderer, at a (renderer specific) moment in stream
   * of rendering operations.
   * @exception Exception - if there is a problem
   */  
  public void execute() throws Exception;
}
