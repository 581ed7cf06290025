package com.zalberio.dp.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.TextGeometry;
import com.zalberio.dp.util.FeatureImpl;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.dp.util.PointGeometryImpl;
import com.zalberio.dp.util.PointListImpl;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.mapj.Layer;
import com.zalberio.mapj.MapJ;
import com.zalberio.tab.ColumnMetaData;
import com.zalberio.tab.ColumnMetaDataImpl;
import com.zalberio.tab.MITable;
import com.zalberio.tab.TABMetaDataImpl;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.xmlprot.composer.MapCommonElements;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandler;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandlerRegistry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reads mixed.tab (made with ogr2ogr from a MIF file): a point "pt" (1,1), a polyline "line",
 * a region "poly" (10..12), a text "label" ("Hello" at 20,20) and a point "pt2" (5,5), with
 * the columns NAME and VAL.
 */
public class TABDataProviderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    public static File copy(TemporaryFolder tmp, Class<?> c, String... names) throws Exception {
        File dir = tmp.newFolder();
        for (String n : names) {
            try (InputStream in = c.getResourceAsStream(n)) {
                Files.copy(in, new File(dir, n).toPath());
            }
        }
        return dir;
    }

    private File tables() throws Exception {
        return copy(tmp, TABDataProviderTest.class, "mixed.tab", "mixed.map", "mixed.dat", "mixed.id");
    }

    /** The names (column 0) of the features read, in the order read. */
    private static List<String> names(FeatureSet fs) throws Exception {
        List<String> list = new ArrayList<String>();
        Feature f;
        while ((f = fs.getNextFeature()) != null) {
            list.add(f.getAttribute(0).getString().trim());
        }
        fs.dispose();
        return list;
    }

    private static void checkReader(DataProvider dp, boolean readsText) throws Exception {
        TABTableDescHelper tdh = new TABTableDescHelper("mixed.tab");
        TableInfo ti = dp.getTableInfo(tdh);
        assertEquals("NAME", ti.getColumnName(0));
        assertEquals("VAL", ti.getColumnName(1));
        CoordSys cs = CoordSys.longLatWGS84;
        String[] cols = {"NAME", "VAL"};
        QueryParams qp = new QueryParams(true, true, true, false, false, false, com.zalberio.dp.SearchType.mbr);

        // a feature set may reuse its feature and geometry objects, so each is checked as read
        FeatureSet fs = dp.queryAll(tdh, cols, cs, qp);
        int[] types = new int[5];
        int n = 0;
        Feature f;
        while ((f = fs.getNextFeature()) != null) {
            n++;
            int val = f.getAttribute(1).getInt();
            types[val / 10 - 1] = f.getGeometry() == null ? 0 : f.getGeometry().getType();
            if (val == 30) {
                assertEquals("poly", f.getAttribute(0).getString().trim());
                DoubleRect b = f.getGeometry().getBounds();
                assertEquals(10.0, b.xmin, 1e-6);
                assertEquals(12.0, b.ymax, 1e-6);
            }
        }
        fs.dispose();
        assertEquals(5, n);
        // point, line, region, text, point; the table library leaves text without geometry
        assertEquals(1, types[0]);
        assertEquals(2, types[1]);
        assertEquals(3, types[2]);
        assertEquals(readsText ? 4 : 0, types[3]);
        assertEquals(1, types[4]);

        List<String> inRect = names(dp.queryInRect(tdh, cols, cs, new DoubleRect(9, 9, 13, 13), qp));
        assertEquals(1, inRect.size());
        assertEquals("poly", inRect.get(0));

        fs = dp.queryByAttribute(tdh, cols, cs, new Attribute("line"), "NAME", qp);
        assertEquals(20, fs.getNextFeature().getAttribute(1).getInt());
        assertNull(fs.getNextFeature());
        fs.dispose();

        // the primary key of a TAB feature is its record number
        List<String> byId = names(dp.queryByPrimaryKey(tdh, cols, cs,
                new PrimaryKey[] {new PrimaryKey(new Attribute(5))}, qp));
        assertEquals(1, byId.size());
        assertEquals("pt2", byId.get(0));
        dp.dispose();
    }

    /** The provider the program makes for a "tab:" layer. */
    @Test
    public void readsThroughLayerHandler() throws Exception {
        File dir = tables();
        LayerXMLHandler handler = LayerXMLHandlerRegistry.getLayerXMLHandler("tab");
        DataProvider dp = handler.createDataProvider(
                MapCommonElements.createConnection("tab:" + dir.getPath(), null, null, null));
        assertNotNull(dp);
        checkReader(dp, true);
    }

    @Test
    public void readsThroughReadOnlyProvider() throws Exception {
        checkReader(new ReadOnlyTABDataProvider(tables().getPath()), true);
    }

    @Test
    public void readsThroughCompositeProvider() throws Exception {
        checkReader(new CompositeTABDataProvider(tables().getPath()), true);
    }

    @Test
    public void readsThroughTableLibraryProvider() throws Exception {
        checkReader(new com.zalberio.tab.dp.TABDataProvider(tables().getPath()), false);
    }

    @Test
    public void rectangleAwayFromAllFeaturesFindsNone() throws Exception {
        DataProvider dp = new ReadOnlyTABDataProvider(tables().getPath());
        TABTableDescHelper tdh = new TABTableDescHelper("mixed");
        CoordSys cs = CoordSys.longLatWGS84;
        FeatureSet fs = dp.queryInRect(tdh, new String[] {"NAME"}, cs, new DoubleRect(50, 50, 60, 60), new QueryParams());
        assertNull(fs.getNextFeature());
        fs.dispose();
        dp.dispose();
    }

    @Test
    public void textGeometryCarriesItsString() throws Exception {
        DataProvider dp = new ReadOnlyTABDataProvider(tables().getPath());
        TABTableDescHelper tdh = new TABTableDescHelper("mixed.tab");
        CoordSys cs = CoordSys.longLatWGS84;
        FeatureSet fs = dp.queryByAttribute(tdh, new String[] {"NAME"}, cs, new Attribute("label"), "NAME", new QueryParams());
        Geometry g = fs.getNextFeature().getGeometry();
        assertTrue(g instanceof TextGeometry);
        assertEquals("Hello", ((TextGeometry) g).getText());
        assertNull(fs.getNextFeature());
        fs.dispose();
        dp.dispose();
    }

    /**
     * rotated_text.tab, made by ogr2ogr from a MIF text "Hello" 20 20 23 21 at Angle 30, holds a
     * text box 3 wide and 1 high; ogrinfo reads LABEL(t:"Hello",a:30) at POINT (20.5 20).
     */
    @Test
    public void rotatedTextHasItsUnrotatedBox() throws Exception {
        DataProvider dp = new ReadOnlyTABDataProvider(copy(tmp, TABDataProviderTest.class, "rotated_text.tab",
                "rotated_text.map", "rotated_text.dat", "rotated_text.id").getPath());
        FeatureSet fs = dp.queryAll(new TABTableDescHelper("rotated_text.tab"), new String[] {"NAME"},
                CoordSys.longLatWGS84, new QueryParams());
        DoubleRect box = ((TextGeometry) fs.getNextFeature().getGeometry()).getUnrotatedBounds();
        assertEquals(3.0, box.width(), 1e-6);
        assertEquals(1.0, box.height(), 1e-6);
        fs.dispose();
        dp.dispose();
    }

    /** The map holding one layer of the table, saved as a map definition and loaded into a new MapJ. */
    private static MapJ loaded(String dir, String table) throws Exception {
        MapJ map = new MapJ();
        map.setDisplayCoordSys(CoordSys.longLatWGS84);
        map.getLayers().add(new LocalDataProviderRef(new TABDataProviderHelper(dir)), new TABTableDescHelper(table), table);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.saveMapDefinition(out);
        MapJ loaded = new MapJ();
        loaded.loadMapDefinition(new ByteArrayInputStream(out.toByteArray()));
        return loaded;
    }

    /** The values of a feature set, one "a|b|c" string per feature; dates as yyyy-MM-dd. */
    private static List<String> rows(FeatureSet fs) throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        List<String> list = new ArrayList<String>();
        Feature f;
        while ((f = fs.getNextFeature()) != null) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < f.getAttributeCount(); i++) {
                Attribute a = f.getAttribute(i);
                row.append(i > 0 ? "|" : "").append(a.getType() == 8 ? day.format(a.getDate()) : a.getString().trim());
            }
            list.add(row.toString());
        }
        fs.dispose();
        return list;
    }

    /** A region added through Layer.addFeature to mixed.tab, whose text object is written back with it. */
    @Test
    public void regionAddedBesideATextObject() throws Exception {
        String dir = tables().getPath();
        PointListImpl square = new PointListImpl(new double[] {50, 50, 52, 50, 52, 52, 50, 52, 50, 50});
        loaded(dir, "mixed.tab").getLayers().elementAt(0).addFeature(new FeatureImpl(null, new VectorGeometryImpl(3,
                CoordSys.longLatWGS84, new PointListImpl[] {square}, null), new Attribute[] {new Attribute("new"),
                new Attribute(60)}, null, null, null));

        // as ogrinfo -spat reads the edited table
        Layer layer = loaded(dir, "mixed.tab").getLayers().elementAt(0);
        Vector<String> name = new Vector<String>(Arrays.asList("NAME"));
        assertEquals("[pt, line, poly, label, pt2, new]",
                rows(layer.searchWithinRectangle(name, new DoubleRect(0, 0, 60, 60), null)).toString());
        assertEquals("[new]", rows(layer.searchAtPoint(name, new DoublePoint(51, 51), null)).toString());
        FeatureSet fs = layer.searchByAttribute(name, "NAME", new Attribute("label"), null);
        TextGeometry text = (TextGeometry) fs.getNextFeature().getGeometry();
        assertEquals("Hello", text.getText());
        assertEquals(new DoubleRect(20, 20, 23, 21), text.getBounds());
        fs.dispose();
    }

    /**
     * A table of Type DBF: the objects of mixed.map with their attributes in a dBase file, whose
     * dates are 8 characters (YYYYMMDD) and logicals one character (T or F).
     */
    @Test
    public void dbfTableReadsDatesAndLogicals() throws Exception {
        File dir = copy(tmp, TABDataProviderTest.class, "mixed.map", "mixed.id");
        Files.write(new File(dir, "dbft.tab").toPath(), Arrays.asList("!table", "!version 300", "!charset WindowsLatin1", "",
                "Definition Table", "  Type DBF Charset \"WindowsLatin1\"", "  Fields 3",
                "    NAME Char (10) ;", "    DT Date ;", "    OK Logical ;"), StandardCharsets.ISO_8859_1);
        new File(dir, "mixed.map").renameTo(new File(dir, "dbft.map"));
        new File(dir, "mixed.id").renameTo(new File(dir, "dbft.id"));
        String[] records = {"pt        19991231T", "line      20240115F", "poly      20240115T", "label     19991231F",
                "pt2       20000229T"};
        // dBase III: a 32-byte header, a 32-byte descriptor per field and 0x0D, then the records
        ByteBuffer dbf = ByteBuffer.allocate(32 + 3 * 32 + 1 + records.length * 20 + 1).order(ByteOrder.LITTLE_ENDIAN);
        dbf.put((byte) 3).put(new byte[3]).putInt(records.length).putShort((short) (32 + 3 * 32 + 1)).putShort((short) 20);
        dbf.position(32);
        String[] fields = {"NAME", "DT", "OK"};
        byte[] types = {'C', 'D', 'L'};
        byte[] widths = {10, 8, 1};
        for (int i = 0; i < 3; i++) {
            int at = dbf.position();
            dbf.put(fields[i].getBytes(StandardCharsets.US_ASCII));
            dbf.position(at + 11);
            dbf.put(types[i]).put(new byte[4]).put(widths[i]).put((byte) 0);
            dbf.position(at + 32);
        }
        dbf.put((byte) 0x0d);
        for (String r : records) {
            dbf.put((byte) ' ').put(r.getBytes(StandardCharsets.US_ASCII));
        }
        dbf.put((byte) 0x1a);
        Files.write(new File(dir, "dbft.dbf").toPath(), dbf.array());

        // as ogrinfo reads it: DT 1999/12/31, 2024/01/15, 2024/01/15, 1999/12/31, 2000/02/29 and OK T, F, T, F, T
        MapJ map = loaded(dir.getPath(), "dbft.tab");
        FeatureSet fs = map.getLayers().elementAt(0).searchByAttribute(new Vector<String>(Arrays.asList("NAME", "DT")),
                "OK", new Attribute(true), null);
        assertEquals("[pt|1999-12-31, poly|2024-01-15, pt2|2000-02-29]", rows(fs).toString());
    }

    /**
     * A view (Open Table ... Create View) of towns_1, the points with a CODE, and towns_2, their
     * names, joined on MI_RefNum; every column indexed. The rows of towns_2 are in another order
     * than those of towns_1.
     */
    @Test
    public void viewIsSearchedByColumnsOfEitherTable() throws Exception {
        File dir = tmp.newFolder();
        CoordSys cs = CoordSys.longLatWGS84;
        // the tables and their indexes are made with the table library, the rows added through its provider
        TABMetaDataImpl geo = new TABMetaDataImpl(cs);
        geo.addColumn(new ColumnMetaDataImpl("MI_RefNum", ColumnMetaData.TYPE_INT, null, 0));
        geo.addColumn(new ColumnMetaDataImpl("CODE", ColumnMetaData.TYPE_INT, null, 0));
        MITable.open(dir.getPath(), "towns_1", MITable.EXCLUSIVE_READ_WRITE, geo).dispose();
        TABMetaDataImpl names = new TABMetaDataImpl(cs);
        names.addColumn(new ColumnMetaDataImpl("MI_RefNum", ColumnMetaData.TYPE_INT, null, 0));
        names.addColumn(new ColumnMetaDataImpl("NAME", ColumnMetaData.TYPE_CHAR, new int[] {10}, 0));
        MITable.open(dir.getPath(), "towns_2", MITable.EXCLUSIVE_READ_WRITE, names).dispose();
        com.zalberio.tab.dp.TABDataProvider writer = new com.zalberio.tab.dp.TABDataProvider(dir.getPath());
        String[] name = {"alpha", "beta", "gamma"};
        for (int i = 1; i <= 3; i++) {
            writer.addFeature(new TABTableDescHelper("towns_1.tab"), new FeatureImpl(null, new PointGeometryImpl(
                    new DoublePoint(i, i), cs), new Attribute[] {new Attribute(10 * i), new Attribute(i)}, null, null, null));
            int j = i % 3 + 1;
            writer.addFeature(new TABTableDescHelper("towns_2.tab"), new FeatureImpl(null, null,
                    new Attribute[] {new Attribute(10 * j), new Attribute(name[j - 1])}, null, null, null));
        }
        Files.write(new File(dir, "towns.tab").toPath(), Arrays.asList("!table", "!version 300", "!charset WindowsLatin1", "",
                "Open Table \"towns_1\" Hide", "Open Table \"towns_2\" Hide", "", "Create View towns As",
                "Select NAME, CODE", "From towns_1, towns_2", "Where towns_1.MI_RefNum = towns_2.MI_RefNum"),
                StandardCharsets.ISO_8859_1);

        // as ogrinfo reads the view: alpha 1 at (1 1), beta 2 at (2 2), gamma 3 at (3 3)
        Layer layer = loaded(dir.getPath(), "towns.tab").getLayers().elementAt(0);
        Vector<String> columns = new Vector<String>(Arrays.asList("NAME", "CODE"));
        assertEquals("[beta|2]", rows(layer.searchByAttribute(columns, "NAME", new Attribute("beta"), null)).toString());
        assertEquals("[gamma|3]", rows(layer.searchByAttribute(columns, "CODE", new Attribute(3), null)).toString());
    }

    /** A table whose NAME column is indexed takes 100 rows in one session; the index root splits on the way. */
    @Test
    public void indexedColumnTakesRowsPastARootSplit() throws Exception {
        File dir = tmp.newFolder();
        TABMetaDataImpl meta = new TABMetaDataImpl(CoordSys.longLatWGS84);
        meta.addColumn(new ColumnMetaDataImpl("NAME", ColumnMetaData.TYPE_CHAR, new int[] {10}, 0));
        meta.addColumn(new ColumnMetaDataImpl("N", ColumnMetaData.TYPE_INT, null));
        MITable table = MITable.open(dir.getPath(), "many", MITable.EXCLUSIVE_READ_WRITE, meta);
        com.zalberio.tab.UpdateableRecordSet rows = table.getUpdateableRecordSet();
        for (int i = 1; i <= 100; i++) {
            rows.setColumnValue("NAME", new Attribute("k" + i % 7));
            rows.setColumnValue("N", new Attribute(i));
            rows.insertRecord();
        }
        // as ogrinfo -where "NAME='k3'" reads it: the 14 rows 3, 10, ..., 94
        com.zalberio.tab.RecordSet found = table.searchByAttribute("NAME", new Attribute[] {new Attribute("k3")});
        int n = 0;
        while (found.hasNext()) {
            found.nextRecord();
            assertEquals(3, found.getColumnValue("N").getInt() % 7);
            n++;
        }
        assertEquals(14, n);
        table.dispose();
    }

    /**
     * An arc 0..90 about (10,20) with radii 4 and 2, written by the table library to a long/lat
     * table, whose quadrant 2 flips the x axis of the stored angles. ogrinfo -al reads it as
     * LINESTRING (14 20, ..., 10 22), within (10,20) - (14,22); so do both readers.
     */
    @Test
    public void arcInALongLatTableIsReadWhereWritten() throws Exception {
        File dir = tmp.newFolder();
        TABMetaDataImpl meta = new TABMetaDataImpl(CoordSys.longLatWGS84);
        meta.addColumn(new ColumnMetaDataImpl("NAME", ColumnMetaData.TYPE_CHAR, new int[] {10}));
        MITable table = MITable.open(dir.getPath(), "arc", MITable.EXCLUSIVE_READ_WRITE, meta);
        com.zalberio.tab.UpdateableRecordSet rows = table.getUpdateableRecordSet();
        rows.setColumnValue("NAME", new Attribute("arc"));
        rows.setGeometry(new com.zalberio.tab.geom.ArcGeometry(new DoublePoint(10, 20), 0, 90, 4, 2,
                com.zalberio.tab.styles.Pen.DEFAULT_PEN));
        rows.insertRecord();
        table.dispose();
        for (DataProvider dp : new DataProvider[] {new CompositeTABDataProvider(dir.getPath()),
                new com.zalberio.tab.dp.TABDataProvider(dir.getPath())}) {
            FeatureSet fs = dp.queryAll(new TABTableDescHelper("arc.tab"), new String[] {"NAME"}, CoordSys.longLatWGS84,
                    new QueryParams());
            Geometry g = fs.getNextFeature().getGeometry();
            com.zalberio.dp.PointList pl = ((com.zalberio.dp.VectorGeometry) g).getNextPointList();
            double[] pts = new double[2 * pl.getPointCount()];
            pl.getNextPoints(pts, 0, pl.getPointCount());
            DoubleRect drawn = new DoubleRect(pts, pl.getPointCount());
            assertEquals(10.0, drawn.xmin, 1e-6);
            assertEquals(14.0, drawn.xmax, 1e-6);
            assertEquals(new DoubleRect(10, 20, 14, 22), g.getBounds());
            fs.dispose();
            dp.dispose();
        }
    }

    /** mixed.tab, made by ogr2ogr, has no index file; destroying it removes all its files. */
    @Test
    public void tableWithoutIndexIsDestroyed() throws Exception {
        File dir = tables();
        com.zalberio.tab.dp.TABDataProvider dp = new com.zalberio.tab.dp.TABDataProvider(dir.getPath());
        TABTableDescHelper tdh = new TABTableDescHelper("mixed.tab");
        dp.destroyTable(tdh);
        assertEquals("[]", Arrays.toString(dir.list()));
    }

    /** An empty table with an indexed column, made with the table library, searched on that column. */
    @Test(timeout = 20000)
    public void emptyIndexedTableIsSearchedByItsIndex() throws Exception {
        File dir = tmp.newFolder();
        TABMetaDataImpl meta = new TABMetaDataImpl(CoordSys.longLatWGS84);
        meta.addColumn(new ColumnMetaDataImpl("NAME", ColumnMetaData.TYPE_CHAR, new int[] {10}, 0));
        MITable.open(dir.getPath(), "none", MITable.EXCLUSIVE_READ_WRITE, meta).dispose();
        DataProvider dp = LayerXMLHandlerRegistry.getLayerXMLHandler("tab").createDataProvider(
                MapCommonElements.createConnection("tab:" + dir.getPath(), null, null, null));
        // as ogrinfo -where "NAME='a'" reads it: no feature
        FeatureSet fs = dp.queryByAttribute(new TABTableDescHelper("none.tab"), new String[] {"NAME"},
                CoordSys.longLatWGS84, new Attribute("a"), "NAME", new QueryParams());
        assertNull(fs.getNextFeature());
        fs.dispose();
        dp.dispose();
    }

    /** A search by key that asks for the rendition but not the geometry still gets the rendition. */
    @Test
    public void renditionWithoutGeometryIsReturned() throws Exception {
        DataProvider dp = new ReadOnlyTABDataProvider(tables().getPath());
        QueryParams qp = new QueryParams(false, true, true, false, false, com.zalberio.dp.SearchType.mbr);
        FeatureSet fs = dp.queryByPrimaryKey(new TABTableDescHelper("mixed.tab"), new String[] {"NAME"},
                CoordSys.longLatWGS84, new PrimaryKey[] {new PrimaryKey(new Attribute(3))}, qp);
        Feature f = fs.getNextFeature();
        assertEquals("poly", f.getAttribute(0).getString().trim());
        assertNull(f.getGeometry());
        assertNotNull(f.getRendition());
        fs.dispose();
        dp.dispose();
    }

    /**
     * seamless_mixed.tab (made by ogr2ogr, its seamless metadata lines then added) has one row, for
     * its only child table mixed.tab; ogrinfo reads the 5 features of mixed.tab through it.
     */
    @Test
    public void seamlessTableWithOneChildIsRead() throws Exception {
        File dir = copy(tmp, TABDataProviderTest.class, "mixed.tab", "mixed.map", "mixed.dat", "mixed.id",
                "seamless_mixed.tab", "seamless_mixed.map", "seamless_mixed.dat", "seamless_mixed.id");
        DataProvider dp = new com.zalberio.tab.dp.TABDataProvider(dir.getPath());
        assertEquals("[pt, line, poly, label, pt2]", names(dp.queryAll(new TABTableDescHelper("seamless_mixed.tab"),
                new String[] {"NAME"}, CoordSys.longLatWGS84, new QueryParams())).toString());
        dp.dispose();
    }

    /** Creating a table over mixed.tab while it is open for exclusive writing is refused and leaves mixed.tab as it was. */
    @Test
    public void createOverAnExclusivelyOpenTableLeavesItWhole() throws Exception {
        File dir = tables();
        MITable open = MITable.open(dir.getPath(), "mixed", MITable.EXCLUSIVE_READ_WRITE);
        TABMetaDataImpl meta = new TABMetaDataImpl(CoordSys.longLatWGS84);
        meta.addColumn(new ColumnMetaDataImpl("OTHER", ColumnMetaData.TYPE_INT, null));
        try {
            MITable.open(dir.getPath(), "mixed", MITable.EXCLUSIVE_READ_WRITE, meta);
            org.junit.Assert.fail("second exclusive writer");
        } catch (IllegalAccessException expected) {
        }
        open.dispose();
        assertEquals("[pt, line, poly, label, pt2]", names(new ReadOnlyTABDataProvider(dir.getPath()).queryAll(
                new TABTableDescHelper("mixed.tab"), new String[] {"NAME"}, CoordSys.longLatWGS84, new QueryParams())).toString());
    }

    /** A feature added with an XML label rendition column gets its label rendition, not its rendition, in that column. */
    @Test
    public void labelRenditionColumnHoldsTheLabelRendition() throws Exception {
        File dir = tmp.newFolder();
        CoordSys cs = CoordSys.longLatWGS84;
        TABMetaDataImpl meta = new TABMetaDataImpl(cs);
        meta.addColumn(new ColumnMetaDataImpl("NAME", ColumnMetaData.TYPE_CHAR, new int[] {10}));
        meta.addColumn(new ColumnMetaDataImpl("LBL", ColumnMetaData.TYPE_CHAR, new int[] {254}));
        MITable.open(dir.getPath(), "labels", MITable.EXCLUSIVE_READ_WRITE, meta).dispose();
        TABTableDescHelper tdh = new TABTableDescHelper("labels.tab");
        tdh.getParamList().put("labelrenditioncolumn", "LBL");
        tdh.getParamList().put("labelrenditiontype", 2);
        com.zalberio.graphics.Rendition fill = new com.zalberio.graphics.RenditionImpl();
        fill.setValue(com.zalberio.graphics.Rendition.FILL, java.awt.Color.red);
        com.zalberio.graphics.Rendition label = new com.zalberio.graphics.RenditionImpl();
        label.setValue(com.zalberio.graphics.Rendition.FONT_FAMILY, "Serif");
        com.zalberio.tab.dp.TABDataProvider dp = new com.zalberio.tab.dp.TABDataProvider(dir.getPath());
        dp.addFeature(tdh, new FeatureImpl(null, new PointGeometryImpl(new DoublePoint(1, 1), cs),
                new Attribute[] {new Attribute("a"), new Attribute("")}, fill, label, null));
        FeatureSet fs = dp.queryAll(new TABTableDescHelper("labels.tab"), new String[] {"LBL"}, cs, new QueryParams());
        String stored = fs.getNextFeature().getAttribute(0).getString();
        fs.dispose();
        assertTrue(stored, stored.contains("Serif"));
    }

    /** The table info of a feature set read into Mercator metres gives the table's bounds in metres. */
    @Test
    public void tableInfoBoundsAreInTheRequestedSystem() throws Exception {
        CoordSys mercator = CoordSys.createFromMapBasic("CoordSys Earth Projection 10, 104, \"m\", 0");
        DataProvider dp = new com.zalberio.tab.dp.TABDataProvider(tables().getPath());
        FeatureSet fs = dp.queryAll(new TABTableDescHelper("mixed.tab"), new String[] {"NAME"}, mercator, new QueryParams());
        // as gdaltransform -s_srs EPSG:4326 -t_srs "+proj=merc +datum=WGS84" gives x of longitude 23, the east edge: 2560348.29 m
        assertEquals(2560348.29, fs.getTableInfo().getBounds().xmax, 1);
        fs.dispose();
        dp.dispose();
    }
}
