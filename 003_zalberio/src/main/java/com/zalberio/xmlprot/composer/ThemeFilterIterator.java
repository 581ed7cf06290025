/*
 * Passes through items from a wrapped iterator, dropping SelectionTheme items when filtering is on
 * and they are excluded, and records whether an included SelectionTheme was seen. hasNext finds
 * and holds the next match and next returns it, so the two calls must alternate.
 */
package com.zalberio.xmlprot.composer;

import com.zalberio.theme.SelectionTheme;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class ThemeFilterIterator implements Iterator {
  private Iterator iterator;
  private boolean applyFilter;
  private boolean primaryKeyNeeded = false;
  private boolean includeSelectionThemes;
  private Object nextMatch = null;
  
  public ThemeFilterIterator (Iterator iterator, boolean includeSelectionThemes, boolean applyFilter) {
    this.includeSelectionThemes = includeSelectionThemes;
    this.applyFilter = applyFilter;
    this.iterator = iterator;
  }
  
  public boolean hasNext() {
    nextMatch = null;
    Object next = null;
    boolean matches = false;
    
    while (iterator.hasNext()) {
           
      if (applyFilter) {
        next = iterator.next();

				boolean selectionThemeItem = next instanceof SelectionTheme;
  
				// The flag latches once true and reflects only items consumed so far, so
				// needsPrimaryKey is complete only after iteration ends; it stays false when
				// applyFilter is off.
				if (!primaryKeyNeeded)
					primaryKeyNeeded = selectionThemeItem && includeSelectionThemes;
  
				matches = (includeSelectionThemes) || (!selectionThemeItem);
      }
      else {
        // without filtering every element is returned
        next = iterator.next();
        matches = true;
      }

      if (matches) {
        nextMatch = next;
        break;
      }
    }

    return matches;
  }
  
  public boolean needsPrimaryKey() {
    return primaryKeyNeeded;
  }
  
  public Object next() {
    if (nextMatch != null)
      return nextMatch;

    this.hasNext();
    if (nextMatch != null)
      return nextMatch;
    throw new NoSuchElementException();
  }
  
  public void remove() {
    throw new UnsupportedOperationException();
  }

  
}
