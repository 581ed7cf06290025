/*
 * Builds a three-row annotation table in an AnnotationDataProvider before each test. The tests
 * then check that whole-table, rectangle, primary-key and attribute queries return the expected
 * rows, and that returned attributes follow the requested column order. They also cover an unknown
 * table and an unknown column. setUp must create the table before adding features. The names
 * helper drains, disposes and sorts each result, so no assertion depends on the order the provider
 * returns rows in.
 */
package com.zalberio.dp.annotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.util.FeatureImpl;
import com.zalberio.dp.util.PointGeometryImpl;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.util.DoubleRect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * An annotation table kept in memory: three labelled points, found by rectangle, by primary
 * key and by attribute.
 */
public class AnnotationDataProviderTest {

    /**
     * One system serves the table, every point geometry and every query, so coordinates come back
     * in the system they were written in.
     */
    private final CoordSys cs = CoordSys.longLatWGS84;
    /**
     * dp and tdh are rebuilt by setUp, so each test starts from the same three rows.
     */
    private AnnotationDataProvider dp;
    private AnnotationTableDescHelper tdh;

    @Before
    public void setUp() throws Exception {
        dp = new AnnotationDataProvider();
        // NAME (string, type 7) and ID (integer key, type 4)
        dp.createTable(new TableInfoImpl("notes", cs, new String[] {"NAME", "ID"}, new int[] {7, 4}, 2, new int[] {1}, false));
        // The table was created as "notes" but is addressed here as "NOTES", so adding and
        // querying work only if the provider matches table names regardless of case.
        tdh = new AnnotationTableDescHelper("NOTES");
        // north at (0, 50), east at (30, 0), west at (-30, 0), with IDs 1, 2 and 3.
        add("north", 1, 0, 50);
        add("east", 2, 30, 0);
        add("west", 3, -30, 0);
    }

    /**
     * One Attribute is both the primary key and the ID column value, so key queries and the ID
     * column always agree; the name goes first to match the NAME, ID column order.
     */
    private void add(String name, int id, double x, double y) throws Exception {
        Attribute key = new Attribute(id);
        dp.addFeature(tdh, new FeatureImpl(new PrimaryKey(key), new PointGeometryImpl(x, y, cs),
                new Attribute[] {new Attribute(name), key}, null, null, null));
    }

    /**
     * Reads attribute 0, which is the name only when the query lists NAME first.
     */
    private static List<String> names(FeatureSet fs) throws Exception {
        List<String> list = new ArrayList<String>();
        Feature f;
        while ((f = fs.getNextFeature()) != null) {
            list.add(f.getAttribute(0).getString());
        }
        fs.dispose();
        Collections.sort(list);
        return list;
    }

    @Test
    public void findsFeaturesByRectangleKeyAndAttribute() throws Exception {
        String[] cols = {"NAME", "ID"};
        QueryParams qp = new QueryParams();
        assertEquals("[east, north, west]", names(dp.queryAll(tdh, cols, cs, qp)).toString());
        // The rectangle spans x 20..40 and y -10..10, so only east at (30, 0) is inside; west at x
        // -30 and north at y 50 are not.
        assertEquals("[east]", names(dp.queryInRect(tdh, cols, cs, new DoubleRect(20, -10, 40, 10), qp)).toString());
        // Keys 1 and 3 are north and west.
        assertEquals("[north, west]", names(dp.queryByPrimaryKey(tdh, cols, cs,
                new PrimaryKey[] {new PrimaryKey(new Attribute(1)), new PrimaryKey(new Attribute(3))}, qp)).toString());
        assertEquals("[west]", names(dp.queryByAttribute(tdh, cols, cs, new Attribute("west"), "NAME", qp)).toString());
    }

    /** The attributes of a feature follow the columns asked for, as the feature set's TableInfo says. */
    @Test
    public void attributesFollowTheQueryColumns() throws Exception {
        // Reversed order, so ID is attribute 0 and NAME attribute 1.
        String[] cols = {"ID", "NAME"};
        QueryParams qp = new QueryParams();
        // Each of the three query kinds returns east, so every set must yield it exactly once.
        FeatureSet[] sets = {dp.queryAll(tdh, cols, cs, qp),
                dp.queryInRect(tdh, cols, cs, new DoubleRect(20, -10, 40, 10), qp),
                dp.queryByAttribute(tdh, cols, cs, new Attribute("east"), "NAME", qp)};
        for (FeatureSet fs : sets) {
            assertEquals("ID", fs.getTableInfo().getColumnName(0));
            Feature f;
            int n = 0;
            while ((f = fs.getNextFeature()) != null) {
                // ID 2 marks east; its NAME must then sit at index 1.
                if (f.getAttribute(0).getInt() == 2) {
                    assertEquals("east", f.getAttribute(1).getString());
                    n++;
                }
            }
            fs.dispose();
            assertEquals(1, n);
        }
    }

    @Test
    public void unknownTableGivesNoFeatureSet() throws Exception {
        // A table that was never created gives null rather than an exception.
        assertNull(dp.queryAll(new AnnotationTableDescHelper("other"), new String[] {"NAME"}, cs, new QueryParams()));
    }

    @Test(expected = Exception.class)
    public void attributeSearchOnUnknownColumnFails() throws Exception {
        // COLOR is not a column of the table.
        dp.queryByAttribute(tdh, new String[] {"NAME", "ID"}, cs, new Attribute("west"), "COLOR", new QueryParams());
    }
}
