/*
 * Yields the given array's IDs in stored order, duplicates included, and throws
 * NoSuchElementException once they run out.
 */
package com.zalberio.dp.tab.map;

import java.util.NoSuchElementException;

public class IDArrayIterator implements IDIterator {

  public IDArrayIterator(int[] ids) {
    // The array reference is kept as given, so the caller's later writes to it show up in the IDs
    // not yet read.
    m_ids = ids;
    m_index = 0;
  }

  public boolean hasNext() {
    return m_index < m_ids.length;
  }

  public int getNextId() {
    if (!this.hasNext())
      throw new NoSuchElementException("No more IDs available.");

    return m_ids[m_index++];
  }

  private int[] m_ids;
  private int m_index;
}
