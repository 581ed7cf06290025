package com.zalberio.mapj;

/**
 * Thrown when a layer's table needs a primary key and none can be found.
 */
public class MissingPrimaryKeyException extends Exception
{
    /**
     * Carries no message, so getMessage() returns null.
     */
    public MissingPrimaryKeyException()
    {
        super();
    }

    public MissingPrimaryKeyException(String message)
    {
        super(message);
    }
}
