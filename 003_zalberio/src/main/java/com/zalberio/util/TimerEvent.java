package com.zalberio.util;

import java.util.EventObject;

/**
 * The event a TimerThread sends its listener on each tick; the source is the TimerThread.
 */
public class TimerEvent extends EventObject
{
	public TimerEvent(TimerThread source)
	{
		// getSource() returns this TimerThread, typed as Object.
		super(source);
	}
}
