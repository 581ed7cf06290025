package com.zalberio.dp.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.ParamList;

import org.junit.Test;

public class TableInfoImplTest
{
	/**
	 * An annotation layer's table travels as the table info's parameter list (in map
	 * definitions and to servers); it must come back whole, written out as text and read again.
	 */
	@Test
	public void paramListRoundTripKeepsTheTable() throws Exception
	{
		// There are three columns, typed 7, 3 and 4. The primary key is column 2, "ID", and the
		// bounds reach latitude 52.
		TableInfoImpl ti = new TableInfoImpl("roads", CoordSys.longLatWGS84, new String[] { "Name", "Lanes", "ID" },
				new int[] { 7, 3, 4 }, 3, new int[] { 2 }, false, new DoubleRect(-10, 40, 5, 52));

		// The parameter list goes out as text and is parsed back into a new table info.
		TableInfoImpl back = new TableInfoImpl(new ParamList(ti.getParamList().toString()));

		assertEquals("roads", back.getName());
		assertEquals(3, back.getColumnCount());
		assertEquals("Lanes", back.getColumnName(1));
		assertEquals(3, back.getColumnType(1));
		// "id" finds the column "ID": the name lookup ignores case.
		assertEquals(2, back.getColumnIndex("id"));
		assertArrayEquals(new int[] { 2 }, back.getPrimaryKeyInfo());
		assertEquals(CoordSys.longLatWGS84, back.getCoordSys());
		assertEquals(52.0, back.getBounds().ymax, 0.0);
	}
}
