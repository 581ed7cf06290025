package com.zalberio.legend;

import com.zalberio.dp.Attribute;
import com.zalberio.theme.IndividualValueTheme;

/**
 * The legend of an IndividualValueTheme: one row per value, described by the value.
 */
public class IndividualValueThemeLegend extends CartographicLegend
{
    public IndividualValueThemeLegend(IndividualValueTheme theme)
    {
        // When the theme has no name, the theme column becomes the title.
        super(theme.getName() == null ? theme.getThemeColumn() : theme.getName(), 3);
        Attribute[] values = theme.getAttributes();
        for (int i = 0; i < values.length; i++)
        {
            // Rows follow the order of getAttributes, each described by the value's own string.
            addRow(theme.getRendition(values[i]), values[i].getString());
        }
    }
}
