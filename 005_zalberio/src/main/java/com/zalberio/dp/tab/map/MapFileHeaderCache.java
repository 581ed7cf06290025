/*
 * Keeps parsed MapFileHeader objects in a static synchronized map keyed by File, so a header can
 * be looked up without rereading the file. Each entry stores the file's modification time from
 * when it was added. get drops and misses any entry whose file time has since changed.
 */
package com.zalberio.dp.tab.map;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MapFileHeaderCache {
	
	private MapFileHeaderCache() {}

	private static Map m_cache = Collections.synchronizedMap( new HashMap() );

	private static class CachedObject {
		
		private File m_mapFile;
		private MapFileHeader m_header;
		private long m_lastModified;
		
		public CachedObject( File mapFile, MapFileHeader header ) {
			m_mapFile = mapFile;
			m_header = header;
			m_lastModified = m_mapFile.lastModified();
		}
		
		/**
		 * Any change in lastModified, earlier or later, makes the entry stale; a file that no
		 * longer exists reports 0 and so also goes stale, unless it already reported 0 when added.
		 */
		public boolean isStale() {
			return m_mapFile.lastModified() != m_lastModified;
		}
		
		public MapFileHeader get() {
			return m_header;
		}
	}

	public static final MapFileHeader get( File fullFile ) {
		CachedObject obj = (CachedObject)m_cache.get( fullFile );
		if ( obj == null ) {
			return null;
		}
		if ( obj.isStale() ) {
			remove( fullFile );
			return null;
		}
		return obj.get();
	}
	
	public static final void clear() {
		m_cache.clear();
	}

	public static final void remove( File fullFile ) {
		m_cache.remove( fullFile );
	}
	
	public static final void add( File fullFile, MapFileHeader header ) {
		m_cache.put( fullFile, new CachedObject( fullFile, header ) );		
	}
	
}
