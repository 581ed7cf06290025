/*
 * Writes a three-feature set with FeatureSetWriter and reads it back through MsfFeatureSetReader,
 * comparing table info, typed and null attributes, primary keys, point and label coordinates,
 * multi-list geometry and renditions. source builds a fresh set for each write, and roundTrip
 * walks the features it reads in order. The version 3 test writes a trimmed set with no null
 * numbers. The rendition test writes the styled variant.
 */
package com.zalberio.dp.util.msf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalberio.coordsys.AffineTransform;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.PointGeometry;
import com.zalberio.dp.PointList;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.util.FeatureImpl;
import com.zalberio.dp.util.PointGeometryImpl;
import com.zalberio.dp.util.PointListImpl;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.util.DoublePoint;

import java.awt.Color;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/** The feature stream the servers send: what the writer writes, the reader reads back. */
public class MsfFeatureSetReaderTest
{
	/** Coordinates travel as whole multiples of the system's precision: here a millionth of a degree. */
	private static final CoordSys CS = new CoordSys(CoordSys.longLatWGS84, AffineTransform.identity, 1, 1e-6);

	private static Rendition fill(Color c)
	{
		Rendition r = new RenditionImpl();
		r.setValue(Rendition.FILL, c);
		return r;
	}

	private static MsfFeatureSet source()
	{
		return source(false);
	}

	/**
	 * With styled, the first feature gets a red fill and the second gets a red fill plus a blue
	 * label rendition (the fifth FeatureImpl argument, read by getLabelRendition); the third gets
	 * none either way.
	 */
	private static MsfFeatureSet source(boolean styled)
	{
		// Six columns, with column 5 (ID) as the primary key; only column 3's type code, 8, is
		// checked after the trip.
		TableInfoImpl ti = new TableInfoImpl("cities", CS, new String[] { "Name", "Pop", "Area", "Founded", "Capital", "ID" },
				new int[] { 7, 4, 6, 8, 1, 4 }, 6, new int[] { 5 }, false);
		List features = new ArrayList();
		// Point (2.5, 48.75) with label point (2.5, 49); Date(86400000L) is one day after the
		// epoch in milliseconds, and every attribute here is non-null.
		features.add(new FeatureImpl(null, new PointGeometryImpl(2.5, 48.75, CS, new DoublePoint(2.5, 49)),
				new Attribute[] { new Attribute("Paris"), new Attribute(2100000), new Attribute(105.4),
					new Attribute(new Date(86400000L)), new Attribute(true), new Attribute(1) }, styled ? fill(Color.red) : null, null, null));
		// Two closed lists of four points each. The attributes mix an empty string and 0.0 with
		// typed nulls, whose casts pick each Attribute constructor, so the reader must tell null
		// from zero or empty.
		features.add(new FeatureImpl(null, new VectorGeometryImpl(3, CS, new PointListImpl[] {
					new PointListImpl(new double[] { 0, 0, 10, 0, 10, 10, 0, 0 }),
					new PointListImpl(new double[] { 2, 2, 3, 2, 3, 3, 2, 2 }) }),
				new Attribute[] { new Attribute(""), new Attribute((Integer)null), new Attribute(0.0),
					new Attribute((Date)null), new Attribute((Boolean)null), new Attribute(2) },
				styled ? fill(Color.red) : null, styled ? fill(Color.blue) : null, null));
		// One list of two points; null name and area, a zero count, Date(0) and false.
		features.add(new FeatureImpl(null, new VectorGeometryImpl(2, CS, new PointListImpl[] {
					new PointListImpl(new double[] { -120.5, 35.25, 179.75, -80 }) }),
				new Attribute[] { new Attribute((String)null), new Attribute(0), new Attribute((Double)null),
					new Attribute(new Date(0)), new Attribute(false), new Attribute(3) }, null, null, null));
		MsfFeatureSet fs = new MsfFeatureSet(ti, null, features);
		// The features are built with null keys; after reading, each key's first attribute is the
		// ID value, 1 for the first feature and 3 for the last.
		fs.setTableInfoPrimaryKeyIndexes(new int[] { 5 });
		return fs;
	}

	private static double[] points(PointList pl) throws Exception
	{
		double[] pts = new double[2 * pl.getPointCount()];
		pl.getNextPoints(pts, 0, pl.getPointCount());
		return pts;
	}

	/**
	 * Checks the three features in order and that a fourth read gives null; the null checks run
	 * only for version 4 or later, and the callers here pass 4.
	 */
	private static void roundTrip(boolean compress, int version) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FeatureSetWriter.writeFeatureSet(out, source(), null, compress, version);
		MsfFeatureSet fs = new MsfFeatureSetReader(new ByteArrayInputStream(out.toByteArray())).getFeatureSet();

		assertEquals("cities", fs.getTableInfo().getName());
		assertEquals(6, fs.getTableInfo().getColumnCount());
		assertEquals(8, fs.getTableInfo().getColumnType(3));

		Feature paris = fs.getNextFeature();
		assertEquals("Paris", paris.getAttribute(0).getString());
		assertEquals(2100000, paris.getAttribute(1).getInt());
		assertEquals(105.4, paris.getAttribute(2).getDouble(), 0.0);
		assertEquals(86400000L, paris.getAttribute(3).getDate().getTime());
		assertTrue(paris.getAttribute(4).getBoolean());
		assertEquals(1, paris.getPrimaryKey().getAttribute(0).getInt());
		DoublePoint p = ((PointGeometry)paris.getGeometry()).getPoint(null);
		// The 1e-6 tolerance matches CS precision: coordinates travel as whole millionths, so
		// 48.75 may come back off by less than one.
		assertEquals(2.5, p.x, 1e-6);
		assertEquals(48.75, p.y, 1e-6);
		assertEquals(49.0, paris.getGeometry().getLabelPoint(null).y, 1e-6);

		Feature region = fs.getNextFeature();
		VectorGeometry vg = (VectorGeometry)region.getGeometry();
		assertEquals(3, vg.getType());
		assertEquals(2, vg.getPointListCount());
		// The outer list has 4 points, so 8 doubles; index 4 is its third point's x, 10, and index
		// 5 of the inner list is its third point's y, 3.
		double[] outer = points(vg.getNextPointList());
		assertEquals(8, outer.length);
		assertEquals(10.0, outer[4], 1e-6);
		assertEquals(3.0, points(vg.getNextPointList())[5], 1e-6);
		if (version >= 4)
		{
			assertTrue(region.getAttribute(1).isNull());
			assertTrue(region.getAttribute(3).isNull());
			assertTrue(region.getAttribute(4).isNull());
			// The 0.0 in column 2 must stay non-null, unlike the nulls in columns 1, 3 and 4.
			assertTrue(!region.getAttribute(2).isNull());
		}

		Feature line = fs.getNextFeature();
		assertEquals(2, line.getGeometry().getType());
		double[] l = points(((VectorGeometry)line.getGeometry()).getNextPointList());
		assertEquals(-120.5, l[0], 1e-6);
		// l[3] is the second point's y; column 1's 0 comes back as a real zero, not a null.
		assertEquals(-80.0, l[3], 1e-6);
		assertEquals(0, line.getAttribute(1).getInt());
		assertEquals(3, line.getPrimaryKey().getAttribute(0).getInt());
		assertNull(fs.getNextFeature());
	}

	@Test
	public void readsWhatTheWriterWrites() throws Exception
	{
		roundTrip(true, 4);
		roundTrip(false, 4);
	}

	@Test
	public void readsVersionThreeStreams() throws Exception
	{
		// version 3 cannot carry null numbers: only the first and last features are written
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MsfFeatureSet src = source();
		List keep = new ArrayList();
		Feature f;
		while ((f = src.getNextFeature()) != null)
		{
			keep.add(f);
		}
		// Drops the second feature, the one holding null numbers. The old third feature becomes
		// index 1, and its null name and area are replaced with "Line" and 1.5.
		keep.remove(1);
		((FeatureImpl)keep.get(1)).getAttributes()[0] = new Attribute("Line");
		((FeatureImpl)keep.get(1)).getAttributes()[2] = new Attribute(1.5);
		MsfFeatureSet three = new MsfFeatureSet((TableInfoImpl)src.getTableInfo(), null, keep);
		FeatureSetWriter.writeFeatureSet(out, three, null, false, 3);
		MsfFeatureSet fs = new MsfFeatureSetReader(new ByteArrayInputStream(out.toByteArray())).getFeatureSet();
		assertEquals("Paris", fs.getNextFeature().getAttribute(0).getString());
		Feature line = fs.getNextFeature();
		assertEquals("Line", line.getAttribute(0).getString());
		// Index 2 is the second point's x, 179.75.
		assertEquals(179.75, points(((VectorGeometry)line.getGeometry()).getNextPointList())[2], 1e-6);
		assertNull(fs.getNextFeature());
	}

	/** Renditions travel once each, as definitions the later features point back to by id. */
	@Test
	public void renditionsComeBackByTheirIds() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FeatureSetWriter.writeFeatureSet(out, source(true), null, true, 4);
		MsfFeatureSet fs = new MsfFeatureSetReader(new ByteArrayInputStream(out.toByteArray())).getFeatureSet();
		Feature paris = fs.getNextFeature();
		Feature region = fs.getNextFeature();
		Feature line = fs.getNextFeature();
		// The region's red fill equals that of Paris, so both come back as the same red value,
		// while the line's null rendition stays null.
		assertEquals(Color.red, paris.getRendition().getValue(Rendition.FILL));
		assertEquals(Color.red, region.getRendition().getValue(Rendition.FILL));
		assertEquals(Color.blue, region.getLabelRendition().getValue(Rendition.FILL));
		assertNull(line.getRendition());
	}
}
