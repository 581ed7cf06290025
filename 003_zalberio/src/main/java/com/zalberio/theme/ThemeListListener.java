package com.zalberio.theme;

import java.util.EventListener;

/**
 * Notified when themes are added to or removed from a ThemeList.
 */
public interface ThemeListListener extends EventListener
{
    /**
     * Called on the thread that changed the list, after the change is made.
     */
    public void themeListChanged(ThemeListEvent e);
}
