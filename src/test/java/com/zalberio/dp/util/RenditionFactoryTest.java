/*
 * Parses two MapBasic style clauses through RenditionFactory and checks that each size comes back
 * as a FONT_SIZE distance of that many points.
 */
package com.zalberio.dp.util;

import static org.junit.Assert.assertEquals;

import com.zalberio.graphics.Rendition;
import com.zalberio.unit.LinearUnit;
import org.junit.Test;

public class RenditionFactoryTest
{
	@Test
	public void mapBasicFontAndSymbolSizesAreDistancesInPoints() throws Exception
	{
		Rendition symbol = RenditionFactory.createFromMapBasic("Symbol (35,255,12)");
		assertEquals(12.0, symbol.getDistance(Rendition.FONT_SIZE).getScalarValue(LinearUnit.point), 1e-9);

		// Here the third argument, 9, is the size expected back.
		Rendition font = RenditionFactory.createFromMapBasic("Font (\"Arial\",0,9,0)");
		assertEquals(9.0, font.getDistance(Rendition.FONT_SIZE).getScalarValue(LinearUnit.point), 1e-9);
	}
}
