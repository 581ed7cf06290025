/*
 * Creates one shared factory on first use, which tries the names in GRID_CLASSNAMES in order and
 * keeps the first class that loads. Each getNWGrid call then makes a new instance of that class
 * and casts it to Grid. Load failures are logged only at debug level.
 */
package com.zalberio.dp.util;

import com.zalberio.util.Logger;
import com.zalberio.rf.grid.Grid;

import org.apache.commons.logging.Log;

/**
 * Determines which version of the classes that has been loaded
 * can work with decibel grids.
 */
public final class GridHandlerFactory {
    private static final Log LOG = Logger.getLog("com.zalberio.dp.util.GridHandlerFactory");

    private static final String[] GRID_CLASSNAMES =
        {
            "com.brilelio.grid.NwSGridReader",
            "com.brilelio.grid.NwSGrid"
        };

    private static GridHandlerFactory m_factory;

    private Class m_gridClass;

    private GridHandlerFactory() {
        int count = GRID_CLASSNAMES.length;

        // The loop stops as soon as a class loads, so an earlier name takes priority over a later
        // one.
        for (int i = 0; i < count && m_gridClass == null; i++) {
            try {
                m_gridClass = Class.forName(GRID_CLASSNAMES[i]);
            }catch (Exception e) {
                if(LOG.isDebugEnabled()) {
                    LOG.debug("Unable to load Northwood Grid class: " + GRID_CLASSNAMES[i], e);
                }
            }
        }
    }

    public Grid getNWGrid() {
        if (m_gridClass == null) {
            LOG.error("No class found to read Northwood Grid files.");
        }
        // Any failure while instantiating or casting is rethrown wrapped in a RuntimeException.
        try {
            return (Grid) m_gridClass.newInstance();
        }catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static GridHandlerFactory instance() {
        // The factory, and so the class lookup, is created once on the first call and reused
        // afterwards.
        if (m_factory == null) {
            m_factory = new GridHandlerFactory();
        }
        return m_factory;
    }
}
