package com.zalberio.dp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.renderedimage.RenderedImageDataProvider;
import com.zalberio.dp.renderedimage.RenderedImageTableDescHelper;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * A raster layer drawn on the screen: the searched screen rectangle is taken into the raster's
 * pixels through its registration points, and the pixels found are drawn where they fall.
 */
public class AbstractRasterDataProviderTest
{
	@Test
	public void rasterIsDrawnWhereItsRegistrationPutsIt() throws Exception
	{
		CoordSys map = CoordSys.longLatWGS84;
		// a red image of 100 x 50 pixels covering longitude 0..10 and latitude 0..5
		BufferedImage red = new BufferedImage(100, 50, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = red.createGraphics();
		g.setColor(Color.red);
		g.fillRect(0, 0, 100, 50);
		// Map points pair with pixels: (0,5) is the top-left pixel, (10,5) is pixel (100,0) and
		// (0,0) is pixel (0,50). That makes ten pixels per degree, with north up.
		RenderedImageTableDescHelper table = new RenderedImageTableDescHelper("red", map, red,
				new DoublePoint[] { new DoublePoint(0, 5), new DoublePoint(10, 5), new DoublePoint(0, 0) },
				new DoublePoint[] { new DoublePoint(0, 0), new DoublePoint(100, 0), new DoublePoint(0, 50) });
		// the screen shows longitude and latitude -10..10 on 200 x 200 pixels
		CoordSys screen = new CoordSys(map, new DoubleRect(-10, -10, 10, 10), new DoubleRect(0, 0, 200, 200));

		// The searched rectangle is the whole screen, in screen pixels.
		FeatureSet fs = new RenderedImageDataProvider().queryInRect(table, null, screen, new DoubleRect(0, 0, 200, 200),
				new QueryParams());
		Feature f = fs.getNextFeature();
		// The whole raster comes back as one feature.
		assertNull(fs.getNextFeature());

		BufferedImage out = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		// TYPE_INT_RGB starts all black, so any pixel the raster does not cover stays black.
		f.getRaster().draw(out);
		// screen x 100..200 and y 50..100 (north up) are the raster; the rest stays black
		assertEquals(Color.red.getRGB(), out.getRGB(150, 75));
		// The red pixels checked lie 3 pixels inside the raster's corners and the black ones 5
		// pixels outside its edges, so rounding at an edge does not change the result.
		assertEquals(Color.red.getRGB(), out.getRGB(102, 52));
		assertEquals(Color.red.getRGB(), out.getRGB(197, 97));
		assertEquals(Color.black.getRGB(), out.getRGB(150, 110));
		assertEquals(Color.black.getRGB(), out.getRGB(95, 75));
		assertEquals(Color.black.getRGB(), out.getRGB(150, 45));

		// a rectangle away from the raster finds nothing
		assertNull(new RenderedImageDataProvider().queryInRect(table, null, screen, new DoubleRect(0, 150, 50, 200),
				new QueryParams()).getNextFeature());
	}
}
