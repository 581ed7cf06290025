package com.zalberio.xmlprot.composer;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.annotation.AnnotationDataProvider;
import com.zalberio.unit.AngularUnit;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.FileUtilities;
import com.zalberio.util.Logger;
import com.zalberio.xmlprot.XMLUtils;
import com.zalberio.xmlprot.csys.CoordSysXMLCreator;

import java.io.BufferedInputStream;
import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 *  Converts a MapXtremeJ 3.0 MXT 2.0 format map definition file to a MapXtremeJ 4.0 format 2.0 MXT 4.0 format map definition file
 *
 *     @mapx.undocumented
 */
public class MapDefinitionConverter {
  
  /** This SAXBuilder is used to parse xml including the DTDs if present */
  protected SAXBuilder saxBuilder = XMLUtils.createSAXBuilder(true);
  
  /**
   * Creates a map definition document.
   * @param is InputStream
   * @param validate set to <code>true</code> to validate XML against
   * the corresponding DTD
   * @return Map definition XML document
   * @throws Exception
   */
  public Document getDocument(InputStream is, boolean validate) throws Exception {
    // The resolver goes on the shared builder before any parse, so the fallback parse and the
    // final validation pass use it too.
    saxBuilder.setEntityResolver(new CachingEntityResolver(validate));
    
    // The empty close() keeps the caller's stream open when the builder closes its input after a
    // parse. The same bytes can then be reset and read again by the fallback parse and the
    // stylesheet transform.
    BufferedInputStream bis = new BufferedInputStream(is){
      public void close(){
        //Just to hide the fact that we don't close the input stream
      }
    };
    
    //allow for 2 passes of the InputStream
    int cacheLength = Integer.MAX_VALUE;
    // The mark limit is how much can be replayed. It is left unbounded because available() may
    // report only part of the content. Reading past the limit can make reset() fail.
    bis.mark(cacheLength);  
    
    // Set on every call because the fallback path below switches validation off on the shared
    // builder.
    saxBuilder.setValidation(validate); //ensure setting to user defined value
    try {
      // A validating parse fails here on an old file without a DOCTYPE; the catch below retries
      // without validation.
      Document doc = saxBuilder.build(bis); //try missing DOCTYPE
      
      String rootElementName = doc.getRootElement().getName();
      // A file already in the 4.0 format is returned as parsed, with no stylesheet pass.
      if(rootElementName.equals("MapDefinition")){
        return doc; //no conversion necessary
      }
      
      if(!rootElementName.equals("map_definition")){ //ensure its a map file
        throw new Exception("map definition file has invalid root element: "+rootElementName);
      }
           
    } catch (JDOMException jde) {
      // Only a validating parse gets a retry; a non-validating failure means the XML itself cannot
      // be read.
      if(validate){
        //try parsing without validation against missing DOCTYPE
        saxBuilder.setValidation(false);
        // Rewind to the mark, then mark again so the stream can be rewound once more for the
        // transform.
        bis.reset();
        bis.mark(cacheLength);
        // A failure of this second parse propagates as its own JDOMException instead of the first
        // one.
        Document doc = saxBuilder.build(bis);       
      
        String rootElementName = doc.getRootElement().getName();
        // Rethrow the original validation error, so the caller sees why validation failed rather
        // than the root name.
        if(!rootElementName.equals("map_definition")){ //not a MXT2.0 file
          throw jde;
        }
      }
      else{
        throw jde; //not MXT2.0
      }
    }
    // Rewind for the third read, which feeds the stylesheet.
    bis.reset();
    bis.mark(cacheLength);   
    
    // The conversion rules run on the stylesheet output, not on the document parsed above.
    return applyConversions(transformToXml(bis, "MI_XML_Protocol_MapDefinitionImport_4_0.xsl", validate), validate);
  } 
  
  /**
   * Transforms the map definition file to xml using the 
   * appropiate stylesheet
   * @param inStm the old format map definition xml input stream
   * @param stylesheetName the name of the style sheet to use for conversion
   * @param validate set to <code>true</code> to validate XML against
   * the corresponding DTD
   * @return the converted JDOM document
   * @throws Exception
   */
  private Document transformToXml(BufferedInputStream inStm, String stylesheetName, boolean validate) throws Exception {
    InputStream stylesheetStream = null;
    //write the contents of the output of the transformation into a char array
    CharArrayWriter writer = new CharArrayWriter();
    try{
      // The stylesheet is looked up by name, and null means it was not found.
      stylesheetStream = FileUtilities.getFileAsStream(stylesheetName);
      if(stylesheetStream==null){
        throw new Exception("Fail to find file "+stylesheetName+"\nTry adding midtds40.jar to your class path");
      }
      
      Transformer transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(stylesheetStream));  
      // The SAXSource hands the transformer the reader built below, so the input is parsed with
      // that reader's features and resolver.
      transformer.transform(new SAXSource(createInputReader(validate), new InputSource(inStm)), new StreamResult(writer));
    }catch(SecurityException se){
      // A SecurityException is logged and not rethrown, so execution goes on to parse whatever the
      // writer holds.
      Logger.log("Unable to load map definitions saved with a previous version of MapXtreme Java from within an "+
          "APPLET.  You will need to convert the map definition to the current version of MapXtreme Java using another "+
          "procedure.", Logger.LOG_LEVEL_ERROR );
    }finally{
      // Closed in finally, so the stylesheet stream is released whether the transform succeeds or
      // throws.
      if(stylesheetStream!=null) stylesheetStream.close();
    }
        
    //need to read in a stream to build a JDOM document
    CharArrayReader reader = new CharArrayReader(writer.toCharArray());
    // Validation is set again because the fallback path in getDocument may have switched it off on
    // the shared builder.
    saxBuilder.setValidation(validate);
    return saxBuilder.build(reader);
  }
  
  
  /**
   * Creates the reader used to parse the old format map definition for the
   * transformation. DTDs are resolved through the entity resolver and
   * external entities are not expanded.
   */
  private XMLReader createInputReader(boolean validate) throws Exception {
    SAXParserFactory parserFactory = SAXParserFactory.newInstance();
    parserFactory.setNamespaceAware(true);
    XMLReader reader = parserFactory.newSAXParser().getXMLReader();
    // These standard SAX features stop external general and parameter entities from being read
    // into the transformed input.
    reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
    reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    reader.setEntityResolver(new CachingEntityResolver(validate));
    return reader;
  }
  
  private static final String ATT_INDEX_PREFIX = "AttIndex";
  
  /**
   * Applies a number of conversion rules to the transformed output from the
   * stylesheet.  Some of the rules reference code used in MXTJ 3.0.
   * @param doc
   * @param validate
   * @return Document
   * @throws Exception
   */
  private Document applyConversions(Document doc, boolean validate) throws Exception{
    Element rootElement = doc.getRootElement();

    //convert coordsys from 3.0 to 4.0 format
    convertCoordSysElements(rootElement);
    // The bounds srsName is an attribute, not a CoordinateReferenceSystem element, so it is
    // converted separately.
    convertMapBoundsSrs(rootElement);
    
    //replace the encoded annotation data with an annotation feature set
    convertAnnotationLayers(rootElement);
        
    //ConvertLinearUnits first or won't know how to correctly scale the zoom constraints
    convertLinearUnits(rootElement);
    // This needs the MapUnits LinearUnit already in the converted form, so it must follow
    // convertLinearUnits.
    scaleZoomConstraints(rootElement);
    
    // Runs while layers are still children of MapLayerList; wrapAsMapDefinition later removes that
    // list.
    resolveLabelAttIndexes(rootElement);
    
    // Reads the coordinate systems in the 4.0 form, so it must follow convertCoordSysElements.
    normalizeCoordSys(rootElement);
    
    //Add the root element MapDefinition and the layer list MapDefinitionLayerList
    wrapAsMapDefinition(doc);
    
    //if needed validate against dtd
    if(validate){
      // The document is serialized and parsed again only to check it against the DTD. The parsed
      // result is discarded, and only a thrown error matters.
      CharArrayWriter writer = new CharArrayWriter();
      new XMLOutputter().output(doc, writer);
      
      CharArrayReader reader = new CharArrayReader(writer.toCharArray());
      saxBuilder.setValidation(validate);
      saxBuilder.build(reader);
    }
    return doc;
  }
  
  /**
   * NumericCoordSys and DisplayCoordSys are required. A layer may lack both queries, and then it
   * is skipped.
   */
  private void convertCoordSysElements(Element rootElement) throws Exception{
    //Full File Scope:
    //NumericCoordSys,DisplayCoordSys
    convertCoordSysElement(rootElement.getChild("NumericCoordSys").getChild("CoordinateReferenceSystem"));
    convertCoordSysElement(rootElement.getChild("DisplayCoordSys").getChild("CoordinateReferenceSystem"));
    
    //File layer scope:
    //ServerQuery.TableGeometry.CoordinateReferenceSystem
    for (Element layerElement : (List<Element>)rootElement.getChild("MapLayerList").getChildren()){
      Element serverQueryElement = null;
      // A layer with a ServerQuery is never checked for a ClientQuery.
      if((serverQueryElement = layerElement.getChild("ServerQuery"))!=null){
        Element tableGeometryElement = null;
        if((tableGeometryElement = serverQueryElement.getChild("TableGeometry"))!=null)
          convertCoordSysElement(tableGeometryElement.getChild("CoordinateReferenceSystem"));
      }else{
        //ClientQuery.QueryGeometry.CoordinateReferenceSystem
        Element clientQuerElement = null;
        if((clientQuerElement = layerElement.getChild("ClientQuery"))!=null)
          convertCoordSysElement(
            clientQuerElement.getChild("QueryGeometry").getChild("CoordinateReferenceSystem"));
      }
    }
  }
  
  private void convertCoordSysElement(Element coordSysElement) throws Exception{
    // Null is accepted so that optional CoordinateReferenceSystem children can be passed straight
    // in.
    if(coordSysElement==null) return;
    //replace the entire contents of this element with the appropriate contents from the CoordSysXMLCreator
    coordSysElement.setChildren(
      CoordSysXMLCreator.createXML(
          CoordSysXMLCreator.createCSFrom30XML(
            coordSysElement.getChild("Identifier").getChildText("code")
          )
      ).getChildren()
    );
  }
  
  private void convertMapBoundsSrs(Element rootElement) throws Exception{
    Element boxElement = rootElement.getChild("MapBounds").getChild("Box");
    // The 3.0 srsName holds a code that createCSFrom30XML reads. It is rewritten in the srsName
    // form built from the resulting CoordSys.
    CoordSys coordSys = CoordSysXMLCreator.createCSFrom30XML(boxElement.getAttributeValue("srsName")); 
    
    String srsName = CoordSysXMLCreator.constructSrsName(coordSys);
    
    boxElement.removeAttribute("srsName");
    boxElement.addAttribute("srsName", srsName);
    
  }
  
  private void convertConnectionPaths(Element rootElement){
    for (Element layerElement : (List<Element>)rootElement.getChild("MapLayerList").getChildren()){
      Element connectionElement=null;
      if((connectionElement = layerElement.getChild("Connection"))!=null){
        String url = connectionElement.getChildText("Url");
        if(url.startsWith("geotiff:")||url.startsWith("migrid:")||url.startsWith("nwgrid:")){
          //keep the directory in the Url and only the file name in the Table
          File tiffFile = new File(url);
          connectionElement.getChild("Url").setText(tiffFile.getParent());
          
          Element tableElement = layerElement.getChild("ServerQuery").getChild("Table");
          String basePath = tableElement.getText();
          basePath = new File(basePath).getName();
          
          tableElement.setText(basePath);
        }
      }
    }
  }
  
  private void convertAnnotationLayers(Element rootElement) throws Exception{
    for (Element layerElement : (List<Element>)rootElement.getChild("MapLayerList").getChildren()){
      // The AnnEncoding text must hold at least two double quotes. With none or one, the substring
      // below throws.
      if(layerElement.getChild("AnnLayer")!=null){
        //1. get the AnnEncoding element
        Element annEncodingElement = layerElement.getChild("AnnLayer").getChild("AnnEncoding");
        
        //2. get the xml annotation string
        String annotationXMLString = annEncodingElement.getText();
        
        //3.  get the text that is between the first " and the last "
        annotationXMLString = annotationXMLString.substring(
            annotationXMLString.indexOf('\"')+1,//+1 to start search after "
            annotationXMLString.lastIndexOf('\"')
        );
        
        //4. Create the provider
        annEncodingElement.setText(annotationXMLString); //accessing method below requires this
        // decodeAnnotationProvider base64-decodes this text only when the Type attribute is
        // "base64", and otherwise throws.
        AnnotationDataProvider provider = FeatureXMLReader.decodeAnnotationProvider(annEncodingElement);
        
        //resolve label column indexes while the encoded data is still present
        Element textLabelsElement = layerElement.getChild("TextLabels");
        if(textLabelsElement!=null){
          Element attNameElement = textLabelsElement.getChild("BaseLabelProperties").getChild("LabelProperties")
              .getChild("LabelTokenList").getChild("LabelToken").getChild("AttName");
          if(attNameElement.getText().startsWith(ATT_INDEX_PREFIX)) resolveLabelAttIndex(layerElement, attNameElement);
        }
        
        //5. delete the <AnnEncoding> element as is no longer needed
        layerElement.getChild("AnnLayer").removeChild("AnnEncoding");
        
        //6. add the feature set element
        Element annotationFeatureSetElement = 
          MapCommonElements.createAnnotationFeatureSet(provider);
        
        // The XML feature set takes the place of the removed encoded data.
        layerElement.getChild("AnnLayer").addContent(annotationFeatureSetElement);
      }
    }
  }
  
  /**
   * Every layer must carry VisibilityConstraints.ZoomConstraints.LinearUnit. The TextLabels unit
   * is converted only when TextLabels is present.
   */
  private void convertLinearUnits(Element rootElement){
    //convert the linear unit from MXJ 3.0 ENUM to CS_LinearUnit format
    //full file scope
    convertLinearUnit(rootElement.getChild("MapUnits").getChild("LinearUnit"));
    
    //loop through each layer of the map
    for (Element layerElement : (List<Element>)rootElement.getChild("MapLayerList").getChildren()){
      //layer scope linear units
      //a. VisibilityConstraints.ZoomConstraints.LinearUnit
      //b. TextLabels.VisibilityConstraints.ZoomConstraints.LinearUnit
      convertLinearUnit(layerElement.getChild("VisibilityConstraints")
              .getChild("ZoomConstraints").getChild("LinearUnit"));
      
      Element textLabelsElement = null;
      if((textLabelsElement = layerElement.getChild("TextLabels"))!=null){
        convertLinearUnit(textLabelsElement.getChild("VisibilityConstraints")
                .getChild("ZoomConstraints").getChild("LinearUnit"));
      }
    }
  }
  
  private void convertLinearUnit(Element linearUnitElement){
    // The 3.0 code text is passed straight to the LinearUnit constructor.
    String linearUnitCode = linearUnitElement.getChild("Identifier").getChildText("code");
    linearUnitElement.setChildren(
        CoordSysXMLCreator.linearUnit(new LinearUnit(linearUnitCode)).getChildren()
    );
  }
  
  private void scaleZoomConstraints(Element rootElement) throws Exception{
    
    LinearUnit mapDefinitionUnits = 
        CoordSysXMLCreator.createLinearUnit(rootElement.getChild("MapUnits").getChild("LinearUnit"));    
    // Zoom values are rescaled to meters only when the map unit is something else. Maps in meters
    // already hold meter values.
    if(mapDefinitionUnits.equals(LinearUnit.meter)) return; //no conversion necessary
    
    for (Element layerElement : (List<Element>)rootElement.getChild("MapLayerList").getChildren()){
    
      //layer scope ZoomConstraints
      //1. VisibilityConstraints.ZoomConstraints...
      Element visibilityConstraintsElement = null, zoomConstraintsElement = null;
      // VisibilityConstraints must exist on every layer; only its ZoomConstraints may be absent
      // here.
      if(
        (zoomConstraintsElement = layerElement.getChild("VisibilityConstraints").getChild("ZoomConstraints"))!=null
      ){
        scaleZoomConstraint(zoomConstraintsElement, mapDefinitionUnits);
      }
      
      visibilityConstraintsElement = null;
      zoomConstraintsElement = null;
      Element textLabelsElement = null;
      //2. TextLabels.VisibilityConstraints.ZoomConstraints
      if(
        (textLabelsElement = layerElement.getChild("TextLabels"))!=null &&
        (visibilityConstraintsElement = textLabelsElement.getChild("VisibilityConstraints"))!=null &&
        (zoomConstraintsElement = visibilityConstraintsElement.getChild("ZoomConstraints"))!=null 
      ){
        scaleZoomConstraint(zoomConstraintsElement, mapDefinitionUnits);
      }
    }
    
  }
  
  private void scaleZoomConstraint(Element zoomConstraintElement,  LinearUnit mapDefinitionLinearUnit) throws Exception{
    double min = Double.parseDouble(zoomConstraintElement.getChildText("MinZoom"));
    double max = Double.parseDouble(zoomConstraintElement.getChildText("MaxZoom"));
    
    // The values are converted from the map unit to meters. For example, a MaxZoom of 10 in miles
    // becomes 16093.44.
    min = mapDefinitionLinearUnit.convert(min, LinearUnit.meter);
    max = mapDefinitionLinearUnit.convert(max, LinearUnit.meter);
    
    //update elements with the new min and max
    zoomConstraintElement.getChild("MinZoom").setText(String.valueOf(min));
    // String.valueOf uses Java double notation, e.g. "16093.44", or "1.0E7" for ten million.
    zoomConstraintElement.getChild("MaxZoom").setText(String.valueOf(max));
  }
  
  /**
   * Only the first LabelToken of the first LabelProperties is checked. The whole path down to
   * AttName must exist once TextLabels is present.
   */
  private void resolveLabelAttIndexes(Element rootElement) throws Exception{    
    for (Element layerElement : (List<Element>)rootElement.getChild("MapLayerList").getChildren()){
      Element textLabelsElement=null;
      if((textLabelsElement = layerElement.getChild("TextLabels"))!=null){
        Element attNameElement = 
                  textLabelsElement
                  .getChild("BaseLabelProperties")
                  .getChild("LabelProperties")
                  .getChild("LabelTokenList")
                  .getChild("LabelToken")
                  .getChild("AttName");
        
        //replace AttIndexN with the name of column N
        if(attNameElement.getText().startsWith(ATT_INDEX_PREFIX)){
          // A name such as "AttIndex3" is replaced by the name of column 3.
          resolveLabelAttIndex(layerElement, attNameElement);
        }
      }
    }
  }
  
  private void resolveLabelAttIndex(Element layerElement, Element attNameElement) throws Exception{
    // The parse happens outside the try, so a suffix that is not an integer, e.g. "AttIndexA",
    // throws a NumberFormatException without layer details.
    int attIndex = Integer.parseInt(attNameElement.getText().substring(ATT_INDEX_PREFIX.length()));
    Element connectionElement = layerElement.getChild("Connection");
    
    try{
      //get the attribute name and reset the text
      if(connectionElement==null){ //its an annotation layer
        AnnotationDataProvider annotationDataProvider =
            FeatureXMLReader.decodeAnnotationProvider(layerElement.getChild("AnnLayer").getChild("AnnEncoding"));
        
        //only 1 tableinfo for annotation datasets
        TableInfo tableInfo = (TableInfo)annotationDataProvider.getTableInfos().nextElement();
        
        String attName = tableInfo.getColumnName(attIndex);
        attNameElement.setText(attName);
      }else{
        DataProvider data = DataProviderFactory.create(layerElement, null);
        
        TableInfo tableInfo = data.getTableInfo(DataProviderFactory.getHandler(connectionElement).createTableDescHelper(layerElement));
        
        String attName = tableInfo.getColumnName(attIndex);
        attNameElement.setText(attName);
      }
    }catch(Exception e){
      // Any failure becomes a plain Exception carrying the layer name, level and index. Only the
      // cause's message is kept, not its type or stack.
      String layerLevel = layerElement.getAttributeValue("Level");
      String layerName = layerElement.getAttributeValue("Name");
            
      //wrap exception with more precise exception so developer can more easily fix the problem
      String errorMessage = "Fail to load MXTJ version 3.0 map definition file.";
      errorMessage = errorMessage+"\nError in layer name: "+ layerName+", at layer level: "+layerLevel;
      errorMessage = errorMessage+"\nCannot resolve label column index: " +attIndex+"  to a column name.";
      errorMessage = errorMessage+ "\n"+e.getMessage();
      throw new Exception(errorMessage);
    }    
  }
  
  private void wrapAsMapDefinition(Document doc){
    //Add the root element MapDefinition and the layer list MapDefinitionLayerList
    Element rootElement = doc.getRootElement();
    
    Iterator iterator = rootElement.getChild("MapLayerList").getChildren().iterator();
    Element layerList = new Element("MapDefinitionLayerList");
    Element layerElement;
    
    //change the name of the child elements to MapDefinitionLayer
    while(iterator.hasNext()){
      layerElement = (Element)iterator.next();
      // getCopy with a new name gives each layer the MapDefinitionLayer name. The originals go
      // away with MapLayerList below.
      layerList.addContent(layerElement.getCopy("MapDefinitionLayer"));
    }  
    
    //selectively copy the elements from the original file to a new file
    rootElement.removeChild("ImageSize");
    // These are removed before the root is copied, so the new root carries neither the old list,
    // ImageSize nor the old version attribute.
    rootElement.removeChild("MapLayerList");
    rootElement.removeAttribute("MI_XMLProtocolVersion");
    
    //get a copy of the root element
    Element mapDefinition  = rootElement.getCopy("MapDefinition");
    mapDefinition.addContent(layerList);  //append the layerList
    // MapDefinitionLoader.loadMapDef accepts only this version value.
    mapDefinition.addAttribute("MI_XMLProtocolVersion", "MI_XML_Protocol_MapPersistence_4_0");
    
    //create a copy of the docType
    DocType docType = new DocType("MapDefinition", "MI_XML_Protocol_MapPersistence_4_0.dtd");
    
    //replace the root element in the document with the new root element
    doc.setRootElement(mapDefinition);
    // The DOCTYPE names the 4.0 DTD, so the validation pass in applyConversions checks against it.
    doc.setDocType(docType);
    
  }
  
  private void normalizeCoordSys(Element rootElement) throws Exception{
    //if either the numeric coordsys or display coordsys are lat long
    //and the other is not, then set them both to the NOT lat long
    //coordsys unfortunately such a specification error was allowed in the
    //old map definitions, and so this test is required to ensure 
    //correct conversion
    Element numericCoordinateReferenceSystemElement =
      rootElement.getChild("NumericCoordSys").getChild("CoordinateReferenceSystem");
    
    Element displayCoordinateReferenceSystemElement =
      rootElement.getChild("DisplayCoordSys").getChild("CoordinateReferenceSystem");
    
    CoordSys numericCoordSys = CoordSysXMLCreator.createCoordSys(numericCoordinateReferenceSystemElement);
    CoordSys displayCoordSys = CoordSysXMLCreator.createCoordSys(displayCoordinateReferenceSystemElement);
    
    
    // Replacement happens only when one system is angular and the other linear. Two different
    // systems with the same unit kind are left as they are.
    if(!numericCoordSys.equals(displayCoordSys) && (
        (numericCoordSys.getUnit() instanceof AngularUnit && (displayCoordSys.getUnit() instanceof LinearUnit)) ||
        (numericCoordSys.getUnit() instanceof LinearUnit && (displayCoordSys.getUnit() instanceof AngularUnit))
       )
    ){
      //use the coordsys that is not long/lat as the template for both
      CoordSys projectedCoordSys = (numericCoordSys.getUnit() instanceof LinearUnit) ? numericCoordSys : displayCoordSys;
      Element newNCSElement = rootElement.getChild("NumericCoordSys");
      newNCSElement.removeChildren();
      newNCSElement.addContent(CoordSysXMLCreator.createXML(projectedCoordSys));
      Element newDCSElement = rootElement.getChild("DisplayCoordSys");
      newDCSElement.removeChildren();
      newDCSElement.addContent(CoordSysXMLCreator.createXML(projectedCoordSys));
      // Both variables now point to the chosen system, so the datumless checks below see the
      // replacement.
      numericCoordSys = projectedCoordSys;
      displayCoordSys = projectedCoordSys;
    }
    
    // Each of the two systems is checked on its own: a datumless long/lat system becomes WGS84.
    if(numericCoordSys.equals(CoordSys.longLatDatumless)){
      //convert to longLatWGS84
      Element numericCoordinateSystem = rootElement.getChild("NumericCoordSys");
      numericCoordinateSystem.removeChildren();
      numericCoordinateSystem.addContent(CoordSysXMLCreator.createXML(CoordSys.longLatWGS84));
    }
  
    
    if(displayCoordSys.equals(CoordSys.longLatDatumless)){
      //convert to longLatWGS84
      Element displayCoordinateSystem = rootElement.getChild("DisplayCoordSys");
      displayCoordinateSystem.removeChildren();
      displayCoordinateSystem.addContent(CoordSysXMLCreator.createXML(CoordSys.longLatWGS84));
    }
  
  }
  
}
