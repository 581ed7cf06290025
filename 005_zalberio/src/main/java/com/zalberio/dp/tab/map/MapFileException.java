package com.zalberio.dp.tab.map;

import java.io.IOException;

/**
 * Thrown when the contents of a .map file do not have the expected layout, for example a
 * block of an unexpected type or a geometry code that is not known.
 */
public class MapFileException extends IOException {

  /**
   * Because this extends IOException, callers that handle I/O failures also catch layout errors.
   */
  public MapFileException(String message) {
    super(message);
  }
}
