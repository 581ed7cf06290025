package com.zalberio.tab.styles;

import com.zalberio.tab.TABRuntimeException;

/**
 * Exception thrown when an unknown style is encountered in a .map file or brush, pen,
 * font, or symbol block.
 */
public class UnsupportedStyleException extends TABRuntimeException {
    
    /**
     * Constructs a <code>UnsupportedStyleException</code> with a message based on 
     * the style number. 
     * 
     * @param styleNum The style number that is unsupported.
     */
    public UnsupportedStyleException(int styleNum) {
        // The message carries the raw style number so the unsupported code can be seen in the
        // error.
        super("Unsupported style encountered: " + styleNum);
    }
    
    /**
     * Constructs a <code>UnsupportedStyleException</code> by passing
     * a message to the superclass. 
     * 
     * @param msg The detail message.
     */
    public UnsupportedStyleException(String msg) {
        super(msg);
    }
}
