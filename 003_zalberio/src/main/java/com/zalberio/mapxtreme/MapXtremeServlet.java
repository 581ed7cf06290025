package com.zalberio.mapxtreme;

import com.zalberio.coordsys.Nadcon;
import com.zalberio.dp.util.ConnectionPools;
import com.zalberio.dp.util.MIConnectionPoolManager;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.Logger;
import com.zalberio.util.LicenseInfo;
import com.zalberio.util.MapXtremeRuntimeException;
import com.zalberio.util.servlet.ServletHtmlWriter;
import com.zalberio.xmlprot.XMLUtils;
import com.zalberio.xmlprot.composer.DataProviderFactory;
import com.zalberio.xmlprot.composer.MapServerCapabilitiesResponse;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * <p/>
 * MapXtremeServlet accepts requests that conform to the MapXtreme XML Protocol,
 * determines the request type and dispatches the request to the servlet
 * that handles it (image, vector or metadata requests). Server capabilities
 * requests are answered directly.
 * <p/>
 * On start-up the servlet creates a {@link com.zalberio.dp.util.MIConnectionPoolManager}
 * that loads the connections listed in "miconnections.properties".
 * <p/>
 * To enable datum conversions with the Coordinate System (csys) library, set the
 * <i>nadcon</i> init parameter to the directory holding the NADCON files.
 *
 * @see com.zalberio.dp.util.MIConnectionPoolManager
 */

public class MapXtremeServlet extends HttpServlet {

    /**
     * Marks whether the servlet is enabled.
     */
    private static final boolean enabled = true;

    // name of properties file with datasource connections
    private final String connectionsFileName = "miconnections.properties";

    // name of the nadcon init param.
    private final String nadconParamName = "nadcon";

    /**
     * Init parameter holding the log level as an integer. If it is missing or not numeric, the
     * logger default is used.
     */
    private final String verbosityParamName = "verbositylevel";

    protected static final String vectorRequestType = "vectorRequest";
    protected static final String imageRequestType = "imageRequest";

    // Default settings for image handling.
    private static final Integer wbmpDitherDefault = new Integer(0);
    private static final Integer jpegQualityDefault = new Integer(75);
    private static final Integer wbmpThresholdDefault = new Integer(127);

    // Init parameter names.
    private static final String preferredEncodingParam = "preferred-encoding";

    private static final String namedResourceUrlParam = "namedresourceurl";

    private static final String jpegQualityParam = "jpegQuality";
    private static final String wbmpThresholdParam = "wbmpThreshold";
    private static final String wbmpDitherParam = "wbmpDither";

    // Expected content type of XML requests and the header naming the request type.
    private static final String xmlContentType = "text/xml";
    private static final String xmlProtocolRequestHeader = "XMLProtocolRequest";

    // the dataprovider connection Pool Manager
    private MIConnectionPoolManager connectionPoolManager;

    // whether the parsed xmldoc itself is forwarded as a request attribute
    // false by default
    private static final String forwardXmldocProperty = "com.zalberio.forward.xmldoc";
    /**
     * This is static, so every instance in the JVM shares the value last read in init. When true,
     * the forwarding servlet must put a parsed org.jdom.Document into req_data. When false, it
     * must put the raw XML String there.
     */
    private static boolean xmldocForwarding = false;

    // The preferred encoding.
    private static String preferredEncoding;

    /** Calls the superclass init() method and looks for MapX Servlet configuration parameters
     *
     *
     * @param config The servlet's ServletConfig
     * @throws ServletException
     */
    public void init(ServletConfig config)
            throws javax.servlet.ServletException {
        super.init(config);

        // This default applies when the parameter is missing and also when it is not a number.
        int verbosityLevel = Logger.DEFAULT_LOG_LEVEL.getLevel();
        String verbosityLevelValue = config.getInitParameter(verbosityParamName);
        boolean verbosityValueInvalid = false;
        if (verbosityLevelValue != null) {
            try {
                verbosityLevel = Integer.parseInt(verbosityLevelValue);
            } catch (NumberFormatException e) {
                // the number format is invalid - so use default and log warning later
                verbosityValueInvalid = true;
            }
        }

        ServletContext context = config.getServletContext();
        // The logger must exist before any Logger.log call, so the warning for an invalid
        // verbosity is written only after this line.
        Logger.createLogger(config.getServletContext(), verbosityLevel);

        // log invalid value if it exists
        if (verbosityValueInvalid) {
            Logger.log("Invalid verbositylevel:\t" + verbosityLevelValue, Logger.LOG_LEVEL_WARN);
        }

        // A failure in provider registration or pool loading is logged as fatal but does not stop
        // init. connectionPoolManager then stays unset.
        try {
            boolean initSuccessful = DataProviderFactory.init();
            if (!initSuccessful) {
                Logger.log("Unable to\tregister data provider factory with container",
                           Logger.LOG_LEVEL_WARN);
            }
            else {
                Logger.log("Registered data provider factory with container",
                           Logger.LOG_LEVEL_DEBUG);
            }

            // loads the connections from miconnections.properties
            connectionPoolManager = ConnectionPools.createConnectionPoolManager();

            // check to see that there are some miconnections
            if (!connectionPoolManager.isConnectionsFileInUse()) {
                // then we have not loaded anything so the broadcasting of
                // this instance of connection pool manager has no functionality
                Logger.log("Unable to\tload miconnections.properties", Logger.LOG_LEVEL_WARN);
            }
            else {
                // broadcast the loaded ConnectionPoolManager in the ServletContext attribute
                context.setAttribute("com.zalberio.mapxtreme.pool", connectionPoolManager);
            }

        }
        catch (Exception e1) {
            Logger.log(e1.getMessage(), e1, Logger.LOG_LEVEL_FATAL);
        }

        // see if we should be forwarding the parsed xmldoc rather than the raw content
        boolean forwardXmldoc = false;
        try {
            // Boolean.getBoolean reads a JVM system property, not an init parameter. It is true
            // only when the property equals "true", ignoring case. An absent property gives false.
            forwardXmldoc = java.lang.Boolean.getBoolean(forwardXmldocProperty);
        }
        catch (Exception e2) {
            Logger.log(e2, Logger.LOG_LEVEL_INFO);
            // do nothing at this stage other than tell us it is false
        }
        xmldocForwarding = forwardXmldoc;

        // init the communication system to the cs lib - so that we can do datum conversions
        String nadconValue = config.getInitParameter(nadconParamName);
        // Datum conversion is optional. It is set up only when the nadcon parameter is given, and
        // a failure is logged without aborting init.
        try {
            if (nadconValue != null) {
                Nadcon.init(new File(nadconValue));
            }
        }
        catch (Exception e) {
            Logger.log(e.getMessage(), e, Logger.LOG_LEVEL_ERROR);
        }


        this.configureImageSettings(config);


        // Pull out the preferred content encoding.
        String encoding = config.getInitParameter(preferredEncodingParam);
        if (encoding == null) {
            Logger.log("init-param " + preferredEncodingParam + " not found.", Logger.LOG_LEVEL_INFO);
            encoding = XMLUtils.getPlatformDefaultEncodingAsMIME();
        }
        // The encoding is kept in a static and also published under "preferred-encoding".
        // MetadataHandlerServlet reads that attribute and falls back to the platform encoding if
        // this init has not run first.
        preferredEncoding = encoding;
        config.getServletContext().setAttribute(preferredEncodingParam, preferredEncoding);
        Logger.log("Preferred XML encoding: " + preferredEncoding, Logger.LOG_LEVEL_INFO);

        // A license failure is the only error that aborts init by throwing.
        try {
            Logger.log(new LicenseInfo().getRegistrationName());
        }
        catch (Exception e) {
            Logger.log(e.getMessage(), e, Logger.LOG_LEVEL_FATAL);
            throw new javax.servlet.ServletException(e.getMessage());
        }

    }

    /**
     * Cleans up after itself using the connection pool manager
     */
    public void destroy() {
        connectionPoolManager.dispose();
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws javax.servlet.ServletException, java.io.IOException {
        Logger.log("Inside doGet", Logger.LOG_LEVEL_DEBUG);
        // A forwarded request keeps its original HTTP method, so a forwarded GET is processed like
        // a POST. A plain GET with a debug parameter gets the status page. Any other GET gets an
        // empty response.
        if (request.getAttribute("com.zalberio.mapxtreme.forward") != null) {
            doPost(request, response);
        }
        else if (request.getParameter("debug") != null) {
            sendDebugResponse(request, response);
        }
    }

    /**
     * If a request is made to this servlet with a debug parameter,
     * then this method is called to write out the diagnostics page
     */
    public void sendDebugResponse(HttpServletRequest request, HttpServletResponse response) throws javax.servlet.ServletException, java.io.IOException {

        // Set this before getWriter, because the response's character encoding is fixed once the
        // writer is obtained.
        response.setContentType("text/html");
        ServletHtmlWriter w = new ServletHtmlWriter(response.getWriter());
        w.println("<HTML><HEAD><TITLE>MapXtremeServlet Status</TITLE></HEAD><BODY>");
        w.println("<H1>MapXtremeServlet Status</H1>");
        w.writeKeyValuePair("MapXtreme Java Build", MapJ.getBuildNumber(),
                            Color.red.darker());

        w.writeInitParams(getServletConfig());
        w.writeServerInfo(getServletContext());
        w.writeRequestHeaders(request);
        w.println("</BODY></HTML>");
        w.flush();
        w.close();

    }


    public void doPost(HttpServletRequest request, HttpServletResponse response) throws javax.servlet.ServletException, java.io.IOException {
        Logger.log("Inside service", Logger.LOG_LEVEL_DEBUG);
        // Every Throwable, including UnknownRequestException, is logged. It is then rethrown as a
        // ServletException or IOException, so the container only sees the declared types.
        try {
            handleRequest(request, response);
        }
        catch (Throwable t) {
            if (t != null && t.getMessage() != null) {
                Logger.log(t.getMessage(), t, Logger.LOG_LEVEL_ERROR);
            }
            else {
                Logger.log("Null exception or\tmessage", Logger.LOG_LEVEL_FATAL);
            }

            if (t instanceof javax.servlet.ServletException) {
                throw (javax.servlet.ServletException) t;
            }
            else if (t instanceof java.io.IOException) {
                throw (java.io.IOException) t;
            }
            else {
                throw new javax.servlet.ServletException(t.getMessage());
            }
        }
    }

    /** This method determines the request type, makes the request document available as a
     * request attribute and dispatches the processing of the request to the appropriate servlet.
     *
     * @param request the servlet request for the image or vector request
     * @param response the servlet response for the image or vector request.
     *
     * @exception IOException
     * @exception ServletException
     */
    private void handleRequest(HttpServletRequest request, HttpServletResponse response)
        throws java.io.IOException, javax.servlet.ServletException {

        // see if the request was forwarded from another servlet, instead
        // of getting the normal http header and content body
        Object broadcast_attr = request.getAttribute("com.zalberio.mapxtreme.forward");

        String req_attribute = null;

        // Determine the content type of the request.
        String contentType = null;
        // For a forwarded request, the content type and request type come from attributes set by
        // the forwarding servlet, not from the HTTP headers.
        if (broadcast_attr == null) {
            contentType = request.getContentType();
        }
        else {
            contentType = (String) request.getAttribute("com.zalberio.mapxtreme.content_type");
        }
        // This is an exact match. For example, "text/xml; charset=UTF-8" fails it, leaves
        // req_attribute null, and ends in UnknownRequestException.
        boolean xmlRequestType = contentType != null && contentType.equals(xmlContentType);

        if (xmlRequestType) {
            org.jdom.Document doc = null;
            if (broadcast_attr == null) {
                req_attribute = request.getHeader(xmlProtocolRequestHeader);
                // The request type is stored so the target servlet can read it after the forward.
                request.setAttribute("com.zalberio.mapxtreme.request_type", req_attribute);
            }
            else {
                req_attribute = (String) request.getAttribute("com.zalberio.mapxtreme.request_type");
            }

            // A String left in req_data causes a ClassCastException here. It is logged and
            // rethrown.
            if (xmldocForwarding) {
                try {
                    doc = (org.jdom.Document) request.getAttribute("com.zalberio.mapxtreme.req_data");
                }
                catch (ClassCastException ccEx) {
                    Logger.log("Exception most likely caused by using forwarding across servlet contexts",
                               ccEx, Logger.LOG_LEVEL_ERROR);
                    throw ccEx;
                }
            }
            else {
                // Raw XML text from the forwarding servlet is parsed without validation.
                String details = (String) request.getAttribute("com.zalberio.mapxtreme.req_data");
                if (details != null) {
                    SAXBuilder builder = XMLUtils.createSAXBuilder(false);
                    try {
                        doc = builder.build(new StringReader(details));
                    }
                    catch (JDOMException jdome) {
                        Logger.log(jdome, Logger.LOG_LEVEL_ERROR);
                        throw new javax.servlet.ServletException(jdome);
                    }
                }

                // The String is replaced by the Document, or by null when absent, because the
                // handler servlets cast req_data to org.jdom.Document.
                request.setAttribute("com.zalberio.mapxtreme.req_data", doc);
            }

            // With no document from attributes, the body is parsed. The input stream can be read
            // only once.
            if (doc == null) {
                SAXBuilder builder = XMLUtils.createSAXBuilder(false); // Don't validate by default.
                Logger.log("Reading document from input stream", Logger.LOG_LEVEL_DEBUG);

                try {
                    org.jdom.Document goodDoc = null;
                    goodDoc = builder.build(request.getInputStream());
                    doc = goodDoc;
                }
                catch (JDOMException jdome) {
                    Logger.log(jdome.getMessage(), jdome, Logger.LOG_LEVEL_ERROR);
                    throw new javax.servlet.ServletException(jdome);
                }
                // This makes the parsed document available to the target servlet after the
                // forward.
                request.setAttribute("com.zalberio.mapxtreme.req_data", doc);
            }
        }

        Logger.log("MapXtreme determined the request type to be: " + req_attribute,
                   Logger.LOG_LEVEL_INFO);
        // A non-XML content type or a missing XMLProtocolRequest header leads here.
        if (req_attribute == null) {
            throw new UnknownRequestException("No request type specified");
        }

        // These must match servlet-name entries of the web application, because getNamedDispatcher
        // returns null for an unknown name.
        final String MDHS_NAME = "mxtj_metadata";
        final String MIRS_NAME = "mxtj_image";
        final String VRS_NAME = "mxtj_vector";
        String dispatcherName = null;

        // check for an image request
        if (req_attribute.equalsIgnoreCase("MapImageRequest")) {
            dispatcherName = MIRS_NAME;
        }
        else if (req_attribute.equalsIgnoreCase("AttributeStatisticsRequest")) {
            dispatcherName = MDHS_NAME;
        }
        else if (req_attribute.equalsIgnoreCase("TableInfoRequest")) {
            dispatcherName = MDHS_NAME;
        }
        // check for a vector request
        else if (req_attribute.equalsIgnoreCase("MapVectorRequest")) {
            dispatcherName = VRS_NAME;
        }
        else if (req_attribute.equalsIgnoreCase("ServerCapabilitiesRequest")) {
            // Server capabilities are answered here with no forward. Any failure becomes
            // MapXtremeRuntimeException, which doPost turns into a ServletException.
            try {
                MapServerCapabilitiesResponse scc = new MapServerCapabilitiesResponse(preferredEncoding);
                scc.toStream(response.getOutputStream(), "UTF-8");
            }
            catch (Exception e) {
                throw new MapXtremeRuntimeException(e, "Unable to send ServerCapabilitiesResponse");
            }
            return;        // Processing is complete.
        }
        else {
            throw new UnknownRequestException("Unknown request type");
        }

        // Get the processing servlet.
        RequestDispatcher target = ( getServletConfig() ).getServletContext().getNamedDispatcher(dispatcherName);

        // Forward the request.
        target.forward(request, response);
    }


    /**
     * Sets up the configuration for JPEG and WBMP images. If the web.xml does not contain these
     * configuration parameters, then defaults are assigned
     *
     * @param config the servlet configuration object
     */
    private void configureImageSettings(ServletConfig config) {
        // For each setting, a missing parameter uses the default. A non-numeric one also uses the
        // default and logs a warning, so jpegQuality "abc" gives 75. Values are not range-checked.
        ServletContext context = config.getServletContext();

        // Configure the jpeg quality.
        String jpegQualityString = config.getInitParameter(jpegQualityParam);
        Integer jpegQuality = jpegQualityDefault;
        if (jpegQualityString != null) {
            try {
                jpegQuality = new Integer(jpegQualityString);
            }
            catch (NumberFormatException nfe) {
                Logger.log("Invalid\tJPEG quality setting:\t" + jpegQualityString, Logger.LOG_LEVEL_WARN);
            }
        }
        context.setAttribute("com.zalberio.mapxtreme.jpegquality", jpegQuality);

        // Configure the WBMP threshold.
        String wbmpThresholdString = config.getInitParameter(wbmpThresholdParam);
        Integer wbmpThreshold = wbmpThresholdDefault;
        if (wbmpThresholdString != null) {
            try {
                wbmpThreshold = new Integer(wbmpThresholdString);
            }
            catch (NumberFormatException nfe) {
                Logger.log("Invalid WBMP threshold setting:\t" + wbmpThresholdString,
                           Logger.LOG_LEVEL_WARN);
            }
        }
        context.setAttribute("com.zalberio.mapxtreme.wbmpthreshold", wbmpThreshold);

        // Configure the WBMP dither.
        String wbmpDitherString = config.getInitParameter(wbmpDitherParam);
        Integer wbmpDither = wbmpDitherDefault;
        if (wbmpDitherString != null) {
            try {
                wbmpDither = new Integer(wbmpDitherString);
            }
            catch (NumberFormatException nfe) {
                Logger.log("Invalid WBMP dither setting: " + wbmpDitherString, Logger.LOG_LEVEL_WARN);
            }
        }
        // The attribute name "wbmptype" differs from the parameter name "wbmpDither". Readers must
        // use the attribute name.
        context.setAttribute("com.zalberio.mapxtreme.wbmptype", wbmpDither);

    }

}
