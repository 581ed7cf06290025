/*
 * Answers spatial, attribute and key queries, column statistics and table descriptions by
 * exchanging XML requests with a remote map server. Each feature query asks layerXmlHandler for a
 * query element, optionally builds a QueryConditions element, writes a MapVectorRequest through
 * sendQueryRequest, then reads the reply in readQueryResponse and marks key column indexes on the
 * result with setPrimaryKeyIndexes. filterPrimaryKeyColumns must run before the request is
 * composed, because it edits the requested columns and the query's QueryParams copy that the
 * request and the later index marking both read. Every request works on a fresh clone of the
 * layer's Connection element, since the remote URL is stripped from it in place. Table info and
 * column statistics use a separate metadata protocol and parse the XML answer directly.
 */
package com.zalberio.mapxtreme.client;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.AttTuple;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.Histogram;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.databinding.DataBindingTableDescHelper;
import com.zalberio.dp.jdbc.DBTableDescHelper;
import com.zalberio.dp.jdbc.xy.XYTableDescHelper;
import com.zalberio.dp.util.ColumnStatisticsImpl;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.dp.util.RegionFactory;
import com.zalberio.dp.util.msf.MsfFeatureSetReader;
import com.zalberio.dp.util.msf.MsfFeatureSet;
import com.zalberio.unit.Unit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.ParamList;
import com.zalberio.util.CollectionUtils;
import com.zalberio.util.servlet.XmlProtocolConnection;
import com.zalberio.xmlprot.AttNameOperator;
import com.zalberio.xmlprot.XMLUtils;
import com.zalberio.xmlprot.csys.CoordSysXMLCreator;
import com.zalberio.xmlprot.composer.EnvelopeComposer;
import com.zalberio.xmlprot.composer.JDOMComposer;
import com.zalberio.xmlprot.composer.MapCommonElements;
import com.zalberio.xmlprot.composer.VectorRequestComposer;
import com.zalberio.xmlprot.composer.XMLAttributeConverter;
import com.zalberio.xmlprot.composer.GeometryXMLParser;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandler;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandlerImpl;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * A data provider that gets its data from a MapXtreme server.
 * <p>
 * This data provider uses a layer's XML definition to determine where
 * to get data.
 */
public class MapXtremeDataProvider implements DataProvider
{
	/**
	 * Endpoint that every XmlProtocolConnection is opened against; it is also the key passed to
	 * ServerCapability.getXMLEncoding to pick the encoding of each request body.
	 */
	protected String serverUrl;
	protected Object connectionHandle;
	/**
	 * Layer definition; its Connection child and optional FeatureStyle child are read when
	 * requests are built.
	 */
	private Element layerElement = null;
	/**
	 * Copy of the layer's Connection child taken at construction; query methods clone it again per
	 * request because sendQueryRequest strips the remote URL from the element it receives.
	 */
	private Element connectionElement = null;
	/**
	 * Turns a TableDescHelper into the query element placed in every request.
	 */
	private LayerXMLHandler layerXmlHandler = null;
	
	/**
	 * Protocol name used for feature queries; the metadata protocol below serves table info and
	 * column statistics.
	 */
	private static final String mapVectorRequestProtocol = "MI_XML_Protocol_MapVectorRequest_4_0";
	private static final String mapMetadataRequestProtocol = "MI_XML_Protocol_MapMetadataRequest_4_0";

	/**
	 * Mime types checked for on communication with server
	 */
	private static final String textXmlMimeType = "text/xml";
	/**
	 * readQueryResponse compares the reply's content type against these two values to choose
	 * between binary feature data and an XML fault.
	 */
	private static final String octetStreamMimeType = "application/octet-stream";
		
	/**
	 * Leaves every field null; the query and metadata methods all read layerXmlHandler or
	 * layerElement, so only the three-argument constructor gives an instance they can run on.
	 */
	public MapXtremeDataProvider() { }

	/**
	 * The element must have a Connection child: JDOM's getChild returns null when it is missing,
	 * and the clone call would then throw a NullPointerException.
	 */
	public MapXtremeDataProvider(Element e, String url, LayerXMLHandler layerXMLH)
    {
		serverUrl = url;
	    layerElement = e;
	    connectionElement = (Element)layerElement.getChild("Connection").clone();
	    layerXmlHandler = layerXMLH;		
    }
	
	/**
	 * Settings come only through the constructor; a ParamList is not accepted.
	 */
	public void init(ParamList p) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Nothing to release: each query opens its own XmlProtocolConnection and holds no connection
	 * between calls.
	 */
	public void dispose() { }

	/**
	 * With no QueryConditions element the request selects every feature of the layer; results come
	 * back in dstCs.
	 */
	public FeatureSet queryAll(TableDescHelper tdh, String[] columns, CoordSys dstCs, QueryParams qp) throws Exception 
	{
      Element queryElement = layerXmlHandler.createQueryElement(tdh);
		// The connection is opened first so sendQueryRequest can write the body to it and
		// readQueryResponse can read the reply from the same object.
		XmlProtocolConnection req = new XmlProtocolConnection(serverUrl, "MapVectorRequest",mapVectorRequestProtocol);
    // A ClientQuery element already carries the whole query, so no conditions, helper, columns or
    // params are sent with it.
    if (queryElement.getName().equals("ClientQuery")) {
      sendQueryRequest(queryElement, (Element)connectionElement.clone(), null,null,null, dstCs, null, req); 
    }
    else {
      // A mutable copy is needed because key columns may be removed from it.
      ArrayList cols = CollectionUtils.toArrayList(columns);
      // Must run before the request is composed: it may remove key columns from cols and switch qp
      // into primary-key mode, which both the request and setPrimaryKeyIndexes depend on. qp is
      // this query's own copy (null gives the defaults), so the caller's params and the shared
      // QueryParams.m_defaultQP stay as they were.
      qp = new QueryParams(qp);
      filterPrimaryKeyColumns(tdh, cols, qp);
      // The filtered list replaces columns, so both the request and setPrimaryKeyIndexes see the
      // same reduced set.
      columns = (String[])cols.toArray(new String[0]);      
      sendQueryRequest(queryElement, (Element)connectionElement.clone(), null,tdh,columns, dstCs, qp, req);     
    }
     
		MsfFeatureSet msf = readQueryResponse(req);				
        // Runs after the reply is read because it needs the column layout of the returned feature
        // set.
        setPrimaryKeyIndexes(msf, tdh, columns, qp);
		return msf;
	}

	/**
	 * Same flow as queryAll, adding a geometric condition built from rect.
	 */
	public FeatureSet queryInRect(TableDescHelper tdh, String[] columns, CoordSys dstCs, DoubleRect rect, QueryParams qp) throws Exception 
	{
	  Element queryElement = layerXmlHandler.createQueryElement(tdh);
     XmlProtocolConnection req = new XmlProtocolConnection(serverUrl, "MapVectorRequest","MI_XML_Protocol_MapVectorRequest_4_0");
    
    if (queryElement.getName().equals("ClientQuery")) {
      sendQueryRequest(queryElement, (Element)connectionElement.clone(), null,null,null, dstCs, null, req); 
    }
    else {
      ArrayList cols = CollectionUtils.toArrayList(columns);
      qp = new QueryParams(qp);
      filterPrimaryKeyColumns(tdh, cols, qp);
      columns = (String[])cols.toArray(new String[0]);      
      // The box is tagged with dstCs, so rect is read in the destination coordinate system; the
      // search type in qp picks the spatial operator.
      Element queryConditionsElement = createGeoQueryConditions(tdh, qp, GeometryXMLParser.createBox(rect,null,dstCs));        
      sendQueryRequest(queryElement, (Element)connectionElement.clone(), queryConditionsElement,tdh,columns, dstCs, qp, req);     
    }
	  MsfFeatureSet msf = readQueryResponse(req);
    setPrimaryKeyIndexes(msf, tdh, columns, qp);
    return msf;

	  
	}

	/**
	 * The circle is turned into a region polygon in dstCs, with radius measured in units, and the
	 * query is then answered by queryInRegion.
	 */
	public FeatureSet queryInRadius(TableDescHelper tdh, String[] columns, CoordSys dstCs, DoublePoint center, double radius, Unit units, QueryParams qp) throws Exception 
	{		
		return queryInRegion(tdh, columns, dstCs, RegionFactory.CreateCircularRegion(dstCs, center, radius, units), qp);
	}
	
	/**
	 * Same flow as queryAll, with the region written as a polygon geometry condition.
	 */
	public FeatureSet queryInRegion(TableDescHelper tdh, String[] columns, CoordSys dstCs, Geometry region, QueryParams qp) throws Exception 
	{
    Element queryElement = layerXmlHandler.createQueryElement(tdh);
     XmlProtocolConnection req = new XmlProtocolConnection(serverUrl, "MapVectorRequest","MI_XML_Protocol_MapVectorRequest_4_0");

    if (queryElement.getName().equals("ClientQuery")) {
      sendQueryRequest(queryElement, (Element)connectionElement.clone(), null,null,null, dstCs, null, req); 
    }
    else {
      ArrayList cols = CollectionUtils.toArrayList(columns);
      qp = new QueryParams(qp);
      filterPrimaryKeyColumns(tdh, cols, qp);
      columns = (String[])cols.toArray(new String[0]);    
      Element conditionsElement = null;
      Element gset = null;
      // The cast requires a VectorGeometry; any other Geometry raises a ClassCastException here.
      VectorGeometry geomVector = (VectorGeometry)region;
      // Exactly one point list is sent as a Polygon; any other count, for example a region of
      // three rings, is sent as a MultiPolygon.
      if(geomVector.getPointListCount() == 1) {
        gset = GeometryXMLParser.createPolygon(geomVector,null,null);
      }
      else {
        gset = GeometryXMLParser.createMultiPolygon(geomVector,null,null);
      }        
      conditionsElement = createGeoQueryConditions(tdh, qp, gset); 
      sendQueryRequest(queryElement, (Element)connectionElement.clone(), conditionsElement,tdh,columns, dstCs, qp, req);     
    }
      
	  MsfFeatureSet msf = readQueryResponse(req);				
      setPrimaryKeyIndexes(msf, tdh, columns, qp);    
      return msf;
	}

	/**
	 * Same flow as queryAll, with a point geometry condition whose match rule comes from qp's
	 * search type.
	 */
	public FeatureSet queryAtPoint(TableDescHelper tdh, String[] columns, CoordSys dstCs, DoublePoint pt, CoordSys ptCs, QueryParams qp) throws Exception 
	{
	  Element queryElement = layerXmlHandler.createQueryElement(tdh);
	  XmlProtocolConnection req = new XmlProtocolConnection(serverUrl, "MapVectorRequest", "MI_XML_Protocol_MapVectorRequest_4_0");
      
      if (queryElement.getName().equals("ClientQuery")) {
        sendQueryRequest(queryElement, (Element)connectionElement.clone(), null,null,null, dstCs, null, req); 
      }
      else {
        ArrayList cols = CollectionUtils.toArrayList(columns);
        qp = new QueryParams(qp);
        filterPrimaryKeyColumns(tdh, cols, qp);
        columns = (String[])cols.toArray(new String[0]);              
        // The point carries its own coordinate system; the features come back in dstCs.
        Element pointConditionsElement = createGeoQueryConditions(tdh, qp, GeometryXMLParser.createPoint(pt,null,ptCs)); 
        sendQueryRequest(queryElement, (Element)connectionElement.clone(), pointConditionsElement,tdh,columns, dstCs, qp, req);     
      }
      MsfFeatureSet msf = readQueryResponse(req);
      setPrimaryKeyIndexes(msf, tdh, columns, qp); 
      return msf;
	}

	/**
	 * Same flow as queryAll, filtered on a set of primary key values; keys must hold at least one
	 * entry, since createPrimaryKeyConditions reads keys[0].
	 */
	public FeatureSet queryByPrimaryKey(TableDescHelper tdh, String[] columns, CoordSys dstCs, PrimaryKey[] keys, QueryParams qp) throws Exception 
	{
		
	  Element queryElement = layerXmlHandler.createQueryElement(tdh);
	  XmlProtocolConnection req = new XmlProtocolConnection(serverUrl, "MapVectorRequest", "MI_XML_Protocol_MapVectorRequest_4_0");
	  
      if (queryElement.getName().equals("ClientQuery")) {
        sendQueryRequest(queryElement, (Element)connectionElement.clone(), null,null,null, dstCs, null, req); 
      }
      else {
                  
        ArrayList cols = CollectionUtils.toArrayList(columns);
        qp = new QueryParams(qp);
        filterPrimaryKeyColumns(tdh, cols, qp);
        columns = (String[])cols.toArray(new String[0]);
        // Key mode is switched on whenever any columns are still requested after key columns are
        // filtered out, on this query's own copy of qp.
        if (columns != null && columns.length > 0)
        {
        	  qp = (qp == null) ? QueryParams.m_defaultQP : qp;
        	  qp.setPrimaryKey(true);
        }
        // All keys are assumed to share the attribute count of the first key.
        Element primKeyElement = createPrimaryKeyConditions(tdh, keys); 
        sendQueryRequest(queryElement, (Element)connectionElement.clone(), primKeyElement,tdh,columns, dstCs, qp, req);     
      }
      
      MsfFeatureSet msf = readQueryResponse(req);
      setPrimaryKeyIndexes(msf, tdh, columns, qp);      
	  	  
      return msf;
	}

	/**
	 * Same flow as queryAll, selecting features whose given column equals value.
	 */
	public FeatureSet queryByAttribute(TableDescHelper tdh, String[] columns, CoordSys dstCs, Attribute value, String column, QueryParams qp)
			throws Exception
    {
	  Element queryElement = layerXmlHandler.createQueryElement(tdh);
	  XmlProtocolConnection req = new XmlProtocolConnection(serverUrl, "MapVectorRequest", "MI_XML_Protocol_MapVectorRequest_4_0");
    if (queryElement.getName().equals("ClientQuery")) {
      sendQueryRequest(queryElement, (Element)connectionElement.clone(), null,null,null, dstCs, null, req); 
    }
    else {
     
      ArrayList cols = CollectionUtils.toArrayList(columns);
      qp = new QueryParams(qp);
      filterPrimaryKeyColumns(tdh, cols, qp);
      columns = (String[])cols.toArray(new String[0]);      
      Element attrConditionsElement = createAttributeConditions(tdh, value, column); 
      sendQueryRequest(queryElement, (Element)connectionElement.clone(), attrConditionsElement,tdh,columns, dstCs, qp, req);     
    }
     
    MsfFeatureSet msf = readQueryResponse(req);
    setPrimaryKeyIndexes(msf, tdh, columns, qp);    
		return (msf);
    }

	/**
	 * Same flow as queryAll, matching searchColumns by equality against each tuple; columnList
	 * must not be null, as it is turned into an array before anything else.
	 */
	public FeatureSet queryByAttributes(TableDescHelper tdh, CoordSys dstCs, List columnList, List searchColumns, List operators, List tuples, QueryParams qp)
			throws Exception
    {
	  String[] columns = (String[])columnList.toArray(new String[0]);
	  Element queryElement = layerXmlHandler.createQueryElement(tdh);
	  XmlProtocolConnection req = new XmlProtocolConnection(serverUrl, "MapVectorRequest", "MI_XML_Protocol_MapVectorRequest_4_0");
    if (queryElement.getName().equals("ClientQuery")) {
      sendQueryRequest(queryElement, (Element)connectionElement.clone(), null,null,null, dstCs, null, req);
    }
    else {
      ArrayList cols = CollectionUtils.toArrayList(columns);
      qp = new QueryParams(qp);
      filterPrimaryKeyColumns(tdh, cols, qp);
      columns = (String[])cols.toArray(new String[0]);
      Element attrConditionsElement = createAttributeTupleConditions(searchColumns, tuples);
      sendQueryRequest(queryElement, (Element)connectionElement.clone(), attrConditionsElement,tdh,columns, dstCs, qp, req);
    }

    MsfFeatureSet msf = readQueryResponse(req);
    setPrimaryKeyIndexes(msf, tdh, columns, qp);
		return (msf);
    }

  /**
   * An AttTupleCondition matching the searchColumns against each AttTuple; the only
   * AttOperator there is, eq, is written as the EQUALS operator.
   */
  private Element createAttributeTupleConditions(List searchColumns, List tuples) throws Exception
  {
    Element queryConditionsElement = new Element("QueryConditions");
    Element attConditionSetElement = new Element("AttConditionSet");
    queryConditionsElement.addContent(attConditionSetElement);
    Element attTupleConditionElement = new Element("AttTupleCondition");
    attConditionSetElement.addContent(attTupleConditionElement);
    Element attNameElement = new Element("AttNameTuple");
    Element attOpElement = new Element("AttOperatorTuple");
    // One AttName and one EQUALS operator per search column, so the name and operator tuples have
    // equal length.
    for (int i = 0; i < searchColumns.size(); i++) {
      attNameElement.addContent(MapCommonElements.createAttName((String)searchColumns.get(i)));
      attOpElement.addContent(MapCommonElements.createAttOperator(AttNameOperator.EQUALS));
    }
    attTupleConditionElement.addContent(attNameElement);
    attTupleConditionElement.addContent(attOpElement);
    Element attValueTupleSet = new Element("AttValueTupleSet");
    attTupleConditionElement.addContent(attValueTupleSet);
    // Values are written by position, so value j of each tuple pairs with search column j; for
    // searchColumns [STATE, CITY] and two tuples, the set holds two AttValueTuple elements of two
    // AttValue each.
    for (int i = 0; i < tuples.size(); i++) {
      AttTuple tuple = (AttTuple)tuples.get(i);
      Element attTupleElement = new Element("AttValueTuple");
      for (int j = 0; j < tuple.size(); j++) {
        attTupleElement.addContent(MapCommonElements.createAttValue(tuple.get(j)));
      }
      attValueTupleSet.addContent(attTupleElement);
    }
    return (queryConditionsElement);
  }
	
  /**
   * Builds an AttributeStatisticsRequest around the layer definition and the column name, sends it
   * in a metadata envelope, and turns the XML answer into min, max, mean, count, standard
   * deviation and a histogram.
   */
  public ColumnStatistics queryForColumnStatistics( TableDescHelper tdh, String attrName, QueryParams qp ) throws Exception {
 
    Element statsRequest = new Element("AttributeStatisticsRequest");
    Element mapDefLayer = new Element("MapDefinitionLayer");
    Element queryElement = layerXmlHandler.createQueryElement(tdh);
    // This local copy shadows the field and is taken fresh from layerElement, because
    // stripOffRemoteUrl changes the element it is given.
    Element connectionElement = (Element)layerElement.getChild("Connection").clone();
    LayerXMLHandlerImpl.stripOffRemoteUrl(connectionElement);       
    Element keyColsElement = MapCommonElements.createKeyColumns(tdh.getPrimaryKeyColumns());
    Element attName = new Element("AttName").addContent(attrName);
        
    mapDefLayer.addContent(queryElement);
    mapDefLayer.addContent(connectionElement);
    mapDefLayer.addContent(keyColsElement);
    statsRequest.addContent(mapDefLayer);
    statsRequest.addContent(attName);
        
    JDOMComposer attribStatsMetadataRequest = EnvelopeComposer.createMetadataRequest(statsRequest);
    
    XmlProtocolConnection req = new XmlProtocolConnection(serverUrl, "AttributeStatisticsRequest", mapMetadataRequestProtocol);

    // The body is written in the encoding reported for this server, as every other request here
    // is.
    String enc = ServerCapability.getXMLEncoding(serverUrl);
    OutputStream os = req.getOutputStream();
    attribStatsMetadataRequest.toStream(os, enc, false, false);
    // The output stream is closed once the body is written, and only then is the reply read.
    os.close();      
    InputStream is = req.getInputStream();
    
    Document attribStatsMetadataResponse;
    attribStatsMetadataResponse = XMLUtils.createSAXBuilder(false).build(new BufferedInputStream(is));
    Element attribStatsRoot = attribStatsMetadataResponse.getRootElement();
    // A fault element turns into an Exception carrying its FaultMessage text; otherwise the
    // statistics response is read.
    Element attribStatsFaultResponse = attribStatsRoot.getChild("AttributeStatisticsFaultResponse");
    if (attribStatsFaultResponse != null) {
        throwFaultResponse(attribStatsFaultResponse);
    }
    
    Element attribStatsResponse = attribStatsRoot.getChild("AttributeStatisticsResponse");
    Element attStatsElement = attribStatsResponse.getChild("AttStatistics");
    
    // The column's type name from the reply drives conversion of min, max and every bar bound into
    // typed Attributes.
    String typeName = attStatsElement.getChild("AttNameTyped").getAttributeValue("Type");
    Attribute min = XMLAttributeConverter.createAttribute(attStatsElement.getChildTextTrim("AttMinValue"), typeName);
    Attribute max = XMLAttributeConverter.createAttribute(attStatsElement.getChildText("AttMaxValue"), typeName);
    double mean = Double.parseDouble(attStatsElement.getChildText("AttMeanValue"));
    int sampleSize = Integer.parseInt(attStatsElement.getChildText("AttCount"));
    double standardDeviation = Double.parseDouble(attStatsElement.getChildText("AttStandardDeviation"));
    // The histogram is rebuilt from bar counts: a bar with upper bound 10 and count 3 adds the
    // value 10 three times, so every value is placed at its bar's upper bound and the work grows
    // with the total count.
    Histogram hist = new Histogram(min, max);
    Element histElement = attStatsElement.getChild("AttHistogram");
    List bars = histElement.getChild("BarList").getChildren("Bar");
    for (Iterator iter = bars.iterator(); iter.hasNext();) {
        Element bar = (Element)iter.next();
        Attribute upperBound = XMLAttributeConverter.createAttribute(bar.getChildText("BarUpperBound"), typeName);
        int barCount = Integer.parseInt(bar.getChildText("BarAttCount"));
        for(int i = 0;i < barCount;i++) {
          hist.addValue(upperBound);
        }
    }   
    return new ColumnStatisticsImpl(min,max,sampleSize,mean,standardDeviation,hist); 
  }
  

	/**
	 * Builds a TableInfoRequest around the layer definition, sends it in a metadata envelope, and
	 * reads the table's name, columns with their types, coordinate system, raster flag and key
	 * column indexes from the answer.
	 */
	public TableInfo getTableInfo(TableDescHelper tdh) throws Exception
	{
    Element tableInfoRequest = new Element("TableInfoRequest");
    Element mapDefLayer = new Element("MapDefinitionLayer");
    Element queryElement = layerXmlHandler.createQueryElement(tdh);
    // Fresh clone for the same reason as in queryForColumnStatistics: stripOffRemoteUrl edits its
    // argument.
    Element connectionElement = (Element)layerElement.getChild("Connection").clone();
    LayerXMLHandlerImpl.stripOffRemoteUrl(connectionElement);
    Element keyColsElement = MapCommonElements.createKeyColumns(tdh.getPrimaryKeyColumns());
    
    mapDefLayer.addContent(queryElement);
    mapDefLayer.addContent(connectionElement);
    mapDefLayer.addContent(keyColsElement);
        
    tableInfoRequest.addContent(mapDefLayer);
        
    JDOMComposer tableInfoMetadataRequest = EnvelopeComposer.createMetadataRequest(tableInfoRequest);
    XmlProtocolConnection req = new XmlProtocolConnection(serverUrl, "TableInfoRequest", mapMetadataRequestProtocol);
    
    OutputStream os = req.getOutputStream();
    tableInfoMetadataRequest.toStream(os, ServerCapability.getXMLEncoding(serverUrl), false, false);
    os.close();      
    InputStream is = req.getInputStream();
   

    Document tableinfoDoc;
    tableinfoDoc = XMLUtils.createSAXBuilder(false).build(new BufferedInputStream(is));
    Element tableinfoRoot = tableinfoDoc.getRootElement();
    Element tableinfoFaultResponse = tableinfoRoot.getChild("TableInfoFaultResponse");
    if (tableinfoFaultResponse != null) {
        throwFaultResponse(tableinfoFaultResponse);
    }
    Element tableinfoResponse = tableinfoRoot.getChild("TableInfoResponse");
    Element tableInfoElement = tableinfoResponse.getChild("TableInfo");
    String name = tableInfoElement.getChildText("TableName");                    
    List cols = tableInfoElement.getChild("AttNameTypedTuple").getChildren("AttNameTyped");
    // Names and types are stored in the order the columns appear in the reply, so an index into
    // either array names the same column.
    int numCols = cols.size();    
    String[] colNames = new String[numCols];
    int[] colTypes = new int[numCols];
        
    int count = 0;
    for (Iterator iter = cols.iterator(); iter.hasNext();)
    {
        Element col = (Element)iter.next();
        colTypes[count] = XMLAttributeConverter.getTableInfoType(col.getAttributeValue("Type"));
        colNames[count] = col.getText();
        count++;
    }
        
    Element coordSysElement = tableInfoElement.getChild("CoordinateReferenceSystem");
    CoordSys coordSys = CoordSysXMLCreator.createCoordSys(coordSysElement);
		// Boolean.valueOf accepts "true" in any letter case; a missing HasRaster element gives
		// null text, which yields false.
		boolean hasRaster = (Boolean.valueOf(tableInfoElement.getChildText("HasRaster")).equals(Boolean.TRUE) ? true : false);
		Element keyColumns = tableInfoElement.getChild("KeyColumns");
		List keyColumnNames = keyColumns.getChildren("AttName");
        int numKeys = keyColumnNames.size();
        int[] keyCols;         
        // A table without key columns gets null rather than an empty array.
        if (numKeys != 0) {
            keyCols = new int[numKeys];            
        } else {
            keyCols = null;            
        }        
        // Each key name maps to the first column with an equal name; for columns [ID, NAME, STATE]
        // and key STATE the result is [2], and a name matching no column leaves its slot at 0.
        for(int i = 0; i < numKeys; i++) {
          Element keyName = (Element)keyColumnNames.get(i);
          String keyNameStr = keyName.getText();
          for(int j = 0; j < numCols; j++) {
            if (keyNameStr.equals(colNames[j])) {
                keyCols[i] = j;
                break;
            }
          }
        }                
		
        return new TableInfoImpl(name, coordSys, colNames, colTypes, numCols, keyCols, hasRaster);
	}

	/**
	 * Maps the search type to the server's operator name; partial gives "intersect", entire gives
	 * "inside", and mbr, null or any other value gives "mbr_intersect".
	 */
	private String getSpatialOperator(SearchType type) {
		String spatialOperator = "mbr_intersect";

		if (type == SearchType.mbr)
			spatialOperator = "mbr_intersect";
		else if (type == SearchType.partial)
			spatialOperator = "intersect";
		else if (type == SearchType.entire)
			spatialOperator = "inside";
		return spatialOperator;
	}
	
  /**
   * Writes one MapVectorRequest to req; connElement must be a clone, since its remote URL is
   * stripped in place. For a ClientQuery the conditions, helper, columns and params are all null.
   */
  private void sendQueryRequest(Element queryElement, Element connElement, Element queryConditions, TableDescHelper tdh, String[] columns, CoordSys dstCs, QueryParams qp, XmlProtocolConnection req)
  throws Exception
  {
    LayerXMLHandlerImpl.stripOffRemoteUrl(connElement);
    // The layer's FeatureStyle, if present, goes along as a style override; a copy is used because
    // a JDOM element can have only one parent.
    Element styleOverride = layerElement.getChild("FeatureStyle");
    if (styleOverride != null) {
      styleOverride = (Element)styleOverride.clone();
    }

    JDOMComposer vectorRequest = new VectorRequestComposer(queryElement, connElement, queryConditions, styleOverride, tdh, columns, dstCs, qp);
    OutputStream os = req.getOutputStream();
    // Closing the stream ends the request body; the caller reads the reply afterwards from the
    // same connection.
    vectorRequest.toStream(os, ServerCapability.getXMLEncoding(serverUrl), false, false);    
    os.close();
  }
  
  /**
   * Returns the feature set decoded from a binary reply; an XML reply is checked for a fault, and
   * if none is found the result is null.
   */
  private MsfFeatureSet readQueryResponse(XmlProtocolConnection req) throws Exception      
  {
            
    InputStream is = req.getInputStream();
    MsfFeatureSet msf = null;
         
    String mimeType = req.getContentType();
    // Parameters after ';' are dropped, so "text/xml; charset=UTF-8" compares as "text/xml"; both
    // comparisons ignore letter case.
    int sepIndex = mimeType.indexOf(';');
    if (sepIndex != -1) {
      mimeType = mimeType.substring(0,sepIndex).trim();
    }
         
    if (mimeType.equalsIgnoreCase(octetStreamMimeType)) {
      try {
        MsfFeatureSetReader reader = new MsfFeatureSetReader(is);
        msf = reader.getFeatureSet();
      } catch(Exception e) {              
        // The connection is closed before the decoding error is passed on, so a failed read does
        // not leave it open.
        req.close();
        throw e;
      } 
    }
    else if (mimeType.equalsIgnoreCase(textXmlMimeType)) {
      InputStream bufferedStream = new BufferedInputStream(is);
      SAXBuilder sb = XMLUtils.createSAXBuilder(false);
      Document doc = sb.build(bufferedStream);
      Element mxfe = doc.getRootElement();
      Element fault = mxfe.getChild("MapVectorFaultResponse");
      if (fault != null) {
        throwFaultResponse(fault);
      }
    }
    else {
      // Any other content type, such as an HTML error page, ends the query with an exception.
      throw new UnsupportedOperationException("Unsupported mime type: " + mimeType);
    }
        
    return (msf);
  }
   
  /**
   * Both checks run independently: a DB helper has key columns removed from the requested list,
   * and an XY helper has its key column names loaded when key mode is on.
   */
  private void filterPrimaryKeyColumns(TableDescHelper tdh, ArrayList columns, QueryParams qp) throws Exception {
    if (tdh instanceof DBTableDescHelper) {
      excludePrimaryKeyColumns((DBTableDescHelper)tdh,columns,qp); 
    }
    if (tdh instanceof XYTableDescHelper) {
      loadPrimaryKeyColumns((XYTableDescHelper)tdh, qp); 
    }
  }

  /**
   * Removes every requested column that is a primary key column of the helper, duplicates
   * included.
   */
  private void excludePrimaryKeyColumns(DBTableDescHelper dbth, ArrayList columns, QueryParams qp) throws Exception {
    String[] primColsArray = dbth.getPrimaryKeyColumns();
    List primCols = CollectionUtils.toArrayList(primColsArray);
        
    int cols = columns.size();    
    //semantics are that there wasnt primary key columns at all in the array
    boolean removed = false;
    // Walking from the end keeps the indexes of unvisited entries stable: for [ID, NAME, ID2] with
    // keys ID and ID2, index 2 goes, NAME stays, index 0 goes, leaving [NAME].
    for(int i = cols-1; i >= 0; i--) {
      String col = (String)columns.get(i);
      if(primCols.contains(col)) {
        columns.remove(i);
        removed = true;        
      }
    }
    // Removing any key column switches on primary-key mode, on the query's own copy of its params
    // that the callers pass in.
    if (removed == true) {
    	qp = qp == null ? QueryParams.m_defaultQP : qp;
    	qp.setPrimaryKey(true); 
    }   
  }  
      
  /**
   * Only in key mode, and only when the helper has no key names yet, a TableInfoRequest is sent
   * and the key indexes it returns are converted to column names and stored on the helper, so
   * later queries with that helper skip this extra round trip.
   */
  private void loadPrimaryKeyColumns(XYTableDescHelper xyth, QueryParams qp) throws Exception {
        if (qp.getPrimaryKey() == false) {
        	return;
        }
        String[] primColsArray = xyth.getPrimaryKeyColumns();
        if (primColsArray == null || primColsArray.length == 0) {
          //grab the table info
          TableInfo tableInfo = getTableInfo(xyth);
          int[] primKeys = tableInfo.getPrimaryKeyInfo();
          int primKeyCount = primKeys.length;
          String[] primKeyCols = new String[primKeyCount];
          for(int i = 0;i < primKeyCount;i++) {
            primKeyCols[i] = tableInfo.getColumnName(primKeys[i]);          
          }
          xyth.setPrimaryKey(primKeyCols); 
        }       
  }
  
  /**
   * In key mode, records which columns of the returned table are its primary key, using a
   * different rule for each helper type; without key mode nothing is changed.
   */
  private void setPrimaryKeyIndexes(MsfFeatureSet feature, TableDescHelper tdh, String[] columns, QueryParams qp) throws Exception
  {
    if (qp.getPrimaryKey() == false) {
      return;
    }
    // Data-binding tables always use the single column named MapInfo_ID as their key.
    if (tdh instanceof DataBindingTableDescHelper) {
      int[] primKeyID = new int[1];
      primKeyID[0] = feature.getTableInfo().getColumnIndex("MapInfo_ID");
      feature.setTableInfoPrimaryKeyIndexes(primKeyID);
      return;
    }
    TableInfo ti = feature.getTableInfo();
    // XY tables look up each stored key name in the returned table; a name absent from it gets
    // whatever index getColumnIndex reports for a missing column.
    if (tdh instanceof XYTableDescHelper) {
        XYTableDescHelper xyth = (XYTableDescHelper) tdh;
        String[] primColsArray = xyth.getPrimaryKeyColumns();
        int numKeys = primColsArray.length;
        int[] primKeyID = new int[numKeys];
        for(int i = 0; i < numKeys; i++) {
            primKeyID[i] = ti.getColumnIndex(primColsArray[i]);
        }
        feature.setTableInfoPrimaryKeyIndexes(primKeyID);
        return;
    }
    // For other helpers, every returned column that was not requested counts as a key column:
    // requested [NAME] with returned [NAME, ID] gives keys [1]. With null columns every returned
    // column counts.
    int numCols = ti.getColumnCount();
    List columnList = columns == null ? new ArrayList() : Arrays.asList(columns);
    ArrayList primKeyCols = new ArrayList();
    for(int i = 0; i < numCols; i++) {
      String colName = ti.getColumnName(i);
      if (columnList.contains(colName) == false) {
        primKeyCols.add(new Integer(i));        
      }
    }      
    // If every returned column was requested, no key indexes are set at all.
    if (primKeyCols.isEmpty() == false) {
      //write on the FeatureSet
      //for each index in the list, set it on the array
      int keySize = primKeyCols.size();
      int[] keys = new int[keySize];
      for(int i = 0; i < keySize; i++) {
        keys[i] = ((Integer)primKeyCols.get(i)).intValue();
      }
      feature.setTableInfoPrimaryKeyIndexes(keys);
    }    
  }

  /**
   * Wraps geometry in a single GeoCondition on the helper's spatial column, whose Operator
   * attribute comes from qp's search type; qp must not be null.
   */
  private Element createGeoQueryConditions(TableDescHelper tdh, QueryParams qp,Element geometry) throws Exception
  {
    Element queryConditionsElement = new Element("QueryConditions");
    Element geoConditionSetElement = new Element("GeoConditionSet");
    queryConditionsElement.addContent(geoConditionSetElement);
    Element geoConditionElement = new Element("GeoCondition");
    geoConditionSetElement.addContent(geoConditionElement);

    String spatialColumn = tdh.getSpatialColumn();    
    Element geoColElement = new Element("GeoColumn");
    geoColElement.addContent(MapCommonElements.createAttName(spatialColumn));
    geoConditionElement.addContent(geoColElement);

    Element geoOpElement = new Element("GeoOperand");
    geoOpElement.addContent(geometry);
    geoConditionElement.addContent(geoOpElement);

    geoConditionElement.addAttribute("Operator", getSpatialOperator(qp.getSearchType()));
    return (queryConditionsElement);
  }

  /**
   * Keys with one attribute become an AttCondition; keys with several become an AttTupleCondition
   * with one EQUALS and one DISCOVER_PRIM_KEY_COL name per attribute. An empty keys array fails at
   * keys[0].
   */
  private Element createPrimaryKeyConditions(TableDescHelper tdh, PrimaryKey[] keys) throws Exception
  {
    PrimaryKey keySample = keys[0];
    int attribCount = keySample.getAttributeCount();
    boolean useTuples = (attribCount != 1);
    Element queryConditionsElement = new Element("QueryConditions");
    Element attConditionSetElement = new Element("AttConditionSet");
    queryConditionsElement.addContent(attConditionSetElement);
    Element attConditionElement = null;
    Element attTupleConditionElement = null;
    if (useTuples) {
      attTupleConditionElement = new Element("AttTupleCondition");
      attConditionSetElement.addContent(attTupleConditionElement);
      Element attOpElement = new Element("AttOperatorTuple");
      Element attNameElement = new Element("AttNameTuple");
      //create the attName and Operator tuples
      for(int i = 0;i < attribCount;i++) {
          attOpElement.addContent(MapCommonElements.createAttOperator(AttNameOperator.EQUALS));
          attNameElement.addContent(MapCommonElements.createAttName("DISCOVER_PRIM_KEY_COL"));
      }
      attTupleConditionElement.addContent(attNameElement);
      attTupleConditionElement.addContent(attOpElement);
    }
    else {
            
      //attSet is parent for AttValueSet
      attConditionElement = new Element("AttCondition");
      attConditionSetElement.addContent(attConditionElement);
      attConditionElement.addContent(MapCommonElements.createAttName("DISCOVER_PRIM_KEY_COL"));
      attConditionElement.addContent(MapCommonElements.createAttOperator(AttNameOperator.EQUALS));
    }
    
    // More than one key groups the values in an AttValueTupleSet or AttValueSet; a single key puts
    // its value straight into the condition. Three two-attribute keys give an AttValueTupleSet of
    // three AttValueTuple elements with two AttValue each.
    int numKeys = keys.length;
    Element attValueTupleSet = null;
    Element attValueSet = null;
    if (numKeys != 1) {
   
      if (useTuples) {
        attValueTupleSet = new Element("AttValueTupleSet");
        attTupleConditionElement.addContent(attValueTupleSet);
      }
      else {
        //attSet is parent for AttValueSet
        attValueSet = new Element("AttValueSet");
        attConditionElement.addContent(attValueSet);
      } 
                
    }
    for(int i = 0;i < numKeys;i++) {
        PrimaryKey key = keys[i];
        if (useTuples) {
          Element attTupleElement = new Element ("AttValueTuple");
          if (attValueTupleSet != null) {
            attValueTupleSet.addContent(attTupleElement);
          }
          else {
            attTupleConditionElement.addContent(attTupleElement);
          }
          for(int j = 0;j < attribCount;j++) {
            attTupleElement.addContent(MapCommonElements.createAttValue(key.getAttribute(j)));
          }

        }
        else {
          Element newElement = MapCommonElements.createAttValue(key.getAttribute(0));
          if (attValueSet != null) {
            attValueSet.addContent(newElement);
          }
          else {
            attConditionElement.addContent(newElement);
          }                    
        }
    }
    return (queryConditionsElement);
  }

  /**
   * Builds one equality AttCondition on column; its children are added as name, value, then
   * operator.
   */
  private Element createAttributeConditions(TableDescHelper tdh, Attribute attribute, String column) throws Exception
  {
    Element queryConditionsElement = new Element("QueryConditions");
    Element attSetElement = new Element("AttConditionSet");
    queryConditionsElement.addContent(attSetElement);

    Element attConditionElement = new Element("AttCondition");
    attSetElement.addContent(attConditionElement);

    attConditionElement.addContent(MapCommonElements.createAttName(column));

    attConditionElement.addContent(MapCommonElements.createAttValue(attribute));
    
    attConditionElement.addContent(MapCommonElements.createAttOperator(AttNameOperator.EQUALS));
    
    return (queryConditionsElement);
  }

  /**
   * Always throws; the message is the FaultMessage child's text, or null when that child is
   * absent.
   */
  private void throwFaultResponse(Element faultResponse) throws Exception
    {
        String faultMessage = faultResponse.getChildText("FaultMessage");
        throw new Exception(faultMessage);
    }
  
  

}
