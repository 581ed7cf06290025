/*
 * Calls listener.timerTicked with a new TimerEvent after each sleep of interval milliseconds,
 * until stop or an interrupt ends run.
 */
package com.zalberio.util;

public class TimerThread implements Runnable
{

	private TimerListener listener;
	private int interval;
	/**
	 * Volatile, so run sees a stop made from another thread.
	 */
	private volatile boolean stopped;

	public TimerThread(TimerListener listener, int interval)
	{
		super();
		this.listener = listener;
		this.interval = interval;
	}

	public void stop()
	{
		stopped = true;
	}

	public void run()
	{
		try
		{
			while(true)
			{
				Thread.sleep(this.interval);
				// Checked after waking, so a stop during the sleep suppresses that tick.
				if(stopped)
				{
					return;
				}
				listener.timerTicked(new TimerEvent(this));
			}
		}
		catch(InterruptedException e)
		{
		}
	}

}
