package com.zalberio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilitiesTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The table readers find a table's other files whatever the case of their extensions. */
	@Test
	public void findsTheTablesFilesByExtensionInEitherCase() throws Exception
	{
		// Only ROADS.MAP and ROADS.tab exist; no .id or .dat file is created.
		File dir = tmp.getRoot();
		tmp.newFile("ROADS.MAP");
		tmp.newFile("ROADS.tab");
		String base = new File(dir, "ROADS").getPath();

		// The file on disk is ROADS.MAP, so asking for ".map" returns the name in the case found.
		assertEquals(base + ".MAP", FileUtilities.addExtension(base, ".map", false));
		assertEquals(base + ".tab", FileUtilities.addExtension(base, ".tab"));
		// a missing optional file is told apart from a missing main file
		assertNull(FileUtilities.addExtension(base, ".id", false));
		// With the flag left out, a missing file still gives the path with the extension asked
		// for.
		assertEquals(base + ".dat", FileUtilities.addExtension(base, ".dat"));
	}
}
