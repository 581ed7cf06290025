/*
 * Filters a stream of themes or label themes by whether they are enabled and whether a map scale
 * falls inside their zoom range. hasNext pulls items from the wrapped iterator until one matches
 * and holds it in nextMatch, and next hands that item back. Each hasNext call clears the held
 * match and consumes more source items, so callers must alternate hasNext and next.
 */
package com.zalberio.xmlprot.composer;

import com.zalberio.labeltheme.LabelTheme;
import com.zalberio.theme.Theme;
import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** 
 * Iterator Filter implementation for filtering elements based on
 * distance settings.  It accepts an iterator and a scale.  It only
 * returns enabled elements, and of those only the ones whose zoom range,
 * when one is defined, contains the scale.
 */
public class DistanceFilterIterator implements Iterator {
	private Iterator iterator;
	private Object nextMatch = null;
	private double scale;
	private LinearUnit unit;
  
  /**
   * Selects the cast in hasNext: true reads each item as a Theme, false as a LabelTheme, and an
   * item of the other type fails with ClassCastException.
   */
  private boolean useThemes;

	public DistanceFilterIterator (Iterator iterator, 
                                 double scale, 
                                 LinearUnit unit, 
                                 boolean useThemes) {
		this.scale = scale;
		this.unit = unit;
		this.useThemes = useThemes;
		this.iterator = iterator;
	}

	public boolean hasNext() {
		nextMatch = null;
		Object next = null;
    boolean matches = false;

    Distance min = null, max = null;
    double minDistance = 0, 
           maxDistance = 0;
    
    boolean enabled = false,
            distanceDefined = false;
    
    while (iterator.hasNext()) {

      if (useThemes) {
        next = iterator.next();

        enabled = ((Theme) next).isEnabled();

        distanceDefined = ((Theme) next).isZoom();
        if (distanceDefined) {
          
          min = ((Theme) next).getZoomMin();
          // A zoom flag with a missing minimum or maximum is treated as having no range, so such
          // an item passes at any scale.
          if (min == null) 
            distanceDefined = false;
          else 
            minDistance = min.getScalarValue(unit);
            
          max = ((Theme) next).getZoomMax();
          if (max == null) 
            distanceDefined = false;
          else 
            maxDistance = max.getScalarValue(unit);
        }

      }
      else {
        next = iterator.next();

        enabled = ((LabelTheme) next).isEnabled();

        distanceDefined = ((LabelTheme) next).isZoom();
        if (distanceDefined) {

          min = ((LabelTheme) next).getZoomMin();
          if (min == null) 
            distanceDefined = false;
          else 
            minDistance = min.getScalarValue(unit);

          max = ((LabelTheme) next).getZoomMax();
          if (max == null) 
            distanceDefined = false;
          else 
            maxDistance = max.getScalarValue(unit);
        }
      }
      
      // Bounds are inclusive and in the given unit: with min 1000, max 5000 and scale 3000 the
      // item matches, while scale 6000 rejects it and the loop reads on.
      matches = (enabled && 
                  (!distanceDefined || 
                   (distanceDefined && minDistance <= scale &&
                    scale <= maxDistance) 
                  )
                );
      
      if (matches) {
        nextMatch = next;
        break;
      }
    }

    return matches;
  }

	public Object next() {
    // The held match is not cleared here, so a second next without a hasNext in between returns
    // the same item.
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
