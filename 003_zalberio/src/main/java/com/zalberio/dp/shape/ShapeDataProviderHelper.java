package com.zalberio.dp.shape;

import com.zalberio.dp.util.DataProviderHelperImpl;

import java.io.Serializable;

/**
 * Describes a shape data provider: the directory holding the shape tables.
 */
public class ShapeDataProviderHelper extends DataProviderHelperImpl implements Serializable
{
    private String directory;

    public ShapeDataProviderHelper(String directory)
    {
        // Kept as given, with no check that the directory exists.
        this.directory = directory;
    }

    public String getDirectory()
    {
        return directory;
    }
}
