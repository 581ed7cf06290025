package com.zalberio.dp.jdbc;

import com.zalberio.dp.FeatureSet;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.junit.Assert;

/**
 * For tests of the SQL the database providers build: "jdbc:recorded:" followed by another JDBC
 * URL connects through that URL and logs what its connections send, the SQL of each statement
 * followed by the values bound to it. A statement of a server that cannot be had here may be
 * answered by other SQL (see {@link #answers}); any other such statement stops at the database.
 */
public final class RecordingDriver implements Driver
{
    private static final String PREFIX = "jdbc:recorded:";

    /** what the connections sent, in order: SQL strings and the values bound after them */
    public static final List<Object> sent = Collections.synchronizedList(new ArrayList<Object>());

    /** the statements the connections made, in order */
    public static final List<Statement> statements = Collections.synchronizedList(new ArrayList<Statement>());

    /** SQL sent -> the SQL run in its place */
    public static final Map<String, String> answers = new ConcurrentHashMap<String, String>();

    static
    {
        try
        {
            DriverManager.registerDriver(new RecordingDriver());
        }
        catch (SQLException e)
        {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** @return the URL that records what is sent through the given URL */
    public static String url(String url)
    {
        return PREFIX + url;
    }

    /** @return the last statement sent: its SQL followed by the values bound to it (a bound string counts as SQL) */
    public static List<Object> lastStatement()
    {
        synchronized (sent)
        {
            int i = sent.size() - 1;
            while (i > 0 && !(sent.get(i) instanceof String))
            {
                i--;
            }
            return new ArrayList<Object>(sent.subList(Math.max(i, 0), sent.size()));
        }
    }

    /**
     * Runs a spatial search of a server that cannot be had here: it stops at the database.
     * @return the statement it sent, as {@link #lastStatement()}
     */
    public static List<Object> sentBy(Callable<FeatureSet> search) throws Exception
    {
        try
        {
            search.call().dispose();
            Assert.fail("the search ran");
        }
        catch (SQLException expected)
        {
        }
        return lastStatement();
    }

    private static Object record(final Object target, Class<?> type)
    {
        return Proxy.newProxyInstance(RecordingDriver.class.getClassLoader(), new Class<?>[] {type}, new InvocationHandler()
        {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
            {
                String name = method.getName();
                if (args != null && args[0] instanceof String
                        && (name.startsWith("prepare") || name.startsWith("execute") || name.equals("addBatch")))
                {
                    sent.add(args[0]);
                    if (answers.containsKey(args[0]))
                    {
                        args[0] = answers.get(args[0]);
                    }
                }
                else if (args != null && args.length == 2 && name.startsWith("set") && args[0] instanceof Integer)
                {
                    sent.add(args[1]);
                }
                try
                {
                    Object result = method.invoke(target, args);
                    if (result instanceof Statement)
                    {
                        result = record(result, method.getReturnType());
                        statements.add((Statement) result);
                    }
                    return result;
                }
                catch (InvocationTargetException e)
                {
                    throw e.getCause();
                }
            }
        });
    }

    public Connection connect(String url, Properties info) throws SQLException
    {
        return acceptsURL(url)
                ? (Connection) record(DriverManager.getConnection(url.substring(PREFIX.length()), info), Connection.class)
                : null;
    }

    public boolean acceptsURL(String url)
    {
        return url != null && url.startsWith(PREFIX);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
    {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion()
    {
        return 1;
    }

    public int getMinorVersion()
    {
        return 0;
    }

    public boolean jdbcCompliant()
    {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }
}
