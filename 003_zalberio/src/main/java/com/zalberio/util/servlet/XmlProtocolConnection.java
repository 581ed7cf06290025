package com.zalberio.util.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Class for opening and closing an HTTP connection, for use in sending an XML
 * request to a server that supports this communication method.
 * The communication flow goes like this:
 * -- open connection
 * -- get the output stream and pipe the request to it
 * -- read the response from the input stream
 **/

public class XmlProtocolConnection {

    private static final String CONTENT_TYPE    = "text/xml";
    /**
     * The same transaction id is sent with every request.
     */
    private static final String TRANSACTION_ID  ="1";
    private static final boolean DEFAULT_KEEP_ALIVE = true;

    private String  url;
    private String  protocolRequest;
    private String  protocolVersion;
    private boolean keepAlive;
    private InputStream inputStream;
    private OutputStream    outputStream;
    private HttpURLConnection   connection;

    /**
     * Constructor for cases where keepAlive is true.
     * @param url           The destination server url.
     * @param protocolRequest   The protocol request string.
     * @param protocolVersion   The protocol version to use.
     */
    public XmlProtocolConnection(String url, String protocolRequest, String protocolVersion)
    {
        this(url, protocolRequest, protocolVersion, DEFAULT_KEEP_ALIVE);
    }


    /**
     * Constructor for testing connectivity only.  The URL
     * passed in should not have a query string.
     * @param   url The destination server url.
     */
    public XmlProtocolConnection(String url)
    {
        this(url, DEFAULT_KEEP_ALIVE);
    }


    /**
     * Constructor for testing connectivity only.  The URL
     * passed in should not have a query string.
     * @param   url   The destination server url.
     * @param   keepAlive  Connection "keep alive" flag.
     */
    public XmlProtocolConnection(String url, boolean keepAlive)
    {
        this(url, null, null, keepAlive);
    }


    /**
     * Constructor.
     * @param url       The destination server url.
     * @param request   The protocol request string.
     * @param version   The protocol version to use.
     * @param keepAlive   The "keep alive" flag.
     */
    public XmlProtocolConnection(String url, String request, String version, boolean keepAlive)
    {
        this.url = url;
        this.protocolRequest = request;
        this.protocolVersion = version;
        this.keepAlive       = keepAlive;
    }




    /**
     * Test the connection.
     * @exception   java.io.IOException
     */
    public void test() throws IOException
    {
        try {
            // Opened with default settings, so this is a plain GET without the XML headers.
            connection = (HttpURLConnection)(new URL(url)).openConnection();
            connection.connect();

            // wait for the server's response
            connection.getResponseCode();
        }
        finally {
            // Always disconnects, even when connecting fails; an IOException still reaches the
            // caller.
            close();
        }
    }



    /**
     * Open a connection.
     * @exception java.net.MalformedURLException
     * @exception   java.io.IOException
     */
    public HttpURLConnection open() throws MalformedURLException, IOException
    {
        // Only the first call configures the connection. Later calls return the same connection
        // until close().
        if (connection == null) {
            connection = (HttpURLConnection)(new URL(url)).openConnection();

            // Output must be enabled for getOutputStream. Request properties must be set before
            // the connection is made, which is why they are all set here.
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", CONTENT_TYPE);
            // The default keeps the connection reusable. With false, the request asks the server
            // to close it after the response.
            if (!keepAlive)
                connection.setRequestProperty("Connection", "close");
            if (protocolRequest != null)
                connection.setRequestProperty("XMLProtocolRequest", protocolRequest);
            if (protocolVersion != null)
                connection.setRequestProperty("XMLProtocolVersion", protocolVersion);
            connection.setRequestProperty("XMLProtocolTransactionId", TRANSACTION_ID);
        }
        return connection;
    }


    /**
     * Close a connection.
     */
    public void close()
    {
        if (connection != null) {
            // After close, the next open() builds a new connection.
            connection.disconnect();
            connection = null;
            inputStream = null;
            outputStream = null;
        }
    }



    /**
     * Returns the content type.
     * @return the content type.
     */
    public String getContentType()
    {
        // Needs an open connection. Before open() or after close(), connection is null and this
        // throws NullPointerException.
        return connection.getContentType();
    }



    /**
     * Returns the content encoding.
     * @return the content encoding.
     */
    public String getContentEncoding()
    {
        return connection.getContentEncoding();
    }



    /**
     * Returns the content length.
     * @return the content length.
     */
    public int getContentLength()
    {
        return connection.getContentLength();
    }




    /**
     * Get an output stream onto which to pipe the XML request.
     * @return the output stream.
     * @exception   java.io.IOException
     */
    public OutputStream getOutputStream() throws IOException
    {
        // Write the whole request here before calling getInputStream. Once the response has been
        // requested, HttpURLConnection no longer accepts output.
        open();
        // The stream is fetched once, and later calls return the same one.
        if (outputStream == null)
            outputStream = connection.getOutputStream();
        return outputStream;
    }


    /**
     * Get the input stream off of which to read the XML response.
     * @return the input stream.
     * @exception   java.io.IOException
     */
    public InputStream getInputStream() throws IOException
    {
        open();
        if (inputStream == null)
            inputStream = connection.getInputStream();
        return inputStream;
    }
}
