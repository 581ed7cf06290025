package com.zalberio.xmlprot.composer;

import com.zalberio.mapj.Layers;
import com.zalberio.mapj.MapJ;
import com.zalberio.xmlprot.csys.CoordSysXMLCreator;

import java.util.Properties;

import org.jdom.DocType;
import org.jdom.Element;

/**
 * Writes an XML map definition object.
 */
public final class MapDefinitionWriter extends JDOMComposer {

  /**
   * The public identifier names the DTD file that the document type refers to; getDocType hands
   * out clones so callers cannot change this shared instance.
   */
  private static final DocType docType = new DocType( "MapDefinition", "MI_XML_Protocol_MapPersistence_4_0.dtd" );

  private MapJ map = null;

  /**
   * hidden constructor - no default construction.
   */
  private MapDefinitionWriter() {}

  /**
   * Construct with a MapJ instance
   */
  public MapDefinitionWriter( MapJ map ) {
    this.map = map;
  }

  /**
   * Gets the corresponding docType of the top-level xml document.
   */
  public DocType getDocType() { return (DocType)docType.clone(); }

  /**
   * Builds the top level XML document.
   */
  public Element build() throws Exception {
    Element ndMapDefinition = new Element( "MapDefinition" ),
            ndChild;

    // The version attribute must agree with the DTD named in docType; if one changes, the other
    // should change with it.
    ndMapDefinition.addAttribute( "MI_XMLProtocolVersion", "MI_XML_Protocol_MapPersistence_4_0" );

    // MapBounds
    ndMapDefinition.addContent( MapCommonElements.createMapBounds( map ) );

    // MapUnits - just a Linear Unit
    ndChild = new Element( "MapUnits" );
    // MapUnits holds just the map's distance unit, serialised as a linear unit element.
    ndChild.addContent( CoordSysXMLCreator.linearUnit( map.getDistanceUnits() ) );
    ndMapDefinition.addContent( ndChild );

    ndChild = new Element( "NumericCoordSys" );
    ndChild.addContent( CoordSysXMLCreator.createXML( map.getNumericCoordSys() ) );
    ndMapDefinition.addContent( ndChild );

    ndChild = new Element( "DisplayCoordSys" );
    ndChild.addContent( CoordSysXMLCreator.createXML( map.getDisplayCoordSys() ) );
    ndMapDefinition.addContent( ndChild );

    // map layers
    ndMapDefinition.addContent( createLayerList( map.getLayers() ) );

    // Application and other data
    Properties applicationProperties = map.getApplicationProperties();
    if( applicationProperties != null ) {
      ndMapDefinition.addContent(MapCommonElements.createApplicationData( applicationProperties ));
    }

    return ndMapDefinition;
  }

  /**
   * Creates the list of map layers defined in this map definition.
   */
  private Element createLayerList( Layers mapLayers ) throws Exception {
    Element ndLayerList = new Element( "MapDefinitionLayerList" ),
            ndLayer;
    int infoManagerLayer = 1;
    // The layer count is passed with every layer so each persisted layer records the total number
    // of layers as well as its own position.
    int icLayer = mapLayers.size();

    // layer positions are 1-based
    for( int i = 0; i < icLayer; i++ ) {
      // Positions start at 1, so for three layers the first gets position 1 and the last gets
      // position 3.
      ndLayer = MapDefinitionXML.createMapPersistenceLayer( mapLayers.elementAt( i ), infoManagerLayer++, icLayer );
      ndLayerList.addContent( ndLayer );
    }

    return ndLayerList;
  }

}
