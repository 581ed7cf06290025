package com.zalberio.mapxtreme;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.AttOperator;
import com.zalberio.dp.AttTuple;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.util.msf.FeatureSetWriter;
import com.zalberio.util.Logger;
import com.zalberio.xmlprot.composer.DataProviderFactory;
import com.zalberio.xmlprot.composer.EnvelopeComposer;
import com.zalberio.xmlprot.composer.GeometryXMLParser;
import com.zalberio.xmlprot.composer.LabelXMLHelper;
import com.zalberio.xmlprot.composer.Tags;
import com.zalberio.xmlprot.csys.CoordSysXMLCreator;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Element;

/**
 * VectorHandlerServlet handles MapVectorRequests. When the MapXtremeServlet determines that it
 * has received a vector request, it dispatches the request to this servlet via a
 * RequestDispatcher. The features are sent back as a msf stream, or a MapVectorFaultResponse
 * carries the message of the failure.
 */

public class VectorHandlerServlet extends HttpServlet {

	private static final String octetStreamContentType = "application/octet-stream";

	/** Creates the response for the incoming request, and sends it back to the client in the
	 * ServletResponse OutputStream
	 *
	 * @param request the servlet request
	 * @param response the servlet response, which the response to the request is written to.
	 */
	public void service(HttpServletRequest request, HttpServletResponse response)
	throws javax.servlet.ServletException, java.io.IOException
	{
		try {
			// Put there by the servlet that dispatched the request; without it there is nothing to
			// answer.
			org.jdom.Document doc = (org.jdom.Document)request.getAttribute("com.zalberio.mapxtreme.req_data");

			if (doc == null) {
				throw new ServletException("No request data found");
			}

			Logger.log("VHServlet got request from attribute", Logger.LOG_LEVEL_DEBUG);
			sendResponse(doc, response);
		}
		catch (Exception e) {
			Logger.log(e.getMessage(), e, Logger.LOG_LEVEL_ERROR);
			try {
				// A fault can only be sent while nothing has gone out; sendResponse writes the
				// body last, so query and writing failures can still be answered.
				if (!response.isCommitted()) {
					Logger.log("Sending fault response", Logger.LOG_LEVEL_DEBUG);
					// The client's transaction id header is passed back with the fault.
					XmlProtocolSupport.writeResponse(response, "MapVectorFaultResponse",
						EnvelopeComposer.createMapVectorFaultResponse(e.getMessage(), null),
						request.getHeader("XMLProtocolTransactionId"));
				}
			}
			catch (Exception e2) {
				// A failure to send the fault is only logged; nothing is rethrown to the
				// container.
				Logger.log(e2.getMessage(), e2, Logger.LOG_LEVEL_ERROR);
			}
		}
	}

	/** Runs the query of the request's MapVectorRequestLayer in the request's coordinate system
	 * and writes the features at the msf version and compression of its DataFormat.
	 *
	 * @param doc the XML Document that has been received for the incoming XML request
	 * @param response the servlet response
	 * @exception Exception
	 */
	private void sendResponse(org.jdom.Document doc, HttpServletResponse response)
	throws Exception {
		// A missing MapVectorRequest, layer or coordinate system element ends in a
		// NullPointerException, which service answers with a fault.
		Element requestEl = doc.getRootElement().getChild(Tags.MAP_VECTOR_REQUEST);
		Element layerEl = requestEl.getChild(Tags.MAP_VECTOR_REQUEST_LAYER);
		CoordSys coordSys = CoordSysXMLCreator.createCoordSys(
			requestEl.getChild(Tags.MAP_COORD_SYS).getChild(CoordSysXMLCreator.COORDINATEREFERENCESYSTEM));

		// getHandler gets a detached copy, not the element inside the request document.
		Element conEl = (Element) layerEl.getChild("Connection").clone();
		TableDescHelper tdh = DataProviderFactory.getHandler(conEl).createTableDescHelper(layerEl);
		DataProvider dp = DataProviderFactory.create(layerEl, null);

		// The key columns, or the stand-in name when the client knows none, ask for the keys.
		Element required = layerEl.getChild(Tags.REQUIRED_COLUMNS);
		String[] keyNames = tdh.getPrimaryKeyColumns();
		// A table without key columns gives an empty list, so only DUMMY_PRIM_KEY_COL_NAME can ask
		// for keys.
		List keyColumns = (keyNames == null) ? Collections.EMPTY_LIST : Arrays.asList(keyNames);
		List columnList = new ArrayList();
		boolean primaryKey = false;
		for (Object o : required.getChildren(Tags.ATT_NAME)) {
			String name = ((Element) o).getText();
			// Key columns are left out of the column list and asked for through the primaryKey
			// flag; e.g. ID and NAME required with key ID give columns [NAME] and primaryKey true.
			if (name.equals(Tags.DUMMY_PRIM_KEY_COL_NAME) || keyColumns.contains(name)) {
				primaryKey = true;
			}
			else {
				columnList.add(name);
			}
		}
		String[] columns = (String[]) columnList.toArray(new String[0]);

		Element conditions = layerEl.getChild(Tags.QUERY_CONDITIONS);
		Element geoConditionSet = (conditions == null) ? null : conditions.getChild(Tags.GEO_CONDITION_SET);
		Element geoCondition = (geoConditionSet == null) ? null : geoConditionSet.getChild(Tags.GEO_CONDITION);
		String operator = (geoCondition == null) ? null : geoCondition.getAttributeValue("Operator");
		// INTERSECT maps to partial, INSIDE to entire, and any other or missing operator to mbr.
		SearchType searchType = SearchType.mbr;
		if (Tags.INTERSECT.equals(operator)) {
			searchType = SearchType.partial;
		}
		else if (Tags.INSIDE.equals(operator)) {
			searchType = SearchType.entire;
		}
		// A flag is true only when its attribute equals Tags.TRUE; an absent one is false.
		QueryParams qp = new QueryParams(isTrue(required, Tags.FEATURE_GEOMETRY), isTrue(required, Tags.FEATURE_STYLE),
			primaryKey, isTrue(required, Tags.LABEL_GEOMETRY), isTrue(required, Tags.RASTER),
			isTrue(required, Tags.LABEL_STYLE), searchType);

		FeatureSet fs;
		// No conditions at all: every feature of the table is read.
		if (conditions == null) {
			fs = dp.queryAll(tdh, columns, coordSys, qp);
		}
		else if (geoCondition != null) {
			// Only the first child of the operand is read as the geometry.
			Element geometry = (Element) geoCondition.getChild(Tags.GEO_OPERAND).getChildren().get(0);
			if (geometry.getName().equals("Box")) {
				fs = dp.queryInRect(tdh, columns, coordSys, GeometryXMLParser.parseBox(geometry), qp);
			}
			else if (geometry.getName().equals("Point")) {
				// the point may be given in another system, such as the screen's
				String srsName = geometry.getAttributeValue("srsName");
				// With no srsName, or one equal to the map's, the point is taken in the map's
				// system.
				CoordSys pointCoordSys = (srsName == null || srsName.equals(coordSys.getSrsName()))
					? coordSys : CoordSysXMLCreator.createCoordSys(srsName);
				fs = dp.queryAtPoint(tdh, columns, coordSys, GeometryXMLParser.parsePoint(geometry), pointCoordSys, qp);
			}
			else {
				// Other geometries are built in the request's coordinate system.
				fs = dp.queryInRegion(tdh, columns, coordSys, GeometryXMLParser.createGeometry(geometry, coordSys), qp);
			}
		}
		else {
			// Conditions without a geometric one are taken as attribute conditions; a missing
			// AttConditionSet ends in a NullPointerException.
			fs = queryByAttributes(dp, tdh, columns, coordSys,
				conditions.getChild(Tags.ATT_CONDITION_SET), qp);
		}

		// Written in full before it is sent, so a failure can still be answered with a fault.
		Element dataFormat = requestEl.getChild(Tags.MAP_VECTOR_RESPONSE_CONSTRAINTS).getChild(Tags.VECTOR_DATA_FORMAT);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			// Compression is on unless the attribute equals NONE, so an absent one means
			// compressed; a missing or non-numeric version fails before anything is sent.
			FeatureSetWriter.writeFeatureSet(baos, fs, null,
				!Tags.NONE.equals(dataFormat.getAttributeValue(Tags.COMPRESSION)),
				Integer.parseInt(dataFormat.getAttributeValue(Tags.VERSION)));
		}
		finally {
			// Disposed even when writing fails.
			fs.dispose();
		}
		response.setContentType(octetStreamContentType);
		// Taken from the buffer, so the length is exact.
		response.setContentLength(baos.size());
		baos.writeTo(response.getOutputStream());
	}

	private static boolean isTrue(Element required, String flag) {
		return Tags.TRUE.equals(required.getAttributeValue(flag));
	}

	/** Runs the query of an AttConditionSet: an AttCondition with its AttValue or AttValueSet, or
	 * an AttTupleCondition with its AttValueTuple or AttValueTupleSet. The values are typed by
	 * their columns; the name DISCOVER_PRIM_KEY_COL stands for the key columns, in their order.
	 * Every operator is eq.
	 */
	private FeatureSet queryByAttributes(DataProvider dp, TableDescHelper tdh, String[] columns,
		CoordSys coordSys, Element conditionSet, QueryParams qp)
	throws Exception {
		Element condition = conditionSet.getChild(Tags.ATT_CONDITION);
		// A set holds an AttCondition or, failing that, an AttTupleCondition.
		boolean tuples = (condition == null);
		List names;
		List rows = new ArrayList();
		if (tuples) {
			condition = conditionSet.getChild(Tags.ATT_TUPLE_CONDITION);
			names = condition.getChild(Tags.ATT_NAME_TUPLE).getChildren(Tags.ATT_NAME);
			// Single tuples and those in a set are queried together, single ones first.
			rows.addAll(condition.getChildren(Tags.ATT_VALUE_TUPLE));
			Element tupleSet = condition.getChild(Tags.ATT_VALUE_TUPLE_SET);
			if (tupleSet != null) {
				rows.addAll(tupleSet.getChildren(Tags.ATT_VALUE_TUPLE));
			}
		}
		else {
			names = condition.getChildren(Tags.ATT_NAME);
			rows.addAll(condition.getChildren(Tags.ATT_VALUE));
			Element valueSet = condition.getChild(Tags.ATT_VALUE_SET);
			if (valueSet != null) {
				rows.addAll(valueSet.getChildren(Tags.ATT_VALUE));
			}
		}

		TableInfo tabInfo = dp.getTableInfo(tdh);
		// Only the first name decides whether the values are primary keys.
		String firstName = ((Element) names.get(0)).getText();
		boolean keys = firstName.equals(Tags.DUMMY_PRIM_KEY_COL_NAME);
		int[] types = new int[names.size()];
		List searchColumns = new ArrayList();
		List operators = new ArrayList();
		for (int i = 0; i < types.length; i++) {
			String name = ((Element) names.get(i)).getText();
			// Key values take the types of the key columns by position, so names after the first
			// are not read, and there must be no more names than key columns.
			types[i] = keys ? tabInfo.getColumnType(tabInfo.getPrimaryKeyInfo()[i])
				: LabelXMLHelper.getColumnType(name, tabInfo);
			searchColumns.add(name);
			operators.add(AttOperator.eq);
		}

		// One PrimaryKey and one AttTuple are built per row, whichever query ends up using them.
		PrimaryKey[] primaryKeys = new PrimaryKey[rows.size()];
		List attTuples = new ArrayList();
		for (int r = 0; r < primaryKeys.length; r++) {
			Element row = (Element) rows.get(r);
			// In an AttCondition each row is one value element, which is itself the value.
			List values = tuples ? row.getChildren(Tags.ATT_VALUE) : Collections.singletonList(row);
			Attribute[] attributes = new Attribute[values.size()];
			AttTuple attTuple = new AttTuple();
			for (int j = 0; j < attributes.length; j++) {
				// Value j takes the type of name j, so a row must not hold more values than there
				// are names.
				attributes[j] = LabelXMLHelper.createAttribute((Element) values.get(j), types[j]);
				attTuple.add(attributes[j]);
			}
			primaryKeys[r] = new PrimaryKey(attributes);
			attTuples.add(attTuple);
		}

		if (keys) {
			return dp.queryByPrimaryKey(tdh, columns, coordSys, primaryKeys, qp);
		}
		// One AttCondition with a single value uses the one-attribute query.
		if (!tuples && primaryKeys.length == 1) {
			return dp.queryByAttribute(tdh, columns, coordSys, primaryKeys[0].getAttribute(0), firstName, qp);
		}
		// The rest go to queryByAttributes with eq for every column and one tuple per row.
		return dp.queryByAttributes(tdh, coordSys, Arrays.asList(columns), searchColumns, operators, attTuples, qp);
	}
}
