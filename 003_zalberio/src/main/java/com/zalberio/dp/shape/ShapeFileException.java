package com.zalberio.dp.shape;

import java.io.IOException;

/**
 * Thrown when a shape file (.shp) does not have the expected content, for example a bad header
 * or a record with an invalid point count.
 */
public class ShapeFileException extends IOException
{
    /**
     * An IOException, so callers that handle read errors catch it with the rest.
     */
    public ShapeFileException(String message)
    {
        super(message);
    }
}
