/*
 * Contract for walking a sequence of int IDs: callers check hasNext before each getNextId.
 */
package com.zalberio.dp.tab.map;

public interface IDIterator {

  public boolean hasNext();

  public int     getNextId();

}
