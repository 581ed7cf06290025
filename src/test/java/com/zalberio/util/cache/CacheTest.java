/*
 * Stores an entry in CacheImpl under a file's path and checks that it is served back unchanged.
 * The entry goes stale once the file's modification time moves, and removing and clearing both
 * empty the cache.
 */
package com.zalberio.util.cache;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CacheTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Like the TAB reader cache entries: stale once the file changes. */
	private static class FileCachedObject extends AbstractCachedObject
	{
		private final File file;
		/**
		 * The modification time is captured when the entry is built; isStale compares the file's
		 * current time against it.
		 */
		private final long lastModified;

		FileCachedObject(File file, Object parsed)
		{
			super(parsed);
			this.file = file;
			this.lastModified = file.lastModified();
		}

		public boolean isStale()
		{
			return file.lastModified() != lastModified;
		}
	}

	/** TABFileGroup's reuse of a parsed file: the cached entry serves until the file changes. */
	@Test
	public void servesTheCachedEntryUntilItsFileChanges() throws Exception
	{
		Cache cache = new CacheImpl();
		File f = tmp.newFile("roads.tab");
		String parsed = "parsed roads";
		cache.addObject(f.getPath(), new FileCachedObject(f, parsed));

		FileCachedObject hit = (FileCachedObject)cache.getObject(f.getPath());
		assertSame(parsed, hit.getObject());
		assertFalse(hit.isStale());

		FileWriter w = new FileWriter(f);
		w.write("!table");
		w.close();
		// The time is set explicitly 2000 ms later, because the write alone may leave it unchanged
		// on file systems that keep coarse modification times.
		assertTrue(f.setLastModified(hit.lastModified + 2000));
		assertTrue(hit.isStale());

		cache.removeObject(f.getPath());
		assertNull(cache.getObject(f.getPath()));
		cache.addObject("a", "x");
		cache.clearCache();
		assertNull(cache.getObject("a"));
	}
}
