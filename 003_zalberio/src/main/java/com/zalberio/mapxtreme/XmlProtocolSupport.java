package com.zalberio.mapxtreme;

import com.zalberio.dp.util.MIConnectionPoolManager;
import com.zalberio.util.Logger;
import com.zalberio.xmlprot.XMLUtils;
import com.zalberio.xmlprot.composer.JDOMComposer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

/**
 * Package-private helpers for the servlets here. These header names repeat literals used in
 * MapXtremeServlet and MetadataHandlerServlet, so a change must be made in all of them.
 */
class XmlProtocolSupport {

	// The name of the header that is used to check the request type.
	protected final static String requestHeaderName = "XMLProtocolRequest";

	// The name of the header that is used to indicate the response type.
	protected final static String responseHeaderName = "XMLProtocolResponse";

	// The name of the header that indicates the version of the response document.
	protected final static String versionHeaderName = "XMLProtocolVersion";

	// The name of the header that links responses with requests.
	protected final static String transactionIdHeaderName = "XMLProtocolTransactionId";

	// The content type set on XML responses.
	protected final static String utf8ContentType = "text/xml; charset=UTF-8";

	// The preferred encoding.
	private static final String preferredEncodingParam = "preferred-encoding";

	/** Retrieves the MIConnectionPoolManager from the ServletContext of the given ServletConfig
	 * 
	 * @param config the servlet configuration
	 */
	protected static MIConnectionPoolManager getConnectionPoolManager(ServletConfig config) {

		// This is null when MapXtremeServlet.init did not load the connections file, because the
		// attribute is set only in that case.
		return (MIConnectionPoolManager)config.getServletContext().getAttribute("com.zalberio.mapxtreme.pool");
	}

	/** Sets the content type and the header values and writes the composer to the response.
	 * The document is written in UTF-8.
	 *
	 * @param response the servlet response
	 * @param type the response type header value
	 * @param composer the composer holding the response document
	 * @param traId the TraId
	 */
	protected static void writeResponse(HttpServletResponse response,
										String type,
										JDOMComposer composer,
										String traId) 
	throws Exception {

		// Set up the output.
		response.setContentType(utf8ContentType);

		// Create response headers.
		response.setHeader(responseHeaderName, type);
		// The content type above fixes UTF-8, and the document below is written in UTF-8. The two
		// must agree whatever the preferred encoding is.
		response.setHeader(versionHeaderName, "1");
		if (traId != null) {
			response.setHeader(transactionIdHeaderName, traId);
		}

		// Stream it to the output.
		composer.toStream(response.getOutputStream(), "UTF-8");
	}
	
    /** Retrieves the preferred encoding from the ServletContext attributes.
     *
     * @param context The given servlet context
     *
     * @return The preferred XML encoding, or the platform's encoding if none is set
     */
    public static final String getPreferredXmlEncoding(ServletContext context)
    {
        // The attribute is set by MapXtremeServlet.init. When it is missing, every call logs an
        // error and uses the platform encoding.
        String encoding = (String) context.getAttribute(preferredEncodingParam);
        if (encoding == null) {
                Logger.log("Attribute " + preferredEncodingParam + " not found. Using platform's encoding.", Logger.LOG_LEVEL_ERROR);
                encoding = XMLUtils.getPlatformDefaultEncodingAsMIME();
        }

        return encoding;
    }

}
