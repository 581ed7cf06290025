package com.zalberio.util;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * This MapXtremeRuntimeException wraps its underlying Exception in
 * a RuntimeException.
 *
  */

public class MapXtremeRuntimeException extends RuntimeException
{

  /**
   * Shared by the default constructor. Its message is null.
   */
  private static final Exception EMPTY_EXCEPTION = new Exception();

  // the wrapped exception; EMPTY_EXCEPTION when neither exception nor message is supplied
  private Exception m_exception;

  private String m_msg;


  /**
   * This is the default constructor.
   * No underlying Exception is available.
   *
   */
  public MapXtremeRuntimeException()
  {
    super();
    init(EMPTY_EXCEPTION, EMPTY_EXCEPTION.getMessage());
  }


  /**
   * Try using MapXtremeRuntimeException(Exception e, String str)
   * It has a more readable error message
   *
   * construct the MapXtremeRuntimeException out of the exception only,
   * using its message
   * @param e the exception
   */
  public MapXtremeRuntimeException(Exception e)
  {
    super();
    init(e, e.getMessage());
  }


  /**
   * construct the MapXtremeRuntimeException out of the str only
   * no underlying exception exists
   * @param str the error message
   */
  public MapXtremeRuntimeException(String str)
  {
    super();
    init(new Exception(str), str);
  }


  /**
   * This is the general constructor.
   * This is the preferred method.
   * This would give a more readable Exception as well as the ability to
   * print the StackTrace.
   * @param e the Exception
   * @param str the error message
   * */
  public MapXtremeRuntimeException(Exception e, String str)
  {
    super();
    init(e, str);
  }


  private void init(Exception e, String str)
  {
    m_exception = e;
    m_msg = str;
  }

  @Override
  public Throwable fillInStackTrace()
  {
    // Throwable's constructor calls this during super(), before init runs, so m_exception is still
    // null then. The wrapped exception's trace is refilled instead of this one's.
    if (m_exception != null)
    {
      m_exception.fillInStackTrace();
    }
    return this;
  }

  @Override
  public String getLocalizedMessage()
  {
    // Taken from the wrapped exception, so it can differ from getMessage().
    return m_exception.getLocalizedMessage();
  }

  @Override
  public String getMessage()
  {
    return m_msg;
  }

  @Override
  public void printStackTrace()
  {
    // Prints the wrapped exception's trace, not this exception's own.
    m_exception.printStackTrace();
  }

  @Override
  public void printStackTrace(PrintStream stream)
  {
    m_exception.printStackTrace(stream);
  }

  @Override
  public void printStackTrace(PrintWriter writer)
  {
    m_exception.printStackTrace(writer);
  }


  @Override
  public String toString()
  {
    // Shows the wrapped exception, not m_msg.
    return "[MapXtremeRuntimeException: " + m_exception.toString() + "]";
  }

}
