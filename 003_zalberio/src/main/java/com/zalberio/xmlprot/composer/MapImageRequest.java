package com.zalberio.xmlprot.composer;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.xmlprot.csys.CoordSysXMLCreator;

import java.awt.Color;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * A wrapper for a XML Map Image Request JDOM element which provides convenient
 * access to its contents.
 * 
 */
public class MapImageRequest {

  /**
   * Bit pattern of positive zero; comparing against it matches only +0.0, so a width or height of
   * -0.0 or NaN does not count as an empty extent.
   */
  private static final long zeroBits = Double.doubleToLongBits(0.0);

  /**
   * List of MapImageRequestLayer elements
   */
  private List layerList = null;

  /**
   * A value of -1 means not yet read from the XML; the getters parse lazily and cache the result.
   */
  private int imageHeight = -1;
  private int imageWidth = -1;
  private int numberOfColors = -1;
  private java.awt.Color backgroundColor = null;
  private String imageFormat = null;
  private CoordSys mapCoordSys = null;
  private CoordSys imageCoordSys = null;
  private DoubleRect mapBounds = null;
  private LinearUnit metersPerPixel = null;
  private DoubleRect requestBounds = null;

  private Element mapImageRequest = null;
  private Element imageConditions = null;
  private Element spareElement = null;

  private Element responseConstraints = null;
  private Element imageSize = null;
  private Element mapBoundsElement = null;
  private Element mapCoordSysElement = null;
  private Element imageCoordSysElement = null;

  private MapImageRequest() {}

  /**
   * Constructs a MapImagerequest object
   */
  public MapImageRequest( Element mapImageRequest ) {
    this.mapImageRequest = mapImageRequest;
  }

  public Element getMapImageRequest() { return mapImageRequest; }

  public void setNumberOfColors( int colorCount ) {
    // The XML and the cached field are both updated so the getter and the wrapped element stay in
    // step.
    getImageConditions().getChild( "NumberOfColors" ).setText( String.valueOf( colorCount ) );
    numberOfColors = colorCount;
  }

  public Element getImageConditions() {
    if( imageConditions == null ) {
      imageConditions = mapImageRequest.getChild( "ImageConditions" );
    }
    return imageConditions;
  }

  public List getMapLayerList() {
    if( layerList == null ) {
      layerList = mapImageRequest.getChild( "MapImageRequestLayerList" )
          .getChildren( "MapImageRequestLayer" );
    }
    return layerList;
  }

  /**
   * Sets the layer list. Both the child element (MapImageRequestLayerList element)
   * of the wrapped request and the object's content are changed.
   * Note the layers are copied, so the caller's list object is not held by
   * this object.
   * @param layerListElement A MapImageRequestLayerList elelement containing 
   * MapImageRequestLayer children.
   */
  public void setMapLayerList(Element layerListElement) {
      // Copies of the incoming layers are added to the wrapped element, and the cached list holds
      // those copies.
      Element layerList1=mapImageRequest.getChild("MapImageRequestLayerList");
      layerList1.removeChildren("MapImageRequestLayer");
      List requestLayers=layerListElement.getChildren("MapImageRequestLayer");
      for (Iterator it = requestLayers.iterator(); it.hasNext();) {
          Element requestLayer = (Element)it.next();
          layerList1.addContent(requestLayer.getCopy("MapImageRequestLayer"));
      }
      // As in getMapLayerList, this cached list is a live view of the wrapped element's
      // children.
      this.layerList=layerList1.getChildren("MapImageRequestLayer");
  }
    

  public int getImageHeight() {
    if( imageHeight == -1 ) {
      // Parsed as a double and truncated, so a value such as "480.7" gives 480.
      imageHeight = (int)Double.parseDouble( getImageSize().getChild( "ImageHeight" ).getTextTrim() );
    }
    return imageHeight;
  }

  public int getImageWidth() {
    if( imageWidth == -1 ) {
      imageWidth = (int)Double.parseDouble( getImageSize().getChild( "ImageWidth" ).getTextTrim() );
    }
    return imageWidth;
  }

  public int getNumberOfColors() {
    if( numberOfColors == -1 ) {
        numberOfColors = Integer.parseInt( mapImageRequest.getChild( "ImageConditions")
                              .getChild( "NumberOfColors" )
                              .getText() );
    }
    return numberOfColors;
  }

  /**
   * Returns the requested background colour.
   */
  public java.awt.Color getBackgroundColor() {
      if( backgroundColor == null ) {
          // The text is a packed ARGB integer, as written by setBackgroundColor; the true flag
          // keeps the alpha byte.
          backgroundColor = new java.awt.Color( 
              Integer.parseInt( 
                  getImageConditions()
                      .getChild( "BackgroundColor" )
                      .getTextTrim() ), 
             true );
      }
    return backgroundColor;
  }

  /**
   * Sets the image background colour. The child element of the wrapped request
   * and object's contents are changed.
   */
  public void setBackgroundColor( java.awt.Color color ) {
      getImageConditions().getChild( "BackgroundColor" ).setText( Integer.toString(color.getRGB() ));
      backgroundColor = color;
  }

  public String getImageFormat() {
    if( imageFormat == null ) {
      imageFormat = getImageConditions().getChild( "ImageFormat" ).getTextTrim();
    }
    return imageFormat;
  }
  
  /**
   * Sets the requested image format. The child element of the wrapped request
   * and object's contents are changed.
   */
  public void setImageFormat( String format ) {
	  getImageConditions().getChild( "ImageFormat" ).setText( format );
	  imageFormat = format;
  }

  public Element getMapCoordSysElement() {
    if( mapCoordSysElement == null ) {
      mapCoordSysElement = mapImageRequest.getChild( "MapCoordSys" );
    }
    return mapCoordSysElement;
  }

  public CoordSys getMapCoordSys()
      throws Exception
  {
    if( mapCoordSys == null ) {
      mapCoordSys = CoordSysXMLCreator.createCoordSys( getMapCoordSysElement().getChild( "CoordinateReferenceSystem" ) );
    }
    return mapCoordSys;
  }

  private DoubleRect computeRequestBounds() throws Exception
  {
    // The result is cached; later calls return the same rectangle even if the XML changes.
    if ( requestBounds == null ) {
        //determine the requst bounds from the MapBounds element.
      Element mapBoundsElement = getMapBoundsElement(),
          boxElement;
      CoordSys coordSys;

      boxElement = mapBoundsElement.getChild( "Box" );
      DoubleRect rect;           

      // create bounds in the coordinate systems given.
      if ( boxElement == null ) {
          //case of a Point or ZoomLevel in request

        // assume that the point is in the same coord system as the MapCoordSys
        // by default, otherwise it must be in an attribute.
        Element pointElement = mapBoundsElement.getChild( "Point" );
        // A Point branch needs both a Point and a ZoomLevel child; without them a
        // NullPointerException follows.
        DoublePoint center = GeometryXMLParser.parsePoint( pointElement );

        Attribute srsAttr = pointElement.getAttribute( "srsName" );
        if ( srsAttr != null ) {
          coordSys = CoordSysXMLCreator.createCoordSys( srsAttr.getValue() );
        } else {
          coordSys = getMapCoordSys();
        }
        // we must have a zoom value.
        Element zoomElement = mapBoundsElement.getChild( "ZoomLevel" );
        double zoomValue = Double.parseDouble( zoomElement.getChild( "ZoomHeight" ).getTextTrim() );
        LinearUnit zoomUnits = CoordSysXMLCreator.createLinearUnit( zoomElement.getChild( "LinearUnit" ) );

        DoublePoint p1 = center;
        // Both corners start at the centre and are pushed apart by the zoom distance, giving a box
        // of zoom height around the point.
        DoublePoint p2 = new DoublePoint( p1 );
        // compute a box using the zoom distance and the point as the center
        coordSys.adjustPointsUsingDistance( p1, p2, zoomValue, zoomUnits, true, true );
        rect = new DoubleRect( p1, p2 );
      } else {
        // a bounding box was specified.
        Attribute srsAttr = boxElement.getAttribute( "srsName" );
        if ( srsAttr == null ) {
          coordSys = getMapCoordSys();
        } else {
          coordSys = CoordSysXMLCreator.createCoordSys( srsAttr.getValue() );
        }
        rect = GeometryXMLParser.parseBox( boxElement );
      }

      // if the request is in a different coordinate system
      // to the map coordinate system transform the rectangle.
      CoordSys mapCoordSys = getMapCoordSys();
      // The rectangle is reprojected only when the coordinate systems differ; otherwise a copy is
      // stored so later edits to it do not affect the parsed rectangle.
      if ( !mapCoordSys.equals( coordSys ) ) {
        requestBounds = new DoubleRect();
        CoordTransform transform = new CoordTransform( coordSys, mapCoordSys );
        transform.forward( rect, requestBounds );
      }
      else {
          requestBounds=new DoubleRect(rect);
      }

    }
    return requestBounds;
  }


  /**
   * The map bounds requested by the client, in the map coordinate system.
   * @return bounds that represent the area requested in the map image
   */
  public DoubleRect getMapBounds()
      throws Exception
  {
    if ( mapBounds == null ) {
      mapBounds = computeRequestBounds();

      // no extent given: use the whole image
      if ( Double.doubleToLongBits(mapBounds.height()) == zeroBits ||
           Double.doubleToLongBits(mapBounds.width()) == zeroBits ) {

        DoubleRect screenRect = new DoubleRect( 0, 0, getImageWidth(), getImageHeight() );
        mapBounds = new DoubleRect( screenRect );

        // convert back into map coord sys
        // since map bounds are by definition in the map coord sys.
        CoordTransform transform = new CoordTransform( getImageCoordSys(), getMapCoordSys() );
        // This may call getImageCoordSys, which in turn calls computeRequestBounds; that works
        // because the request bounds are already cached.
        transform.forward( mapBounds );
      }
    }
    return mapBounds;
  }

  public CoordSys getImageCoordSys()
      throws Exception
  {
    if ( imageCoordSys == null ) {
      getImageCoordSysElement();
      if ( imageCoordSysElement == null ) {

        DoubleRect imageRect = new DoubleRect( 0, 0, getImageWidth(), getImageHeight() );
        // With no ImageCoordSys element, the image system maps the request bounds onto a pixel
        // rectangle of width by height.
        imageCoordSys = new CoordSys( getMapCoordSys(), computeRequestBounds(), imageRect );
      } else {
        imageCoordSys = CoordSysXMLCreator.createCoordSys( imageCoordSysElement );
      }
    }
    return imageCoordSys;
  }
 

  /**
   * Answer with the response constraints for the map image request.
   * Null if the client did not make any requirements or constraints
   */
  public Element getResponseConstraints() {
    if ( responseConstraints == null ) {
      responseConstraints = mapImageRequest.getChild( "MapImageResponseConstraints" );
    }
    return responseConstraints;
  }
  
  public boolean isResponseConstraintsPresent() {
      return getResponseConstraints()!=null;
  }

  public Element getImageSize() {
    if ( imageSize == null ) {
      imageSize = getImageConditions().getChild( "ImageSize" );
    }
    return imageSize;
  }

  public Element getMapBoundsElement() {
    if ( mapBoundsElement == null ) {
      mapBoundsElement = mapImageRequest.getChild( "MapBounds" );
    }
    return mapBoundsElement;
  }
  
  public LinearUnit getMetersPerPixel() throws Exception {
      if(metersPerPixel==null) {
          DoubleRect  imageBounds=new DoubleRect(0,0,getImageWidth(),getImageHeight());
          // Called for its side effect: it fills mapBounds, and through getMapCoordSys it also
          // fills mapCoordSys, both used below.
          getMapBounds();// realise mapBounds
          double xcoord=mapBounds.xmin+(mapBounds.width()/2);
          // Distance is measured vertically along the centre meridian of the bounds; for example
          // 1000 m over an image 500 pixels high gives 2 metres per pixel.
          double ydist=mapCoordSys.cartesianDistance(xcoord,mapBounds.ymin,xcoord,mapBounds.ymax,LinearUnit.meter);
          metersPerPixel=new LinearUnit("metersPerPixel",ydist/imageBounds.height());
      }
      return metersPerPixel;
  }

  public Element getImageCoordSysElement() {
    if ( imageCoordSysElement == null ) {
      imageCoordSysElement = mapImageRequest.getChild( "ImageCoordSys" );
    }
    return imageCoordSysElement;
  }

}
