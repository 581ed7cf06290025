package com.zalberio.beans.tools;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Loads the icons of the tools and screens from the class path.
 */
public class IconLoader {

    /**
     * @param path resource path, relative to the class or absolute when it starts with '/'
     * @param c the class the resource is looked up with
     * @return the icon, or null when the resource does not exist
     */
    public static Icon create(String path, Class c) {
        URL url = c.getResource(path);
        // new ImageIcon would fail on a null URL, so a missing resource returns null instead.
        if (url == null) {
            return null;
        }
        return new ImageIcon(url);
    }
}
