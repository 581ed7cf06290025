/*
 * Yields the IDs 1 through count in ascending order, one per getNextId call; a count of zero or
 * less yields none.
 */
package com.zalberio.dp.tab.map;

import java.util.NoSuchElementException;

public class AllIDsIterator implements IDIterator {

  public AllIDsIterator(int count) {
    m_count = count;
    m_currentId = 1;
  }

  public boolean hasNext() {
    return m_currentId <= m_count;
  }

  public int getNextId() {
    if (!this.hasNext())
      throw new NoSuchElementException("No more IDs available.");

    // Returns the current ID and then advances it, so a count of 3 gives 1, 2, 3 and then hasNext
    // turns false.
    return m_currentId++;
  }

  private int m_count;
  private int m_currentId;
}
