/*
 * Tests how LabelPlacer wraps, aligns and keeps or drops labels on a 400 x 300 surface, and that
 * it hands fonts back to the font cache. Each test builds a LabelInfo, passes it to processLabel
 * with an anchor point, then calls drawAllLabels with a Renderer2 whose drawString only records
 * the string, the translation or the advance it gets. That recording shows each line the placer
 * kept, in order, with its position, without testing any pixels. The Graphics2D of the test image
 * is passed to the placer and is disposed only after drawing ends.
 */
package com.zalberio.graphics.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zalberio.graphics.GraphicsRenderer;
import com.zalberio.graphics.Renderer2;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.labeltheme.LabelInfo;
import com.zalberio.mapj.LabelProperties;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.LabelInfoPool;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class LabelPlacerTest
{
	/**
	 * Returns the lines of one label in the order drawString received them; MULTILINE_TEXT_COMPUTE
	 * leaves it to the placer to decide where the text breaks.
	 */
	private static List<String> placeAndDraw(String text) throws Exception
	{
		BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		LabelPlacer placer = new LabelPlacer(400, 300, g, new LabelInfoPool(), LinearUnit.point);
		LabelInfo info = new LabelInfo(RenditionImpl.getDefaultRendition(), new LabelPriority(0),
			new DoublePoint(0, 0), LabelProperties.HORIZ_ALIGN_LEFT, LabelProperties.VERT_ALIGN_BASELINE,
			LabelProperties.MULTILINE_TEXT_COMPUTE, LabelProperties.GEOMETRY_STATIC, false, false, true, text);
		// The anchor (5, 100) sits near the left edge, and with left alignment the lines run to
		// the right of it inside the 400-pixel width.
		placer.processLabel(new DoublePoint(5, 100), 0, info);
		final List<String> drawn = new ArrayList<String>();
		placer.drawAllLabels(new Renderer2()
		{
			public void drawString(TextLayout layout, String string, Rendition rend, AffineTransform transform)
			{
				drawn.add(string);
			}
		});
		g.dispose();
		return drawn;
	}

	/** A long label is wrapped at the spaces nearest to equal line lengths. */
	@Test
	public void wrapsLongLabelsAtSpaces() throws Exception
	{
		// The 49 characters split into lines of 15, 14 and 18 characters, each break falling at a
		// space.
		assertEquals(Arrays.asList("The quick brown", "fox jumps over", "the lazy dog again"),
			placeAndDraw("The quick brown fox jumps over the lazy dog again"));
	}

	/** A word longer than a line goes on a line of its own, after the break before it. */
	@Test
	public void wrapsAroundAWordLongerThanALine() throws Exception
	{
		// 58 characters cannot fit on one line, so the expected result puts the word alone between
		// "a" and "c".
		char[] b = new char[58];
		Arrays.fill(b, 'b');
		String word = new String(b);
		assertEquals(Arrays.asList("a", word, "c"), placeAndDraw("a " + word + " c"));
	}

	/**
	 * Returns the y translation of the last drawString call; the one-word label "Label" gives a
	 * single line, so that is its baseline.
	 */
	private static double drawnY(Integer verticalAlignment) throws Exception
	{
		BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		LabelPlacer placer = new LabelPlacer(400, 300, g, new LabelInfoPool(), LinearUnit.point);
		LabelInfo info = new LabelInfo(RenditionImpl.getDefaultRendition(), new LabelPriority(0),
			new DoublePoint(0, 0), LabelProperties.HORIZ_ALIGN_LEFT, verticalAlignment,
			LabelProperties.MULTILINE_TEXT_COMPUTE, LabelProperties.GEOMETRY_STATIC, false, false, true, "Label");
		placer.processLabel(new DoublePoint(50, 100), 0, info);
		final double[] y = new double[1];
		placer.drawAllLabels(new Renderer2()
		{
			public void drawString(TextLayout layout, String string, Rendition rend, AffineTransform transform)
			{
				y[0] = transform.getTranslateY();
			}
		});
		g.dispose();
		return y[0];
	}

	/** The label properties' vertical alignments are the ones the placer acts on. */
	@Test
	public void placesLabelsByVerticalAlignment() throws Exception
	{
		double top = drawnY(LabelProperties.VERT_ALIGN_TOP);
		double baseline = drawnY(LabelProperties.VERT_ALIGN_BASELINE);
		double bottom = drawnY(LabelProperties.VERT_ALIGN_BOTTOM);
		// Device y grows downward: top alignment hangs the text below the anchor, so its baseline
		// gets the largest y, and bottom alignment lifts it above the anchor, giving the smallest
		// y.
		assertTrue(top > baseline);
		assertTrue(baseline > bottom);
	}

	/** The lines of a right-aligned label of three lines all end at the same x. */
	@Test
	public void rightAlignsEveryLineOfALabel() throws Exception
	{
		BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		LabelPlacer placer = new LabelPlacer(400, 300, g, new LabelInfoPool(), LinearUnit.point);
		LabelInfo info = new LabelInfo(RenditionImpl.getDefaultRendition(), new LabelPriority(0),
			new DoublePoint(0, 0), LabelProperties.HORIZ_ALIGN_RIGHT, LabelProperties.VERT_ALIGN_BASELINE,
			LabelProperties.MULTILINE_TEXT_ON, LabelProperties.GEOMETRY_STATIC, false, false, true, "a\nbbbbbbbbbb\ncc");
		placer.processLabel(new DoublePoint(200, 100), 0, info);
		final List<Double> ends = new ArrayList<Double>();
		placer.drawAllLabels(new Renderer2()
		{
			public void drawString(TextLayout layout, String string, Rendition rend, AffineTransform transform)
			{
				// Each line's right end is its x translation plus its advance.
				ends.add(transform.getTranslateX() + layout.getAdvance());
			}
		});
		g.dispose();
		assertEquals(3, ends.size());
		// The 1.5-pixel tolerance absorbs rounding of fractional advances while still catching a
		// line that was left aligned.
		assertEquals(ends.get(1), ends.get(0), 1.5);
		assertEquals(ends.get(1), ends.get(2), 1.5);
	}

	/** Of two overlapping labels of one layer, the one of higher intra-layer priority is drawn. */
	@Test
	public void higherIntraLayerPriorityDisplacesAnOverlappingLabel() throws Exception
	{
		BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		LabelPlacer placer = new LabelPlacer(400, 300, g, new LabelInfoPool(), LinearUnit.point);
		String[] texts = { "Low", "High" };
		// Both labels share the first priority value 0 and the same anchor (100, 100), so they
		// overlap and only the second priority value, 2.9 against 2.0, decides between them.
		double[] priorities = { 2.0, 2.9 };
		for (int i = 0; i < 2; i++)
		{
			placer.processLabel(new DoublePoint(100, 100), 0, new LabelInfo(RenditionImpl.getDefaultRendition(),
				new LabelPriority(0, priorities[i]), new DoublePoint(0, 0), LabelProperties.HORIZ_ALIGN_LEFT,
				LabelProperties.VERT_ALIGN_BASELINE, LabelProperties.MULTILINE_TEXT_OFF,
				LabelProperties.GEOMETRY_STATIC, false, false, true, texts[i]));
		}
		final List<String> drawn = new ArrayList<String>();
		placer.drawAllLabels(new Renderer2()
		{
			public void drawString(TextLayout layout, String string, Rendition rend, AffineTransform transform)
			{
				drawn.add(string);
			}
		});
		g.dispose();
		assertEquals(Arrays.asList("High"), drawn);
	}

	/** The font taken for a label that lies wholly outside the image goes back to the font cache. */
	@Test
	public void labelOutsideTheImageGivesItsFontBack() throws Exception
	{
		BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		LabelPlacer placer = new LabelPlacer(400, 300, g, new LabelInfoPool(), LinearUnit.point);
		Rendition rendition = RenditionImpl.getDefaultRendition();
		// Creating and then releasing a font for the default rendition leaves that instance in the
		// cache before the label is processed.
		Map attributes = GraphicsRenderer.createFontAttributes(rendition, LinearUnit.point);
		Font font = GraphicsRenderer.createFont(attributes);
		GraphicsRenderer.releaseFont(attributes, font);
		// The anchor (-1000, -1000) lies wholly outside the 400 x 300 image, so the label is
		// dropped after its font has been taken.
		placer.processLabel(new DoublePoint(-1000, -1000), 0, new LabelInfo(rendition, new LabelPriority(0),
			new DoublePoint(0, 0), LabelProperties.HORIZ_ALIGN_LEFT, LabelProperties.VERT_ALIGN_BASELINE,
			LabelProperties.MULTILINE_TEXT_OFF, LabelProperties.GEOMETRY_STATIC, false, false, true, "Outside"));
		g.dispose();
		// The same instance comes back only if the placer released the font it took for the
		// dropped label.
		assertSame(font, GraphicsRenderer.createFont(attributes));
	}
}
