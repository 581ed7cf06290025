package com.zalberio.xmlprot.composer;

import com.zalberio.unit.Distance;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.jdom.Element;

/**
 * An implementation of Iterator which will only return the elements
 * in a List which are visible within a given distance.  Visibility is
 * read from a child element called "VisibilityConstraints"; elements
 * without that child are always returned.
 */
public class VisibleElementIterator implements Iterator {

	private List elements;
	private Distance distance;
	private Iterator elementIterator;
	private Element nextElement;

	/**
	 * Blocks construction without a list and distance.
	 */
	private VisibleElementIterator () {}

	/**
	 * Constructs a VisibleElementIterator using the given List of elements
	 * and distance.
	 * @param elements a List of JDOM Element instances.
	 * @param distance The distance for which to return visible elements.
	 */
	public VisibleElementIterator(List elements, Distance distance) {
		this.elements = elements;
		this.distance = distance;
		this.elementIterator = elements.iterator();
		// Looks one element ahead, so hasNext only checks the stored element and can be called any
		// number of times.
		advance();
	}

	/**
	 * @see java.util.Iterator#hasNext()
	 */
	public boolean hasNext() {
		return this.nextElement != null;
	}

	/**
	 * @see java.util.Iterator#next()
	 */
	public Object next() {
		if (nextElement == null)
			throw new NoSuchElementException("No more visible elements found.");
		Element result = nextElement;
		// Advances before returning so hasNext already reflects what is left.
		advance();
		return result;
	}

	/**
	 * This method is not yet implemented.
	 * @see java.util.Iterator#remove()
	 */
	public void remove() {
		throw new UnsupportedOperationException("Method remove() not yet implemented.");
	}

	/**
	 * Moves to the next visible element, or to null if none is left.
	 */
	private void advance() {
		nextElement = null;
		// Stops at the first visible element; nextElement stays null when the list is exhausted.
		while (nextElement == null  && elementIterator.hasNext()) {
			Element element = (Element) elementIterator.next();
			Element visibilityConstraints = element.getChild("VisibilityConstraints");
			// Elements without constraints are visible at every distance.
			if (visibilityConstraints == null)
				nextElement = element;
			else {
				if (LabelXMLHelper.getVisibilityInfo(visibilityConstraints).isVisible(distance)) {
					nextElement = element;
				}
			}
		}
	}
}
