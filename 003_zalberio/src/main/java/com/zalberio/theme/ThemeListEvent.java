/*
 * Carries a change type and the affected themes from a ThemeList to its listeners; the array is
 * stored as passed, so every listener sees the same array.
 */
package com.zalberio.theme;

import java.util.EventObject;

/**
 * Tells a ThemeListListener which themes were "ThemeAdded", "ThemeRemoved" or "ThemesRemoved".
 */
public class ThemeListEvent extends EventObject
{
    private final String type;
    private final Theme[] themes;

    public ThemeListEvent(Object source, String type, Theme[] themes)
    {
        super(source);
        this.type = type;
        this.themes = themes;
    }

    public String getType()
    {
        return type;
    }

    public Theme[] getThemes()
    {
        return themes;
    }
}
