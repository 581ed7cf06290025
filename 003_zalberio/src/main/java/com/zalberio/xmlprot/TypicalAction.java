package com.zalberio.xmlprot;

import java.io.Serializable;

/**
 * The Action of a style element in a map definition: use the style given, discover it from
 * the data, or none.
 */
public final class TypicalAction implements Serializable
{
    /**
     * The strings are the Action values as written in the XML, and toString gives them back.
     */
    public static final TypicalAction USE = new TypicalAction("use");
    public static final TypicalAction DISCOVER = new TypicalAction("discover");
    public static final TypicalAction NONE = new TypicalAction("none");

    private final String xmlName;

    private TypicalAction(String xmlName)
    {
        this.xmlName = xmlName;
    }

    public String toString()
    {
        return xmlName;
    }
}
