package com.zalberio.jndi.namedres;

import com.zalberio.jndi.namedres.io.NamedResourceRequest;
import com.zalberio.util.Logger;
import com.zalberio.util.MapXtremeRuntimeException;
import com.zalberio.util.servlet.ServletHtmlWriter;
import com.zalberio.xml.JDOMConvertible;
import com.zalberio.xmlprot.FaultResponse;
import com.zalberio.xmlprot.XMLUtils;
import com.zalberio.xmlprot.composer.EnvelopeComposer;
import com.zalberio.xmlprot.composer.JDOMComposer;
import com.zalberio.xmlprot.composer.MapServerCapabilitiesResponse;

import java.awt.Color;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * A servlet to receive, process, and respond to NamedResource requests over the
 * http protocol.
 */
public class NamedResourceServlet extends HttpServlet {

  private static final ResourceBundle m_rb = ResourceBundle.getBundle(
      "com.zalberio.jndi.namedres.NamedResourceStrings");

  private static final String PROTOCOL_VERSION = "MI_XML_Protocol_MapNamedResourceRequest_4_0";
  private static final String DEFAULT_RESOURCES_DIR = "/resources";

  private static final String VERBOSITY_LEVEL = "verbositylevel";
  private static final String RESOURCES_DIR = "resourcesdir";
  private static final String PREFERRED_XML_ENCODING = "preferred-encoding";

  private static final String CONTEXT_FACTORY =
      "com.zalberio.jndi.namedres.NamedResourceContextFactory";
  private static final String MIME_TYPE = "text/xml; charset=";
  private static final XMLOutputter XML_OUT = new XMLOutputter("  ", true);
  private static SAXBuilder XML_IN = XMLUtils.createSAXBuilder(false);

  private static final String BAD_REQUEST_TYPE =
      m_rb.getString("protocol.unsupported_request_type");

  /**
   * These are the only values of the XMLProtocolRequest header that doPost accepts. Any other
   * value gets a 400 response.
   */
  private static List SUPPORTED_REQUESTS = new ArrayList();
  static {
    SUPPORTED_REQUESTS.add("NamedResourceEditRequest");
    SUPPORTED_REQUESTS.add("NamedResourceFetchRequest");
    SUPPORTED_REQUESTS.add("ResourceContextEditRequest");
    SUPPORTED_REQUESTS.add("ResourceContextFetchRequest");
    SUPPORTED_REQUESTS.add("ServerCapabilitiesRequest");
  }

  private String m_resourcesDir = null;
  private FileNamedResourceRepository m_nrm = null;
  /**
   * Static, so it is shared by all instances, and the last init to run sets it.
   */
  private static String m_preferredXmlEncoding;

  /**
   * init() is called when the servlet environment is initialized. It does the
   * following things:
   * <ul>
   * <li>Read user-supplied Servlet InitParams which may specify the
   * "resourcesdir". If not, then a search is made for a "resources" dir in
   * the servlet context.</li>
   * <li> Create the NamedResourceManager. The manager is made from the first
   * resources dir found.</li>
   * <li> Save the preferred XML encoding (this will be used for all responses</li>
   * </ul>
   * If any of these things fail, a ServletException is raised. We
   * don't leave a broken servlet out in the wild.
   */
  public void init(ServletConfig config) throws ServletException {
    super.init(config);

    // will except out if it fails...
    readInitParams(config);
  }

  private void readInitParams(ServletConfig config)
      throws ServletException {

    // Create the logger at the default level, or at the level
    // the user specifies in the config file.
    int level = Logger.DEFAULT_LOG_LEVEL.getLevel();
    String verbositylevel = config.getInitParameter(VERBOSITY_LEVEL);
    boolean badLevel = false;
    if (verbositylevel != null) {
      try {
        level = Integer.parseInt(verbositylevel);
      } catch (NumberFormatException nfe) {
        badLevel = true;
      }
    }
    Logger.createLogger(getServletContext(), level);
    Logger.log("Debug logging enabled...", Logger.LOG_LEVEL_DEBUG);
    if (badLevel) {
      Logger.log("Invalid verbositylevel: " + verbositylevel,
          Logger.LOG_LEVEL_WARN);
    }

    // Try to read the init-param for resourcesdir.  If there isn't one,
    // search the toplevel folder (main web context) for a "resources"
    // Subfolder.
    m_resourcesDir = config.getInitParameter(RESOURCES_DIR);
    if (m_resourcesDir == null) {
      // getRealPath returns null when the context cannot be mapped to a real directory.
      m_resourcesDir = getServletContext().getRealPath(
          DEFAULT_RESOURCES_DIR);
      // A missing default directory is treated the same as no directory, so it reaches the error
      // branch below.
      if (m_resourcesDir == null || !new File(m_resourcesDir).exists()) {
        m_resourcesDir = null;
      }
    }

    // Create the NamedResourceManager for the Named Resources
    String error = null;
    if(m_resourcesDir != null) {
      try {
        // An explicit resourcesdir is not checked for existence here. Only an IOException from the
        // repository marks it as bad.
        m_nrm = new FileNamedResourceRepository("file:///"+m_resourcesDir);
      } catch (IOException ioe) {
        error = "The specified '"+RESOURCES_DIR+"' (init-param) " +
            "does not exist: " + m_resourcesDir;
      }
    } else {
      error = "No '" + RESOURCES_DIR + "' init-param or \"" +
          DEFAULT_RESOURCES_DIR +"\" subdir of context found.";
    }

    if(error == null) {
      Logger.log("Using resources dir: " + m_resourcesDir, Logger.LOG_LEVEL_DEBUG);
    } else {// die now!
      Logger.log(error,Logger.LOG_LEVEL_FATAL);
      // Failing init keeps the container from putting this servlet into service.
      throw new ServletException(error);
    }

    // We save the user-supplied encoding property as the user
    // preference for encoding this data.  If it wasn't provided, default
    // to the platform default encoding.
    String encoding = config.getInitParameter(PREFERRED_XML_ENCODING);
    if(encoding == null) {
      Logger.log("(NRS) init-param preferred-encoding not found.",
          Logger.LOG_LEVEL_INFO);
      encoding = XMLUtils.getPlatformDefaultEncodingAsMIME();
    }
    m_preferredXmlEncoding = encoding;
    Logger.log(
        "(NRS) Preferred XML encoding: " + m_preferredXmlEncoding,
        Logger.LOG_LEVEL_INFO);
  }

  /**
   * Process an incoming NamedResourceRequest message and
   * send the response back.
   */
  public void doPost(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {

    String gotType = request.getHeader("XMLProtocolRequest");
    Logger.log("XMLProtocolRequest: " + gotType, Logger.LOG_LEVEL_DEBUG);

    // A missing header is null, which is not in the list, so the client gets 400 with "null"
    // appended.
    if (!SUPPORTED_REQUESTS.contains(gotType)) {
      Logger.log("Unsupported request: " + gotType,Logger.LOG_LEVEL_FATAL);
      response.sendError(HttpServletResponse.SC_BAD_REQUEST, BAD_REQUEST_TYPE +
                         gotType);
      return;
    }

    // For ServerCapabilities calls, just compose the response and spit it out.
    if (gotType.equals("ServerCapabilitiesRequest")) {
      try {
        MapServerCapabilitiesResponse comp = new
            MapServerCapabilitiesResponse(m_preferredXmlEncoding);

        // Capabilities are always streamed as UTF-8, whatever the preferred encoding is.
        comp.toStream(response.getOutputStream(), "UTF-8");
        return;
      } catch (Exception e) {
        Logger.log("Error sending ServerCapabilityResponse:",e,
                   Logger.LOG_LEVEL_FATAL);
        throw new MapXtremeRuntimeException(e,"Unable to send ServerCapabilitiesResponse");
      }
    }

    // For single resource fetch requests, allow fetching a subcontext
    // only if the "allow_fetch_subcontext" header exists.
    boolean allowFetchSubcontext = request.getHeader("allow_fetch_subcontext") != null;
    if(gotType.equals("NamedResourceFetchRequest")) {
      Logger.log("allow fetch subcontext?: " + allowFetchSubcontext, Logger.LOG_LEVEL_DEBUG);
    }


    // "ResourceContext"s are treated exactly the same as
    // "NamedResource"s; the only difference is the name of the
    // fault response.
    boolean isContext = (gotType.indexOf("Context") != -1);

    // The version is logged but never checked.
    String protocolVersion = request.getHeader("XMLProtocolVersion");
    Logger.log("XMLProtocolVersion: " + protocolVersion, Logger.LOG_LEVEL_DEBUG);

    JDOMConvertible responseObj = null;
    InputStream in = null;
    // Updated as the request progresses, so the fault log names the stage that failed.
    String failedOp = "reading request";

    // Try to read the HTTP request data
    try {
      in = new DataInputStream(request.getInputStream());

      // Get to root element.
      Document requestDoc = XML_IN.build(in);
      Element e = requestDoc.getRootElement();

      // should be a NamedResourceRequest or ResourceContextRequest
      List kids = e.getChildren();
      Iterator ii = kids.iterator();

      // Only the first child of the root element is processed. An empty root throws, and that
      // exception becomes a fault response.
      Element requestElement = (Element) ii.next(); //should be first element
      NamedResourceRequest namedResourceReq = (NamedResourceRequest) NamedResourceUtils.
          createPersistable(requestElement);
      Logger.log("read request envelope: " +
                  XML_OUT.outputString(requestElement),
                  Logger.LOG_LEVEL_DEBUG);

      // Finally, process the request!
      failedOp = "processing request";
      // The flag is repository state read during process(). The lock keeps another request from
      // changing it between these two calls.
      synchronized (m_nrm) {
        // Other requests keep the repository's default and allow subcontexts.
        m_nrm.setAllowFetchSubcontext(allowFetchSubcontext || !gotType.equals("NamedResourceFetchRequest"));
        responseObj = namedResourceReq.process(m_nrm);
      }
      Logger.log("processed request - got response: " +
                  XML_OUT.outputString(responseObj.toXML()),
                 Logger.LOG_LEVEL_DEBUG);

    } catch (Exception e) {
      // We failed someplace. Log error message and return a fault
      // response that contains the error message.
      Logger.log("Error " + failedOp, e,Logger.LOG_LEVEL_FATAL);
      // The fault name depends on isContext, and the fault text is the exception message, which
      // may be null.
      responseObj = new FaultResponse(
          (isContext ? "ResourceContextFaultResponse" :
           "NamedResourceFaultResponse"),
          e.getMessage());
    } finally {
      // close the input stream as soon as possible.
      if (in != null) {
        try {
          // The request stream is closed before the response is written.
          in.close();
          in = null;
        } catch (IOException e) {
          // ignore
        }
      }

      // send back response...
      OutputStream out = null;
      // This runs in finally, so success and fault results share one writing path. A failure here
      // is only logged.
      try {
        Element respXml = responseObj.toXML();
        JDOMComposer responseComp =EnvelopeComposer.createNamedResourceResponse(respXml);

        // fill in the blanks, punch it out, and send it back
        response.setContentType(MIME_TYPE + m_preferredXmlEncoding);
        // The response type header is the root element name, for example the fault name when
        // processing failed.
        response.setHeader("XMLProtocolResponse", respXml.getName());
        Logger.log("returning response type: " + respXml.getName(), Logger.LOG_LEVEL_DEBUG);
        response.setHeader("XMLProtocolVersion", PROTOCOL_VERSION);
        out = response.getOutputStream();
        XML_OUT.setEncoding(m_preferredXmlEncoding);
        //we want the client to be able to use this encoding, not ISO-8859-1
        XML_OUT.setOmitEncoding(false);
        Document responseDoc = new Document(responseComp.build());
        XML_OUT.output(responseDoc, out);
        out.flush();
      } catch (Exception e) {
        Logger.log("Error writing response", e, Logger.LOG_LEVEL_FATAL);
      } finally {
        // close the response stream
        try {
          if (out != null) {
            out.close();
            out = null;
          }
        } catch (IOException e) {
          // ignore.
        }
      }
    }
  }

  public void doGet(HttpServletRequest request,
                    HttpServletResponse response)
      throws ServletException, IOException {

    PrintWriter out = null;

    try {
      // write the status page.
      out = response.getWriter();
      response.setContentType("text/html");

      // Write the output
      returnDebugInfo(new ServletHtmlWriter(out),request);

      out.flush();
    } catch (IOException e) {
      Logger.log("Error processing get request", e, Logger.LOG_LEVEL_FATAL);
    } finally {
      if (out != null) {
        out.close();
        out = null;
      }
    }
  }


  /**
   * Writes a status page showing the resources directory, init params, server info and the
   * request's own headers.
   */
  private void returnDebugInfo(ServletHtmlWriter out, HttpServletRequest request) {

    out.println("<HTML>");
    out.println("<HEAD>");
    out.println("<TITLE>NamedResourceServlet Status</TITLE>");
    out.println("</HEAD>");
    out.println("<BODY>");
    out.println("<H1>NamedResourceServlet Status</H1><P>");

    out.writeKeyValuePair("Resources Directory",
                          m_resourcesDir,
                          Color.red.darker());

    out.writeInitParams(getServletConfig());
    out.writeServerInfo(getServletContext());
    out.writeRequestHeaders(request);

    out.println("</BODY>");
    out.println("</HTML>");
  }
}
