package com.zalberio.dp.util;

import com.zalberio.graphics.Rendition;
import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;

import java.awt.Color;
import java.util.Vector;

/**
 * Spreads colors and renditions evenly between a start and an end, as the ranges of a ranged
 * theme use them.
 */
public class LinearRenditionSpreader
{
	/** The color properties a rendition spread interpolates. */
	private static final Rendition.Property[] COLOR_PROPERTIES = {
		Rendition.FILL, Rendition.STROKE, Rendition.SYMBOL_FOREGROUND, Rendition.SYMBOL_BACKGROUND };

	/**
	 * @return count colors from start to end (both included), each channel (alpha too) linear
	 */
	public static Color[] spreadColor(int count, Color start, Color end)
	{
		// count 0 gives an empty array; a negative count throws.
		Color[] colors = new Color[count];
		for (int i = 0; i < count; i++)
		{
			colors[i] = interpolate(start, end, fraction(i, count));
		}
		return colors;
	}

	/**
	 * @return a Vector of count renditions: copies of start whose colors (fill, stroke and symbol
	 * colors) and font size go linearly to end's; a value only one of the two has is kept as it is
	 */
	public static Vector spread(int count, Rendition start, Rendition end)
	{
		Vector renditions = new Vector(count);
		for (int i = 0; i < count; i++)
		{
			double f = fraction(i, count);
			// Each rendition starts as a copy of start, so whatever is not spread keeps start's
			// values.
			Rendition r = start.getCopy();
			for (int p = 0; p < COLOR_PROPERTIES.length; p++)
			{
				Object a = start.getValue(COLOR_PROPERTIES[p]);
				Object b = end.getValue(COLOR_PROPERTIES[p]);
				// Spread only when both sides hold a Color; otherwise the copy keeps start's
				// value.
				if (a instanceof Color && b instanceof Color)
				{
					r.setValue(COLOR_PROPERTIES[p], interpolate((Color)a, (Color)b, f));
				}
			}
			Object a = start.getValue(Rendition.FONT_SIZE);
			Object b = end.getValue(Rendition.FONT_SIZE);
			if (a instanceof Distance && b instanceof Distance)
			{
				// End's size is read in start's unit: from 10 to 20, f 0.5 gives 15 in that unit.
				LinearUnit unit = ((Distance)a).getLinearUnit();
				double from = ((Distance)a).getScalarValue(unit);
				r.setValue(Rendition.FONT_SIZE, new Distance(from + (((Distance)b).getScalarValue(unit) - from) * f, unit));
			}
			renditions.addElement(r);
		}
		return renditions;
	}

	private static double fraction(int i, int count)
	{
		// The fraction of the way from start to end: count 5 gives 0, 0.25, 0.5, 0.75 and 1; a
		// single step gives 0, start alone.
		return count > 1 ? (double)i / (count - 1) : 0.0;
	}

	private static Color interpolate(Color a, Color b, double f)
	{
		return new Color(channel(a.getRed(), b.getRed(), f), channel(a.getGreen(), b.getGreen(), f),
				channel(a.getBlue(), b.getBlue(), f), channel(a.getAlpha(), b.getAlpha(), f));
	}

	private static int channel(int a, int b, double f)
	{
		// Rounded, not cut: halfway from 0 to 255 is 127.5, giving 128.
		return (int)Math.round(a + (b - a) * f);
	}
}
