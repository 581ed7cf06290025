package com.zalberio.dp.tab;

import com.zalberio.concurrent.ConcurrentHashMap;
import com.zalberio.dp.TableInfo;

import java.io.File;
import java.util.Map;

/**
 * Caches TableInfo objects based on files
 *
 */
public final class TABTableInfoCache
{
	/**
	 * Keyed by File, so two different paths to the same file are cached separately.
	 */
	private static final Map CACHE = new ConcurrentHashMap();

	// Dont allow anyone to instantiate this
	private TABTableInfoCache()
	{
	}

	/**
	 * Gets the cached TableInfo for the specified file.  This method also
	 * checks that the TAB has not been modified since it was last cached.
	 *
	 * @param file the TAB file to use.
	 *
	 * @return the TableInfo or null;
	 */
	public static TableInfo get( File file )
	{
		CachedObject cObj = ( CachedObject ) CACHE.get( file );

		// not in the cache
		if( cObj == null )
		{
			return null;
		}

		// A stale entry is removed before returning null so the caller rebuilds it and later
		// lookups do not repeat the check.
		if( cObj.isStale() )
		{
			// remove if it is stale;
			remove( file );
			return null;
		}
		else
		{
			// Otherwise just return the stored object
			return cObj.get();
		}
	}

	/**
	 * Clears out the cache
	 */
	public static void clear()
	{
		CACHE.clear();
	}

	/**
	 * Remove the reference for a TAB file
	 *
	 * @param file the tab file
	 */
	public static void remove( File file )
	{
		CACHE.remove( file );
	}

	/**
	 * Puts a TableInfo in the cache
	 *
	 * @param file the tab file
	 * @param tableInfo the tableInfo
	 */
	public static void put( File file, TableInfo tableInfo )
	{
		// The modification time is read when putting, not when the TableInfo was built, so an edit
		// made in between is missed.
		CACHE.put( file, new CachedObject( file, tableInfo ) );
	}

	/**
	 * Inner class storing the object
	 *
	 */
	private static class CachedObject
	{
		private File m_tabFile;
		private TableInfo m_tableInfo;
		private long m_lastModified;

		public CachedObject( File file, TableInfo tableInfo )
		{
			m_tabFile = file;
			m_tableInfo = tableInfo;
			m_lastModified = file.lastModified();
		}

		/**
		 * Checks whether the cached TableInfo is stale --- i.e., if the underlying
		 * TAB file has changed since the TableInfo was cached.
		 *
		 */
		public boolean isStale()
		{
			// Any difference from the recorded time, including 0 for a missing file, marks the
			// entry stale.
			return ( m_tabFile.lastModified() != m_lastModified );
		}

		public TableInfo get()
		{
			return m_tableInfo;
		}
	}

}
