package com.zalberio.tab;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Shared log object so that
 * the tab package places its' messages
 * in a single log file
 */
public final class TABLog {

    /**
     * Loggers in this package share this name, so their messages go to one log.
     */
    private static final String LOG_NAME = "com.zalberio.tab";

    //
    // initialize the static log file singleton
    //
    private static final Log LOG = LogFactory.getLog(LOG_NAME);

    /**
     * Get the common log for the tab package
     * @return Log
     */
    public static final Log getLog() {
        return LOG;
    }

}
