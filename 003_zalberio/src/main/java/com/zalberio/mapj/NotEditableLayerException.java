package com.zalberio.mapj;

/**
 * Thrown when features are added to, replaced in or removed from a layer whose data cannot be
 * edited.
 */
public class NotEditableLayerException extends Exception
{
    public NotEditableLayerException()
    {
        // A fixed message, so getMessage() is never null for this constructor.
        super("The layer cannot be edited.");
    }

    public NotEditableLayerException(String message)
    {
        super(message);
    }
}
