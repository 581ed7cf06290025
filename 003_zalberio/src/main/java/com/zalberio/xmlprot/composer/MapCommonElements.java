package com.zalberio.xmlprot.composer;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.annotation.AnnotationDataProvider;
import com.zalberio.dp.annotation.AnnotationTableDescHelper;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.dp.util.msf.FeatureSetWriter;
import com.zalberio.graphics.NamedRendition;
import com.zalberio.graphics.Rendition;
import com.zalberio.labeltheme.IndividualValueLabelTheme;
import com.zalberio.labeltheme.LabelTheme;
import com.zalberio.labeltheme.OverrideLabelTheme;
import com.zalberio.labeltheme.RangedLabelTheme;
import com.zalberio.labeltheme.SelectionLabelTheme;
import com.zalberio.mapj.BaseLabelProperties;
import com.zalberio.mapj.LabelProperties;
import com.zalberio.mapj.Layer;
import com.zalberio.mapj.MapJ;
import com.zalberio.mapj.Selection;
import com.zalberio.theme.Bin;
import com.zalberio.theme.IndividualValueTheme;
import com.zalberio.theme.OverrideTheme;
import com.zalberio.theme.RangedTheme;
import com.zalberio.theme.SelectionTheme;
import com.zalberio.theme.Theme;
import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.MapXtremeRuntimeException;
import com.zalberio.util.Base64Codec;
import com.zalberio.xmlprot.AttNameOperator;
import com.zalberio.xmlprot.AttNameType;
import com.zalberio.xmlprot.TypicalAction;
import com.zalberio.xmlprot.csys.CoordSysXMLCreator;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandler;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandlerRegistry;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NamingException;

import org.jdom.Element;

/**
 * Helper of mapServer
 */
public final class MapCommonElements
{
  private final static Rendition defaultLabelRendition = LabelProperties.getDefaultLabelRendition(); 

  //constructor
  private MapCommonElements(){}

  /**
   * creates the XML element for the Rendition object passed in
   * @param rp, Rendition object
   * @return Element
   */
  public final static Element createStyle(Rendition rp)
  {
    if (rp == null) return null;

    return RenditionXml.toXmlAsStyle(rp);
  }

  public final static Element createNamedStyle(NamedRendition rp)
  {
    return new Element("NamedStyle").addContent(createNamedResource(rp.getProviderUrl(), rp.getPath(), rp.getName()));
  }

  public final static Element createProviderUrl(String providerUrl)
  {
    return new Element("ProviderURL").addContent(providerUrl);
  }

  public final static Element createName(String name)
  {
    return new Element("ResourceName").addContent(name);
  }

  public final static Element createClientGeneratedQuery(String table)
      throws Exception
  {
    return new Element("ClientQuery").addContent(table);
  }

  public final static Element createStyleColumn(String columnName, RenditionType renditionType)
  {
    Element e = null;

    // A null column gives a null element, which callers add as content without checking.
    if (columnName != null)
    {
      e = new Element("StyleColumn");
      e.addContent(columnName);
      //maybe null
      String renderType = null;
      if (renditionType == RenditionType.mapxtreme) {
        renderType = "mapxtreme";
      } else if (renditionType == RenditionType.mapbasic) {
        renderType = "mapbasic";
      }

      // The Format attribute gets null for rendition types other than mapxtreme and mapbasic.
      e.addAttribute("Format", renderType);
    }

    return e;
  }


  /**
   * Craetes att name XML piece for the AttNameTyped element
   * @param value, string
   * @param type, AttNameType
   * @param op, AttNameOperator
   */
  public final static Element createAttName(String value,
                                            AttNameType type,
                                            AttNameOperator op)
      throws Exception
  {
    Element e = new Element("AttName");
    e.addAttribute("Type", type.getXmlName());

    // don't print an operator if it is the default
    if (op != AttNameOperator.EQUALS)
      e.addAttribute("Operator", op.getXmlString());

    e.addContent(value);
    return e;
  }

  /**
   *
   * @param op
   * @return
   * @throws Exception
   */
  public final static Element createAttOperator(AttNameOperator op)
      throws Exception
  {
    Element e = new Element("AttOperator");
    e.addContent(op.getXmlString());
    return e;
  }

  /**
   *
   * @param ops
   * @return
   * @throws Exception
   */
  public final static Element createAttOperatorTuple(AttNameOperator[] ops)
      throws Exception
  {
    Element e = new Element("AttOperatorTuple");
    // A null array gives an empty tuple element.
    if (ops == null)
      return e;
    for (AttNameOperator op : ops) {
      e.addContent(createAttOperator(op));
    }
    return e;
  }

  /**
   * Craetes a named resource XML piece
   * @param providerUrl, the provider url
   * @param resourcePath, the path for the resource
   * @param resourceName, the name of the resource
   * @return Element
   */
  public final static Element createNamedResource(String providerUrl,
                                                  String resourcePath,
                                                  String resourceName)
  {
    Element e = new Element("ResourceID");
    e.addContent(createProviderUrl(providerUrl));
    // An empty or null path is left out rather than written as an empty element.
    if (resourcePath != null && resourcePath.length() > 0) {
      e.addContent(createPath(resourcePath));
    }
    e.addContent(createName(resourceName));
    return e;
  }

  /**
   * Creates the ResourcePath xml
   *
   * @param path
   * @return
   */
  public final static Element createPath(String path) {
    return new Element("ResourcePath").addContent(path);
  }

  /**
   * Creates XML element of a named resource from a Context.
   *
   * @param ctx
   * @param name
   * @return
   */
  public final static Element createNamedResource(Context ctx, String name)
  {
    try {
      // The provider URL comes from the context environment and the path from the context's own
      // name.
      return createNamedResource((String)ctx.getEnvironment().get(Context.PROVIDER_URL),
                                 ctx.getNameInNamespace(), name);
    } catch (NamingException nam) {
      // The checked naming exception is rewrapped so this method needs no throws clause.
      throw new MapXtremeRuntimeException(nam);
    }
  }

  /**
   * Creates the named map xml piece
   * @param url, String, the server URL
   * @param mapName, String, the map name
   * @return Element
   */
  public final static Element createNamedMap(String url, String mapName)
  {
    return new Element("NamedMap").addContent(createNamedResource(url, null, mapName));
  }


  /**
   * Creates the AttName xml piece
   * @param name, String
   * @return  Element
   */
  public final static Element createAttName(String name)
  {
    Element e = new Element("AttName");
    if (name != null) {
      e.addContent(name);
    }
    return e;
  }


  /**
   * Craetes the AttNameTyped element
   * @param type, String, the type of the att name
   * @param name, String, name of the att name
   * @return Element
   */
  public final static Element createAttNameTyped(String name, String type)
  {
    Element e = new Element("AttNameTyped");
    e.addContent(name);
    e.addAttribute("Type", type);
    return e;
  }

  /**
   * Craetes the GeoColumnName xml piece
   * @param geoName, String
   * @return  Element
   */
  public static Element createGeoColumnName(String geoName, CoordSys coordSys)
      throws Exception
  {
    Element e = new Element("GeoColumnName");
    e.addAttribute("srsName", coordSys.toMapBasicString());
    e.addContent(geoName);
    return e;
  }

  /**
   * Creates the XML for all the feature themes, styles, etc.  in a map
   * @param li, Iterator, the layer's themes
   * @param ti, TableInfo, the layer's TableInfo
   * @param includeOpaqueEmptySelectionTheme, boolean.  If true, include the empty
   * selectionTheme in the XML and the visibility constraints of the themes
   * @return Element
   */
  public final static Element createFeatureThemeList(Iterator li, TableInfo ti, boolean includeOpaqueEmptySelectionTheme)
      throws Exception
  {
    Theme t;
    Element e = new Element("FeatureThemeList");
    Element themeXML;
    // Level starts at 1 for the first theme and counts every theme the iterator yields, including
    // ones of unhandled types that write nothing, so levels follow the position in the list.
    int level = 0;
    while (li.hasNext())
    {
      level++;
      t = (Theme)li.next();
      themeXML = null;
      if (t instanceof OverrideTheme)
      {
        themeXML = createOverrideTheme((OverrideTheme)t,level);
      }
      else if (t instanceof IndividualValueTheme)
      {
        themeXML = createIndividualValueTheme((IndividualValueTheme)t,level);
      }
      else if (t instanceof RangedTheme)
      {
        themeXML = createRangedTheme((RangedTheme)t,level);
      }
      else if (t instanceof SelectionTheme) 
      {
        themeXML = createSelectionTheme(ti,(SelectionTheme)t,level, includeOpaqueEmptySelectionTheme);
      }
      if (themeXML!=null)
      {
        // Visibility constraints are attached only when the flag is true; the same flag also keeps
        // empty selection themes.
        if (includeOpaqueEmptySelectionTheme) // just don't do visibility contraints if opaque
        {
          Element visibilityConstraints = createVisibilityConstraints(t);
          if (visibilityConstraints!=null) themeXML.addContent(visibilityConstraints);
        }
        e.addContent(themeXML);
      }
    }
    return e;
  }

  /**
   *
   * @param t
   * @return
   * @throws Exception
   */
  public static Element createIndividualValueTheme(IndividualValueTheme t, int level)
      throws Exception
  {
    Attribute[] attributes = t.getAttributes();
    // Renditions are looked up per value so the two arrays line up by index in
    // createAttValueStyleSet.
    Rendition[] rps = new Rendition[attributes.length];
    for (int i=0, length = rps.length; i<length; i++) rps[i] = t.getRendition(attributes[i]);

    Element e = new Element("IndividualValueTheme");
    e.addAttribute("Name", t.getName());
    e.addAttribute("Level", level+"");
    e.addContent(createAttName(t.getThemeColumn()));
    e.addContent(createAttValueStyleSet(attributes, rps));
    return e;
  }

  /**
   *
   * @param arC
   * @param arRP
   * @return
   * @throws Exception
   */
  public static Element createAttValueStyleSet(Attribute[] arC,
                                               Rendition[] arRP)
      throws Exception
  {
    Element e = new Element("AttValueStyleSet");
    // The loop follows the attribute array; a shorter rendition array fails with an index error.
    for (int i=0, size = arC.length; i<size; i++) {
      e.addContent(createAttValueStyle(arC[i], arRP[i]));
    }
    return e;
  }

  /**
   * Creates AttValueStyle XML Piece
   * @param c, Attribute, Attribute Value
   * @param rp, Rendition
   * @return Element
   * @throws Exception
   */
  public static Element createAttValueStyle(Attribute c, Rendition rp)
      throws Exception
  {
    Element e = new Element("AttValueStyle");
    e.addContent(createAttValue(c));
    e.addContent(createStyle(rp));
    return e;
  }

  /**
   * creates the att value
   *
   * @param c, Attribute
   * @return Element
   */
  public static Element createAttValue(Attribute c)
  {
    Element e = new Element("AttValue");
    if (c != null) {
      // Null values keep an IsNull marker while still writing their string form.
      if (c.isNull()) {
        e.addAttribute("IsNull", "true");
      }
      e.addContent(c.getString());
    }
    return e;
  }

  /**
   *
   * @param t
   * @return
   * @throws Exception
   */
  public static Element createOverrideTheme(OverrideTheme t, int level)
      throws Exception
  {
    Element e = new Element("OverrideTheme");
    e.addAttribute("Name", t.getName());
    e.addAttribute("Level", level+"");
    Element commonStyle = null;
    Element regionStyle = null;
    Element lineStyle = null;
    Element pointStyle = null;
    Rendition rp  = t.getCommonRendition();
    // A common rendition replaces the separate region, line and point styles; without it only the
    // non-null ones are written.
    if (rp == null) {
      rp = t.getRegionRendition();
      if (rp != null) {
        regionStyle = new Element("RegionStyle").addContent(createStyle(rp));
        e.addContent(regionStyle);
      }
      rp = t.getLineRendition();
      if (rp != null) {
        lineStyle = new Element("LineStyle").addContent(createStyle(rp));
        e.addContent(lineStyle);
      }
      rp = t.getPointRendition();
      if (rp != null) {
        pointStyle = new Element("PointStyle").addContent(createStyle(rp));
        e.addContent(pointStyle);
      }
    } else {
      commonStyle = new Element("CommonStyle").addContent(createStyle(rp));
      e.addContent(commonStyle);
    }
    return e;
  }

  /**
   * Creates the selection theme xml piece, so that layer's which are physical
   * (not client) but have a selection, will share that selection.
   * @param ti, TableInfo, needed for getting the primary key columns
   * @param st, SelectionTheme
   * @param level, int
   * @param keepEmptySelectionTheme, boolean, true if an empty selection is still written
   * @return Element (or null if the selection should be skipped)
   * @throws Exception
   */
  public final static Element createSelectionTheme(TableInfo ti, SelectionTheme st, int level, boolean keepEmptySelectionTheme)
      throws Exception
  {
    Selection s = st.getSelection();
    // Don't do empty selection themes
    if (!keepEmptySelectionTheme && s.size()==0) return null; 

    // Keys come from the selection and column indexes from the table info; both must describe the
    // same table or the names will not match the values.
    PrimaryKey[] pks = s.getPrimaryKeys();
    int[] ipks = ti.getPrimaryKeyInfo();
    String[] names = new String[ipks.length];
    AttNameOperator[] ops = new AttNameOperator[ipks.length];
    for (int i=0, length=names.length; i < length; i++)
    {
      names[i] = ti.getColumnName(ipks[i]);
      // Every key column is compared for equality, and EQUALS is the operator createAttName leaves
      // out as the default.
      ops[i] = AttNameOperator.EQUALS;
    }

    Element e = new Element("SelectionTheme");
    e.addAttribute("Name", st.getName());
    e.addAttribute("Level", level+"");
    Element attCondition;
    int sz = pks.length;
    // One key column gives a single AttCondition; zero or several key columns give an
    // AttTupleCondition, so a table with no primary key still produces a tuple form with empty
    // name and operator tuples.
    if (names.length == 1)
    {
      attCondition = new Element("AttCondition");
      e.addContent(attCondition);
      attCondition.addContent(createAttName(names[0]));
      attCondition.addContent(createAttOperator(ops[0]));
      // Several selected rows go into a value set, one row into a bare value and none into an
      // empty AttValue; each value is the first attribute of the row's key because the key has
      // exactly one column here.
      if (sz > 1)
      {
        // val set
        Element valSet = new Element("AttValueSet");
        attCondition.addContent(valSet);
        for (int i = 0; i < sz; i++) {
          valSet.addContent(createAttValue(pks[i].getAttribute(0)));
        }
      } else if (sz == 1)
      {
        // val
        attCondition.addContent(createAttValue(pks[0].getAttribute(0)));
      } else
      {
        // empty val
        attCondition.addContent(createAttValue(null));
      }
    }
    else
    {
      attCondition = new Element("AttTupleCondition");
      e.addContent(attCondition);
      attCondition.addContent(createAttNameTuple(names));
      attCondition.addContent(createAttOperatorTuple(ops));

      if (sz > 1)
      {
        // val set
        Element valTupleSet = new Element("AttValueTupleSet");
        attCondition.addContent(valTupleSet);
        for (int i = 0; i < sz; i++) {
          valTupleSet.addContent(createAttValueTuple(pks[i]));
        }
      } else if (sz == 1)
      {
        // val
        attCondition.addContent(createAttValueTuple(pks[0]));
      } else
      {
        // empty val
        attCondition.addContent(createAttValueTuple(null));
      }
    }
    e.addContent(createStyle(st.getRendition()));
    return e;
  }

  /**
   *
   * @param key
   * @return
   * @throws Exception
   */
  public final static Element createAttValueTuple(PrimaryKey key)
      throws Exception
  {
    Element e = new Element("AttValueTuple");
    if (key != null) {
      Iterator it = key.getAttributeIterator();
      while (it.hasNext()) {
        e.addContent(createAttValue((Attribute)it.next()));
      }
    }
    return e;
  }

  /**
   *
   * @param atts
   * @return
   * @throws Exception
   */
  public final static Element createAttValueList(Attribute[] atts)
      throws Exception
  {
    Element e = new Element("AttValueList");
    for (Attribute att : atts) {
      e.addContent(createAttValue(att));
    }
    return e;
  }

  /**
   *
   * @param selections
   * @return
   */
  public final static Element createAttNameTuple(String[] selections)
      throws Exception
  {
    Element e = new Element("AttNameTuple");

    if (selections != null) {
      for (String s : selections) {
        e.addContent(createAttName(s));
      }
    }
    return e;
  }

  /**
   * Creates RangedTheme XML piece
   * @param rt, RangedTheme
   * @return Element
   * @throws Exception
   */
  public final static Element createRangedTheme(RangedTheme rt, int level)
      throws Exception
  {
    Element e = new Element("RangedTheme");
    e.addAttribute("Name", rt.getName());
    e.addAttribute("Level", level+"");
    e.addContent(createAttName(rt.getThemeColumn()));
    MapCommonElements.createRangeBins(e, rt);
    return e;
  }

  /**
   * Creates the RangeBinSet XML
   * @param parent, Element, parent element to add the range bins to
   * @param rt, RangedTheme, the ranged theme
   * @throws Exception
   */
  public final static void createRangeBins(Element parent, RangedTheme rt)
      throws Exception
  {
    Element ranged = new Element("RangeBinSet");
    parent.addContent(ranged);
    Element temp = null;
    int size = rt.getSize();
    Bin ib = null;
    for (int i = 0; i < size; i++) {
      ib = rt.elementAt(i);
      temp = createRangeBin(ib);
      ranged.addContent(temp);
    }
  }

  /**
   * Creates RangedBin XML Piece
   * @param b, Bin
   * @return Element
   * @throws Exception
   */
  public final static Element createRangeBin(Bin b)
      throws Exception
  {
    Element e = new Element("RangeBin");
    e.addContent(createAttValue(b.getUpperBound()));
    e.addContent(createStyle(b.getRendition()));
    return e;
  }


  /**
   * Creates type of theme that shows typicalAction.  Could be none, discover, or shows the
   * use style.
   *
   * @param t, one of TypicalAction
   * @param rp, Rendition, may be null if action is not TypicalAction.USE
   * @return Element
   * @throws Exception
   */
  public final static Element createFeatureBaseStyle(TypicalAction t, Rendition rp)
      throws Exception
  {
    Element e = new Element("BaseFeatureStyle");
    if (t == TypicalAction.NONE) {
      e.addAttribute("Action", "none");
    } else if (t == TypicalAction.DISCOVER) {
      e.addAttribute("Action", "discover");
    } else if (t == TypicalAction.USE) {
      e.addAttribute("Action", "use");
      e.addContent(createStyle(rp));
    }
    return e;
  }

  /**
   * Creates connection element
   * @param l, Layer
   * @return Element
   * @throws Exception
   */
  public static Element createConnection(Layer l)
      throws Exception
  {
    return getLayerXMLHandler(l).createConnectionElement(l);
  }

  /**
   * Creates query element from the layer passed in
   * @param l, Layer
   * @return Element
   * @throws Exception
   */
  public final static Element createQuery(Layer l)
      throws Exception
  {
    return getLayerXMLHandler(l).createQueryElement(l);
  }

  /**
   * Creates connection element
   * @param url, String, the JDBC URL
   * @param username, String, the username
   * @param password, String, the password
   * @param properties, Properties, the connection properties, may be null
   * @return Element
   * @throws Exception
   */
  public final static Element createConnection(String url,
                                               String username,
                                               String password,
                                               Properties properties)
      throws Exception
  {
    Element c = new Element("Connection");
    c.addContent(new Element("Url").addContent(url));
    if (username != null)
      c.addContent(new Element("Username").addContent(username));
    if (password != null)
      c.addContent(new Element("Password").addContent(password));
    // An empty property set is left out.
    if (properties != null && properties.size() > 0)
      c.addContent(createPropertySet(properties));
    return c;
  }

  /**
   * Gets the layer xml handler
   * @param l
   * @return
   * @throws Exception
   */
  public static LayerXMLHandler getLayerXMLHandler(Layer l)
      throws Exception
  {
    // Each data provider type has its own registered handler for connection and query XML.
    LayerXMLHandler handler = LayerXMLHandlerRegistry.getLayerXMLHandler(l.getDataProviderRef().getDataProviderHelper());
    if (handler == null)
      throw new Exception("");//no handler registered for layer type
    return handler;
  }

  /**
   * Creates table Element, the string may have the owner as well
   *
   * @param tableName, String, the name of the table
   * @param owner, String, the owner
   * @param useQuotes, boolean, true if quotes were used in the referenced name (so that
   * when the XML is reparsed, the referenced names will be the same as the original ones)
   * @return Element
   */
  public final static Element createTable(String tableName, String owner, boolean useQuotes)
      throws Exception
  {
    Element e = new Element("Table");
    if (owner != null)
    {
      e.addAttribute("Owner", owner);
    }
    if (useQuotes)
    {
      e.addAttribute("UseQuotes", "true");
    }
    e.addContent(tableName);
    return e;
  }

  /**
   * Creates ImageConditions
   * @param width, int
   * @param height, int
   * @param format, String
   * @param colors, int
   * @param transparency, double
   * @param imageBackgroundColor, long
   * @return Element
   * @throws Exception
   */
  public final static Element createImageConditions(int width,
                                                    int height,
                                                    String format,
                                                    int colors,
                                                    double transparency,
                                                    long imageBackgroundColor)
      throws Exception
  {
    Element e = new Element("ImageConditions");
    e.addContent(createImageFormat(format));
    // Pixel spacing is fixed at 1 here.
    e.addContent(createImageSize(1, width, height));
    e.addContent(createNumberOfColors(colors));
    e.addContent(createTransparency(transparency));
    e.addContent(createBackgroundColor(imageBackgroundColor));
    return e;
  }

  /**
   * Creates image format
   * @param format, String
   * @return Element
   */
  public final static Element createImageFormat(String format)
  {
    Element e = new Element("ImageFormat");
    e.addContent(format);
    return e;
  }

  /**
   * creates the coordsys
   * @param coordSys, CoordSys
   * @return
   */
  public final static Element createMapCoordSys(CoordSys coordSys)
  {
    Element coordSysElement = CoordSysXMLCreator.createXML(coordSys);
    Element mapCoordSys = new Element("MapCoordSys");
    mapCoordSys.addContent(coordSysElement);
    return mapCoordSys;
  }

  /**
   * creates a map bounds element from a MapJ
   * @param map
   * @return Element
   * @throws Exception
   */
  public static final Element createMapBounds(MapJ map)
      throws Exception
  {
    DoublePoint numericMapCenter = new DoublePoint();
    // The center is moved from numeric to display coordinates, then a second point is offset by
    // the zoom distance to form the bounding rectangle.
    CoordTransform transToDisplay = new CoordTransform(map.getNumericCoordSys(),map.getDisplayCoordSys());
    transToDisplay.forward(map.getCenter(),numericMapCenter);
    DoublePoint numericPoint = new DoublePoint(numericMapCenter);
    CoordSys displaySys = map.getDisplayCoordSys();
    displaySys.adjustPointsUsingDistance(numericMapCenter, numericPoint, map.getZoom(),map.getDistanceUnits(),true, true);
    return createMapBounds(new DoubleRect(numericMapCenter, numericPoint), displaySys);
  }

  /**
   * Creates MapBounds XML
   * @param bounds, DoubleRect
   * @param c, CoordSys
   * @return Element
   * @throws Exception
   */
  public final static Element createMapBounds(DoubleRect bounds, CoordSys c)
      throws Exception
  {
    return new Element("MapBounds").addContent(GeometryXMLParser.createBox(bounds, null, c));
  }

  /**
   * Creates MapBounds XML
   * @param mapCenter, DoublePoint
   * @param zoomLevel, Distance
   * @return Element
   * @throws Exception
   */
  public final static Element createMapBounds(DoublePoint mapCenter,
                                              Distance zoomLevel)
      throws Exception
  {
    Element e = new Element("MapBounds");
    e.addContent(GeometryXMLParser.createPoint(mapCenter, null, null));
    e.addContent(createZoomLevel(zoomLevel));
    return e;
  }

  /**
   * Creates ZoomLevel XML Piece
   * @param zoomLevel, Distance
   * @return Element
   */
  public final static Element createZoomLevel(Distance zoomLevel)
  {
    Element e = new Element("ZoomLevel");
    e.addContent(CoordSysXMLCreator.linearUnit(zoomLevel.getLinearUnit()));
    e.addContent(createZoomHeight(zoomLevel.getScalarValue()));
    return e;
  }

  /**
   * Creates zoom height
   * @param height, double
   * @return  Element
   */
  public final static Element createZoomHeight(double height)
  {
    return new Element("ZoomHeight").addContent(Double.toString(height));
  }

  /**
   * Creates image size
   * @param spacing, double
   * @param width, int
   * @param height, int
   * @return Element
   */
  public final static Element createImageSize(double spacing, int width, int height)
  {
    Element imagesize = new Element("ImageSize");
    imagesize.addContent(createPixelSpacingUnit(spacing));
    imagesize.addContent(createImageHeight(height));
    imagesize.addContent(createImageWidth(width));
    return imagesize;
  }

  /**
   * creates Image height
   * @param height, int
   * @return Element
   */
  public final static Element createImageHeight(int height)
  {
    return new Element("ImageHeight").addContent(Integer.toString(height));
  }

  /**
   * creates Image width
   * @param width, int
   * @return Element
   */
  public final static Element createImageWidth(int width)
  {
    return new Element("ImageWidth").addContent(Integer.toString(width));
  }

  /**
   * creates Pixel spacing unit
   * @param spacingValue, double
   * @return Element
   */
  public final static Element createPixelSpacingUnit(double spacingValue)
  {
    Element pixelSpacing = new Element("PixelSpacingUnit");
    Element pixelSpacingsPerUnit = new Element("pixelSpacingsPerUnit");
    pixelSpacing.addContent(pixelSpacingsPerUnit);
    pixelSpacingsPerUnit.setText(String.valueOf(spacingValue));
    return pixelSpacing;
  }

  /**
   * Creates IsSelectable
   * @param l, boolean
   * @return Element
   * @throws Exception
   */
  public final static Element createIsSelectable(boolean l)
      throws Exception
  {
    Element e = new Element("IsSelectable");
    if (l) {
      e.addContent("true");
    } else {
      e.addContent("false");
    }
    return e;
  }

  /**
   * Creates IsVisible
   * @param s, boolean
   * @return Element
   * @throws Exception
   */
  public final static Element createIsVisible(boolean s)
      throws Exception
  {
    Element e = new Element("IsVisible");
    if (s) {
      e.addContent("true");
    } else {
      e.addContent("false");
    }
    return e;
  }

  /**
   *
   * @param s
   * @return
   * @throws Exception
   */
  public final static Element createZoomConstraints(boolean s)
      throws Exception
  {
    Element z = new Element("ZoomConstraints");
    if (s)
    {
      z.addContent("true");
    }
    else
    {
      z.addContent("false");
    }
    return z;
  }

  /**
   * Creates number of colors XML Piece
   * @param i, int
   * @return Element
   * @throws Exception
   */
  public final static Element createNumberOfColors(int i)
      throws Exception
  {
    return new Element("NumberOfColors").addContent(i + "");
  }

  /**
   *
   * @param u
   * @return
   * @throws Exception
   */
  public final static Element createTransparency(double u)
      throws Exception
  {
    return new Element("Transparency").addContent(u + "");
  }

  /**
   * Creates background color XML piece
   * @param x, long, the color value
   * @return Element
   * @throws Exception
   */
  public final static Element createBackgroundColor(long x)
      throws Exception
  {
    return new Element("BackgroundColor").addContent(x + "");
  }

  /**
   * Creates property set element
   * @param props, Properties
   * @return Element
   * @throws Exception
   */
  public final static Element createPropertySet(Properties props)
      throws Exception
  {
    Element ps = new Element("PropertySet");

    Enumeration e = props.propertyNames();
    String key = null;
    while (e.hasMoreElements())
    {
      // propertyNames includes defaults, so inherited properties are written too.
      key = (String) e.nextElement();
      ps.addContent(createProperty(key, props.getProperty(key)));
    }
    return ps;
  }

  /**
   * Creates the property element
   * @param key, String
   * @param value, String
   * @return Element
   * @throws Exception
   */
  public final static Element createProperty(String key, String value)
      throws Exception
  {
    Element element = new Element("Property");
    element.addAttribute("Name", key);
    element.addAttribute("Value", value);
    return element;
  }

  /**
   * For Layer xml piece
   * @param lp, LabelProperties
   * @return Element
   */
  public final static Element createLabelConstraints(LabelProperties lp)
  {
    Element e = new Element("LabelConstraints");
    Element temp = null;

    temp = createAllowDuplication(lp.isDuplicationAllowed());
    if (temp!=null)
    {
      e.addContent(temp);
    }

    temp = createAllowOverlap(lp.isOverlapAllowed());
    if (temp!=null)
    {
      e.addContent(temp);
    }

    temp = createPriority(lp);
    if (temp != null) {
      e.addContent(temp);
    }

    temp = createIntraGroupPriority(lp);
    if (temp != null) {
      e.addContent(temp);
    }

    temp = createDoPriorityOverride(lp.isOverridePriority());
    if (temp != null) {
      e.addContent(temp);
    }

    temp = createForceLabelHorizontal(lp.isLineLabelHorizontal());
    if (temp != null) {
      e.addContent(temp);
    }

    Integer horizontalAlign = lp.getHorizontalAlignment();
    Integer verticalAlign = lp.getVerticalAlignment();
    // Alignment is written if either direction is set; the missing one becomes an empty child
    // element.
    if (horizontalAlign != null || verticalAlign != null) {
      e.addContent(createAlignment(horizontalAlign, verticalAlign));
    }

    temp = createGeometryCalculationMode(lp.getGeometryCalculationMode());
    if (temp != null) {
      e.addContent(temp);
    }

    DoublePoint offset = lp.getOffset();
    if (offset != null) {
      e.addContent(createOffset(offset));
    }

    // An element with no children is dropped so callers can omit LabelConstraints altogether.
    if (!e.hasChildren()) {
      e = null;
    }
    return e;
  }

  /**
   * Creates the Horizontal offset XML Piece
   * @param offset, double
   * @return  Element
   */
  public final static Element createHorizontalOffset(double offset)
  {
    return new Element("HorizontalOffset").addContent(String.valueOf(offset));
  }

  /**
   * Creates the vertical offset XML piece
   * @param offset, double
   * @return Element
   */
  public final static Element createVerticalOffset(double offset)
  {
    return new Element("VerticalOffset").addContent(String.valueOf(offset));
  }

  /**
   * Creates the offset element
   * @param o, DoublePoint
   * @return Element
   */
  public final static Element createOffset(DoublePoint o)
  {
    Element e = new Element("Offset");
    // Offsets are always expressed with one pixel spacing per unit.
    e.addContent(createPixelSpacingUnit(1));

    // Identity comparison: only the shared default offset instance is written as UseDefault, an
    // equal but distinct point is written with explicit values.
    if (o == LabelProperties.DEFAULT_OFFSET) {
      e.addAttribute("UseDefault","true");
    }
    else {
      e.addContent(createHorizontalOffset(o.x));
      e.addContent(createVerticalOffset(o.y));
    }

    return e;
  }

  /**
   * Creates vertical alignment XML
   * @param v, Integer
   * @return Element
   */
  public final static Element createVerticalAlignment(Integer v)
  {
    String string = null;
    if (v != null) {
      // Codes other than 10 to 13 are written as "default"; a null value gives an empty element.
      switch (v.intValue()) {
        case 11:
        {
          string = "top";
          break;
        }
        case 12:
        {
          string = "center";
          break;
        }
        case 13:
        {
          string = "bottom";
          break;
        }
        case 10:
        {
          string = "baseline";
          break;
        }
        default:
        {
          string = "default";
          break;
        }
      }
    }
    Element e = new Element("VerticalAlignment");
    if (string != null) {
      e.addContent(string);
    }
    return e;
  }

  /**
   * Creates horizontal alignment XML
   * @param v, Integer
   * @return Element
   */
  public final static Element createHorizontalAlignment(Integer v)
  {
    String string = null;
    if (v != null) {
      // Codes other than 1 to 3 are written as "default"; a null value gives an empty element.
      switch (v.intValue()) {
        case 1:
        {
          string = "left";
          break;
        }
        case 2:
        {
          string = "center";
          break;
        }
        case 3:
        {
          string = "right";
          break;
        }
        default:
        {
          string = "default";
          break;
        }
      }
    }

    Element e = new Element("HorizontalAlignment");
    if (string != null) {
      e.addContent(string);
    }

    return e;
  }

  /**
   * Creates the alignment
   * @param hor, Integer
   * @param vert, Integer
   * @return Element
   */
  public final static Element createAlignment(Integer hor, Integer vert)
  {
    Element e = new Element("Alignment");
    e.addContent(createHorizontalAlignment(hor));
    e.addContent(createVerticalAlignment(vert));
    return e;
  }

  /**
   * creates the geometry calculation mode
   * only creates it for mode 2 (computed label geometry)
   * @param mode, Integer
   * @return Element or null
   */
  public final static Element createGeometryCalculationMode(Integer mode)
  {
    Element e = null;
    if (mode != null) {
      // Only mode 2 produces an element; every other mode, and null, returns null.
      switch (mode.intValue())
      {
        case 2:
        {
          e = new Element("LabelGeometry");
          e.addAttribute("Action", "computed");
          break;
        }
      }
    }
    return e;
  }

  /**
   * Creates LineLabelHorizontal XML
   * @param f, boolean
   * @return Element
   */
  public final static Element createForceLabelHorizontal(boolean f)
  {
    Element e = null;
    if (f) {
      e = new Element("ForceLabelHorizontal");
      e.addContent("true");
    }
    return e;
  }

  /**
   * Creates DoPriorityOverride XML
   * @param f, boolean
   * @return Element
   */
  public final static Element createDoPriorityOverride(boolean f)
  {
    Element e = null;
    if (f) {
      e = new Element("DoPriorityOverride");
      e.addContent("true");
    }
    return e;
  }

  /**
   * Creates the priority Xml piece
   * @param lp, LabelProperties
   * @return Element
   */
  public final static Element createPriority(LabelProperties lp)
  {
    Element e = null;
    int priority = lp.getPriority();
    boolean cumulative = lp.isPriorityCumulative();
    // Priority is written only when the override flag is set and it differs from the plain
    // absolute zero; cumulative priorities are written as relative.
    if (lp.isOverridePriority() && (priority != 0 || cumulative))
    {  
      e = new Element("Priority");
      e.addContent(String.valueOf(priority));
      e.addAttribute("Type", cumulative ?
                             "relative" : "absolute");
    }
    return e;
  }

  /**
   * Creates the intra group priority Xml piece
   * @param lp, LabelProperties
   * @return Element
   */
  public final static Element createIntraGroupPriority(LabelProperties lp)
  {
    Element e = null;
    int priority = lp.getIntraGroupPriority();
    boolean cumulative = lp.isIntraGroupPriorityCumulative();
    // Unlike createPriority, this does not depend on the override flag.
    if (priority != 0 || cumulative)
    {  
      e = new Element("IntraGroupPriority");
      e.addContent(String.valueOf(priority));
      e.addAttribute("Type", cumulative ?
                             "relative" : "absolute");
    }
    return e;
  }

  /**
   * Creates AllowOverlap XML
   * @param flag, boolean
   * @return Element
   */
  public final static Element createAllowOverlap(boolean flag)
  {
    Element e = null;
    if (flag) {
      e = new Element("AllowOverlap");
      e.addContent("true");
    }
    return e;
  }

  /**
   * Creates AllowDuplication XML
   * @param flag, boolean
   * @return Element
   */
  public final static Element createAllowDuplication(boolean flag)
  {
    Element e = null;
    // Written only when duplication is not allowed, since allowing it needs no element.
    if (!flag) {
      e = new Element("AllowDuplication");
      e.addContent("false");
    }
    return e;
  }

  /**
   * For Layer xml piece
   * Creates the BaseLabelProperties xml
   * @param layer, Layer
   * @param qualifyEmptyVisibilityConstraints, boolean, true if visibility constraints are written
   * @param currentLevel, int, level
   * @param typ, TypicalAction, if use, then fill out all, none and discover are empty
   * @return Element
   */
  public final static Element createBaseLabelProperties(Layer layer,
                                                        boolean qualifyEmptyVisibilityConstraints,
                                                        int currentLevel,
                                                        TypicalAction typ)
  {
    Element baseLabelProperties = null;
    Element visibilityConstraints = null;
    BaseLabelProperties baseLP = layer.getLabelProperties();
    String temp = null;
    
    // Built before the action check, but it is used only in the USE branch.
    visibilityConstraints = createVisibilityConstraints(true, baseLP.isZoom(),
                                                        baseLP.getDistanceMin(),baseLP.getDistanceMax());

    baseLabelProperties = new Element("BaseLabelProperties");
    if (typ == TypicalAction.DISCOVER) {
      baseLabelProperties.addAttribute("Action", "discover");
    } else if (typ == TypicalAction.NONE) {
      baseLabelProperties.addAttribute("Action", "none");
    } else if (typ == TypicalAction.USE) {
      baseLabelProperties.addAttribute("Action", "use");
      // A label column that cannot be resolved is written as no column rather than failing the
      // whole layer.
      try {
        temp = getLabelColumnAsString(layer);
      } catch (Exception e) {
        temp = null;
      }
      // This writes back into the layer's own label properties, so the layer is changed as a side
      // effect.
      baseLP.setLabelColumn(temp);
      if (qualifyEmptyVisibilityConstraints && visibilityConstraints!=null)
      {
        baseLabelProperties.addContent(visibilityConstraints);
      }
      // Without an explicit override the priority becomes the layer level, which createPriority
      // then still skips because override is off.
      if (!baseLP.isOverridePriority())
      {
        baseLP.setPriority(currentLevel);
      }
      Element element = createLabelProperties(baseLP);
      if (element != null) {
        baseLabelProperties.addContent(element);
      }
    }
    // A DISCOVER element is always childless, so DISCOVER always returns null here; NONE keeps its
    // empty element.
    if (!baseLabelProperties.hasChildren() && typ == TypicalAction.DISCOVER)  baseLabelProperties=null;
    return baseLabelProperties;
  }

  /**
   * Utility function which always returns the label expression as a string, even if it is a column
   * @param layer
   * @return
   * @throws Exception
   */
  public final static String getLabelColumnAsString(Layer layer)
      throws Exception
  {
    String temp;
    // The label column may be an Integer column index or a String expression; an index is mapped
    // to its column name.
    Object o = layer.getLabelProperties().getLabelColumn();
    if (o instanceof Integer)
    {
      temp = layer.getTableInfo().getColumnName(((Integer)o).intValue());
    }
    else
    {
      temp = (String)o;
    }
    return temp;
  }

  /**
   * creates the label token list
   * @param lp, LabelProperties
   * @return Element or null if no label token list
   */
  public static Element createLabelTokenList(LabelProperties lp)
  {
    Element labelTokenList = new Element("LabelTokenList");
    Integer i = lp.getMultiLineTextMode();
    String multiLine = null;
    // Integer compared with ==, which depends on the constants being the same instances the
    // properties return.
    if (i==LabelProperties.MULTILINE_TEXT_ON) multiLine = "yes";
    else if (i==LabelProperties.MULTILINE_TEXT_COMPUTE) multiLine = "compute";
    if (multiLine!=null) labelTokenList.addAttribute("MultiLine",multiLine);

    ExpressionTokens labelExpressionTokens = null;
    LinkedList list = (LinkedList) lp.getLabelExpressionToks();
    // Stored tokens win; otherwise the label expression is tokenised, falling back to the label
    // column when it holds a String; an Integer column index cannot be resolved here.
    if (list == null)
    {
      String labelExpression = lp.getLabelExpression();
      if (labelExpression == null)
      {
        Object labelColumn = lp.getLabelColumn();
        if (labelColumn instanceof String) labelExpression = (String) labelColumn;
      }
      if (labelExpression != null)
      {
        labelExpressionTokens = new ExpressionTokens(labelExpression);
      }
    }
    else
    {
      labelExpressionTokens = new ExpressionTokens(list);
    }
    if (labelExpressionTokens != null)
    {
      createLabelTokenElements(labelTokenList, labelExpressionTokens);
    } else
    {
      // No expression at all means no token list, so the caller leaves it out.
      labelTokenList = null;
    }
    return labelTokenList;
  }

  public final static void createLabelTokenElements(Element labelTokenList, ExpressionTokens tokens)
  {
    String token;
    Element labelToken;
    Integer tokenType;
    while (tokens.hasNext())
    {
      token = tokens.next();
      labelToken = new Element("LabelToken");
      tokenType = tokens.getTokenType();
      // Tokens of any other type still produce an empty LabelToken element.
      if (tokenType.equals(ExpressionTokens.TOKEN_TYPE_COLUMN))
      {
        labelToken.addContent(createAttName(token));
      }
      else if (tokenType.equals(ExpressionTokens.TOKEN_TYPE_TEXT))
      {
        labelToken.addContent(createStringLiteral(token));
      }
      else if (tokenType.equals(ExpressionTokens.TOKEN_TYPE_EOL))
      {
        labelToken.addContent(new Element("NewLineToken"));
      }
      else if (tokenType.equals(ExpressionTokens.TOKEN_TYPE_TAB))
      {
        labelToken.addContent(new Element("TabToken"));
      }
      labelTokenList.addContent(labelToken);
    }
  }

  /**
   * creates StringLiteral element
   * @param text
   * @return
   */
  public final static Element createStringLiteral(String text)
  {
    Element e = new Element("Text");
    e.addContent(text);
    return e;
  }

  /**
   * Creates the LabelProperties XML, the Layer's label properties
   * @param layer, Layer
   * @return Element
   * @throws Exception
   */
  public final static Element createLabelProperties(Layer layer) throws Exception
  {
    return createLabelProperties(layer.getLabelProperties());
  }

  public final static Element createLabelProperties(LabelProperties labelProperties)
  {
    Element layerInfo = new Element("LabelProperties");
    Element list = MapCommonElements.createLabelTokenList(labelProperties);
    if (list != null) layerInfo.addContent(list);
    Element xml = MapCommonElements.createLabelConstraints(labelProperties);
    if (xml != null) layerInfo.addContent(xml);
    xml = MapCommonElements.createStyle(labelProperties.getRendition());
    if (xml != null) layerInfo.addContent(xml);
    // Returns null when nothing was added, so callers must check before adding.
    if (!layerInfo.hasChildren())
    {
      layerInfo = null;
    }
    return layerInfo;
  }

  /**
   * Creates VisibilityConstraints XML
   *
   * @param isEnabled, boolean
   * @param isZoomAware, boolean
   * @param zoomMin, double
   * @param zoomMax, double
   * @param unit, LinearUnit, may be null is isZoomAware is false
   * @return Element
   */
  public final static Element createVisibilityConstraints(boolean isEnabled, boolean isZoomAware,
                                                          double zoomMin, double zoomMax, LinearUnit unit)
  {
    return createVisibilityConstraints(isEnabled,
                                       createZoomConstraintsElement(isZoomAware, zoomMin, zoomMax, unit));
  }

  /**
   * Creates VisibilityConstraints XML
   *
   * @param isEnabled, boolean
   * @param isZoomAware, boolean
   * @param zoomMin, Distance, may be null is isZoomAware is false
   * @param zoomMax, Distance, may be null is isZoomAware is false
   * @return Element
   */
  public final static Element createVisibilityConstraints (boolean isEnabled, boolean isZoomAware, Distance zoomMin, Distance zoomMax)
  {
    return createVisibilityConstraints(isEnabled, createZoomConstraints(isZoomAware, zoomMin, zoomMax));
  }

  /**
   * Creates VisibilityConstraints XML
   *
   * @param isEnabled, boolean
   * @param zoomConstraints, Element creates by createZoomConstraints
   * @return Element
   */
  public final static Element createVisibilityConstraints(boolean isEnabled, Element zoomConstraints)
  {
    Element e = null;
    Element isEnabledElement = null;
    // Zoom constraints force the element; without them it is written only to record that the
    // object is disabled, and an enabled object with no zoom limits gives null.
    if (zoomConstraints != null)
    {
      e = new Element("VisibilityConstraints");
      isEnabledElement = new Element("IsEnabled");
      isEnabledElement.addContent(isEnabled?"true":"false");
      e.addContent(isEnabledElement);
      e.addContent(zoomConstraints);
    } else if (!isEnabled)
    {
      e = new Element("VisibilityConstraints");
      isEnabledElement = new Element("IsEnabled");
      isEnabledElement.addContent("false");
      e.addContent(isEnabledElement);
    }
    return e;
  }

  /**
   * Creates VisibilityConstraints XML box
   *
   * @param t, Theme from which is created the VisibilityConstraints XML
   * @return Element
   */
  public final static Element createVisibilityConstraints(Theme t)
  {
    return createVisibilityConstraints(t.isEnabled(), t.isZoom(), t.getZoomMin(), t.getZoomMax());
  }

  /**
   * Creates VisibilityConstraints XML box
   *
   * @param t, LabelTheme from which is created the VisibilityConstraints XML
   * @return Element
   */
  public final static Element createVisibilityConstraints(LabelTheme t)
  {
    return createVisibilityConstraints(t.isEnabled(), t.isZoom(), t.getZoomMin(), t.getZoomMax());
  }

  /**
   * Creates ZoomConstraints XML
   *
   * @param isZoomAware, boolean
   * @param zoomMin, Distance, may be null is iszoomAware is false
   * @param zoomMax, Distance, may be null is iszoomAware is false
   * @return Element
   */
  public final static Element createZoomConstraints(boolean isZoomAware,
                                                    Distance zoomMin,
                                                    Distance zoomMax)
  {
    // Both limits are expressed in the unit of zoomMin, so a max of 2 km with a min in miles is
    // converted to about 1.24 miles.
    if (isZoomAware && zoomMin!=null && zoomMax!=null) {
      LinearUnit unit = zoomMin.getLinearUnit();
      return createZoomConstraintsElement(isZoomAware, zoomMin.getScalarValue(),
                                          zoomMax.getScalarValue(unit), unit);
    } else {
      return null;
    }
  }

  /**
   * Base function createZoomConstraints
   *
   * @param isZoomAware, boolean
   * @param zoomMin, double
   * @param zoomMax, double
   * @param unit, LinearUnit, may be null is iszoomAware is false
   * @return Element
   */
  private final static Element createZoomConstraintsElement(boolean isZoomAware,
                                                            double zoomMin,
                                                            double zoomMax,
                                                            LinearUnit unit)
  {
    // Returns null when not zoom aware or without a unit, which in turn suppresses
    // VisibilityConstraints for enabled objects.
    if (isZoomAware && unit != null)
    {
      Element e = new Element("ZoomConstraints");
      Element isZoomAwareElement = new Element("IsZoomAware");
      isZoomAwareElement.addContent(isZoomAware?"true":"false");
      e.addContent(isZoomAwareElement);
      e.addContent(CoordSysXMLCreator.linearUnit(unit));
      Element minZoomElement = new Element("MinZoom");
      minZoomElement.addContent(String.valueOf(zoomMin));
      e.addContent(minZoomElement);
      Element maxZoomElement = new Element("MaxZoom");
      maxZoomElement.addContent(String.valueOf(zoomMax));
      e.addContent(maxZoomElement);
      return e;
    } else
    {
      return null;
    }
  }

  /**
   * Creates the LabelStyleColumn element from a query, which has a layer with a label column
   * @param layer, Layer which has label column
   * @return Element
   * @throws Exception
   */
  public final static Element createLabelStyleColumn(Layer layer)
      throws Exception
  {
    return createLabelStyleColumn(layer.getTableDescHelper());
  }

  public final static Element createLabelStyleColumn(TableDescHelper h)
      throws Exception
  {
    return createWrapperOfStyleColumn(h,"LabelStyleColumn");
  }

  public final static Element createFeatureStyleColumn(Layer layer)
      throws Exception
  {
    return createFeatureStyleColumn(layer.getTableDescHelper());
  }

  public final static Element createFeatureStyleColumn(TableDescHelper h)
    throws Exception
  {
    return createWrapperOfStyleColumn(h,"FeatureStyleColumn");
  }

  /**
   * Creates LabelStyleColumn or FeatureStyleColumn element
   * @param dp
   * @return
   * @throws Exception
   */
  public final static Element createWrapperOfStyleColumn(TableDescHelper dp, String wraperElement) 
      throws Exception
  {
    RenditionType renditionType = null;
    String renditionColumn = null;
    
    // The wrapper name picks which rendition column is read; any name other than LabelStyleColumn
    // reads the feature rendition column.
    if ("LabelStyleColumn".equals(wraperElement))
    {
      renditionType = dp.getLabelRenditionColumnType();
      renditionColumn = dp.getLabelRenditionColumn();
    }
    else
    {
      renditionType = dp.getRenditionType();
      renditionColumn = dp.getRenditionColumn();
      
    }

    Element LabelStyleColumn = new Element(wraperElement);

    // A rendition type other than the four handled leaves the wrapper with no Action and no
    // content.
    if (renditionType == RenditionType.none)
    {
      LabelStyleColumn.addAttribute("Action", "none");
    }
    else if (renditionType == RenditionType.determine)
    {
      LabelStyleColumn.addAttribute("Action", "discover");
    }
    else if (renditionType == RenditionType.mapxtreme || renditionType == RenditionType.mapbasic)
    {
      LabelStyleColumn.addAttribute("Action", "use");
      LabelStyleColumn.addContent(createStyleColumn(renditionColumn, renditionType));
    } 
    return LabelStyleColumn;
  }  

  public final static Element createTableInfo(TableInfo tableInfo)
    throws Exception
  {
    Element rtn = new Element("TableInfo");
    rtn.addContent(createTableInfoColumnNames(tableInfo));
    rtn.addContent(createPrimaryKey(tableInfo));
    rtn.addContent( com.zalberio.xmlprot.csys.CoordSysXMLCreator.createXML(tableInfo.getCoordSys()));
    Element hasRaster = new Element("HasRaster");
    hasRaster.setText(tableInfo.hasRaster() ? "true" : "false");
    rtn.addContent(hasRaster);
    String name = tableInfo.getName();
    if (name != null) {
      Element tname = new Element("TableName");
      tname.setText(name);
      rtn.addContent(tname);
    }

    return rtn;
  }
  public final static Element createTableInfoColumnNames(TableInfo tableInfo)
    throws Exception
  {
    int sz = tableInfo.getColumnCount();

    Element e = new Element("AttNameTypedTuple");
    for (int i = 0; i < sz; i++)
    {
      e.addContent(createAttNameTyped(tableInfo.getColumnName(i),LabelXMLHelper.getTableInfoType(tableInfo.getColumnType(i))));
    }

    return e;
  }

  public final static Element createPrimaryKey(TableInfo tableInfo)
    throws Exception
  {
    Element rtn = new Element("KeyColumns");

    int[] keys = tableInfo.getPrimaryKeyInfo();

    if (keys != null && keys.length != 0) {

      for (int i=0; i<keys.length; i++) {

        rtn.addContent(createAttName(tableInfo.getColumnName(keys[i])));
      }
    }

    return rtn;
  }

  /**
   * create table columns
   * @param names
   * @return
   * @throws Exception
   */
  public static final Element createKeyColumns(String[] names)
      throws Exception
  {
    Element e = new Element("KeyColumns");
    if (names != null) {
      for (int i = 0; i < names.length; i++) {
        e.addContent(createAttName(names[i]));
      }
    }
    return e;
  }

  public final static Element createAnnotationBinaryRepresentation(Layer layer)
      throws Exception
  {
    if (!layer.isAnnotationLayer()) throw new IllegalArgumentException("Layer "+layer.getName()+" is not an Annotation layer");
    String cvdata = null;
    // remember to clean up the featureset .. this is very important
    FeatureSet fs = null;

    // The feature set is disposed in finally so it is released even when reading or encoding
    // throws.
    try
    {
      TableInfo ti = layer.getTableInfo();
      // A layer with no table info yields null rather than an empty encoding.
      if (ti != null)
      {
        int sz = ti.getColumnCount();

        Vector columnNames = new Vector(sz);

        for (int i = 0; i < sz; i++)
        {
          columnNames.add(ti.getColumnName(i));
        }

        // All columns are requested so the written feature set carries every attribute.
        fs = layer.searchAll(columnNames, null);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        FeatureSetWriter.writeFeatureSet(baos, fs);
        cvdata = Base64Codec.encode(baos.toByteArray());
      }
    } finally
    {
      if (fs != null)
      {
        fs.dispose();
        fs = null;
      }
    }

    Element e = null;
    if (cvdata != null)
    {
      e = new Element("AnnEncoding");
      e.addContent(cvdata);
      e.addAttribute("Type", "base64");
    }

    return e;
  }

  public final static Element createAnnotationFeatureSet(Layer layer)
      throws Exception
  {
    if (!layer.isAnnotationLayer()) throw new IllegalArgumentException("Layer "+layer.getName()+" is not an Annotation layer");
    FeatureSet fs = null;

    Element annFS = new Element("AnnFeatureSet");
    TableInfo tableInfo =  layer.getTableInfo();
    // Table info is written before features are read; a null table info then fails at
    // getColumnCount.
    createAnnotationTableInfo(tableInfo,annFS);
    try
    {
      int loopCounter = tableInfo.getColumnCount();

      Vector columnNames = new Vector(loopCounter);

      for (int i = 0; i < loopCounter; i++)
      {
        columnNames.add(tableInfo.getColumnName(i));
      }

      fs = layer.searchAll(columnNames, null);
      CoordSys cs = tableInfo.getCoordSys();
      Feature f = null;
      while ((f = fs.getNextFeature()) != null)
      {
        Element e = createAnnotationFeature(f, cs);
        annFS.addContent(e);
      }
    } finally
    {
      if (fs != null)
      {
        fs.dispose();
        fs = null;
      }
    }

    return annFS;
  }

  public final static Element createAnnotationFeatureSet(AnnotationDataProvider dp) throws Exception
  {
    Element annFS = new Element("AnnFeatureSet");
    // Only the first table of the provider is used, and it must be a TableInfoImpl.
    TableInfoImpl tableInfo = (TableInfoImpl) dp.getTableInfos().nextElement();
    createAnnotationTableInfo(tableInfo, annFS);
    FeatureSet fs = null;
    try
    {
      AnnotationTableDescHelper aDesc = new AnnotationTableDescHelper(tableInfo.getName());
      CoordSys cs = tableInfo.getCoordSys();
      fs = dp.queryAll(aDesc,tableInfo.getColumnNames(),cs,null);
      Feature f = null;
      while ((f = fs.getNextFeature()) != null)
      {
        Element e = createAnnotationFeature(f, cs);
        annFS.addContent(e);
      }
    } finally
    {
      if (fs != null)
      {
        fs.dispose();
        fs = null;
      }
    }

    return annFS;

  }
  public final static void createAnnotationTableInfo(TableInfo tableInfo, Element parent)
      throws Exception
  {

    if (tableInfo != null) {
      String tname = tableInfo.getName();
      if (tname != null) {
        Element nameE = new Element("name");
        nameE.addContent(tname);
        parent.addContent(nameE);
      }
      // boundedBy is always written empty.
      parent.addContent(new Element("boundedBy"));
      parent.addContent(CoordSysXMLCreator.createXML(tableInfo.getCoordSys()));
      parent.addContent(createTableInfoColumnNames(tableInfo));
      parent.addContent(createPrimaryKey(tableInfo));
    }
    return;
  }


  public final static Element createAnnotationFeature(Feature feature, CoordSys cs)
      throws Exception
  {
    Element annF = new Element("AnnFeature");
    Element attV = new Element("AttValueTuple");
    int sz = feature.getAttributeCount();
    for (int i = 0; i < sz; i++)
    {
      attV.addContent(createAttValue(feature.getAttribute(i)));
    }
    annF.addContent(attV);
    annF.addContent(GeometryXMLParser.createGeometryElement(feature.getGeometry(), null, cs));
    Rendition rp = feature.getRendition();
    if (rp != null) {
      Element annFS = new Element("AnnFeatureStyle");
      annFS.addContent(createStyle(rp));
      annF.addContent(annFS);
    }

    rp = feature.getLabelRendition();
    if (rp != null) {
      Element annLS = new Element("AnnLabelStyle");
      annLS.addContent(createStyle(rp));
      annF.addContent(annLS);
    }
    return annF;
  }

  /**
   * Creates label theme list
   * @param li, Iterator
   * @param ti, TableInfo
   * @param qualifyVisibilityConstraints, boolean, true if visibility constraints are to be present
   * @return Element
   * @throws Exception
   */
  public static final Element createLabelThemeList(Iterator li, TableInfo ti, boolean qualifyVisibilityConstraints) 
      throws Exception
  {
    Element e = new Element("LabelThemeList");

    Element labelTheme = null;
    int level = 0;
    LabelTheme lt = null;
    while (li.hasNext())
    {
      level++;
      lt = (LabelTheme) li.next();
      labelTheme = null;
      if (lt instanceof OverrideLabelTheme)
      {
        labelTheme = createOverrideLabelTheme((OverrideLabelTheme) lt, qualifyVisibilityConstraints,level);
      } else if (lt instanceof RangedLabelTheme)
      {
        labelTheme = createRangedLabelTheme((RangedLabelTheme) lt, qualifyVisibilityConstraints,level);
      } else if (lt instanceof IndividualValueLabelTheme)
      {
        labelTheme = createIndividualValueLabelTheme((IndividualValueLabelTheme) lt, qualifyVisibilityConstraints,level);
      } else if (lt instanceof SelectionLabelTheme)
      {
        labelTheme = createSelectionLabelTheme((SelectionLabelTheme) lt, ti, qualifyVisibilityConstraints,level);
      }
      if (labelTheme!=null)
      {
        if (qualifyVisibilityConstraints)
        {
          Element visibilityConstraints = createVisibilityConstraints(lt);
          if (visibilityConstraints!=null) labelTheme.addContent(visibilityConstraints);
        }
        e.addContent(labelTheme);
      }
    }
    return e;
  }

  /**
   * creates the overrideLabelTheme
   * @param olt OverrideLabelTheme
   * @param qualifyVisibilityConstraints true if visibility constraints are part of XML
   * @return Element
   * @throws Exception
   */
  public final static Element createOverrideLabelTheme(OverrideLabelTheme olt, boolean qualifyVisibilityConstraints,int level)
      throws Exception
  {
    Element e = new Element("OverrideLabelTheme");
    e.addAttribute("Name", olt.getName());
    e.addAttribute("Level", level+"");
    e.addContent(createLabelProperties(olt.getLabelProperties()));
    return e;
  }

  public final static Element createRangedLabelTheme(RangedLabelTheme rlt, boolean qualifyVisibilityConstraints,int level)
      throws Exception
  {
    Element e = new Element("RangedLabelTheme");
    e.addAttribute("Name",rlt.getName());
    e.addAttribute("Level", level+"");
    e.addContent(createAttName(rlt.getThemeColumn()));
    Element rlbs = new Element("LabelRangeBinSet");
    e.addContent(rlbs);

    Set upperBounds = rlt.getUpperBounds();
    Attribute upperBound = null;
    LabelProperties labelProperties = null;
    Element lrb = null;
    // Bins follow the iteration order of the set returned by the theme.
    for (Iterator i = upperBounds.iterator(); i.hasNext();)
    {
      upperBound = (Attribute) i.next();
      labelProperties = rlt.getLabelProperties(upperBound);
      lrb = new Element("LabelRangeBin");
      lrb.addContent(createAttValue(upperBound));
      lrb.addContent(createLabelProperties(labelProperties));
      rlbs.addContent(lrb);
    }
    return e;
  }

  public static Element createIndividualValueLabelTheme(IndividualValueLabelTheme ivlt, boolean qualifyVisibilityConstraints,int level)
      throws Exception
  {
    Element e = new Element("IndividualValueLabelTheme");
    e.addAttribute("Name",ivlt.getName());
    e.addAttribute("Level",level+"");
    e.addContent(createAttName(ivlt.getThemeColumn()));
    e.addContent(createAttValuesLabelPropertiesSet(ivlt));
    return e;
  }

  public static Element createSelectionLabelTheme(SelectionLabelTheme slt, TableInfo tableInfo, boolean keepEmptySelectionTheme, int level)
      throws Exception
  {
    Selection s = slt.getSelection();
    // Same rules as createSelectionTheme, but the label theme is closed with label properties
    // instead of a style.
    if (!keepEmptySelectionTheme && s.size()==0) return null;
    PrimaryKey[] pks = s.getPrimaryKeys();
    int[] ipks = tableInfo.getPrimaryKeyInfo();
    String[] names = new String[ipks.length];
    AttNameOperator[] ops = new AttNameOperator[ipks.length];
    for (int i=0, length=names.length; i < length; i++)
    {
      names[i] = tableInfo.getColumnName(ipks[i]);
      ops[i] = AttNameOperator.EQUALS;
    }

    Element e = new Element("SelectionLabelTheme");
    e.addAttribute("Name",slt.getName());
    e.addAttribute("Level",level+"");
    Element attCondition;
    int sz = pks.length;
    if (names.length == 1)
    {
      attCondition = new Element("AttCondition");
      e.addContent(attCondition);
      attCondition.addContent(createAttName(names[0]));
      attCondition.addContent(createAttOperator(ops[0]));
      if (sz > 1)
      {
        // val set
        Element valSet = new Element("AttValueSet");
        attCondition.addContent(valSet);
        for (int i = 0; i < sz; i++)
        {
          valSet.addContent(createAttValue(pks[i].getAttribute(0)));
        }
      } else if (sz == 1)
      {
        // val
        attCondition.addContent(createAttValue(pks[0].getAttribute(0)));
      } else
      {
        // empty val
        attCondition.addContent(createAttValue(null));
      }
    }
    else
    {
      attCondition = new Element("AttTupleCondition");
      e.addContent(attCondition);
      attCondition.addContent(createAttNameTuple(names));
      attCondition.addContent(createAttOperatorTuple(ops));

      if (sz > 1)
      {
        // val set
        Element valTupleSet = new Element("AttValueTupleSet");
        attCondition.addContent(valTupleSet);
        for (int i = 0; i < sz; i++)
        {
          valTupleSet.addContent(createAttValueTuple(pks[i]));
        }
      } else if (sz == 1)
      {
        // val
        attCondition.addContent(createAttValueTuple(pks[0]));
      } else
      {
        // empty val
        attCondition.addContent(createAttValueTuple(null));
      }
    }

    e.addContent(createLabelProperties(slt.getLabelProperties()));

    return e;
  }


  public final static Element createAttValuesLabelPropertiesSet(IndividualValueLabelTheme labelTheme)
  {
    Element attValueLabelPropertiesSet = new Element("AttValueLabelPropertiesSet");

    Set set = labelTheme.getAttributes();
    Element avlp;
    LabelProperties labelProperties;
    Attribute attValue;
    for (Iterator i = set.iterator(); i.hasNext();)
    {
      attValue = (Attribute) i.next();
      labelProperties = labelTheme.getLabelProperties(attValue);
      avlp = new Element("AttValueLabelProperties");
      avlp.addContent(createAttValue(attValue));
      avlp.addContent(createLabelProperties(labelProperties));
      attValueLabelPropertiesSet.addContent(avlp);
    }
    return attValueLabelPropertiesSet;
  }

  public final static Element createMapImageFaultResponse(String message, String code)
  {
    return createFaultResponse("MapImageFaultResponse",message,code);
  }

  public final static Element createFaultMessage(String message)
  {
    return new Element("FaultMessage").addContent(message);
  }

  public final static Element createFaultCode(String code)
  {
    return new Element("FaultCode").addContent(code);
  }

  public final static Element createFaultResponse(String elementName, String message, String code)
  {
    Element e = new Element(elementName);
    e.addContent(createFaultMessage(message));
    // The fault code is optional; the message is always written.
    if (code != null)
    {
      e.addContent(createFaultCode(code));
    }
    return e;
  }

  public final static Element createApplicationData(Properties applicationProperties) throws Exception
  {
    Element e = new Element("ApplicationData");
    e.addContent(createPropertySet(applicationProperties));
    return e;
  }

  public final static Element createMapServerCapabilitiesResponse(String xmlEncoding)
  {
    Element msc = new Element("ServerCapabilitiesResponse");
    if (xmlEncoding != null)
    {
      msc.addContent(createXmlEncoding(xmlEncoding));
    }
    return msc;
  }

  public final static Element createXmlEncoding(String xmlEncoding)
  {
    return new Element("XMLEncoding").addContent(xmlEncoding);
  }

}
