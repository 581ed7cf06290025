package com.zalberio.labeltheme;

import java.util.EventListener;

/**
 * Notified when label themes are added to or removed from a LabelThemeList.
 */
public interface LabelThemeListListener extends EventListener
{
    /**
     * The event's type tells an addition from a removal of one or several themes.
     */
    public void themeListChanged(LabelThemeListEvent e);
}
