package com.zalberio.tab;

/**
 * Exception to indicate a table type is not supported
 */

public class UnsupportedTableException
  extends TABException {

    public UnsupportedTableException(int type) {
        super("Unsupported tab file encountered: " + type);
    }
}
