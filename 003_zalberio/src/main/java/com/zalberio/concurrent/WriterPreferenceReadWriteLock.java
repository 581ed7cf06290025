/*
 * Coordinates shared readers and one exclusive writer through this object's monitor. The
 * ReaderLock and WriterLock views both call the synchronized await and end methods, which keep the
 * reader count, writer flag and waiting-writer count. Acquire waits without limit, attempt waits
 * at most the given time, and release calls endRead or endWrite, which wake blocked threads.
 */
package com.zalberio.concurrent;

/**
 * A read-write lock that prefers writers: once a writer waits, new readers wait behind it.
 * The locks are not reentrant and may be released from any thread.
 */
public class WriterPreferenceReadWriteLock implements ReadWriteLock
{
	private int activeReaders;
	private boolean activeWriter;
	private int waitingWriters;

	private final Sync readerLock = new ReaderLock();
	private final Sync writerLock = new WriterLock();

	public Sync readLock()
	{
		return readerLock;
	}

	public Sync writeLock()
	{
		return writerLock;
	}

	private synchronized boolean startRead()
	{
		// Readers are refused while any writer is waiting, which is what makes new readers queue
		// behind a writer.
		if (activeWriter || waitingWriters > 0)
			return false;
		activeReaders++;
		return true;
	}

	private synchronized boolean startWrite()
	{
		if (activeWriter || activeReaders > 0)
			return false;
		activeWriter = true;
		return true;
	}

	private synchronized void endRead()
	{
		activeReaders--;
		// Only the last reader wakes the waiting threads, since a writer needs zero active
		// readers.
		if (activeReaders == 0)
			notifyAll();
	}

	private synchronized void endWrite()
	{
		activeWriter = false;
		notifyAll();
	}

	/**
	 * Waits until start succeeds, for at most msecs milliseconds (forever when msecs < 0).
	 */
	private synchronized boolean await(boolean write, long msecs) throws InterruptedException
	{
		if (Thread.interrupted())
			throw new InterruptedException();
		if (write ? startWrite() : startRead())
			return true;
		if (msecs == 0)
			return false;
		// For example, msecs 500 at time 1000 gives a deadline of 1500, and each wakeup then waits
		// only the time left.
		long deadline = System.currentTimeMillis() + msecs;
		if (write)
			waitingWriters++;
		try
		{
			for (;;)
			{
				if (msecs < 0)
				{
					wait();
				}
				else
				{
					long left = deadline - System.currentTimeMillis();
					if (left <= 0)
						return false;
					wait(left);
				}
				if (write)
				{
					if (!activeWriter && activeReaders == 0)
					{
						activeWriter = true;
						return true;
					}
				}
				else if (startRead())
				{
					return true;
				}
			}
		}
		finally
		{
			if (write)
			{
				waitingWriters--;
				// When a writer stops waiting, whether it got the lock or not, this wakes readers
				// that the waiting-writer count held back.
				if (!activeWriter || waitingWriters == 0)
					notifyAll();
			}
		}
	}

	private class ReaderLock implements Sync
	{
		public void acquire() throws InterruptedException
		{
			await(false, -1);
		}

		public boolean attempt(long msecs) throws InterruptedException
		{
			// A negative time becomes 0, which means one try with no waiting; only acquire passes
			// -1 for an unlimited wait.
			return await(false, Math.max(0, msecs));
		}

		public void release()
		{
			endRead();
		}
	}

	private class WriterLock implements Sync
	{
		public void acquire() throws InterruptedException
		{
			await(true, -1);
		}

		public boolean attempt(long msecs) throws InterruptedException
		{
			return await(true, Math.max(0, msecs));
		}

		public void release()
		{
			endWrite();
		}
	}
}
