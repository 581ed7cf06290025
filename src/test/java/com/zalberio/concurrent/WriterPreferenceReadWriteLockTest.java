package com.zalberio.concurrent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WriterPreferenceReadWriteLockTest
{
	/** The TAB provider's file locks: readers share, a writer waits for them and times out. */
	@Test
	public void writerWaitsForReadersAndNewReadersWaitForAWaitingWriter() throws Exception
	{
		final WriterPreferenceReadWriteLock lock = new WriterPreferenceReadWriteLock();
		assertTrue(lock.readLock().attempt(100));
		assertTrue(lock.readLock().attempt(100));
		// Two read holds are taken, so a write attempt times out after 50 ms and returns false.
		assertFalse(lock.writeLock().attempt(50));

		final boolean[] writerGot = new boolean[1];
		Thread writer = new Thread()
		{
			public void run()
			{
				try
				{
					writerGot[0] = lock.writeLock().attempt(5000);
				}
				catch (InterruptedException e)
				{
				}
			}
		};
		writer.start();
		// The sleep gives the writer time to start waiting. The check below relies on that timing.
		Thread.sleep(100);
		// a waiting writer keeps new readers out
		assertFalse(lock.readLock().attempt(50));

		// released from this thread, as feature sets release their read lock when done
		lock.readLock().release();
		lock.readLock().release();
		// The join is bounded, so a writer that never gets the lock cannot hang the test.
		writer.join(5000);
		assertTrue(writerGot[0]);
		lock.writeLock().release();
		// Once the writer releases, readers are admitted again.
		assertTrue(lock.readLock().attempt(100));
	}
}
