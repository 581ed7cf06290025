package com.zalberio.xmlprot.composer;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jdom.DataConversionException;
import org.jdom.Element;
import org.jdom.JDOMException;

public class MapImageRequestLayers {
	private List layers = null;


	/**
	 * Sorts the layers so they are in reverse order of their level.  If the
	 * levels in the document are already numbered consecutively from 1, the
	 * list is simply reversed; otherwise it is sorted by level.
	 */
	public MapImageRequestLayers (Element requestLayersElement) {
		// JDOM returns a live list, so the reverse or sort below reorders the children in the
		// request document itself.
		layers = requestLayersElement.getChildren("MapImageRequestLayer");

		int lastLevel = 0;
		boolean orderedCorrectly = true;
		// The scan stops at the first level that breaks the 1, 2, 3... sequence.
		for (Iterator it = layers.iterator(); orderedCorrectly && it.hasNext();) {
			int currentLevel;
			Element currentElement = (Element) it.next();
			try {
				currentLevel = currentElement.getAttribute("Level").getIntValue();
				orderedCorrectly = currentLevel == (lastLevel + 1);
			} catch (DataConversionException e) {
				// A Level that is not an integer is rethrown as an unchecked ClassCastException.
				throw new ClassCastException(((JDOMException) e).getMessage());
			}
			lastLevel = currentLevel;
		}
		// Levels 1, 2, 3 become 3, 2, 1; an empty list counts as ordered.
		if (orderedCorrectly)
			Collections.reverse(layers);
		else
			Collections.sort(layers, new LevelComparator(false));
	}

	public Iterator iterator() {
		return layers.iterator();
	}

}
