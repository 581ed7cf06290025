package com.zalberio.mapdefcontainer;

import com.zalberio.xmlprot.XMLUtils;

/**
 * Keeps the writing settings all containers share. By default map definitions are written in
 * the platform encoding, indented, and with their DOCTYPE.
 */
public abstract class MapDefContainerImpl implements MapDefContainer
{
    /**
     * The platform default encoding under its MIME name, so it can go into an XML declaration.
     */
    private String encoding = XMLUtils.getPlatformDefaultEncodingAsMIME();
    private boolean humanReadable = true;
    private boolean doctypeIncluded = true;

    public String getEncoding()
    {
        return encoding;
    }

    public void setEncoding(String encoding)
    {
        // Nothing is checked here: any string, null included, is stored as given.
        this.encoding = encoding;
    }

    public boolean isHumanReadable()
    {
        return humanReadable;
    }

    public void setHumanReadable(boolean humanReadable)
    {
        this.humanReadable = humanReadable;
    }

    public boolean isDoctypeIncluded()
    {
        return doctypeIncluded;
    }

    public void setDoctypeIncluded(boolean doctypeIncluded)
    {
        this.doctypeIncluded = doctypeIncluded;
    }
}
