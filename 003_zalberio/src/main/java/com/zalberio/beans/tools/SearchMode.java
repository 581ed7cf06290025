package com.zalberio.beans.tools;

import java.io.Serializable;

/**
 * Which layers the info tool searches: the layers visible at the current zoom, all layers, or
 * only the first visible layer that has a feature at the point.
 */
public class SearchMode implements Serializable {

    public static final SearchMode VISIBLE = new SearchMode(0);
    public static final SearchMode ALL = new SearchMode(1);
    public static final SearchMode FIRST_VISIBLE = new SearchMode(2);

    private int mode;

    public SearchMode(int mode) {
        this.mode = mode;
    }

    /**
     * Only the mode number is taken from the given mode.
     */
    public SearchMode(SearchMode searchMode) {
        this.mode = searchMode.mode;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Equality goes by mode number, not identity, so new SearchMode(1) and deserialized copies
     * still equal the constants.
     */
    public boolean equals(Object o) {
        return (o instanceof SearchMode) && ((SearchMode) o).mode == mode;
    }

    public int hashCode() {
        return mode;
    }
}
