package com.zalberio.util;

/**
 * Used to listen to the behavior of objects that generate timed events.
 *
 */
public interface TimerListener {

    /** Indicates that the timer has ticked.
     */
    public void timerTicked(TimerEvent evt);

}
