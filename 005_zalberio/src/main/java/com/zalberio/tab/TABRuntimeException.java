package com.zalberio.tab;

/**
 * General runtime exception for tab classes
 */
public class TABRuntimeException extends RuntimeException {

    /**
     * Constructor
     * @param s String message
     */
    public TABRuntimeException(String s) {
        super(s);
    }
}
