package com.zalberio.beans.vmapj;

import java.io.Serializable;

/**
 * Where a VisualMapJ gets its map image: a null URL renders locally, otherwise the map is asked
 * from the server at the URL in the given MIME type.
 */
public class RendererParams implements Serializable {

  private String url;
  private String mime;

  public RendererParams() {
    // By default the map renders locally, and a server, once a URL is set, is asked for GIF
    // images.
    this(null, "image/gif");
  }

  public RendererParams(String url, String mime) {
    this.url = url;
    this.mime = mime;
  }

  public String getURL() {
    return url;
  }

  public void setURL(String url) {
    this.url = url;
  }

  public String getMime() {
    return mime;
  }

  public void setMime(String mime) {
    this.mime = mime;
  }
}
