package com.zalberio.dp.seamed;

import static org.junit.Assert.assertEquals;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.tab.TABTableDescHelper;
import com.zalberio.util.DoubleRect;
import com.zalberio.xmlprot.composer.MapCommonElements;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandlerRegistry;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * seam.tab is a seamless table (metadata \IsSeamless = TRUE) over s1.tab (a square "a1" at
 * 1..3 and a point "a2" at 2,2) and s2.tab (a square "b1" at 21..23).
 */
public class SeamedDataProviderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Gives column 0 of each feature, trimmed of padding, and disposes the set, so the set cannot
     * be read again.
     */
    private static List<String> names(FeatureSet fs) throws Exception {
        List<String> list = new ArrayList<String>();
        Feature f;
        while ((f = fs.getNextFeature()) != null) {
            list.add(f.getAttribute(0).getString().trim());
        }
        fs.dispose();
        return list;
    }

    /** The "tab" provider over a folder holding the seamless table seam.tab and its members. */
    private DataProvider seamlessProvider() throws Exception {
        File dir = tmp.newFolder();
        // seam.tab is only read together with its member tables, so s1 and s2 are copied beside
        // it. A missing resource gives a null stream, and Files.copy then throws.
        for (String t : new String[] {"s1", "s2", "seam"}) {
            for (String ext : new String[] {".tab", ".map", ".dat", ".id"}) {
                try (InputStream in = getClass().getResourceAsStream(t + ext)) {
                    Files.copy(in, new File(dir, t + ext).toPath());
                }
            }
        }
        // The "tab" layer handler makes the provider, and the seamless table is then opened by
        // name from that folder like any other table.
        DataProvider dp = LayerXMLHandlerRegistry.getLayerXMLHandler("tab").createDataProvider(
                MapCommonElements.createConnection("tab:" + dir.getPath(), null, null, null));
        return dp;
    }

    @Test
    public void seamlessTableReadsBothMemberTables() throws Exception {
        DataProvider dp = seamlessProvider();
        TABTableDescHelper tdh = new TABTableDescHelper("seam.tab");
        CoordSys cs = CoordSys.longLatWGS84;
        String[] cols = {"NAME"};

        List<String> all = names(dp.queryAll(tdh, cols, cs, new QueryParams()));
        // The order of features across member tables is not asserted, so the names are sorted
        // first.
        Collections.sort(all);
        assertEquals("[a1, a2, b1]", all.toString());

        // The rectangle 15..25 holds only b1 (21..23). a1 and a2 lie at 1..3, so nothing of s1
        // comes back.
        List<String> second = names(dp.queryInRect(tdh, cols, cs, new DoubleRect(15, 15, 25, 25), new QueryParams()));
        assertEquals("[b1]", second.toString());
        dp.dispose();
    }

    /**
     * The table name column, asked for with the member tables' keys: each feature gives its name
     * and its member table under the columns the feature set's TableInfo names, and its key finds
     * it again.
     */
    @Test
    public void tableNameColumnComesWithTheKeysAndFindsByThem() throws Exception {
        DataProvider dp = seamlessProvider();
        FeatureSet fs = dp.queryAll(new TABTableDescHelper("seam.tab"), new String[] {"NAME", "table_name"},
                CoordSys.longLatWGS84, QueryParams.ALL_PARAMS);
        // Columns are looked up through the set's TableInfo, because its order need not be the
        // order asked for.
        int name = fs.getTableInfo().getColumnIndex("NAME");
        int table = fs.getTableInfo().getColumnIndex("table_name");
        List<String> rows = new ArrayList<String>();
        PrimaryKey b1 = null;
        Feature f;
        while ((f = fs.getNextFeature()) != null) {
            rows.add(f.getAttribute(name).getString().trim() + " " + f.getAttribute(table).getString().trim());
            if (f.getAttribute(name).getString().trim().equals("b1")) {
                b1 = f.getPrimaryKey();
            }
        }
        fs.dispose();
        // Sorted for the same reason: member order is not fixed.
        Collections.sort(rows);
        assertEquals("[a1 s1.tab, a2 s1.tab, b1 s2.tab]", rows.toString());

        // by that key, with no columns and no keys asked for: the feature comes back
        fs = dp.queryByPrimaryKey(new TABTableDescHelper("seam.tab"), null, CoordSys.longLatWGS84,
                new PrimaryKey[] {b1}, new QueryParams());
        // b1 is the square 21..23, so these bounds show that the key led back to the right member
        // table and record.
        assertEquals(new DoubleRect(21, 21, 23, 23).toString(), fs.getNextFeature().getGeometry().getBounds().toString());
        fs.dispose();
        dp.dispose();
    }
}
