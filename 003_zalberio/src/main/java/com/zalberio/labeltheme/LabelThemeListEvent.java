/*
 * Carries one change to a label theme list: the source, a type string and the affected themes are
 * set once in the constructor and returned as given.
 */
package com.zalberio.labeltheme;

import java.util.EventObject;

/**
 * Tells a LabelThemeListListener which label themes were "ThemeAdded", "ThemeRemoved" or
 * "ThemesRemoved".
 */
public class LabelThemeListEvent extends EventObject
{
    private final String type;
    private final LabelTheme[] themes;

    public LabelThemeListEvent(Object source, String type, LabelTheme[] themes)
    {
        super(source);
        this.type = type;
        this.themes = themes;
    }

    public String getType()
    {
        return type;
    }

    public LabelTheme[] getThemes()
    {
        return themes;
    }
}
