package com.zalberio.dp.tab;

/**
 * An Exception specialized for the TAB DataProvider
 */
public class TABException extends Exception
{
  /**
   * Simple default Exception when an unknown tabfile is found
   */
  TABException()
  {
    // Default message used for files not recognised as TAB tables.
    super("Not a Valid TAB File!");
  }

  /**
   * Exception for given specific message
   */
  TABException(String s)
  {
    super(s);
  }
}
