/*
 * Saves a map with one TAB layer whose label properties name the column NAME and carry a
 * duplication flag, loads that definition into a new MapJ, and returns the label properties of the
 * reloaded layer. The test runs this for both flag values and expects each to come back as set.
 */
package com.zalberio.mapj;

import static org.junit.Assert.assertEquals;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.tab.TABDataProviderHelper;
import com.zalberio.dp.tab.TABTableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The label properties of a layer survive saving and loading its map definition. */
public class LabelPropertiesPersistenceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private LabelProperties reloaded(boolean duplicationAllowed) throws Exception {
        // Each call copies the TAB files into a new folder, so the two calls in one test do not
        // collide.
        File dir = tmp.newFolder();
        for (String n : new String[] {"mixed.tab", "mixed.map", "mixed.dat", "mixed.id"}) {
            try (InputStream in = TABTableDescHelper.class.getResourceAsStream(n)) {
                Files.copy(in, new File(dir, n).toPath());
            }
        }
        MapJ map = new MapJ();
        map.setDisplayCoordSys(CoordSys.longLatWGS84);
        Layer layer = map.getLayers().add(new LocalDataProviderRef(new TABDataProviderHelper(dir.getPath())),
                new TABTableDescHelper("mixed.tab"), "mixed");
        LabelProperties lp = new LabelProperties();
        lp.setLabelColumn("NAME");
        lp.setDuplicationAllowed(duplicationAllowed);
        layer.setLabelProperties(lp);
        ByteArrayOutputStream def = new ByteArrayOutputStream();
        // The definition goes into a byte array and is read back from it; nothing but the TAB
        // copies touches the disk.
        map.saveMapDefinition(def);
        MapJ loaded = new MapJ();
        loaded.loadMapDefinition(new ByteArrayInputStream(def.toByteArray()));
        // The map holds one layer, so the reloaded one is at index 0.
        return loaded.getLayers().elementAt(0).getLabelProperties();
    }

    /** A map definition leaves AllowDuplication out when duplicates are allowed. */
    @Test
    public void duplicationSettingSurvivesSaveAndLoad() throws Exception {
        // The true case checks that a definition without the element still reads back as allowed,
        // and the false case that the written element is honored.
        assertEquals(true, reloaded(true).isDuplicationAllowed());
        assertEquals(false, reloaded(false).isDuplicationAllowed());
    }
}
