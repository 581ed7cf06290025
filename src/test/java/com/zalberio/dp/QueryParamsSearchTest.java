/*
 * Builds a fresh in-memory table before each test, with point A at (2,2), a square region B
 * spanning 4 to 8 on both axes, and point C at (20,20). Each test runs a search and compares the
 * sorted names it returns.
 */
package com.zalberio.dp;

import static org.junit.Assert.assertEquals;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.annotation.AnnotationDataProvider;
import com.zalberio.dp.annotation.AnnotationTableDescHelper;
import com.zalberio.dp.util.FeatureImpl;
import com.zalberio.dp.util.PointGeometryImpl;
import com.zalberio.dp.util.PointListImpl;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Searches on the in-memory (annotation) provider: the QueryParams and its SearchType decide
 * what a search by rectangle, by attribute and at a point returns.
 */
public class QueryParamsSearchTest
{
	/**
	 * The table and every query use this same system, so the coordinates below are compared
	 * without any transform.
	 */
	private static final CoordSys CS = CoordSys.longLatWGS84;
	private AnnotationDataProvider provider;
	private TableDescHelper towns;

	@Before
	public void setUp() throws Exception
	{
		provider = new AnnotationDataProvider();
		provider.createTable(new TableInfoImpl("towns", CS, new String[] { "Name", "ID" }, new int[] { 7, 4 }, 2,
				new int[] { 1 }, false));
		towns = new AnnotationTableDescHelper("towns");
		// setUp runs before each test, so a test never sees features added or consumed by another
		// test.
		add("A", 1, new PointGeometryImpl(2, 2, CS));
		// The ring ends at its starting point (4,4), which closes the square.
		add("B", 2, new VectorGeometryImpl(3, CS,
				new PointListImpl[] { new PointListImpl(new double[] { 4, 4, 8, 4, 8, 8, 4, 8, 4, 4 }) }));
		add("C", 3, new PointGeometryImpl(20, 20, CS));
	}

	private void add(String name, int id, Geometry g) throws Exception
	{
		provider.addFeature(towns, new FeatureImpl(new PrimaryKey(new Attribute(id)), g,
				new Attribute[] { new Attribute(name), new Attribute(id) }, null, null, null));
	}

	/**
	 * Drains and disposes the set, so each FeatureSet passed in can be used only once. Index 0 is
	 * Name because every query lists Name first.
	 */
	private static List names(FeatureSet fs) throws Exception
	{
		List names = new ArrayList();
		Feature f;
		while ((f = fs.getNextFeature()) != null)
		{
			names.add(f.getAttribute(0).getString());
		}
		fs.dispose();
		// the in-memory table keeps its features unordered
		Collections.sort(names);
		return names;
	}

	private static QueryParams params(SearchType type)
	{
		// Only the search type varies between the tests.
		return new QueryParams(true, false, true, false, false, type);
	}

	@Test
	public void searchByRectangleFollowsTheSearchType() throws Exception
	{
		DoubleRect rect = new DoubleRect(3, 3, 6, 6);
		// the region B only crosses the rectangle: found by a partial search, not by an entire one
		assertEquals("[B]", names(provider.queryInRect(towns, new String[] { "Name" }, CS, rect,
				params(SearchType.partial))).toString());
		assertEquals("[]", names(provider.queryInRect(towns, new String[] { "Name" }, CS, rect,
				params(SearchType.entire))).toString());
		// The rectangle from 0 to 9 wholly contains A and B, while C at (20,20) lies outside it.
		assertEquals("[A, B]", names(provider.queryInRect(towns, new String[] { "Name" }, CS,
				new DoubleRect(0, 0, 9, 9), params(SearchType.entire))).toString());
	}

	@Test
	public void searchByAttributesReturnsTheRowsOfAnyTuple() throws Exception
	{
		// Z matches no row and the order of the tuples does not matter, so the result is [A, C].
		List tuples = new ArrayList();
		tuples.add(new AttTuple(new Attribute("C")));
		tuples.add(new AttTuple(new Attribute("A")));
		tuples.add(new AttTuple(new Attribute("Z")));
		FeatureSet fs = provider.queryByAttributes(towns, CS, Arrays.asList(new String[] { "Name", "ID" }),
				Arrays.asList(new String[] { "Name" }), Arrays.asList(new AttOperator[] { AttOperator.eq }), tuples,
				params(SearchType.mbr));
		assertEquals("[A, C]", names(fs).toString());
	}

	@Test
	public void searchAtPointFindsTheRegionUnderIt() throws Exception
	{
		// the tolerance is 6 pixels of the screen: 100 degrees on 1000 pixels makes it 0.6 degree
		CoordSys screen = new CoordSys(CS, new DoubleRect(0, 0, 100, 100), new DoubleRect(0, 0, 1000, 1000));
		// (6,6) lies inside B, and (2.5,2.5) lies 0.5 degree from A on each axis.
		assertEquals("[B]", names(provider.queryAtPoint(towns, new String[] { "Name" }, CS, new DoublePoint(6, 6),
				screen, params(SearchType.mbr))).toString());
		assertEquals("[A]", names(provider.queryAtPoint(towns, new String[] { "Name" }, CS, new DoublePoint(2.5, 2.5),
				screen, params(SearchType.mbr))).toString());
		// (3,3) lies 1 degree from A and from B's corner at (4,4) on each axis, which is beyond
		// the 0.6 degree tolerance.
		assertEquals("[]", names(provider.queryAtPoint(towns, new String[] { "Name" }, CS, new DoublePoint(3, 3),
				screen, params(SearchType.mbr))).toString());
	}
}
