package com.zalberio.dp.seamed;

import static org.junit.Assert.assertEquals;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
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

    private static List<String> names(FeatureSet fs) throws Exception {
        List<String> list = new ArrayList<String>();
        Feature f;
        while ((f = fs.getNextFeature()) != null) {
            list.add(f.getAttribute(0).getString().trim());
        }
        fs.dispose();
        return list;
    }

    @Test
    public void seamlessTableReadsBothMemberTables() throws Exception {
        File dir = tmp.newFolder();
        for (String t : new String[] {"s1", "s2", "seam"}) {
            for (String ext : new String[] {".tab", ".map", ".dat", ".id"}) {
                try (InputStream in = getClass().getResourceAsStream(t + ext)) {
                    Files.copy(in, new File(dir, t + ext).toPath());
                }
            }
        }
        DataProvider dp = LayerXMLHandlerRegistry.getLayerXMLHandler("tab").createDataProvider(
                MapCommonElements.createConnection("tab:" + dir.getPath(), null, null, null));
        TABTableDescHelper tdh = new TABTableDescHelper("seam.tab");
        CoordSys cs = CoordSys.longLatWGS84;
        String[] cols = {"NAME"};

        List<String> all = names(dp.queryAll(tdh, cols, cs, new QueryParams()));
        Collections.sort(all);
        assertEquals("[a1, a2, b1]", all.toString());

        List<String> second = names(dp.queryInRect(tdh, cols, cs, new DoubleRect(15, 15, 25, 25), new QueryParams()));
        assertEquals("[b1]", second.toString());
        dp.dispose();
    }
}
