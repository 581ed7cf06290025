package com.zalberio.xmlprot.mxtj;

import com.zalberio.graphics.Rendition;
import com.zalberio.xmlprot.composer.RenditionXml;

/**
 * Writes objects as XML strings, such as the renditions stored in the style columns of
 * tables; RenditionXml.createRendition(String) reads them back.
 */
public final class XmlSerializer
{
    private XmlSerializer()
    {
    }

    public static String createXmlString(XmlObjectType type, Object o)
    {
        // Types are compared by identity; any other type, null included, throws. o must be a
        // Rendition or the cast throws.
        if (type == XmlObjectType.VERSIONED_STYLE)
        {
            return RenditionXml.toXmlStringAsStyle((Rendition)o);
        }
        throw new IllegalArgumentException("Unknown XML object type: " + type);
    }
}
