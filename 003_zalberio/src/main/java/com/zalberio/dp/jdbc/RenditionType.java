package com.zalberio.dp.jdbc;

/**   This class is a duplicate.  Use com.zalberio.dp.RenditionType */
public class RenditionType extends com.zalberio.dp.RenditionType {
  
  /**
   * Protected, so only this package and subclasses create instances; the int goes unchanged to
   * com.zalberio.dp.RenditionType.
   */
  protected RenditionType(int data) {
    super(data);
  }
}
