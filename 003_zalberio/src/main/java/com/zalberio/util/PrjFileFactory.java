package com.zalberio.util;

/**
 * Gives the program's one ProjectionLoader, which reads the projection file
 * (mapinfow.prj) in the background once.
 */
public final class PrjFileFactory
{
	private static ProjectionLoader s_loader;

	private PrjFileFactory()
	{
	}

	/**
	 * Starts loading the projection file, the first time.
	 * @param wait true to wait until the file is read
	 * @return the loader
	 */
	public static ProjectionLoader createMIPrjFile(boolean wait)
	{
		ProjectionLoader loader;
		synchronized (PrjFileFactory.class)
		{
			// Creation and start happen under the class lock, so concurrent first calls start only
			// one loader.
			if (s_loader == null)
			{
				s_loader = new ProjectionLoader();
				s_loader.start();
			}
			loader = s_loader;
		}
		if (wait)
		{
			try
			{
				// The wait happens outside the lock, so other callers are not held up. An
				// interrupt restores the flag and returns the loader, possibly unfinished.
				loader.join();
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
		return loader;
	}
}
