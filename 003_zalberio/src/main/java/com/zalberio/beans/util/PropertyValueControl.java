package com.zalberio.beans.util;

import java.util.Properties;

/**
 * A control of a wizard page that keeps its own values in the page's properties, under keys
 * that start with the given key.
 */
public interface PropertyValueControl {
  /**
   * Both take the same key prefix under which the control's entries live.
   */
  void readValues(Properties props, String key);
  void writeValues(Properties props, String key);
}
