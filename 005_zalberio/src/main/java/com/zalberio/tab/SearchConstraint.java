package com.zalberio.tab;

import com.zalberio.tab.geom.AbstractGeometry;
import com.zalberio.util.IntRect;

/**
 * Contraint rules for reading records
 */
public final class SearchConstraint {

    /**
     * Interface to search constraint implentations. A
     * <code>Constraint</code> may be tested for the rectangle of a
     * feature or the feature itself.
     */
    private interface Constraint {

        /**
         * Tests a feature to see if it should be included in the
         * record set.
         * @param searchRect
         * @param geomRect
         * @return boolean
         */
        public boolean test(IntRect searchRect, IntRect geomRect);

        /**
         * Tests a feature to see if it should be included in the
         * record set.
         * @param searchRect
         * @param geom
         * @return boolean
         */
        public boolean test(IntRect searchRect, AbstractGeometry geom);
    }

    /**
     * Tests to see if whole geometry falls within query window
     */
    private static class WithinConstraint implements Constraint {

        /**
         * The argument order matters: the result is searchRect.within(geomRect).
         */
        public boolean test(IntRect searchRect, IntRect geomRect) {
            return searchRect.within(geomRect);
        }

        public boolean test(IntRect searchRect, AbstractGeometry geom) {
            return test(searchRect, geom.getInternalBounds());
        }

    }

    /**
     * Tests to see if part of geometry falls within query window
     */
    private static class IntersectConstraint implements Constraint {

        public boolean test(IntRect searchRect, IntRect geomRect) {
            return searchRect.intersects(geomRect);
        }

        public boolean test(IntRect searchRect, AbstractGeometry geom) {
            return test(searchRect, geom.getInternalBounds());
        }
    }

    /**
     * Tests to see if point falls with query window.
     */
    private static class ContainsConstraint implements Constraint {

        /**
         * For a rectangle this uses the looser intersects test; the exact contains test is only
         * applied to the geometry.
         */
        public boolean test(IntRect searchRect, IntRect geomRect) {
            return searchRect.intersects(geomRect);
        }

        public boolean test(IntRect searchRect, AbstractGeometry geom) {
            // Only a geometry whose whole bounds lie inside searchRect passes, which a point
            // inside the window always does.
            return searchRect.contains(geom.getInternalBounds());
        }
    }

    /**
     * Stateless shared instances; each public constant wraps one.
     */
    private static final Constraint SEARCH_WITHIN    = new WithinConstraint();
    private static final Constraint SEARCH_INTERSECT = new IntersectConstraint();
    private static final Constraint SEARCH_CONTAINS  = new ContainsConstraint();

    /**
     * Features must completely fall within query window to be returned.
     */
    public static final SearchConstraint WITHIN = new SearchConstraint(SEARCH_WITHIN);

    /**
     * Features need only intersect query window to be returned.
     */
    public static final SearchConstraint INTERSECT = new SearchConstraint(SEARCH_INTERSECT);

    /**
     * Features must be contained by the query window to be returned. 
     * This will always return point objects that fall within query
     * window.
     */
    public static final SearchConstraint CONTAINS = new SearchConstraint(SEARCH_CONTAINS);


    private Constraint m_constraint = null;

    /**
     * Default constructor
     */
    private SearchConstraint() {
    }

    /**
     * Constructor
     * @param constraint Constraint implementation
     */
    private SearchConstraint(Constraint constraint) {
        m_constraint = constraint;
    }

    /**
     * Tests a feature to see if it should be included in the record set
     * @param searchRect
     * @param rect
     * @return boolean
     */
    public boolean test(IntRect searchRect, IntRect rect) {
        return m_constraint.test(searchRect, rect);
    }

    /**
     * Tests a feature to see if it should be included in the record set
     * @param searchRect
     * @param geom
     * @return boolean
     */
    public boolean test(IntRect searchRect, AbstractGeometry geom) {
        return m_constraint.test(searchRect, geom);
    }

    /**
     * Get class name of constraint impl.
     * @return String
     */
    public String toString() {
        return m_constraint.getClass().getName();
    }
}
