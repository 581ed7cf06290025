package com.zalberio.xmlprot.mxtj;

/**
 * The kinds of object XmlSerializer writes as XML strings.
 */
public final class XmlObjectType
{
    /** A rendition written as a Style element, the form kept in style columns of tables. */
    public static final XmlObjectType VERSIONED_STYLE = new XmlObjectType("VersionedStyle");

    private final String name;

    /**
     * Private, so the constants are the only instances and == comparison holds.
     */
    private XmlObjectType(String name)
    {
        this.name = name;
    }

    public String toString()
    {
        return name;
    }
}
