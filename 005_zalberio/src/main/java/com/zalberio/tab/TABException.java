package com.zalberio.tab;

/**
 * General exception for TAB file read/write errors.
  */
public 
class TABException 
  extends Exception {

    public TABException(String msg) {
        // Delegates to the two-argument form with no cause.
        this(msg, null);
    }

    public TABException(Throwable t) {
        this(null, t);
    }

    public TABException(String s, Throwable t) {
        super(s, t);
    }
}
