package com.zalberio.beans.util;

import com.zalberio.util.FileUtilities;

import java.awt.Dialog;
import java.awt.Frame;

/**
 * The named connections of the installation (its connections file), for choosing the one a map
 * definition is read from or written to.
 */
public class ConnectionPanel extends ConnectionsPanel {

    protected String title;

    /**
     * @param owner the dialog the edit dialogs belong to
     * @param title the title of the window the panel is in
     * @param allowAdd true to show the Add and Edit buttons
     * @param allowRemove true to show the Remove button
     * @param readOnlyList true to show the list only, without any button
     */
    public ConnectionPanel(Dialog owner, String title, boolean allowAdd, boolean allowRemove, boolean readOnlyList) {
        // readOnlyList overrides both flags, so when it is true no button is shown.
        super(owner, FileUtilities.findRootDirectory(), allowAdd && !readOnlyList, allowRemove && !readOnlyList);
        this.title = title;
    }

    /**
     * This is the same as the Dialog form, but for a frame owner.
     */
    public ConnectionPanel(Frame owner, String title, boolean allowAdd, boolean allowRemove, boolean readOnlyList) {
        super(owner, FileUtilities.findRootDirectory(), allowAdd && !readOnlyList, allowRemove && !readOnlyList);
        this.title = title;
    }
}
