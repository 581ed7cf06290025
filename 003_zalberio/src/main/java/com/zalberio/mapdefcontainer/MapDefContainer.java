package com.zalberio.mapdefcontainer;

/**
 * A place where map definitions (the XML a MapJ saves) are stored by name: a directory, a
 * database table or a naming context.
 */
public interface MapDefContainer
{
    /** Stores a map definition under a name, replacing one of the same name. */
    public void save(String mapName, String xml) throws Exception;

    /** Returns the map definition stored under a name. */
    public String load(String mapName) throws Exception;

    /**
     * Unlike load and save, this declares no exception, so a failed lookup has to come back as a
     * boolean.
     */
    public boolean mapExists(String mapName);

    /** Releases what the container holds, such as its database connection. */
    public void dispose();

    /** The character encoding map definitions are written in. */
    public String getEncoding();

    /**
     * The name is kept as given and used when later map definitions are written.
     */
    public void setEncoding(String encoding);

    /** Whether map definitions are written indented on several lines. */
    public boolean isHumanReadable();

    /**
     * Takes effect for map definitions written after the call.
     */
    public void setHumanReadable(boolean humanReadable);

    /** Whether map definitions are written with their DOCTYPE. */
    public boolean isDoctypeIncluded();

    public void setDoctypeIncluded(boolean doctypeIncluded);
}
