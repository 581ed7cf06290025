/*
 * Loads a map definition element into a MapJ: it checks the protocol version, then sets distance
 * units, the numeric and display coordinate systems, the bounds, the layers and, if present, the
 * application properties. Bounds given in another coordinate system are transformed into the
 * numeric one before they are set.
 */
package com.zalberio.xmlprot.composer;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.mapj.Layers;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoubleRect;
import com.zalberio.xmlprot.csys.CoordSysXMLCreator;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 *  Utility class used to load a map definition XML file into a MapJ instance
 *     @mapx.undocumented
 */
public final class MapDefinitionLoader {
  
  private MapJ mapJ = null;

  public static final void loadMapDef(MapJ mapJ, Element mapDefinition) throws Exception{ 
    String version = mapDefinition.getAttributeValue("MI_XMLProtocolVersion");
    // Any version other than the 4.0 persistence format is rejected, so older files must be
    // converted first.
    if(!version.equals("MI_XML_Protocol_MapPersistence_4_0")){
      throw new IllegalArgumentException("Unsupported version: " + version);
    }
    
    //set the distance units
    mapJ.setDistanceUnits(
      CoordSysXMLCreator.createLinearUnit(
        mapDefinition.getChild("MapUnits").getChild("LinearUnit")
      )
    );
    
    //set the numeric coordsys
    CoordSys numericCoordSys = CoordSysXMLCreator.createCoordSys(
        mapDefinition.getChild("NumericCoordSys").getChild("CoordinateReferenceSystem")
      );
    
    // The numeric system is kept in a local because the bounds check below compares against it.
    mapJ.setNumericCoordSys(numericCoordSys);
    
    //set the display coordsys
    mapJ.setDisplayCoordSys(
      CoordSysXMLCreator.createCoordSys(
        mapDefinition.getChild("DisplayCoordSys").getChild("CoordinateReferenceSystem")
      )
    );
    
    //set the bounds
    Element boxElement = mapDefinition.getChild("MapBounds").getChild("Box");
    DoubleRect bounds = GeometryXMLParser.parseBox(boxElement);
    // The box's srsName names the system its corners are expressed in, which can differ from the
    // numeric system.
    CoordSys boundsCoordSys = CoordSysXMLCreator.createCoordSys(boxElement.getAttributeValue("srsName"));
    
    //transform bounds to numeric coordsys if not in a compatible coordsys
    if(!boundsCoordSys.equals(numericCoordSys)){
      // Forward transform maps the box corners from the box's system into the numeric system,
      // filling targetBounds.
      CoordTransform coordTransform = new CoordTransform(boundsCoordSys, numericCoordSys);

      DoubleRect targetBounds = new DoubleRect();
      coordTransform.forward(bounds , targetBounds);

      bounds = targetBounds;
    }
    mapJ.setBounds(bounds);
    
    // Layers are added in document order.
    addDefinitionLayers(mapJ.getLayers(), mapDefinition.getChild("MapDefinitionLayerList"));
    
    //app props
    Element applicationDataElement = mapDefinition.getChild("ApplicationData");
    if(applicationDataElement!=null){
      mapJ.setApplicationProperties(LabelXMLHelper.getApplicationDataProperties(applicationDataElement));
    }
  }
  
  /**
   * Only children named MapDefinitionLayer are added; other children are skipped.
   */
  private static final void addDefinitionLayers(Layers layers, Element mapDefinitionLayerListElement)throws Exception{
    List mapLayerList = mapDefinitionLayerListElement.getChildren("MapDefinitionLayer");
    Iterator iterator = mapLayerList.iterator();
    while(iterator.hasNext()){
      MapDefinitionXML.addLayer(layers, (Element)iterator.next());
    }  
  }

}
