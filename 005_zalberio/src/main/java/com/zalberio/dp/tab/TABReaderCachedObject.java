package com.zalberio.dp.tab;

import com.zalberio.util.cache.AbstractCachedObject;

import java.io.File;

/**
 * Caches a TABReader object.
 *
 */

public class TABReaderCachedObject extends AbstractCachedObject {

	private File m_tabFile;
	private long m_lastModified;

	public TABReaderCachedObject(TABReader tabReader) {
		super(tabReader);
		m_tabFile = new File(tabReader.getTabFilename());
		// The file time is taken after the reader was built, so a change made during parsing is
		// not detected.
		m_lastModified = m_tabFile.lastModified();
	}

	/**
	 * Checks whether the TABReader object is stale --- i.e., if the underlying
	 * TAB file has changed since the TABReader object was created from it.
	 *
	 */
	public boolean isStale() {
		// Any change of modification time, earlier or later, counts as stale; a deleted file
		// reports 0 and is stale too.
		return (m_tabFile.lastModified() != m_lastModified);
	}

	public TABReader getTabReader() {
		return (TABReader) getObject();
	}

}
