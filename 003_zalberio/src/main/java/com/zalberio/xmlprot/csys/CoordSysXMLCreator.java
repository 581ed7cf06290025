/*
 * Converts coordinate systems between CoordSys objects and JDOM element trees, and between
 * CoordSys objects and short text forms: EPSG codes, MapBasic strings and SRS names. Writing
 * starts at createXML, which emits either an Identifier or a structural tree of geographic,
 * projected, non-earth or compound elements built by the private create helpers. Reading starts at
 * createCoordSys(Element), which accepts the same shapes and rebuilds objects through the parse
 * helpers. A static table, loaded from the /mapinfow.prj class-path resource when the class
 * initializes, maps MapBasic strings to EPSG codes and back. Identifier writing, identifier
 * reading and the SRS-name methods all share that table. The reader depends on the writer's
 * layout, above all on projection parameters coming first and seven datum parameters coming last.
 */
package com.zalberio.xmlprot.csys;

import com.zalberio.coordsys.AffineTransform;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordSysFactory;
import com.zalberio.coordsys.Ellipsoid;
import com.zalberio.coordsys.GeographicCoordinateSystem;
import com.zalberio.coordsys.HorizontalDatum;
import com.zalberio.coordsys.MIProProjection;
import com.zalberio.coordsys.NonEarthCoordinateSystem;
import com.zalberio.coordsys.PrimeMeridian;
import com.zalberio.coordsys.ProjectedCoordinateSystem;
import com.zalberio.coordsys.Projection;
import com.zalberio.coordsys.SpatialReferenceInfo;
import com.zalberio.coordsys.SpatialReferenceSystem;
import com.zalberio.coordsys.proj.AlbersEqualAreaConic;
import com.zalberio.coordsys.proj.AzimuthalEquidistant;
import com.zalberio.coordsys.proj.CylindricalEqualArea;
import com.zalberio.coordsys.proj.EckertIV;
import com.zalberio.coordsys.proj.EckertVI;
import com.zalberio.coordsys.proj.EquidistantConic;
import com.zalberio.coordsys.proj.Gall;
import com.zalberio.coordsys.proj.HotineObliqueMercator;
import com.zalberio.coordsys.proj.LambertAzimuthalEqualArea;
import com.zalberio.coordsys.proj.LambertConformalConic;
import com.zalberio.coordsys.proj.Mercator;
import com.zalberio.coordsys.proj.Miller;
import com.zalberio.coordsys.proj.Mollweide;
import com.zalberio.coordsys.proj.NewZealandMapGrid;
import com.zalberio.coordsys.proj.Robinson;
import com.zalberio.coordsys.proj.Sinusoidal;
import com.zalberio.coordsys.proj.Stereographic;
import com.zalberio.coordsys.proj.SwissObliqueMercator;
import com.zalberio.coordsys.proj.TransverseMercator;
import com.zalberio.unit.AngularUnit;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.Unit;
import com.zalberio.util.DoublePoint;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 *  This utility class converts between a MapBasic CoordSys
 *  and fully constructed JDOM Element objects.
 *
 */
public final class CoordSysXMLCreator {
  /**
   * Name of the root element that createXML returns, also used to wrap each half of a compound CRS
   * and the geographic part of a projected CRS; the private constants that follow name the other
   * elements, attributes and fixed values, and writer and reader must agree on every one of them.
   */
  public static final String COORDINATEREFERENCESYSTEM = "CoordinateReferenceSystem";
  private static final String PROJECTED_CRS = "ProjectedCRS";
  private static final String COORDINATE_TRANSFORMATION_DEFINITION = "CoordinateTransformationDefinition";
  private static final String PARAMETERIZED_TRANSFORMATION = "ParameterizedTransformation";
  private static final String TRANSFORMATION_METHOD = "TransformationMethod";
  private static final String NAME_SET = "NameSet";
  private static final String PARAMETER = "Parameter";
  private static final String GEOGRAPHIC_2D_CRS = "Geographic2dCRS";
  private static final String GEODETIC_DATUM = "GeodeticDatum";
  private static final String ELLIPSOID = "Ellipsoid";
  private static final String SEMI_MAJOR_AXIS = "semiMajorAxis";
  private static final String INVERSE_FLATTENING = "inverseFlattening";
  private static final String LINEAR_UNIT = "LinearUnit";
  private static final String METERS_PER_UNIT = "metersPerUnit";
  private static final String IDENTIFIER = "Identifier";
  private static final String CODE = "code";
  private static final String CARTESIAN_CRS = "CartesianCoordinateSystem";
  /**
   * Parameter names written for projection values; createProjectedCoordSys never reads them and
   * picks parameters by position alone.
   */
  private static final String CENTRAL_MERIDIAN = "central_meridian";
  private static final String STANDARD_PARALLEL_1 = "standard_parallel_1";
  private static final String STANDARD_PARALLEL_2 = "standard_parallel_2";
  private static final String FALSE_EASTING = "false_easting";
  private static final String FALSE_NORTHING = "false_northing";
  private static final String LATITUDE_OF_ORIGIN = "latitude_of_origin";
  private static final String SCALE_FACTOR = "scale_factor";
  private static final String CODE_SPACE = "codeSpace";
  private static final String DIMENSIONS = "dimensions";
  private static final String PRIME_MERIDIAN = "PrimeMeridian";
  private static final String SEMI_MINOR_AXIS = "semiMinorAxis";
  private static final String LONGITUDE_OF_CENTER = "longitude_of_center";
  private static final String CODE_NAME = "codeName";
  private static final String LATITUDE_OF_CENTER = "latitude_of_center";
  private static final String RANGE = "range";
  private static final String GREENWICH_LONGITUDE = "greenwichLongitude";
  private static final String ANGULAR_UNIT = "AngularUnit";
  private static final String RADIANS_PER_UNIT = "radiansPerUnit";
  private static final String SOURCE_DIMENSIONS = "sourceDimensions";
  private static final String TARGET_DIMENSIONS = "targetDimensions";
  private static final String ELLIPSOIDAL_CRS = "EllipsoidalCoordinateSystem";
  private static final String AZIMUTH = "azimuth";
  private static final String COORDINATE_AXIS = "CoordinateAxis";
  private static final String VALUE = "value";
  private static final String DESCRIPTION = "description";
  private static final String MAPINFO = "MapInfo";
  /**
   * Written as "true" on every ellipsoid produced here; parseEllipsoid does not read it back.
   */
  private static final String FLATTENING_DEFINITIVE = "flatteningDefinitive";
  private static final String TRUE_VALUE = "true";
  private static final String UNSUPPORTED_PROJECTION_MESSAGE = "Unsupported Projection";
  private static final String NAME = "name";
  private static final String ABBREVIATION = "abbreviation";
  private static final String ALIAS = "alias";
  private static final String REMARKS = "remarks";
  private static final String TWO = "2";
  private static final String COMPOUND_CRS = "CompoundCRS";
  private static final String LOCAL_CRS = "LocalCRS";
  /**
   * EPSG and MAPINFO are the only codeSpace values that send createCoordSys(Element) down the
   * identifier branch.
   */
  private static final String EPSG = "EPSG";
  /**
   * Matched ignoring case in createCoordSys(String), but always written in lower case by
   * constructSrsName.
   */
  private static final String EPSG_PREFIX = "epsg:";
  private static final String MAPINFO_MAPBASIC_PREFIX = "mapinfo:mapbasic:";
  private static final String COLON = ":";
  /**
   * Tag strings that createCSFrom30XML finds by plain text search; that input is never parsed as
   * XML.
   */
  private static final String MAP_BASIC_OPEN = "<map_basic>";
  private static final String MAP_BASIC_CLOSE = "</map_basic>";
  private static final String QUADRANT_OPEN = "<quadrant>";
  private static final String QUADRANT_CLOSE = "</quadrant>";
  private static final String PRECISION_OPEN = "<precision>";
  private static final String PRECISION_CLOSE = "</precision>";
  private static final String AFFINE_TRANSFORM_OPEN = "<affine_transform>";
  private static final String AFFINE_TRANSFORM_CLOSE = "</affine_transform>";
  
  /**
   * One table holds both directions: each MapBasic string maps to its EPSG code, and each code
   * maps back to its MapBasic string, all stored as strings. The static block fills it at class
   * initialization, and createEpsgLookup only adds entries, so calling it again repeats the same
   * puts.
   */
  private static Hashtable epsgLookup = new Hashtable();
  static {
    createEpsgLookup();  
  }
  
  /**
   *  Default private constructor -- this class does not have any instances.
   */
  private CoordSysXMLCreator() {
  }

  /**
   * Rebuilds a CoordSys from a CoordinateReferenceSystem element. An Identifier with codeSpace
   * MAPINFO or EPSG takes precedence over any structural children. With another codeSpace, or with
   * no Identifier, the Geographic2dCRS, ProjectedCRS and CompoundCRS children are tried in that
   * order, and the first one present wins. An element that matches none of these throws
   * UnsupportedOperationException.
   */
  public static final CoordSys createCoordSys(Element coordinateReferenceSystemElem) throws Exception {
    Element coordSysIdentifierTypeElement = coordinateReferenceSystemElem.getChild(IDENTIFIER);
    if ((coordSysIdentifierTypeElement != null) && 
        (coordSysIdentifierTypeElement.getChildText(CODE_SPACE) != null)) {
      // The MAPINFO identifier carries the MapBasic string itself as its code, exactly as
      // createMapInfoIdentifier writes it.
      if (coordSysIdentifierTypeElement.getChildText(CODE_SPACE).equals(MAPINFO)) {
        return CoordSys.createFromPRJ(
            coordSysIdentifierTypeElement.getChildText(CODE));
      }
      else if (coordSysIdentifierTypeElement.getChildText(CODE_SPACE).equals(EPSG)) {
        // An EPSG code is first turned into a MapBasic string through the shared table; a code
        // missing from the table gives a null string here.
        String epsgCode = coordSysIdentifierTypeElement.getChildText(CODE);
        String mapBasic = (String) epsgLookup.get(epsgCode);
        return CoordSys.createFromPRJ(mapBasic);
      }
    }
    
    // The non-earth form written by createNonEarthCRS also uses Geographic2dCRS, so it arrives
    // here and is told apart later by its zero ellipsoid.
    Element geog2dCRS = coordinateReferenceSystemElem.getChild(GEOGRAPHIC_2D_CRS);
    if (geog2dCRS != null) {
      return createGeographicCoordSys(geog2dCRS);
    }
    
    Element projectedCRS = coordinateReferenceSystemElem.getChild(PROJECTED_CRS);
    if (projectedCRS != null) {
      return createProjectedCoordSys(projectedCRS);
    }

    Element compoundCRS = coordinateReferenceSystemElem.getChild(COMPOUND_CRS);
    if (compoundCRS != null) {
      // Compound elements recurse back into this method to rebuild their base system.
      return parseCompoundCoordSys(compoundCRS);
    }
    
    throw new UnsupportedOperationException(UNSUPPORTED_PROJECTION_MESSAGE);
  }

  /**
   *  Converts a CoordSys to a fully constructed JDOM Element object.
   *
   *@param  coordsys            The CoordSys to convert.
   *@return                     The converted JDOM Element object
   */
  public static final Element createXML(CoordSys coordsys) {
    // Passing true means any system without an EPSG match becomes a MAPINFO identifier, with no
    // structural tree.
    return createXML(coordsys, true);
  }

  /**
   *  Converts a CoordSys to a fully constructed JDOM Element object.
   *
   * @param coordsys the CoordSys to convert
   * @param emitMapInfoIdentifier if true, a MapInfo-specific Identifier is emitted.  A more conformant
   * but larger Identifier is emitted if false.
   * @return The converted JDOM element
   */
  public static final Element createXML(CoordSys coordsys, boolean emitMapInfoIdentifier) {
    // Exactly one child is added. An EPSG match always wins. With emitMapInfoIdentifier true,
    // every other system becomes a MAPINFO identifier. Only with it false is the structure
    // written: compound when the affine transform is not the identity, otherwise long/lat, then
    // projected, then non-earth. Example: a projected system with an identity transform and no
    // EPSG match, written with false, yields CoordinateReferenceSystem > ProjectedCRS.
    Element res = new Element(COORDINATEREFERENCESYSTEM);

    Element epsgIdentifierElement = createEpsgIdentifier(coordsys);
    if (epsgIdentifierElement != null) {
      res.addContent(epsgIdentifierElement);
    }
    else if (emitMapInfoIdentifier) {
      res.addContent(createMapInfoIdentifier(coordsys));
    }
    // has affine transform?
    else if (!coordsys.getAffineTransform().isIdentity()) {
      res.addContent(createCompoundCRS(coordsys));
    }
    // has earth reference system?
    else if (coordsys.isLongLat()) {
      res.addContent(createGeographic2dCRS(coordsys));
    }
    else if (coordsys.isProjected()) {
      res.addContent(createProjectedCRS(coordsys));
    }
    else {
      // non-earth
      res.addContent(createNonEarthCRS(coordsys));
    }
    return res;
  }
  
  /**
   * The code is toMapBasicString2, the same text that createCoordSys(Element) hands to
   * CoordSys.createFromPRJ when it reads a MAPINFO identifier.
   */
  private static final Element createMapInfoIdentifier(CoordSys coordSys) {
    Element res = new Element(IDENTIFIER);

    // namespace scheme
    Element codeElement = new Element(CODE);
    codeElement.addContent(coordSys.toMapBasicString2());

    Element codeSpaceElement = new Element(CODE_SPACE);
    codeSpaceElement.addContent(MAPINFO);
    
    res.addContent(codeElement);
    res.addContent(codeSpaceElement);
    return res;
  }
  
  /**
   * Returns null when the MapBasic string has no entry, which sends createXML to its other forms.
   * If the lookup table is empty, this happens for every system.
   */
  private static final Element createEpsgIdentifier(CoordSys coordSys) {
    Element res = null;
    String mapBasicString = coordSys.toMapBasicString2();
    if (epsgLookup.containsKey(mapBasicString)) {
      res = new Element(IDENTIFIER);

      // namespace scheme
      Element codeElement = new Element(CODE);
      codeElement.addContent((String) epsgLookup.get(mapBasicString));

      Element codeSpaceElement = new Element(CODE_SPACE);
      codeSpaceElement.addContent(EPSG);
      
      res.addContent(codeElement);
      res.addContent(codeSpaceElement);
    }
    return res;
  }
  
  /**
   * Datum comes first, then the ellipsoidal axes. The reader looks up GeodeticDatum by name and
   * never reads the axes back.
   */
  private static final Element createGeographic2dCRS(CoordSys coordsys) {
    Element geographic2dCRS = new Element(GEOGRAPHIC_2D_CRS);
    geographic2dCRS.addContent(createGeodeticDatum(coordsys));
    geographic2dCRS.addContent(createEllipsoidalCoordinateSystem(coordsys));
    return geographic2dCRS;
  }

  /**
   * Marks a non-earth system by writing an ellipsoid whose semi-major axis, semi-minor axis and
   * inverse flattening are all 0.0, with an axis count of 0. createGeographicCoordSys tests the
   * semi-major axis and inverse flattening for 0.0 to recognise this form, and keeps only the
   * ellipsoid's linear unit. The unit is taken from the reference system only when it is a
   * NonEarthCoordinateSystem.
   */
  private static final Element createNonEarthCRS(CoordSys coordsys) {
    LinearUnit unit = null;
    SpatialReferenceSystem srs = coordsys.getReferenceSystem();
    if (srs instanceof NonEarthCoordinateSystem) {
      unit = ((NonEarthCoordinateSystem) srs).getLinearUnit();
    }

    Element geogCRS = new Element(GEOGRAPHIC_2D_CRS);
    Element geodeticDatum = new Element(GEODETIC_DATUM);

    Element ellipsoid = new Element(ELLIPSOID);
    ellipsoid.setAttribute(FLATTENING_DEFINITIVE, TRUE_VALUE);
    ellipsoid.addContent(linearUnit(unit));
    ellipsoid.addContent((new Element(SEMI_MAJOR_AXIS)).addContent(Double.toString(0.0)));
    ellipsoid.addContent((new Element(SEMI_MINOR_AXIS)).addContent(Double.toString(0.0)));
    ellipsoid.addContent((new Element(INVERSE_FLATTENING)).addContent(Double.toString(0.0)));

    geodeticDatum.addContent(ellipsoid);

    geogCRS.addContent(geodeticDatum);

    Element ellipsoidalCS = new Element(ELLIPSOIDAL_CRS);
    Element dimensions = new Element(DIMENSIONS).addContent("0");
    ellipsoidalCS.addContent(dimensions);

    geogCRS.addContent(ellipsoidalCS);
    return geogCRS;
  }

  /**
   * Builds either a non-earth system or a long/lat system with an identity affine transform. Only
   * the ellipsoid and the optional prime meridian are read from GeodeticDatum.
   */
  private static final CoordSys createGeographicCoordSys(Element geog2dCRS) throws Exception{
    Element geodeticDatum = geog2dCRS.getChild(GEODETIC_DATUM);

    HorizontalDatum horizontalDatum = createHorizontalDatum(geodeticDatum);

    Ellipsoid ellipsoid = horizontalDatum.getEllipsoid();
    CoordSys coordsys;

    // handle a non-earth datum
    if (ellipsoid.getSemiMajorAxis() == 0.0 && ellipsoid.getInverseFlattening() == 0.0) {
      // The ellipsoid's axis unit carries the linear unit that createNonEarthCRS wrote inside the
      // Ellipsoid element.
      NonEarthCoordinateSystem res = new NonEarthCoordinateSystem(ellipsoid.getAxisUnit());
      coordsys = new CoordSys(res, AffineTransform.identity);
    }
    else {
      PrimeMeridian primeMeridian = parsePrimeMeridian(geog2dCRS.getChild(GEODETIC_DATUM));
      // The reference system receives the parsed datum and prime meridian, with a null linear unit
      // and a null parameter array.
      coordsys = new CoordSys(CoordSys.createReferenceSystem(1, (LinearUnit) null,
          horizontalDatum, primeMeridian, (double[]) null), AffineTransform.identity);
    }

    return coordsys;
  }

  /**
   * The datum always gets zero shifts, so a Geographic2dCRS cannot carry datum shifts back in. The
   * projected reader instead builds its datum from the trailing transformation parameters.
   */
  private static final HorizontalDatum createHorizontalDatum(Element geodeticDatum) {
    Element ellipsoidElem = geodeticDatum.getChild(ELLIPSOID);
    Ellipsoid ellipsoid = parseEllipsoid(ellipsoidElem);
    return new HorizontalDatum(ellipsoid,
            0.0 /*shiftX*/, 0.0 /*shiftY*/, 0.0 /*shiftZ*/);
  }
  
  /**
   * Writes three children in order: CartesianCoordinateSystem, a nested CoordinateReferenceSystem
   * holding the geographic CRS, and CoordinateTransformationDefinition. createProjectedCoordSys
   * reads each of them by element name.
   */
  private static final Element createProjectedCRS(CoordSys coordsys) {
    Element res = new Element(PROJECTED_CRS);
    res.addContent(createCartesianCoordinateSystem(coordsys));
    res.addContent(createCoordinateReferenceSystem(coordsys));
    res.addContent(createCoordinateTransformation(coordsys));
    return res;
  }

  /**
   * The axis count is fixed at 2. Both axes carry the geographic system's angular unit, and
   * createProjectedCoordSys reads that unit back from the first CoordinateAxis, which is the north
   * axis.
   */
  private static final Element createCartesianCoordinateSystem(CoordSys coordsys) {
    Element res = new Element(CARTESIAN_CRS);
    res.addContent((new Element(DIMENSIONS)).addContent(TWO));
    res.addContent(createNorthAxis(coordsys));
    res.addContent(createEastAxis(coordsys));
    return res;
  }
  
  /**
   * Also used by createLocalCRS, so a local CRS repeats the geographic CRS of its base system.
   */
  private static final Element createCoordinateReferenceSystem(CoordSys coordsys) {
    Element res = new Element(COORDINATEREFERENCESYSTEM);
    res.addContent(createGeographic2dCRS(coordsys));
    return res;
  }
  
  private static final Element createCoordinateTransformation(CoordSys coordsys) {
    Element res = new Element(COORDINATE_TRANSFORMATION_DEFINITION);
    res.addContent((new Element(SOURCE_DIMENSIONS)).addContent(TWO));
    res.addContent((new Element(TARGET_DIMENSIONS)).addContent(TWO));
    // Holds either a ParameterizedTransformation or, for projections it cannot describe, an empty
    // Unimplemented element.
    res.addContent(createTransformationParameters(coordsys));
    return res;
  }
    
  /**
   * Also writes the semi-minor axis, although parseEllipsoid rebuilds the ellipsoid from the
   * semi-major axis and inverse flattening alone. Values go through Double.toString, so a
   * semi-major axis of 1000.5 is written as 1000.5 and a whole 1000 as 1000.0.
   */
  private static final Element createEllipsoid(CoordSys coordsys) {
    Element res = new Element(ELLIPSOID);
    Ellipsoid ellipsoid = coordsys.getGeographicCoordinateSystem().getHorizontalDatum().getEllipsoid();
    
    res.setAttribute(FLATTENING_DEFINITIVE, TRUE_VALUE);
    
    res.addContent(linearUnit(ellipsoid.getAxisUnit()));
    res.addContent((new Element(SEMI_MAJOR_AXIS)).addContent(Double.toString(ellipsoid.getSemiMajorAxis())));
    res.addContent((new Element(SEMI_MINOR_AXIS)).addContent(Double.toString(ellipsoid.getSemiMinorAxis())));
    res.addContent((new Element(INVERSE_FLATTENING)).addContent(Double.toString(ellipsoid.getInverseFlattening())));
    return res;
  }

  /**
   * Works as a pair with parsePrimeMeridian. A longitude of exactly 0.0 writes nothing, and a
   * missing element reads back as PrimeMeridian.greenwich. A longitude of 2.5 writes
   * greenwichLongitude 2.5 together with the meridian's AngularUnit.
   */
  private static final void addPrimeMeridian(Element geodeticDatum, CoordSys coordsys) {
    PrimeMeridian primeMeridian = coordsys.getGeographicCoordinateSystem().getPrimeMeridian();

    // only emit if greenwich is different
    if (primeMeridian.getLongitude() == 0.0) return;

    Element res = new Element(PRIME_MERIDIAN);
    res.addContent((new Element(GREENWICH_LONGITUDE)).addContent(Double.toString(primeMeridian.getLongitude())));
    res.addContent(angularUnit(primeMeridian.getAngularUnit()));
    geodeticDatum.addContent(res);
  }

  /**
   * When present, PrimeMeridian must hold a numeric greenwichLongitude and an AngularUnit child;
   * otherwise parsing throws.
   */
  private static final PrimeMeridian parsePrimeMeridian(Element geodeticDatum) {
    Element primeMeridianElem = geodeticDatum.getChild(PRIME_MERIDIAN);
    // default case.
    if (primeMeridianElem == null) return PrimeMeridian.greenwich;

    double greenwichLon = Double.parseDouble(
            primeMeridianElem.getChildText(GREENWICH_LONGITUDE));
    AngularUnit primeUnit = createAngularUnit(primeMeridianElem.getChild(ANGULAR_UNIT));

    return new PrimeMeridian(greenwichLon, primeUnit);
  }
  
  /**
   * Reads radiansPerUnit as a double. NameSet is optional, and without it the unit has a null
   * name. A missing radiansPerUnit makes Double.parseDouble throw.
   */
  public static final AngularUnit createAngularUnit(Element angularUnitElem) {
    String res = angularUnitElem.getChildText(RADIANS_PER_UNIT);
    Element nameSetElem = angularUnitElem.getChild(NAME_SET);
    String name = null;
    if (nameSetElem != null) {
      name = nameSetElem.getChildText(NAME);
    }

    return new AngularUnit(name, Double.parseDouble(res));    
  }
  
  /**
   * Writes the inverse of createAngularUnit: a NameSet with only the name, then the factor through
   * Double.toString. For example, 0.5 radians per unit is written as 0.5.
   */
  public static final Element angularUnit(AngularUnit unit) {
    Element res = new Element(ANGULAR_UNIT);
    res.addContent(createNameSet(unit.getName()));
    res.addContent((new Element(RADIANS_PER_UNIT)).addContent(Double.toString(unit.getRadiansPerUnit())));
    return res;
  }
  
  /**
   * Same shape as createAngularUnit but reads metersPerUnit. The abbreviation that linearUnit
   * writes is not read back, so a round trip keeps only the name and the factor.
   */
  public static final LinearUnit createLinearUnit(Element linearUnitElem) {
    String radiansElem = linearUnitElem.getChildText(METERS_PER_UNIT);
    Element nameSetElem = linearUnitElem.getChild(NAME_SET);
    String name = null;
    if (nameSetElem != null) {
      name = nameSetElem.getChildText(NAME);
    }

    return new LinearUnit(name, Double.parseDouble(radiansElem));    
  }

  /**
   * The abbreviation becomes its own element only when it is non-null.
   */
  public static final Element linearUnit(LinearUnit unit) {
    Element res = new Element(LINEAR_UNIT);
    
    res.addContent(createNameSet(unit.getName(), unit.getAbbreviation()));    
    
    res.addContent((new Element(METERS_PER_UNIT)).addContent(Double.toString(unit.getMetersPerUnit())));
    return res;
  }

  /**
   * Ellipsoid comes first, followed by the optional PrimeMeridian that addPrimeMeridian appends.
   */
  private static final Element createGeodeticDatum(CoordSys coordsys) {
    Element res = new Element(GEODETIC_DATUM);
    res.addContent(createEllipsoid(coordsys));
    addPrimeMeridian(res, coordsys);
    return res;
  }
  
  /**
   * Uses the same north and east axes as createCartesianCoordinateSystem, with the axis count
   * fixed at 2.
   */
  private static final Element createEllipsoidalCoordinateSystem(CoordSys coordsys) {
    Element res = new Element(ELLIPSOIDAL_CRS);
    
    res.addContent((new Element(DIMENSIONS)).addContent(TWO));
    res.addContent(createNorthAxis(coordsys));
    res.addContent(createEastAxis(coordsys));
    return res;
  }

  /**
   * The axis direction is fixed text. The unit always comes from the geographic coordinate system,
   * even when the axis belongs to a projected CRS.
   */
  private static final Element createNorthAxis(CoordSys coordsys) {
    Element res = new Element(COORDINATE_AXIS);
    res.addContent((new Element("axisDirection")).addContent("north"));

    AngularUnit axisUnit = coordsys.getGeographicCoordinateSystem().getAngularUnit();
    res.addContent(angularUnit(axisUnit));
    return res;    
  }
  
  private static final Element createEastAxis(CoordSys coordsys) {
    Element res = new Element(COORDINATE_AXIS);
    res.addContent((new Element("axisDirection")).addContent("east"));
  
    AngularUnit axisUnit = coordsys.getGeographicCoordinateSystem().getAngularUnit();
    res.addContent(angularUnit(axisUnit));
    return res;    
  }

  /**
   * Returns an empty element named Unimplemented unless the reference system is projected and its
   * projection is an MIProProjection. In that case it writes the TransformationMethod, then the
   * projection parameters in the order the switch picks, then seven datum parameters, which always
   * come last. createProjectedCoordSys depends on this layout: it takes the final seven values as
   * the datum and looks for the linear unit on the eighth from the end.
   */
  private static final Element createTransformationParameters(CoordSys coordsys) {
    Element res = new Element("Unimplemented");
    SpatialReferenceSystem srs = coordsys.getReferenceSystem();
    if (srs instanceof ProjectedCoordinateSystem) {
      Projection projection = ((ProjectedCoordinateSystem)srs).getProjection();
      if (projection instanceof MIProProjection) {
        res = new Element(PARAMETERIZED_TRANSFORMATION);

        // add the transformation method
        Element transformationMethod = createTransformationMethod(coordsys);
        res.addContent(transformationMethod);

        LinearUnit linearUnit = ((MIProProjection)projection).getLinearUnit();
        // Angles are requested in degrees and distances in the projection's own linear unit,
        // matching the units the helpers attach to each Parameter.
        double[] params = ((MIProProjection)projection).getParamArray(AngularUnit.degree, linearUnit);
        // Each projection type number goes to a helper with a fixed number of parameters, and
        // types that share a helper share a layout: 21 to 24 share with 8, and 19 with 3. An
        // unlisted type throws UnsupportedOperationException before any datum parameter is
        // written.
        switch (((MIProProjection)projection).getType()) {
          case 9: // Albers Equal-Area Conic
            addConicParameters(res, params, linearUnit); break;

          case 5: // Azimuthal Equidistant
            addCenterRangeParameters(res, params); break;

          case 2: // Cylindrical Equal-Area
            addCentralMeridianAndParallel(res, params); break;

          case 14: // Eckert IV
            addCentralMeridianParameter(res, params); break;

          case 15: // Eckert VI
            addEckertVIParameters(res, params); break;

          case 6: // Equidistant Conic
            addEquidistantConicParameters(res, params, linearUnit); break;

          case 17: // Gall
            addGallParameters(res, params); break;

          case 7: // Hotine Oblique Mercator
            addAzimuthalParameters(res, params, linearUnit); break;

          case 4: // Lambert Azimuthal Equal Area
            addLambertAzimuthalParameters(res, params); break;

          case 3: // Lambert Conformal Conic
            addLambertConformalConicParameters(res, params, linearUnit); break;

          case 19:
            addLambertConformalConicParameters(res, params, linearUnit); break;

          case 10: // Mercator
            addMercatorParameters(res, params); break;

          case 11: // Miller
            addMillerParameters(res, params); break;

          case 13: // Mollweide
            addMollweideParameters(res, params); break;

          case 18: // New Zealand Map Grid
            addOriginParameters(res, params, linearUnit); break;

          case 12: // Robinson
            addRobinsonParameters(res, params); break;

          case 16: // Sinusoidal
            addSinusoidalParameters(res, params); break;

          case 20: // Stereographic
            addCenterScaleParameters(res, params, linearUnit); break;

          case 25: // Swiss Oblique Mercator
            addCenterFalseParameters(res, params, linearUnit); break;

          case 8: // Transverse Mercator
          case 21:
          case 22:
          case 23:
          case 24:
            addScaleOriginParameters(res, params, linearUnit); break;

          default:
            throw new UnsupportedOperationException(UNSUPPORTED_PROJECTION_MESSAGE);
        }

        // Datum values go in the fixed order shiftX, shiftY, shiftZ, rotateX, rotateY, rotateZ,
        // scaleAdjust, and the reader takes them from the last seven positions in the same order.
        // A Transverse Mercator element therefore holds five projection parameters plus seven,
        // twelve in all, and its datum starts at the sixth.
        HorizontalDatum horizontalDatum = ((ProjectedCoordinateSystem)srs).getGeographicCoordinateSystem().getHorizontalDatum();
        res.addContent(createParameter("shiftX", Double.toString(horizontalDatum.getShiftX()), LinearUnit.meter));
        res.addContent(createParameter("shiftY", Double.toString(horizontalDatum.getShiftY()), LinearUnit.meter));
        res.addContent(createParameter("shiftZ", Double.toString(horizontalDatum.getShiftZ()), LinearUnit.meter));
        res.addContent(createParameter("rotateX", Double.toString(horizontalDatum.getRotateX()), LinearUnit.meter));
        res.addContent(createParameter("rotateY", Double.toString(horizontalDatum.getRotateY()), LinearUnit.meter));
        res.addContent(createParameter("rotateZ", Double.toString(horizontalDatum.getRotateZ()), LinearUnit.meter));
        res.addContent(createParameter("scaleAdjust", Double.toString(horizontalDatum.getScaleAdjust()), LinearUnit.meter));
      }
    }
    return res;
  }

  /**
   * The name is always written. Abbreviation, alias and remarks follow, in that order, only when
   * they are non-null. The shorter overloads below pass null for the fields they leave out.
   */
  private static final Element createNameSet(String name, String abbrev, String alias, String remarks) {
    Element res = new Element(NAME_SET);
    res.addContent((new Element(NAME)).addContent(name));
    if (abbrev != null) {
      res.addContent((new Element(ABBREVIATION)).addContent(abbrev));
    }
    if (alias != null) {
      res.addContent((new Element(ALIAS)).addContent(alias));
    }
    if (remarks != null) {
      res.addContent((new Element(REMARKS)).addContent(remarks));
    }
    return res;
  }

  private static final Element createNameSet(String name) {
    return createNameSet(name, null, null, null);
  }

  private static final Element createNameSet(String name, String abbrev) {
    return createNameSet(name, abbrev, null, null);
  }

  private static final Element createNameSet(String name, String abbrev, String alias) {
    return createNameSet(name, abbrev, alias, null);
  }
  
  /**
   * For an MIProProjection the description is the type number as text, for example "8", which
   * projectionTypeFromName parses back into the number. Any other projection gets its name
   * instead, and a system that is not projected leaves the element empty.
   */
  private static final Element createTransformationMethod(CoordSys coordsys) {
    Element res = new Element(TRANSFORMATION_METHOD);
    SpatialReferenceSystem srs = coordsys.getReferenceSystem();
    if (srs instanceof ProjectedCoordinateSystem) {
      SpatialReferenceInfo p = ((ProjectedCoordinateSystem)srs).getProjection();
      if (p instanceof MIProProjection) {
        // the MapInfo projection type is written as the description
        int type = ((MIProProjection) p).getType();
        res.addContent(new Element(DESCRIPTION).addContent(Integer.toString(type)));
      }
      else {
        res.addContent(new Element(DESCRIPTION).addContent(p.getName()));
      }
    }
    return res;
  }
  
  /**
   * The value is stored as the given text. A unit that is neither angular nor linear, null
   * included, adds no unit element.
   */
  private static final Element createParameter(String name, String value, Unit unit) {
    Element res = new Element(PARAMETER);
    res.addContent((new Element(VALUE)).addContent(value));
    if (unit instanceof AngularUnit) {
      res.addContent(angularUnit((AngularUnit)unit));
    }
    else if (unit instanceof LinearUnit) {
      res.addContent(linearUnit((LinearUnit)unit));
    }
    return res;
  }

  /**
   * Writes six values: central meridian, latitude of origin and both standard parallels in
   * degrees, then false easting and northing in the projection unit. The i-th entry of params
   * becomes the i-th Parameter, which is the order the reader passes to the projection
   * constructors.
   */
  private static final void addConicParameters(Element param, double[] params, LinearUnit unit) {
    param.addContent(createParameter(CENTRAL_MERIDIAN, Double.toString(params[0]), AngularUnit.degree));
    param.addContent(createParameter(LATITUDE_OF_ORIGIN, Double.toString(params[1]), AngularUnit.degree));
    param.addContent(createParameter(STANDARD_PARALLEL_1, Double.toString(params[2]), AngularUnit.degree));
    param.addContent(createParameter(STANDARD_PARALLEL_2, Double.toString(params[3]), AngularUnit.degree));
    param.addContent(createParameter(FALSE_EASTING, Double.toString(params[4]), unit));
    param.addContent(createParameter(FALSE_NORTHING, Double.toString(params[5]), unit));
  }

  /**
   * Writes three values, all tagged in degrees; the third is named range.
   */
  private static final void addCenterRangeParameters(Element param, double[] params) {
    param.addContent(createParameter(LONGITUDE_OF_CENTER, Double.toString(params[0]), AngularUnit.degree));
    param.addContent(createParameter(LATITUDE_OF_CENTER, Double.toString(params[1]), AngularUnit.degree));
    param.addContent(createParameter(RANGE, Double.toString(params[2]), AngularUnit.degree));
  }

  /**
   * Writes two values: the central meridian and the first standard parallel.
   */
  private static final void addCentralMeridianAndParallel(Element param, double[] params) {
    param.addContent(createParameter(CENTRAL_MERIDIAN, Double.toString(params[0]), AngularUnit.degree));
    param.addContent(createParameter(STANDARD_PARALLEL_1, Double.toString(params[1]), AngularUnit.degree));
  }

  /**
   * Writes a single value, the central meridian. The Eckert VI, Gall, Mercator, Miller, Mollweide,
   * Robinson and Sinusoidal helpers write the same one-value layout.
   */
  private static final void addCentralMeridianParameter(Element param, double[] params) {
    param.addContent(createParameter(CENTRAL_MERIDIAN, Double.toString(params[0]), AngularUnit.degree));
  }

  private static final void addEckertVIParameters(Element param, double[] params) {
    param.addContent(createParameter(CENTRAL_MERIDIAN, Double.toString(params[0]), AngularUnit.degree));
  }

  /**
   * Uses the same six-value layout as addConicParameters.
   */
  private static final void addEquidistantConicParameters(Element param, double[] params, LinearUnit unit) {
    param.addContent(createParameter(CENTRAL_MERIDIAN, Double.toString(params[0]), AngularUnit.degree));
    param.addContent(createParameter(LATITUDE_OF_ORIGIN, Double.toString(params[1]), AngularUnit.degree));
    param.addContent(createParameter(STANDARD_PARALLEL_1, Double.toString(params[2]), AngularUnit.degree));
    param.addContent(createParameter(STANDARD_PARALLEL_2, Double.toString(params[3]), AngularUnit.degree));
    param.addContent(createParameter(FALSE_EASTING, Double.toString(params[4]), unit));
    param.addContent(createParameter(FALSE_NORTHING, Double.toString(params[5]), unit));
  }

  private static final void addGallParameters(Element param, double[] params) {
    param.addContent(createParameter(CENTRAL_MERIDIAN, Double.toString(params[0]), AngularUnit.degree));
  }

  /**
   * Writes six values: center longitude and latitude, azimuth, a scale factor tagged in meters,
   * then false easting and northing in the projection unit.
   */
  private static final void addAzimuthalParameters(Element param, double[] params, LinearUnit unit) {
    param.addContent(createParameter(LONGITUDE_OF_CENTER, Double.toString(params[0]), AngularUnit.degree));
    param.addContent(createParameter(LATITUDE_OF_CENTER, Double.toString(params[1]), AngularUnit.degree));
    param.addContent(createParameter(AZIMUTH, Double.toString(params[2]), AngularUnit.degree));
    param.addContent(createParameter(SCALE_FACTOR, Double.toString(params[3]), LinearUnit.meter));
    param.addContent(createParameter(FALSE_EASTING, Double.toString(params[4]), unit));
    param.addContent(createParameter(FALSE_NORTHING, Double.toString(params[5]), unit));
  }

  /**
   * Uses the same three-value layout as addCenterRangeParameters.
   */
  private static final void addLambertAzimuthalParameters(Element param, double[] params) {
    param.addContent(createParameter(LONGITUDE_OF_CENTER, Double.toString(params[0]), AngularUnit.degree));
    param.addContent(createParameter(LATITUDE_OF_CENTER, Double.toString(params[1]), AngularUnit.degree));
    param.addContent(createParameter(RANGE, Double.toString(params[2]), AngularUnit.degree));
  }

  /**
   * Uses the same six-value conic layout, shared by types 3 and 19.
   */
  private static final void addLambertConformalConicParameters(Element param, double[] params, LinearUnit unit) {
    param.addContent(createParameter(CENTRAL_MERIDIAN, Double.toString(params[0]), AngularUnit.degree));
    param.addContent(createParameter(LATITUDE_OF_ORIGIN, Double.toString(params[1]), AngularUnit.degree));
    param.addContent(createParameter(STANDARD_PARALLEL_1, Double.toString(params[2]), AngularUnit.degree));
    param.addContent(createParameter(STANDARD_PARALLEL_2, Double.toString(params[3]), AngularUnit.degree));
    param.addContent(createParameter(FALSE_EASTING, Double.toString(params[4]), unit));
    param.addContent(createParameter(FALSE_NORTHING, Double.toString(params[5]), unit));
  }
  
  private static final void addMercatorParameters(Element param, double[] params) {
    param.addContent(createParameter(CENTRAL_MERIDIAN, Double.toString(params[0]), AngularUnit.degree));
  }
  
  private static final void addMillerParameters(Element param, double[] params) {
    param.addContent(createParameter(CENTRAL_MERIDIAN, Double.toString(params[0]), AngularUnit.degree));
  }
  
  private static final void addMollweideParameters(Element param, double[] params) {
    param.addContent(createParameter(CENTRAL_MERIDIAN, Double.toString(params[0]), AngularUnit.degree));
  }

  /**
   * Writes four values: origin longitude and latitude in degrees, then false easting and northing.
   * For type 18 the reader passes params[2] and params[3] as the last two constructor arguments.
   */
  private static final void addOriginParameters(Element param, double[] params, LinearUnit unit) {
    param.addContent(createParameter(CENTRAL_MERIDIAN, Double.toString(params[0]), AngularUnit.degree));
    param.addContent(createParameter(LATITUDE_OF_ORIGIN, Double.toString(params[1]), AngularUnit.degree));
    param.addContent(createParameter(FALSE_EASTING, Double.toString(params[2]), unit));
    param.addContent(createParameter(FALSE_NORTHING, Double.toString(params[3]), unit));
  }
  
  private static final void addRobinsonParameters(Element param, double[] params) {
    param.addContent(createParameter(CENTRAL_MERIDIAN, Double.toString(params[0]), AngularUnit.degree));
  }
  
  private static final void addSinusoidalParameters(Element param, double[] params) {
    param.addContent(createParameter(CENTRAL_MERIDIAN, Double.toString(params[0]), AngularUnit.degree));
  }
    
  /**
   * Writes five values: center longitude and latitude, then scale factor, false easting and false
   * northing, each of the last three tagged with the projection's linear unit.
   */
  private static final void addCenterScaleParameters(Element param, double[] params, LinearUnit unit) {
    param.addContent(createParameter(LONGITUDE_OF_CENTER, Double.toString(params[0]), AngularUnit.degree));
    param.addContent(createParameter(LATITUDE_OF_CENTER, Double.toString(params[1]), AngularUnit.degree));
    param.addContent(createParameter(SCALE_FACTOR, Double.toString(params[2]), unit));
    param.addContent(createParameter(FALSE_EASTING, Double.toString(params[3]), unit));
    param.addContent(createParameter(FALSE_NORTHING, Double.toString(params[4]), unit));
  }

  /**
   * Writes four values: center longitude and latitude, then false easting and northing.
   */
  private static final void addCenterFalseParameters(Element param, double[] params, LinearUnit unit) {
    param.addContent(createParameter(LONGITUDE_OF_CENTER, Double.toString(params[0]), AngularUnit.degree));
    param.addContent(createParameter(LATITUDE_OF_CENTER, Double.toString(params[1]), AngularUnit.degree));
    param.addContent(createParameter(FALSE_EASTING, Double.toString(params[2]), unit));
    param.addContent(createParameter(FALSE_NORTHING, Double.toString(params[3]), unit));
  }

  /**
   * Writes five values: central meridian, latitude of origin, scale factor, false easting and
   * false northing. Each is tagged with the linear unit passed in, so the false northing, eighth
   * from the end once the datum is added, carries the unit that parseLinearUnit reads.
   */
  private static final void addScaleOriginParameters(Element param, double[] params, LinearUnit unit) {
    param.addContent(createParameter(CENTRAL_MERIDIAN, Double.toString(params[0]), unit));
    param.addContent(createParameter(LATITUDE_OF_ORIGIN, Double.toString(params[1]), unit));
    param.addContent(createParameter(SCALE_FACTOR, Double.toString(params[2]), unit));
    param.addContent(createParameter(FALSE_EASTING, Double.toString(params[3]), unit));
    param.addContent(createParameter(FALSE_NORTHING, Double.toString(params[4]), unit));
  }
  
  /**
   * Parses each Parameter's value text, in list order, into an array of the same length. An empty
   * list gives an empty array, and a missing or non-numeric value throws. Example: values "1.0"
   * and "2" give {1.0, 2.0}.
   */
  private static final double[] parseParameterValues(List parameterElems) {
    double[] res = new double[parameterElems.size()];
    int i = 0;
    for (Iterator iter = parameterElems.iterator(); iter.hasNext(); ) {
      Element e = (Element)iter.next();
      res[i++] = Double.parseDouble(e.getChildText(VALUE));
    }
    return res;
  }

  /**
   * With twelve parameters, index 4 is read. If that parameter has a LinearUnit child, its NameSet
   * (which must be present) and metersPerUnit build the unit; if not, meter is used. With fewer
   * than eight parameters the index is negative and get throws.
   */
  private static final LinearUnit parseLinearUnit(List parameterElems) {
    LinearUnit res = null;

    // the linear unit is read from the parameter just before the seven datum parameters
    Element e = (Element)parameterElems.get(parameterElems.size() - 8);
    Element linearUnitElem = e.getChild(LINEAR_UNIT);
    if (linearUnitElem != null) {
      String name = linearUnitElem.getChild(NAME_SET).getChildText(NAME);
      double metersPerUnit = Double.parseDouble(linearUnitElem.getChildText(METERS_PER_UNIT));
      res = new LinearUnit(name, metersPerUnit);
    }
    else {
      res = LinearUnit.meter;
    }

    return res;
  }

  /**
   * Exact, case-sensitive projection names are tried first, with SwissObliqueMercator matched as
   * one word. Anything else must be an integer string, such as the "8" that
   * createTransformationMethod writes. Example: "Gall" gives 17 and "21" gives 21, while "gall" or
   * "abc" throws UnsupportedOperationException naming the text. An integer that is not a known
   * type passes here and is rejected later by the switch in createProjectedCoordSys.
   */
  private static final int projectionTypeFromName(String name) {
    int type = -1;

    if (name.equals("Albers Equal-Area Conic")) {
      type = 9;
    } else if (name.equals("Azimuthal Equidistant")) {
      type = 5;
    } else if (name.equals("Cylindrical Equal-Area")) {
      type = 2;
    } else if (name.equals("Eckert IV")) {
      type = 14;
    } else if (name.equals("Eckert VI")) {
      type = 15;
    } else if (name.equals("Equidistant Conic")) {
      type = 6;
    } else if (name.equals("Gall")) {
      type = 17;
    } else if (name.equals("Hotine Oblique Mercator")) {
      type = 7;
    } else if (name.equals("Lambert Azimuthal Equal Area")) {
      type = 4;
    } else if (name.equals("Lambert Conformal Conic")) {
      type = 3;
    } else if (name.equals("Mercator")) {
      type = 10;
    } else if (name.equals("Miller")) {
      type = 11;
    } else if (name.equals("Mollweide")) {
      type = 13;
    } else if (name.equals("New Zealand Map Grid")) {
      type = 18;
    } else if (name.equals("Robinson")) {
      type = 12;
    } else if (name.equals("Sinusoidal")) {
      type = 16;
    } else if (name.equals("Stereographic")) {
      type = 20;
    } else if (name.equals("SwissObliqueMercator")) {
      type = 25;
    } else if (name.equals("Transverse Mercator")) {
      type = 8;
    }

    if (type == -1) {
      // otherwise the description holds the numeric projection type
      try {
        type = Integer.parseInt(name);
      }
      catch (Exception e) {
        throw new UnsupportedOperationException(name + ": " + UNSUPPORTED_PROJECTION_MESSAGE);
      }
    }

    return type;
  }

  /**
   * Rebuilds a projected CoordSys from the tree that createProjectedCRS writes. The angular unit
   * of the first CoordinateAxis becomes the projection's angular unit, and the projection type
   * comes from the method description. Ellipsoid and prime meridian come from the nested
   * Geographic2dCRS. The parameters supply projection values at the front and the datum at the
   * back. Any missing element along these paths ends in a NullPointerException from the chained
   * getChild calls.
   */
  private static final CoordSys createProjectedCoordSys(Element projectedCRS) throws Exception {
    Element cartestianCSElem = projectedCRS.getChild(CARTESIAN_CRS);
    Element axisElem = cartestianCSElem.getChild(COORDINATE_AXIS);
    Element angularUnitElem = axisElem.getChild(ANGULAR_UNIT);
    String radiansElem = angularUnitElem.getChildText(RADIANS_PER_UNIT);
    // Unlike in createAngularUnit, the NameSet is required here.
    String name = angularUnitElem.getChild(NAME_SET).getChildText(NAME);
    AngularUnit unit = new AngularUnit(name, Double.parseDouble(radiansElem));

    Element coordinateTransformElem = projectedCRS.getChild(COORDINATE_TRANSFORMATION_DEFINITION);
    Element parameterizedTransfElem = coordinateTransformElem.getChild(PARAMETERIZED_TRANSFORMATION);
    Element transformationMethodElem = parameterizedTransfElem.getChild(TRANSFORMATION_METHOD);
    String projName = transformationMethodElem.getChildText(DESCRIPTION);

    // A description that is neither a known name nor an integer fails here, before the ellipsoid
    // or parameters are parsed.
    int type = projectionTypeFromName(projName);

    Element coordRefSystem = projectedCRS.getChild(COORDINATEREFERENCESYSTEM);
    Element geog2DCRS = coordRefSystem.getChild(GEOGRAPHIC_2D_CRS);

    PrimeMeridian primeMeridian = parsePrimeMeridian(geog2DCRS.getChild(GEODETIC_DATUM));

    HorizontalDatum horizontalDatum = null;
    GeographicCoordinateSystem geogcs = null;

    Ellipsoid ellipsoid = parseEllipsoid(
            geog2DCRS.getChild(GEODETIC_DATUM).getChild(ELLIPSOID));

    List parameterElems = parameterizedTransfElem.getChildren(PARAMETER);
    double[] params = null;
    MIProProjection proj = null;

    // All parameters are parsed, the seven datum values included; the switch below uses only the
    // leading indices.
    params = parseParameterValues(parameterElems);

    LinearUnit linearUnit = parseLinearUnit(parameterElems);

    int size = parameterElems.size();

    // For a Mercator element with one projection parameter, size is 8, so params[1] to params[7]
    // form the datum and params[0] is the central meridian.
    horizontalDatum = new HorizontalDatum(ellipsoid,
            params[size - 7], params[size - 6], params[size - 5],  // shiftX, shiftY, shiftZ
            params[size - 4], params[size - 3], params[size - 2],  // rotateX, rotateY, rotateZ
            params[size - 1]);                                     // scaleAdjust

    // The geographic system always uses degrees here, whatever axis unit was read above.
    geogcs = new GeographicCoordinateSystem(horizontalDatum, AngularUnit.degree, primeMeridian);

    // Must list the same type numbers, with the same argument order, as the switch in
    // createTransformationParameters. A type that parses as an integer but is not listed, such as
    // "1", reaches the default case.
    switch (type) {
      case 8: // Transverse Mercator
      case 21:
      case 22:
      case 23:
      case 24:
        // The type is passed on so that 21 to 24 keep their variant; type 19 is passed to
        // LambertConformalConic the same way.
        proj = new TransverseMercator(unit, linearUnit, ellipsoid,
            new DoublePoint(params[0], params[1]),
            params[2], params[3], params[4], type); break;

      case 2: // Cylindrical Equal-Area
        proj = new CylindricalEqualArea(unit, linearUnit,
            ellipsoid, params[0], params[1]); break;

      case 10: // Mercator
        proj = new Mercator(unit, linearUnit,
            ellipsoid, params[0]); break;

      case 9: // Albers Equal-Area Conic
        proj = new AlbersEqualAreaConic(unit, linearUnit,
            ellipsoid, new DoublePoint(params[0], params[1]),
            params[2], params[3], params[4], params[5]); break;

      case 3: // Lambert Conformal Conic
      case 19:
        proj = new LambertConformalConic(unit, linearUnit,
                ellipsoid, new DoublePoint(params[0], params[1]),
                params[2], params[3], params[4], params[5],
                type); break;

      case 11: // Miller
        proj = new Miller(unit, linearUnit,
            ellipsoid, params[0]); break;

      case 6: // Equidistant Conic
        proj = new EquidistantConic(unit, linearUnit,
            ellipsoid, new DoublePoint(params[0], params[1]),
            params[2], params[3], params[4], params[5]); break;

      case 20: // Stereographic
        proj = new Stereographic(unit, linearUnit,
            ellipsoid, new DoublePoint(params[0], params[1]),
            params[2], params[3], params[4]); break;

      case 12: // Robinson
        proj = new Robinson(unit, linearUnit, ellipsoid, params[0]); break;

      case 13: // Mollweide
        proj = new Mollweide(unit, linearUnit, ellipsoid, params[0]); break;

      case 14: // Eckert IV
        proj = new EckertIV(unit, linearUnit, ellipsoid, params[0]); break;

      case 15: // Eckert VI
        proj = new EckertVI(unit, linearUnit, ellipsoid, params[0]); break;

      case 16: // Sinusoidal
        proj = new Sinusoidal(unit, linearUnit, ellipsoid, params[0]); break;

      case 17: // Gall
        proj = new Gall(unit, linearUnit, ellipsoid, params[0]); break;

      case 25: // Swiss Oblique Mercator
        proj = new SwissObliqueMercator(unit, linearUnit,
            ellipsoid, new DoublePoint(params[0], params[1]),
            params[2], params[3]); break;

      case 7: // Hotine Oblique Mercator
        proj = new HotineObliqueMercator(unit, linearUnit,
            ellipsoid, new DoublePoint(params[0], params[1]),
            params[2], params[3], params[4], params[5]); break;

      case 5: // Azimuthal Equidistant
        proj = new AzimuthalEquidistant(unit, linearUnit,
            ellipsoid, new DoublePoint(params[0], params[1]),
            params[2]); break;

      case 4: // Lambert Azimuthal Equal Area
        proj = new LambertAzimuthalEqualArea(unit, linearUnit,
            ellipsoid, new DoublePoint(params[0], params[1]),
            params[2]); break;

      case 18: // New Zealand Map Grid
        proj = new NewZealandMapGrid(unit, linearUnit,
            ellipsoid, new DoublePoint(params[0], params[1]),
            params[2], params[3]); break;

      default: {
        // use projection name if the projection is unknown
        String projectionName = projName;
        throw new UnsupportedOperationException(projectionName + ": " + UNSUPPORTED_PROJECTION_MESSAGE);
      }
    }

    // The linear unit read from the parameters is used by both the projection and the projected
    // system. The affine transform starts as the identity, and parseCompoundCoordSys attaches its
    // own.
    ProjectedCoordinateSystem pcs = new ProjectedCoordinateSystem(geogcs, linearUnit, proj);
    return new CoordSys(pcs, AffineTransform.identity);

  }
  
  /**
   * Reads only the semi-major axis, the inverse flattening and the LinearUnit child, which is
   * required; its NameSet is optional. The semi-minor axis and the flatteningDefinitive attribute
   * are not read.
   */
  private static final Ellipsoid parseEllipsoid(Element ellipsoidElem) {    
    double semiMajorAxis = Double.parseDouble(ellipsoidElem.getChildText(SEMI_MAJOR_AXIS));
    double inverseFlattening = Double.parseDouble(ellipsoidElem.getChildText(INVERSE_FLATTENING));

    Element linearUnitElem = ellipsoidElem.getChild(LINEAR_UNIT);
    double metersPerUnit = Double.parseDouble(linearUnitElem.getChildText(METERS_PER_UNIT));
    Element nameSetElem = linearUnitElem.getChild(NAME_SET);
    String name = null;
    if (nameSetElem != null) {
      name = nameSetElem.getChildText(NAME);
    }
    LinearUnit linearUnit = new LinearUnit(name, metersPerUnit);

    return new Ellipsoid(semiMajorAxis, inverseFlattening, linearUnit);
  }

  /**
   * Writes two CoordinateReferenceSystem children in fixed order: the base system, written the way
   * createXML writes it structurally, then a LocalCRS holding the affine transform.
   * parseCompoundCoordSys reads them by position, index 0 and then index 1.
   */
  private static final Element createCompoundCRS(CoordSys coordSys) {
    Element res = new Element(COMPOUND_CRS);
    
    Element element = new Element(COORDINATEREFERENCESYSTEM);
    if (coordSys.isLongLat()) {
      element.addContent(createGeographic2dCRS(coordSys));
    }
    else if (coordSys.isProjected()) {
      element.addContent(createProjectedCRS(coordSys));
    }
    else {
      element.addContent(createNonEarthCRS(coordSys));
    }
    res.addContent(element);

    element = new Element(COORDINATEREFERENCESYSTEM);
    element.addContent(createLocalCRS(coordSys));
    res.addContent(element);

    return res;
  }
  
  /**
   * The cartesian axes and the geographic CRS here repeat those of the base system; the reader
   * uses only the transformation definition.
   */
  private static final Element createLocalCRS(CoordSys coordSys) {
    Element res = new Element(LOCAL_CRS);

    res.addContent(createCartesianCoordinateSystem(coordSys));
    res.addContent(createCoordinateReferenceSystem(coordSys));
    res.addContent(createAffineTransformation(coordSys));
    return res;
  }

  /**
   * Six Parameters named "0" to "5" hold the coefficients in the order getCoefficients fills them.
   * parseCompoundCoordSys hands them back in document order to the AffineTransform constructor.
   */
  private static final Element createAffineTransformation(CoordSys coordSys) {
    Element res = new Element(COORDINATE_TRANSFORMATION_DEFINITION);
    
    res.addContent(new Element(SOURCE_DIMENSIONS).addContent(TWO));
    res.addContent(new Element(TARGET_DIMENSIONS).addContent(TWO));

    Element parameterizedTransfElem = new Element(PARAMETERIZED_TRANSFORMATION);
    Element transformationMethodElem = new Element(TRANSFORMATION_METHOD);
    Element identifierElem = new Element(IDENTIFIER);
    identifierElem.addContent(new Element(CODE).addContent("9624"));
    identifierElem.addContent(new Element(CODE_SPACE).addContent(EPSG));
    transformationMethodElem.addContent(identifierElem);

    parameterizedTransfElem.addContent(transformationMethodElem);

    // affine coefficients
    double[] coefficients = new double[6];
    coordSys.getAffineTransform().getCoefficients(coefficients);

    // The unit from getUnit decides the unit element on every coefficient; a unit that is neither
    // angular nor linear leaves them without one.
    Unit unit = coordSys.getUnit();

    // one parameter per coefficient
    parameterizedTransfElem.addContent(createParameter("0", Double.toString(coefficients[0]), unit));
    parameterizedTransfElem.addContent(createParameter("1", Double.toString(coefficients[1]), unit));
    parameterizedTransfElem.addContent(createParameter("2", Double.toString(coefficients[2]), unit));
    parameterizedTransfElem.addContent(createParameter("3", Double.toString(coefficients[3]), unit));
    parameterizedTransfElem.addContent(createParameter("4", Double.toString(coefficients[4]), unit));
    parameterizedTransfElem.addContent(createParameter("5", Double.toString(coefficients[5]), unit));

    res.addContent(parameterizedTransfElem);

    return res;
  }

  /**
   * Index 0 is parsed through createCoordSys(Element), so the base may take any form that method
   * accepts. Index 1 must hold LocalCRS > CoordinateTransformationDefinition >
   * ParameterizedTransformation. Every Parameter there is read, so AffineTransform receives as
   * many values as were written, six in the output of createAffineTransformation. Fewer than two
   * CoordinateReferenceSystem children make get throw.
   */
  private static final CoordSys parseCompoundCoordSys(Element compoundElem) throws Exception {
    List crsList = compoundElem.getChildren(COORDINATEREFERENCESYSTEM);

    // base coordinate system
    CoordSys coordSys = createCoordSys((Element)crsList.get(0));
    
    // affine transform from the local CRS
    Element crs = (Element)crsList.get(1);
    Element coordTransForm = crs.getChild(LOCAL_CRS).getChild(COORDINATE_TRANSFORMATION_DEFINITION);
    List transforms = coordTransForm.getChild(PARAMETERIZED_TRANSFORMATION).getChildren(PARAMETER);
    double[] parameterValues = parseParameterValues(transforms);
    
    // The base CoordSys is wrapped together with the new transform.
    AffineTransform t = new AffineTransform(parameterValues);
    return new CoordSys(coordSys, t);
  }

  /**
   * Creates the EPSG lookup table for use with converting between EPSG
   * codes and MapBasic strings.  The /mapinfow.prj resource file is used
   * to perform this task.
   *
   */
  public static final void createEpsgLookup() {
    // Reads the resource line by line; only lines containing a backslash followed by p add
    // entries. The MapBasic string runs from just after that marker up to the last double quote.
    // The EPSG code is the rest of the line, starting three characters after that quote. Example:
    // the line abc\pXYZ", 99 gives the string XYZ and the code 99. Any exception, a missing
    // resource included, stops loading silently and keeps the entries read so far.
    try {
      BufferedReader br = new BufferedReader(
        new InputStreamReader(CoordSysXMLCreator.class.getResourceAsStream("/mapinfow.prj")));
      
      String line = br.readLine();
      while (line != null) {
        int index1 = line.indexOf("\\p");
        if (index1 != -1) {
          int index2 = line.lastIndexOf("\"");
          String mapBasic = line.substring(index1 + 2, index2);
          String epsg = line.substring(index2+3);
          
          epsgLookup.put(mapBasic, epsg);
          // Both directions go into the one table, so a later line with the same MapBasic string
          // or code replaces the earlier entry.
          epsgLookup.put(epsg, mapBasic);
        }
        line = br.readLine();
      }
    }
    catch (Exception e) {
      // Unable to create EPSG lookup table
    }
  }

  /**
   * Returns the MapBasic string for a given EPSG code.
   * @param epsgCode used to look up the MapBasic string destination
   * @return the MapBasic string for the given EPSG code, or null 
   * if that EPSG code does not exist.
   */
  public static final String getMapBasic(String epsgCode) {
    // A plain table lookup, which also returns null when the resource could not be loaded.
    return (String)epsgLookup.get(epsgCode);
  }
    
  /**
   * Returns the EPSG code for a given MapBasic string.
   * @param mapBasicStr used to look up the EPSG code.
   * @return The EPSG code for <code>mapBasicStr</code> or null if
   * that CoordSys does not have an EPSG code.
   */
  public static final String getEpsg(String mapBasicStr) {
    return (String)epsgLookup.get(mapBasicStr);
  }

  /**
   * Returns the EPSG code for a given CoordSys.
   * @param coordSys The coordinate system to get the EPSG code for.
   * @return The EPSG code of <code>coordSys</code> or null if that 
   * CoordSys does not have an EPSG code.
   */
  public static final String getEpsg(CoordSys coordSys) {
    // Finds a match only when toMapBasicString2 yields exactly the text stored from the resource
    // file.
    return getEpsg(coordSys.toMapBasicString2());
  }

  /**
   * Converts a CoordSys to a string that can be read by CoordSys.createFromPRJ()
   */
  public static final String getMapInfoString(CoordSys coordSys) {
    // Returns the same text that createMapInfoIdentifier writes as its code.
    return coordSys.toMapBasicString2();
  }

  /**
   * Creates a CoordSys from a given String that is in the format
   * returned by {@link #getMapInfoString(CoordSys)}.
   * @param mapInfoString the string to parse
   * @return A CoordSys, or null if the given String does not represent a valid
   * CoordSys.
   */
  public static final CoordSys createFromMapInfoString(String mapInfoString) {
    // Any exception thrown while parsing yields null instead.
    CoordSys coordSys = null;
    try {
      coordSys = CoordSys.createFromPRJ(mapInfoString);
    } catch (Exception e) {
      coordSys = null;
    }
    return coordSys;
  }
  
  /**
   * Construct an SRS name for the given CoordSys.
   * @param cs The CoordSys to get the SRS name for.
   * @return The SRS name for the given CoordSys.
   */
  public static final String constructSrsName(CoordSys cs) {
    // EPSG wins when the MapBasic string is in the table; for example, a code "1234" gives
    // "epsg:1234". Otherwise the MapBasic string follows the mapinfo:mapbasic: prefix. These two
    // prefixes are the ones createCoordSys(String) recognises.
    String id = getEpsg(cs);
    String res;
    if (id != null) {
      res = EPSG_PREFIX + id;
    } else {
      res = MAPINFO_MAPBASIC_PREFIX + cs.toMapBasicString2();
    }
    return res;
  }

  
  /**
   * Creates a CoordSys from a given SRS name.
   * @param srsName the SRS name of the CoordSys to create from.  The SRS name
   * must be in the form "epsg:(num)" or "EPSG:(num)", where (num) is the EPSG number, or
   * "mapinfo:mapbasic:(mapbasicstring)", where (mapbasicstring) is in the 
   * CoordSys.createFromPRJ() format.
   * @return the CoordSys from the given SRS name
   * @throws UnsupportedOperationException thrown when the given SRS name's CoordSys 
   * is not supported or the SRS name format is invalid.
   */
  public static final CoordSys createCoordSys(String srsName) {
    // Every failure, whether a null name, an unknown prefix, a null factory result or a parse
    // error, becomes UnsupportedOperationException with the same message.
    CoordSys cs;
    
    try {
    // With ignoreCase set to true, regionMatches accepts epsg:, EPSG: or any mix of case, and the
    // whole name, prefix included, goes to the factory.
    if (srsName.regionMatches(true, 0, EPSG_PREFIX, 0, EPSG_PREFIX.length())) {
      // The codes CoordSysFactory knows, then those of the projection file. An unknown code gives
      // null, and that failure surfaces as UnsupportedOperationException.
      cs = CoordSysFactory.createCoordSys(srsName);
      if (cs == null) {
        throw new Exception();
      }
    }
    else if (srsName.startsWith(MAPINFO_MAPBASIC_PREFIX)) {
      // Takes everything after the last colon, so mapinfo:mapbasic:S yields S when S itself
      // contains no colon. Unlike the EPSG prefix, this prefix is case-sensitive.
      cs = CoordSys.createFromPRJ(srsName.substring(srsName.lastIndexOf(COLON) + 1));
    }
    else {
      throw new Exception(); // unknown prefix, reported as unsupported below
    }
    return cs;
    }   
    catch (Exception e) {
        throw new UnsupportedOperationException(UNSUPPORTED_PROJECTION_MESSAGE);
    }
  }

  /**
   * Reads text containing map_basic, affine_transform, quadrant and precision tags by plain string
   * search, not as XML, and builds a CoordSys with that transform, quadrant and precision. Each
   * open and close tag must be present, with the open tag first. A missing tag leads to an
   * exception from substring or parsing, and any exception makes the method return null.
   */
  public static CoordSys createCSFrom30XML(String result) {
    CoordSys cs;
    
    try {
      // Only the first occurrence of each tag is used.
      String mapBasic = result.substring(result.indexOf(MAP_BASIC_OPEN) + MAP_BASIC_OPEN.length(), 
          result.indexOf(MAP_BASIC_CLOSE));
    
      int charIndex = mapBasic.indexOf("&quot;");
      while (charIndex != -1) {
        // Each "&quot;" is six characters long, so it is replaced by a double quote and scanning
        // resumes from the start of the shortened string.
        mapBasic = mapBasic.substring(0, charIndex) + "\"" + mapBasic.substring(charIndex + 6);
        charIndex = mapBasic.indexOf("&quot;");
      }
      
      // Expects six comma-separated numbers, such as 1,0,0,0,1,0. Each pass parses the text before
      // the next comma and drops it together with the comma; the sixth pass parses what remains.
      String affineString = result.substring(result.indexOf(AFFINE_TRANSFORM_OPEN) + 
          AFFINE_TRANSFORM_OPEN.length(), 
          result.indexOf(AFFINE_TRANSFORM_CLOSE));
      double[] affineTransformArray = new double[6];
      for (int i = 0; i < affineTransformArray.length; i++) {
        charIndex = affineString.indexOf(",");
        if (charIndex == -1) {
          affineTransformArray[i] = Double.parseDouble(affineString);
        }
        else {
          affineTransformArray[i] = Double.parseDouble(
              affineString.substring(0, charIndex));
        }
        affineString = affineString.substring(charIndex + 1);
      }
      
      // Quadrant must be an integer and precision a double; both go straight to the CoordSys
      // constructor.
      String quadrantString = result.substring(result.indexOf(QUADRANT_OPEN) + 
          QUADRANT_OPEN.length(), result.indexOf(QUADRANT_CLOSE));
      String precisionString = result.substring(
          result.indexOf(PRECISION_OPEN) + PRECISION_OPEN.length(), 
          result.indexOf(PRECISION_CLOSE));
    
      // The MapBasic text goes through createFromMapBasic here, not the createFromPRJ used by the
      // other readers.
      cs = new CoordSys(CoordSys.createFromMapBasic(mapBasic), 
          new AffineTransform(affineTransformArray), 
          Integer.parseInt(quadrantString), Double.parseDouble(precisionString));
    }  
    catch (Exception e) {
      cs = null;
    }
    return cs;
  }
}
