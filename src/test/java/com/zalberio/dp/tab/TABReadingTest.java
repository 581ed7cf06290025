package com.zalberio.dp.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.dat.ColumnInfo;
import com.zalberio.xmlprot.composer.MapCommonElements;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandlerRegistry;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reads one-point tables made with ogr2ogr: a column declared "Decimal (6,2)" (no space after the
 * comma), a "SmallInt" column holding -300, a Char column in the WindowsCyrillic character set,
 * and a DateTime column TM ahead of an Integer column N holding 7.
 */
public class TABReadingTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Copies the table's four files into a new temporary folder and returns that folder's path.
     * Each call makes a fresh folder, so one table can be copied twice in a test without clashing
     * with an earlier copy.
     */
    private String copy(String table) throws Exception {
        File dir = tmp.newFolder();
        for (String ext : new String[] {".tab", ".map", ".dat", ".id"}) {
            try (InputStream in = TABReadingTest.class.getResourceAsStream(table + ext)) {
                Files.copy(in, new File(dir, table + ext).toPath());
            }
        }
        return dir.getPath();
    }

    /** The value of the only column of the only feature, read by the table library provider. */
    private Attribute onlyValue(String table, String column) throws Exception {
        DataProvider dp = new com.zalberio.tab.dp.TABDataProvider(copy(table));
        FeatureSet fs = dp.queryAll(new TABTableDescHelper(table + ".tab"), new String[] {column},
                CoordSys.longLatWGS84, new QueryParams());
        Attribute a = new Attribute(fs.getNextFeature().getAttribute(0));
        // The table holds one record, so a second feature must not come back.
        assertNull(fs.getNextFeature());
        fs.dispose();
        dp.dispose();
        return a;
    }

    @Test
    public void decimalPrecisionWithoutSpaceIsRead() throws Exception {
        // The stored value is compared to -12.5 with a tolerance of 1e-9.
        assertEquals(-12.5, onlyValue("decimal_column", "D").getDouble(), 1e-9);
    }

    @Test
    public void smallIntColumnIsRead() throws Exception {
        assertEquals(-300, onlyValue("smallint_column", "S").getInt());
    }

    @Test
    public void windowsCyrillicTextIsDecoded() throws Exception {
        // The expected text is written as Unicode escapes; trim drops any padding after it in the
        // Char column.
        assertEquals("\u041f\u0440\u0438\u0432\u0435\u0442", onlyValue("cyrillic_text", "NAME").getString().trim());
    }

    /** Made with ogr2ogr, its charset lines then set to MacCentralEuropean; read by both TAB readers. */
    @Test
    public void macCentralEuropeanTextIsDecoded() throws Exception {
        String expected = "\u0141\u00f3d\u017a";
        assertEquals(expected, onlyValue("maccentraleuropean_text", "NAME").getString().trim());
        // The same table is read again through the read-only reader, from its own fresh copy.
        DataProvider dp = new ReadOnlyTABDataProvider(copy("maccentraleuropean_text"));
        FeatureSet fs = dp.queryAll(new TABTableDescHelper("maccentraleuropean_text.tab"), new String[] {"NAME"},
                CoordSys.longLatWGS84, new QueryParams());
        assertEquals(expected, fs.getNextFeature().getAttribute(0).getString().trim());
        fs.dispose();
        dp.dispose();
    }

    /**
     * The table info leaves the DateTime column out; the search must still look in column N, and
     * the key pseudo-column must still give the record number.
     */
    @Test
    public void queryByAttributeAfterDateTimeColumnSearchesTheNamedColumn() throws Exception {
        // The provider is built through the "tab" layer handler from a connection element, the way
        // a layer request builds it.
        DataProvider dp = LayerXMLHandlerRegistry.getLayerXMLHandler("tab").createDataProvider(
                MapCommonElements.createConnection("tab:" + copy("datetime_first"), null, null, null));
        TABTableDescHelper tdh = new TABTableDescHelper("datetime_first.tab");
        // Attribute 0 of each feature is N and attribute 1 is the record number.
        String[] cols = {"N", ColumnInfo.KEY_COLNAME};
        // Each pair is a search column and its value. Searching N for 7 and the key for 1 must
        // both find record 1 alone.
        for (String[] q : new String[][] {{"N", "7"}, {ColumnInfo.KEY_COLNAME, "1"}}) {
            FeatureSet fs = dp.queryByAttribute(tdh, cols, CoordSys.longLatWGS84,
                    new Attribute(Integer.parseInt(q[1])), q[0], new QueryParams());
            Feature f = fs.getNextFeature();
            assertEquals(7, f.getAttribute(0).getInt());
            assertEquals(1, f.getAttribute(1).getInt());
            assertNull(fs.getNextFeature());
            fs.dispose();
        }
        dp.dispose();
    }
}
