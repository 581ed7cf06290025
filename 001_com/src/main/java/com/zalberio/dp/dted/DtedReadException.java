package com.zalberio.dp.dted;

/**
 * Thrown when a DTED file does not hold the records its format requires.
 */
public class DtedReadException extends Exception
{
  /**
   * Checked, so every caller of the readers must handle a malformed file.
   */
  public DtedReadException( String message )
  {
    super( message );
  }
}
