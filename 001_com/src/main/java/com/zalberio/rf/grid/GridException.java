package com.zalberio.rf.grid;

/**
 * The GridException object is a generic exception thrown by the Grid library
 * implementation
 */
public class GridException extends Exception
{
  /**
   * Exception name, SQL state and SQL code. Only the three-argument constructor sets all of them;
   * otherwise they stay null, null and 0.
   */
  String m_exception;
  String m_SQLState;
  int m_SQLCode;

  /**
	 * Class constructor without a message
	 */
  public GridException()
  {
    super();
  }

  /**
	 * Class constructor that passes string to parent class
   * @param string The reason the exception was thrown
	 */
  public GridException(String string)
  {
    super(string);
  }

  /**
	 * Class constructor that passes string to parent class and stores the name
   * of the exception
   * @param string The reason the exception was thrown
   * @param exception The name of the exception that was thrown
	 */
  public GridException(String string, String exception)
  {
    // Stores a caller-supplied exception name. The SQL state stays null and the SQL code stays 0.
    super(string);
    m_exception = exception;
  }

  /**
	 * Class constructor that passes a string to parent class and stores a SQLState
   * string and a SQLCode integer
   * @param string The reason the exception was thrown
   * @param SQLState The values of the SQL state
   * @param SQLCode The value of the SQL code
	 */
  public GridException(String string, String SQLState, int SQLCode)
  {
    super(string);
    // Tags SQL-derived errors so callers can test getException() before trusting getSQLState() and
    // getSQLCode().
    m_exception = "SQLException";
    m_SQLState = SQLState;
    m_SQLCode = SQLCode;
  }

  /**
   * Get the name of the exception implementation
   * @return The name of the exception implementation
   */
  public String getException() { return m_exception; }

  /**
   * For SQL exceptions, get the SQL state
   * @return The SQL state of the exception
   */
  public String getSQLState() { return m_SQLState; }

  /**
   * For SQL exceptions, get the SQL code
   * @return The SQL code of the exception
   */
  public int getSQLCode() { return m_SQLCode; }
  
  
}
