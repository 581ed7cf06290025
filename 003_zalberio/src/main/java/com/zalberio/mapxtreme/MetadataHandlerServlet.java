package com.zalberio.mapxtreme;

import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.Histogram;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.util.Logger;
import com.zalberio.xmlprot.composer.DataProviderFactory;
import com.zalberio.xmlprot.composer.EnvelopeComposer;
import com.zalberio.xmlprot.composer.JDOMComposer;
import com.zalberio.xmlprot.composer.LabelXMLHelper;
import com.zalberio.xmlprot.composer.MapCommonElements;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * MetadataHandlerServlet handles requests for AttributeStatistics and TableInfo. When the
 * MapXtremeServlet determines that it has received a table information request or an attributes
 * statistics request, it dispatches the request to this servlet via a RequestDispatcher.
 *
 */

public class MetadataHandlerServlet extends HttpServlet {

	// the metadata operations
	protected static final byte TABLE_INFO_OP = 1;
	/**
	 * Operation codes. 0 means the request type matched neither.
	 */
	protected static final byte STATS_OP = 2;

	// The preferred encoding.
	private static final String preferredEncodingParam = "preferred-encoding";
	private static final String xmlContentTypePrefix = "text/xml; charset=";

	/**
	 * This is static, so it is shared by all instances and set in each init.
	 */
	private static String preferredEncoding;

	/** Initialises the servlet and gets the name of the preferred content encoding.
	 *
	 * @param config the servlet configuration
	 * @exception ServletException
	 */
	public void init(ServletConfig config) throws javax.servlet.ServletException {
		super.init(config);
		
		// This reads the attribute published by MapXtremeServlet.init. If that has not run, it
		// falls back to the platform encoding.
		preferredEncoding = XmlProtocolSupport.getPreferredXmlEncoding(config.getServletContext());
		Logger.log("(MHS) Preferred XML encoding: " + preferredEncoding, Logger.LOG_LEVEL_INFO);
	}


	/** Creates the response for the incoming request, and sends it back to the client in the
	 * ServletResponse OutputStream
	 *
	 * @param request the servlet request
	 * @param response the servlet response, which the response to the request is written to.
	 */
	public void service(HttpServletRequest request, HttpServletResponse response)
	throws javax.servlet.ServletException, java.io.IOException 
	{

		org.jdom.Document doc = null;
		try {

			// This relies on MapXtremeServlet having replaced req_data with a parsed Document. Any
			// failure from here on is turned into a fault response below.
			doc = (org.jdom.Document)request.getAttribute("com.zalberio.mapxtreme.req_data");

			if (doc == null) {
				throw new ServletException("No request data found");
			}

			Logger.log("MDHServlet got request from attribute", Logger.LOG_LEVEL_DEBUG);
			sendResponse(doc, request, response);

		}
		catch (Exception e) {
			Logger.log(e.getMessage(), e, Logger.LOG_LEVEL_ERROR);
			try {
				// Once the response is committed, a fault document can no longer be sent, so the
				// error is only logged.
				if (!response.isCommitted()) {
					String requestType =
						(String) request.getAttribute("com.zalberio.mapxtreme.request_type");
					String responseTag = null;

					// A request type other than the two below leaves responseTag null. An
					// exception thrown here is caught by the inner catch and only logged.
					if (requestType.equals("TableInfoRequest")) {
						responseTag = "TableInfoFaultResponse";
					}
					else if (requestType.equals("AttributeStatisticsRequest")) {
						responseTag = "AttributeStatisticsFaultResponse";
					}

					Logger.log("Sending fault response", Logger.LOG_LEVEL_DEBUG);
					String traId = request.getHeader("XMLProtocolTransactionId");
					JDOMComposer responseComp = 
						EnvelopeComposer.createMetadataFaultResponse(
							responseTag, e.getMessage(), null);
					// Fault responses are always written in UTF-8, unlike normal responses, which
					// use the preferred encoding.
					XmlProtocolSupport.writeResponse(response, responseTag, responseComp, traId);
				}
			}
			catch (Exception e2) {
				Logger.log(e2.getMessage(), e2, Logger.LOG_LEVEL_ERROR);
			}
		}
	}

	/** Creates the Table Information or Attribute Statistics response for the request
	 *
	 * @param  doc the XML Document that has been received for the incoming XML request
	 * @param request the servlet request
	 * @param response the servlet response
	 * @exception Exception
	 */
	public void sendResponse(
		org.jdom.Document doc, HttpServletRequest request, HttpServletResponse response)
	throws Exception {

		// Get the root of the request document.
		org.jdom.Element rootEl = doc.getRootElement();

		// Get the type of metadata requested.
		String requestType =
			(String) request.getAttribute("com.zalberio.mapxtreme.request_type");

		// Get the Layer element.  This either is the MapDefinitionLayer immediately under the
		// request element, or it is resolved from the NamedMapLayer's resource id.
		org.jdom.Element requestEl = rootEl.getChild(requestType);
		// MapDefinitionLayer takes precedence over NamedMapLayer. With neither present, the
		// getChild call below throws, and service sends a fault response.
		org.jdom.Element mapLayerEl = requestEl.getChild("MapDefinitionLayer");
		if (mapLayerEl == null) {
			org.jdom.Element namedMapEl = requestEl.getChild("NamedMapLayer");
			if (namedMapEl != null) {
				org.jdom.Element namedResourceEl = namedMapEl.getChild("ResourceID");
				mapLayerEl = LabelXMLHelper.resolveNamedResource(namedResourceEl);
			}
		}

		// Use the MapDefinitionLayer to create a TableDescHelper and a DataProvider.
		org.jdom.Element conEl = (org.jdom.Element) mapLayerEl.getChild("Connection").clone();

		TableDescHelper tdh = DataProviderFactory.getHandler(conEl).createTableDescHelper(mapLayerEl);
		DataProvider dp = DataProviderFactory.create(mapLayerEl, null);

		// Identify the operation to be performed.
		String attName = null;
		TableInfo tabInfo = null;
		byte operation = 0;
		// Unlike MapXtremeServlet's dispatch, these comparisons are case-sensitive.
		if (requestType.equals("TableInfoRequest")) {
			operation = TABLE_INFO_OP;
		}
		else if (requestType.equals("AttributeStatisticsRequest")) {
			operation = STATS_OP;
			attName = requestEl.getChildText("AttName");
		}

		Logger.log(describeOperation(operation), Logger.LOG_LEVEL_DEBUG);

		// Execute the requested operation.
		JDOMComposer comp = null;
		String responseTag = null;
		switch (operation) {
			case TABLE_INFO_OP:
				tabInfo = dp.getTableInfo(tdh);
				comp = createTableInfoComposer(tabInfo);
				responseTag = "TableInfoResponse";
				break;
			case STATS_OP:
				ColumnStatistics stats = 
					dp.queryForColumnStatistics(tdh, attName, QueryParams.m_defaultQP);
				comp = createStatisticsComposer(stats, attName);
				responseTag = "AttributeStatisticsResponse";
				break;
		}



		// The charset in the content type and the encoding passed to toStream must stay the same.
		// For example, ISO-8859-1 gives "text/xml; charset=ISO-8859-1" and an ISO-8859-1 body.
		response.setContentType(xmlContentTypePrefix + preferredEncoding);
		response.setHeader("XMLProtocolResponse", responseTag);
		response.setHeader("XMLProtocolVersion", "1");
		String traIdHeader = request.getHeader("XMLProtocolTransactionId");
		if (traIdHeader != null) {
			response.setHeader("XMLProtocolTransactionId", traIdHeader);
		}
		// setBufferSize must be called before any body is written. It is called only when the
		// container reports no buffer.
		if (response.getBufferSize() == 0)
		{
			response.setBufferSize(1024);
		}
		comp.toStream(response.getOutputStream(), preferredEncoding, false, false);
	}

	/** Gives a text description of the given operation.
	 *
	 * @param operation indicates the requested operation
	 */
	private String describeOperation(byte operation) {
		StringBuffer buff = new StringBuffer("Processing");
		switch (operation) {
			case TABLE_INFO_OP:
				buff.append(" getTableInfo");
				break;
			case STATS_OP:
				buff.append(" fetchColumnStatistics");
				break;
			default:
				break;
		}
		buff.append(" request");
		return buff.toString();
	}

	/** Creates a JDOMComposer containing the TableInfoResponse. The table info is written to the
	 * root node of the composer.
	 *
	 * @param tabInfo the TableInfo object returned by a DataProvider
	 */
	private JDOMComposer createTableInfoComposer(TableInfo tabInfo)
	throws Exception {
		// This will be the root element of the response.
		org.jdom.Element rootElement = new org.jdom.Element("TableInfoResponse");
		rootElement.addContent(MapCommonElements.createTableInfo(tabInfo));
		// Wrap the response element in a metadata response envelope.
		return EnvelopeComposer.createMetadataResponse(rootElement);
	}

	/** Creates a JDOMComposer containing the AttributeStatisticsResponse. The stats are written
	 * to the root node of the composer.
	 *
	 * @param stats The ColumnStatistics object containing the statistics to be serialised.
	 */
	private JDOMComposer createStatisticsComposer(ColumnStatistics stats, String attName)
	throws Exception {
		org.jdom.Element rootEl = new org.jdom.Element("AttributeStatisticsResponse");
		org.jdom.Element statsEl = new org.jdom.Element("AttStatistics");
		rootEl.addContent(statsEl);

		// The XML type name comes from the runtime type of the minimum value. It also selects how
		// bar bounds are formatted below.
		String attType = LabelXMLHelper.getAttNameType(stats.getMin()).toString();
		statsEl.addContent(MapCommonElements.createAttNameTyped(attName, attType));

		org.jdom.Element countEl = new org.jdom.Element("AttCount");
		countEl.addContent(String.valueOf(stats.getCount()));
		statsEl.addContent(countEl);

		org.jdom.Element minEl = new org.jdom.Element("AttMinValue");
		minEl.addContent(stats.getMin().toString());
		statsEl.addContent(minEl);

		org.jdom.Element maxEl = new org.jdom.Element("AttMaxValue");
		maxEl.addContent(stats.getMax().toString());
		statsEl.addContent(maxEl);

		org.jdom.Element meanEl = new org.jdom.Element("AttMeanValue");
		meanEl.addContent(String.valueOf(stats.getMean()));
		statsEl.addContent(meanEl);

		org.jdom.Element stdDevEl = new org.jdom.Element("AttStandardDeviation");
		stdDevEl.addContent(String.valueOf(stats.getStandardDeviation()));
		statsEl.addContent(stdDevEl);

		// Now do the histogram.
		Histogram hist = stats.getHistogram();

		org.jdom.Element histEl = new org.jdom.Element("AttHistogram");
		statsEl.addContent(histEl);
		org.jdom.Element barRangeEl = new org.jdom.Element("BarDataRange");
		// BarDataRange holds the width of each bar.
		barRangeEl.addContent(String.valueOf(hist.getBarWidth()));
		histEl.addContent(barRangeEl);
		org.jdom.Element barListEl = new org.jdom.Element("BarList");
		histEl.addContent(barListEl);

		double cutOff;
		int count;
		int numBars = hist.getNumBars();
		org.jdom.Element barEl;
		org.jdom.Element boundEl;
		org.jdom.Element barCountEl;
		for (int i = 0; i < numBars; i++) {
			count = hist.getCount(i);
			cutOff = hist.getCutOff(i);
			barEl = new org.jdom.Element("Bar");
			barListEl.addContent(barEl);
			boundEl = new org.jdom.Element("BarUpperBound");
			// For string columns, the cut-off is a character code, so 65.0 becomes "A".
			if(attType.equals("string"))
			{
				boundEl.addContent(String.valueOf((char)cutOff));
			}
			else if (attType.equals("date"))
			{
				// For date columns, the cut-off is a year. The bound is January 1 of that year in
				// the default locale's date format. Calendar.set keeps the current time of day.
				Calendar calendar = Calendar.getInstance();
				calendar.set((int)cutOff, Calendar.JANUARY, 1);
				Date date = calendar.getTime();
				DateFormat df = DateFormat.getDateInstance();
				boundEl.addContent(df.format(date));
			}
			else if (attType.equals("int"))
			{
				// For int columns, the cut-off is truncated, so 12.9 becomes "12". Other types use
				// the full double text.
				boundEl.addContent(String.valueOf((int)cutOff));
			}
			else
			{
				boundEl.addContent(String.valueOf(cutOff));
			}
			barEl.addContent(boundEl);
			barCountEl = new org.jdom.Element("BarAttCount");
			barCountEl.addContent(String.valueOf(count));
			barEl.addContent(barCountEl);
		}

		return EnvelopeComposer.createMetadataResponse(rootEl);
	}
}
