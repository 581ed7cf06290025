package com.zalberio.mapj;

/**
 * Listener bookkeeping for theme lists; see {@link EventSupport}.
 */
public class ListenerSupport extends EventSupport
{
    /**
     * The source given here is what events fired through this support report.
     */
    public ListenerSupport(Object source)
    {
        super(source);
    }
}
