package com.zalberio.beans.tools;

import java.io.Serializable;

/**
 * Which layers the selection tools select in: every selectable layer (ALL), or only the first
 * layer, from the top, that has features in the selected area (FIRST).
 */
public class SelectionMode implements Serializable {

    public static final SelectionMode ALL = new SelectionMode(0);
    public static final SelectionMode FIRST = new SelectionMode(1);

    private int mode;

    public SelectionMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Equality goes by mode number, so new SelectionMode(1) and deserialized copies equal FIRST.
     */
    public boolean equals(Object o) {
        return (o instanceof SelectionMode) && ((SelectionMode) o).mode == mode;
    }

    public int hashCode() {
        return mode;
    }
}
