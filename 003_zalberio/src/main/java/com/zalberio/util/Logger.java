package com.zalberio.util;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The toolkit's logger. Messages carry a level; a message is written when its level is
 * at or below the current verbosity level (0 = fatal only ... 4 = debug).
 * A servlet creates the logger with its context and the verbosity level of its
 * "verbositylevel" init-param; messages then go to the servlet context's log.
 * Without a servlet context they go to commons-logging.
 * <p>
 * The data providers and the map model take a commons-logging {@link Log} from
 * {@link #getLog()} or {@link #getLog(String)}.
 */
public class Logger
{
	/**
	 * A logging level.
	 */
	public static final class LogLevel
	{
		private final int level;
		private final String name;

		private LogLevel(int level, String name)
		{
			this.level = level;
			this.name = name;
		}

		public int getLevel()
		{
			return level;
		}

		public String getName()
		{
			return name;
		}

		public String toString()
		{
			return name;
		}
	}

	public static final LogLevel LOG_LEVEL_FATAL = new LogLevel(0, "FATAL");
	public static final LogLevel LOG_LEVEL_ERROR = new LogLevel(1, "ERROR");
	public static final LogLevel LOG_LEVEL_WARN = new LogLevel(2, "WARN");
	public static final LogLevel LOG_LEVEL_INFO = new LogLevel(3, "INFO");
	public static final LogLevel LOG_LEVEL_DEBUG = new LogLevel(4, "DEBUG");

	public static final LogLevel DEFAULT_LOG_LEVEL = LOG_LEVEL_WARN;

	private static final String LOG_NAME = "com.zalberio";

	private static ServletContext context;
	/**
	 * Until createLogger runs, verbosity is 2, so fatal, error and warn messages are written.
	 */
	private static int verbosity = DEFAULT_LOG_LEVEL.getLevel();

	private Logger()
	{
	}

	/**
	 * Sends the messages to the given servlet context's log, at the given verbosity level.
	 */
	public static synchronized void createLogger(ServletContext servletContext, int verbosityLevel)
	{
		context = servletContext;
		verbosity = verbosityLevel;
	}

	/**
	 * @return true if messages of the given level are written.
	 */
	public static boolean isAtLeastLevel(LogLevel level)
	{
		// A level passes when its number is at or below verbosity; a higher verbosity writes more.
		return verbosity >= level.getLevel();
	}

	/**
	 * @return the toolkit's commons-logging log.
	 */
	public static Log getLog()
	{
		return LogFactory.getLog(LOG_NAME);
	}

	/**
	 * @return the commons-logging log of the given name.
	 */
	public static Log getLog(String name)
	{
		return LogFactory.getLog(name);
	}

	public static void log(String message)
	{
		// Plain messages log at info, so the default verbosity drops them.
		log(message, null, LOG_LEVEL_INFO);
	}

	public static void log(Throwable t)
	{
		log(t, LOG_LEVEL_ERROR);
	}

	public static void log(String message, LogLevel level)
	{
		log(message, null, level);
	}

	public static void log(Throwable t, LogLevel level)
	{
		// String.valueOf gives "null" for a null throwable instead of throwing.
		log(String.valueOf(t), t, level);
	}

	public static void log(String message, Throwable t, LogLevel level)
	{
		if (!isAtLeastLevel(level))
		{
			return;
		}
		// The context is read once, so a concurrent createLogger cannot change it between the null
		// check and the calls below.
		ServletContext ctx = context;
		if (ctx != null)
		{
			// Servlet log text looks like "WARN: disk full"; the level appears only in this
			// prefix.
			String text = level.getName() + ": " + message;
			if (t != null)
			{
				ctx.log(text, t);
			}
			else
			{
				ctx.log(text);
			}
			return;
		}
		Log log = getLog();
		switch (level.getLevel())
		{
			case 0:
				log.fatal(message, t);
				break;
			case 1:
				log.error(message, t);
				break;
			case 2:
				log.warn(message, t);
				break;
			case 3:
				log.info(message, t);
				break;
			// Any level number above 3 logs as debug.
			default:
				log.debug(message, t);
				break;
		}
	}
}
