package com.zalberio.legend;

import com.zalberio.dp.Attribute;
import com.zalberio.theme.Bin;
import com.zalberio.theme.RangedTheme;

import java.util.ResourceBundle;

/**
 * The legend of a RangedTheme: one row per range, described as "lower to upper", where the
 * lower bound of the first range is the minimum value given and that of the others is the
 * upper bound of the range before.
 */
public class RangedThemeLegend extends CartographicLegend
{
    private static final ResourceBundle STRINGS = ResourceBundle.getBundle("com.zalberio.legend.LegendStrings");

    /**
     * @param minValue the lowest value of the theme column; when null, a text column starts
     *                 at the first character of the character set, a numeric one fails
     */
    public RangedThemeLegend(RangedTheme theme, Attribute minValue)
    {
        super(theme.getName() == null ? theme.getThemeColumn() : theme.getName(), 3);
        int size = theme.getSize();
        // With no minimum and no bins, lower stays null, but no row is then added.
        String lower = null;
        if (minValue != null)
        {
            lower = minValue.getString();
        }
        else if (size > 0)
        {
            String firstBound = theme.elementAt(0).getUpperBound().getString();
            if (isNumber(firstBound))
            {
                throw new IllegalArgumentException(STRINGS.getString("Unable_to_compute_minimum_value"));
            }
            // A text column starts at the localized first-character string.
            lower = STRINGS.getString("first_char_in_charset");
        }
        String to = STRINGS.getString("to");
        for (int i = 0; i < size; i++)
        {
            Bin bin = theme.elementAt(i);
            String upper = bin.getUpperBound().getString();
            addRow(bin.getRendition(), lower + " " + to + " " + upper);
            // Each upper bound becomes the next row's lower bound. Example: minimum 0 and bounds
            // 10, 20, 30 give "0 to 10", "10 to 20" and "20 to 30".
            lower = upper;
        }
    }

    private static boolean isNumber(String s)
    {
        try
        {
            // Anything parseDouble accepts counts as a number, including surrounding whitespace,
            // "NaN" and "Infinity".
            Double.parseDouble(s);
            return true;
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }
}
