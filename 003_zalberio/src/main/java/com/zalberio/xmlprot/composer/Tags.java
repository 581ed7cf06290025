/*
 * Holds, as interface constants, the exact strings that composers put into MI_XML protocol
 * documents: element names, attribute names, fixed attribute values, protocol identifiers and DTD
 * file names. Every field is implicitly public, static and final, so callers read them by
 * qualified name, such as Tags.MAP_VECTOR_REQUEST in VectorRequestComposer, and never through an
 * instance. The section headings group strings by their usual role, but the composer uses some of
 * them in more than one role, so a string's section does not limit where it may appear. XML names
 * are case-sensitive, so changing a value's spelling or case changes the documents produced.
 */
package com.zalberio.xmlprot.composer;

/**
 * An interface for containing constant strings representing the XML tokens used in the compositers and parsers.
 */
public interface Tags {
    // -------------------------------------------------------------------------
    // ELEMENT NAMES
    // -------------------------------------------------------------------------

    final String GEO_COLUMN_NAME = "GeoColumnName";

    final String LABEL_TEXT_INFO = "LabelTextInfo";

    final String AFFINE_TRANSFORM = "AffineTransform";

    final String ALIGNMENT = "Alignment";

    final String ALLOW_DUPLICATION = "AllowDuplication";

    final String ALLOW_OVERLAP = "AllowOverlap";

    final String ANN_ENCODING = "AnnEncoding";

    final String ANN_FEATURE = "AnnFeature";

    final String ANN_FEATURE_SET = "AnnFeatureSet";

    final String ANN_FEATURE_STYLE = "AnnFeatureStyle";

    final String ANN_LABEL_STYLE = "AnnLabelStyle";

    final String ANN_LAYER = "AnnLayer";

    final String APPLICATION_DATA = "ApplicationData";

    /**
     * Several operations follow a request, response and fault-response naming pattern here, as
     * server capabilities and table info do below; VectorRequestComposer builds a MapVectorRequest
     * from the vector request, layer, response constraints and envelope names further down.
     */
    final String ATTRIBUTE_STATISTICS_REQUEST = "AttributeStatisticsRequest";

    final String ATTRIBUTE_STATISTICS_FAULT_RESPONSE = "AttributeStatisticsFaultResponse";

    final String ATTRIBUTE_STATISTICS_RESPONSE = "AttributeStatisticsResponse";

    final String ATT_CONDITION = "AttCondition";

    final String ATT_CONDITION_SET = "AttConditionSet";

    final String ATT_COUNT = "AttCount";

    final String ATT_HISTOGRAM = "AttHistogram";

    final String ATT_MAX_VALUE = "AttMaxValue";

    final String ATT_MEAN_VALUE = "AttMeanValue";

    final String ATT_MIN_VALUE = "AttMinValue";

    /**
     * buildRequiredColumns adds primary key names as AttName elements directly, while requested
     * column names go through MapCommonElements.createAttName; with key ["ID"] and columns
     * ["Name", "Pop"], RequiredColumns gets AttName ID first, then the two created elements.
     */
    final String ATT_NAME = "AttName";

    final String ATT_NAME_TUPLE = "AttNameTuple";

    final String ATT_NAME_TYPED = "AttNameTyped";

    final String ATT_NAME_TYPED_TUPLE = "AttNameTypedTuple";

    final String ATT_OPERATOR = "AttOperator";

    final String ATT_OPERATOR_TUPLE = "AttOperatorTuple";

    final String ATT_STANDARD_DEVIATION = "AttStandardDeviation";

    final String ATT_STATISTICS = "AttStatistics";

    final String ATT_TUPLE_CONDITION = "AttTupleCondition";

    final String ATT_VALUE = "AttValue";

    final String ATT_VALUE_LABEL_PROPERTIES = "AttValueLabelProperties";

    final String ATT_VALUE_LABEL_PROPERTIES_SET = "AttValueLabelPropertiesSet";

    final String ATT_VALUE_LIST = "AttValueList";

    final String ATT_VALUE_LIST_SET = "AttValueListSet";

    final String ATT_VALUE_SET = "AttValueSet";

    final String ATT_VALUE_STYLE = "AttValueStyle";

    final String ATT_VALUE_STYLE_SET = "AttValueStyleSet";

    final String ATT_VALUE_TUPLE = "AttValueTuple";

    final String ATT_VALUE_TUPLE_SET = "AttValueTupleSet";

    final String BACKGROUND_COLOR = "BackgroundColor";

    final String BAR = "Bar";

    final String BAR_ATT_COUNT = "BarAttCount";

    final String BAR_DATA_RANGE = "BarDataRange";

    final String BAR_LIST = "BarList";

    final String BAR_UPPER_BOUND = "BarUpperBound";

    final String BASE_FEATURE_STYLE = "BaseFeatureStyle";

    final String BASE_LABEL_PROPERTIES = "BaseLabelProperties";

    /**
     * VectorRequestComposer.build compares the query element's name with this string; a match adds
     * query, geometry and optional style, while any other name, such as a NamedQuery, takes the
     * branch that adds theme, RequiredColumns, geometry and optional feature style and text
     * labels.
     */
    final String CLIENT_QUERY = "ClientQuery";

    final String COMMON_STYLE = "CommonStyle";

    /**
     * Used as an attribute name rather than an element: buildDataFormat sets Compression on the
     * DataFormat element to the DISCOVER value.
     */
    final String COMPRESSION = "Compression";

    final String CONNECTION = "Connection";

    final String COORD = "Coord";

    final String COORD_SYS = "CoordSys";

    final String COORDINATE_REFERENCE_SYSTEM = "CoordinateReferenceSystem";

    final String DATA_PROVIDER_HELPER_CLASS = "DataProviderHelperClass";

    final String DATA_PROVIDER_PROTOCOL = "DataProviderProtocol";

    final String DISPLAY_COORD_SYS = "DisplayCoordSys";

    final String DO_PRIORITY_OVERRIDE = "DoPriorityOverride";

    final String FAULT_CODE = "FaultCode";

    final String FAULT_MESSAGE = "FaultMessage";

    final String FAULT_RESPONSE = "FaultResponse";

    final String FAULT_RESPONSE_FORMAT = "FaultResponseFormat";

    final String FEATURE_GEO_COLUMN = "FeatureGeoColumn";

    /**
     * Besides naming an element, this string is set as a RequiredColumns attribute with value
     * "true" when the query parameters ask for geometry.
     */
    final String FEATURE_GEOMETRY = "FeatureGeometry";

    /**
     * Serves two roles in VectorRequestComposer: a RequiredColumns attribute set to "true" when
     * rendition is requested, and the name of the element buildFeatureStyle creates when no style
     * element was supplied to the constructor.
     */
    final String FEATURE_STYLE = "FeatureStyle";

    final String FEATURE_STYLE_COLUMN = "FeatureStyleColumn";

    final String FEATURE_THEME_LIST = "FeatureThemeList";

    final String FORCE_LABEL_HORIZONTAL = "ForceLabelHorizontal";

    final String FORMAT_STRING = "FormatString";

    final String GEO_COLUMN = "GeoColumn";

    final String GEO_CONDITION = "GeoCondition";

    final String GEO_CONDITION_SET = "GeoConditionSet";

    final String GEO_OPERAND = "GeoOperand";

    final String GEOMETRY_LIST = "GeometryList";

    final String GEOMETRY_SET = "GeometrySet";

    final String HAS_RASTER = "HasRaster";

    /**
     * Holds the same value as MI_XMLProtocolVersion in the attribute section, so either constant
     * matches the same name.
     */
    final String MI_XML_PROTOCOL_RESPONSE = "MI_XMLProtocolResponse";

    final String MI_XML_PROTOCOL_VERSION = "MI_XMLProtocolVersion";

    final String HORIZONTAL_ALIGNMENT = "HorizontalAlignment";

    final String HORIZONTAL_OFFSET = "HorizontalOffset";

    final String IMAGE_CONDITIONS = "ImageConditions";

    final String IMAGE_COORD_SYS = "ImageCoordSys";

    final String IMAGE_FORMAT = "ImageFormat";

    final String IMAGE_HEIGHT = "ImageHeight";

    final String IMAGE_SIZE = "ImageSize";

    final String IMAGE_WIDTH = "ImageWidth";

    final String INDIVIDUAL_VALUE_LABEL_THEME = "IndividualValueLabelTheme";

    final String INDIVIDUAL_VALUE_THEME = "IndividualValueTheme";

    final String INTRA_GROUP_PRIORITY = "IntraGroupPriority";

    final String IS_ENABLED = "IsEnabled";

    final String IS_SELECTABLE = "IsSelectable";

    final String IS_VISIBLE = "IsVisible";

    final String IS_ZOOM_AWARE = "IsZoomAware";

    final String KEY_COLUMNS = "KeyColumns";

    /**
     * Its value equals ACTION below; createLabelStyleColumn writes the literal "Action" rather
     * than either constant, so changing this string would not change that attribute.
     */
    final String LABEL_BASE_ACTION = "Action";

    final String LABEL_CONSTRAINTS = "LabelConstraints";

    /**
     * Set as a "true"-valued RequiredColumns attribute only when the query parameters request the
     * label point.
     */
    final String LABEL_GEOMETRY = "LabelGeometry";

    final String LABEL_INDIVIDUAL_VALUE_THEME = "LabelIndividualValueTheme";

    final String LABEL_PROPERTIES = "LabelProperties";

    final String LABEL_RANGE_BIN = "LabelRangeBin";

    final String LABEL_RANGE_BIN_SET = "LabelRangeBinSet";

    /**
     * Set as a "true"-valued RequiredColumns attribute when label rendition is requested; build
     * then also appends a TextLabels element holding the label style column from
     * MapCommonElements.
     */
    final String LABEL_STYLE = "LabelStyle";

    /**
     * createLabelStyleColumn wraps a style column in this element only when the label rendition
     * column type is mapxtreme or mapbasic; for any other type, none included, it returns null.
     */
    final String LABEL_STYLE_COLUMN = "LabelStyleColumn";

    final String LABEL_THEME_LIST = "LabelThemeList";

    final String LABEL_TOKEN = "LabelToken";

    final String LABEL_TOKEN_LIST = "LabelTokenList";

    final String LABEL_VISIBILITY = "LabelVisibility";

    final String LAYER_CONDITIONS = "LayerConditions";

    final String LAYER_VISIBILITY = "LayerVisibility";

    final String LAYER_XML_HANDLERS = "LayerXMLHandlers";
    
    final String LAYER_XML_HANDLER_MAPPING = "LayerXMLHandlerMapping";
    
    final String LAYER_XML_HANDLER_CLASS = "LayerXMLHandlerClass";    
    
    final String LEVEL = "Level";

    final String LINE_STRING = "LineString";

    final String LINE_STYLE = "LineStyle";

    final String LINEAR_UNIT = "LinearUnit";

    /**
     * Differs from MAPBASIC only in case ("MapBasic" versus "mapbasic"), so the two are not
     * interchangeable when matching names.
     */
    final String MAP_BASIC = "MapBasic";

    final String MAP_BOUNDS = "MapBounds";

    final String MAP_CONDITIONS = "MapConditions";

    /**
     * build wraps the XML that CoordSysXMLCreator produces for the composer's coordinate system in
     * this element and places it first inside MapVectorRequest.
     */
    final String MAP_COORD_SYS = "MapCoordSys";

    final String MAP_DEFINITION = "MapDefinition";

    final String MAP_DEFINITION_LAYER = "MapDefinitionLayer";

    final String MAP_DEFINITION_LAYER_LIST = "MapDefinitionLayerList";

    final String MAP_IMAGE_CONDITIONS = "MapImageConditions";

    final String MAP_IMAGE_FAULT_RESPONSE = "MapImageFaultResponse";

    final String MAP_IMAGE_REQUEST = "MapImageRequest";

    final String MAP_IMAGE_REQUEST_LAYER = "MapImageRequestLayer";

    final String MAP_IMAGE_REQUEST_LAYER_LIST = "MapImageRequestLayerList";

    final String MAP_IMAGE_RESPONSE_CONSTRAINTS = "MapImageResponseConstraints";

    final String MAP_LAYER = "MapLayer";

    final String MAP_LAYER_LIST = "MapLayerList";

    final String MAP_METADATA_REQUEST = "MapMetadataRequest";

    final String MAP_UNITS = "MapUnits";

    final String MAP_VECTOR_FAULT_RESPONSE = "MapVectorFaultResponse";

    /**
     * Names both the element build creates and the root element given to VectorRequestComposer's
     * DocType, which pairs it with the MapVectorRequest DTD file name below.
     */
    final String MAP_VECTOR_REQUEST = "MapVectorRequest";

    /**
     * build creates one element of this name per request, holding the query and geometry and, in
     * an order that depends on the query kind, style, theme, required columns, feature style or
     * text labels.
     */
    final String MAP_VECTOR_REQUEST_LAYER = "MapVectorRequestLayer";

    final String MAP_VECTOR_RESPONSE = "MapVectorResponse";

    /**
     * Holds a single DataFormat element and is appended after the layer element.
     */
    final String MAP_VECTOR_RESPONSE_CONSTRAINTS = "MapVectorResponseConstraints";

    final String MAX_ZOOM = "MaxZoom";

    final String MIN_ZOOM = "MinZoom";

    final String MULTILINE = "MultiLine";

    final String NAMED_MAP = "NamedMap";

    final String NAMED_MAP_LAYER = "NamedMapLayer";

    final String NAMED_QUERY = "NamedQuery";

    final String NAMED_STYLE = "NamedStyle";

    final String NAMED_TEXT_LABEL_STYLE = "NamedTextLabelStyle";

    final String NAMED_THEME = "NamedTheme";

    final String NUMBER_OF_COLORS = "NumberOfColors";

    final String NUMERIC_COORD_SYS = "NumericCoordSys";

    final String OFFSET = "Offset";

    final String OPERATOR = "Operator";

    final String OVERRIDE_LABEL_THEME = "OverrideLabelTheme";

    final String OVERRIDE_THEME = "OverrideTheme";

    final String PASSWORD = "Password";

    final String PATH = "Path";

    final String PIXEL_SPACING_UNIT = "PixelSpacingUnit";

    /**
     * Like RENDITION and SRS_NAME below, the value starts with a lower-case letter, unlike most
     * element names here; code that matches it must use this exact spelling.
     */
    final String PIXEL_SPACINGS_PER_UNIT = "pixelSpacingsPerUnit";
    
    final String POINT = "Point";

    final String POINT_STYLE = "PointStyle";

    final String PRECISION = "Precision";

    final String PRIORITY = "Priority";

    final String PROPERTY = "Property";

    final String PROPERTY_SET = "PropertySet";

    final String PROVIDER_URL = "ProviderURL";

    final String QUADRANT = "Quadrant";

    final String QUERY = "Query";

    final String QUERY_BUILDER = "QueryBuilder";

    final String QUERY_BUILDER_CLASS = "QueryBuilderClass";
    
    final String QUERY_BUILDER_XML_HANDLER_KEY = "QueryBuilderXMLHandlerKey";
    
    final String QUERY_BUILDER_XML_HANDLERS = "QueryBuilderXMLHandlers";
    
    final String QUERY_BUILDER_XML_HANDLER_MAPPING = "QueryBuilderXMLHandlerMapping";
    
    final String QUERY_BUILDER_XML_HANDLER_CLASS = "QueryBuilderXMLHandlerClass";

    final String QUERY_CONDITIONS = "QueryConditions";

    final String QUERY_DESCRIPTION = "QueryDescription";

    final String QUERY_GEOMETRY = "QueryGeometry";

    final String RANGE_BIN = "RangeBin";

    final String RANGE_BIN_SET = "RangeBinSet";

    final String RANGED_LABEL_THEME = "RangedLabelTheme";

    final String RANGED_THEME = "RangedTheme";

    /**
     * Set as a "true"-valued RequiredColumns attribute when the query parameters request raster
     * data.
     */
    final String RASTER = "Raster";

    final String REGION_STYLE = "RegionStyle";

    final String RENDITION = "rendition";

    /**
     * build wraps the finished MapVectorRequest in this element and returns the envelope, so
     * callers receive it as the top element, not the request.
     */
    final String REQUEST_ENVELOPE = "RequestEnvelope";

    /**
     * buildRequiredColumns returns a new element of this name in every case, possibly with no
     * attributes and no children when nothing is requested.
     */
    final String REQUIRED_COLUMNS = "RequiredColumns";

    final String RESOURCE_ID = "ResourceID";

    final String RESOURCE_NAME = "ResourceName";

    final String RESOURCE_PATH = "ResourcePath";

    final String RESPONSE_CONSTRAINTS = "ResponseConstraints";

    final String RESPONSE_ENVELOPE = "ResponseEnvelope";

    final String ROUTE_RESPONSE = "RouteResponse";

    final String SELECTION_LABEL_THEME = "SelectionLabelTheme";

    final String SELECTION_THEME = "SelectionTheme";

    final String SERVER_CAPABILITIES_REQUEST = "ServerCapabilitiesRequest";

    final String SERVER_CAPABILITIES_FAULT_RESPONSE = "ServerCapabilitiesFaultResponse";

    final String SERVER_CAPABILITIES_RESPONSE = "ServerCapabilitiesResponse";

    final String SERVER_QUERY = "ServerQuery";

    final String SRS_NAME = "srsName";

    final String STYLE = "Style";

    final String STYLE_COLUMN = "StyleColumn";

    final String TABLE = "Table";

    final String TABLE_INFO = "TableInfo";

    final String TABLE_INFO_REQUEST = "TableInfoRequest";

    final String TABLE_INFO_FAULT_RESPONSE = "TableInfoFaultResponse";

    final String TABLE_INFO_RESPONSE = "TableInfoResponse";

    final String TABLE_NAME = "TableName";

    final String TABLE_GEOMETRY = "TableGeometry";

    final String TEXT = "Text";

    /**
     * The constant names differ from their values: TEXT_EOL is "NewLineToken" and TEXT_TAB is
     * "TabToken", so search by value when tracing these elements.
     */
    final String TEXT_EOL = "NewLineToken";

    final String TEXT_TAB = "TabToken";

    final String TEXT_LABELS = "TextLabels";

    final String THEME_VISIBILITY = "ThemeVisibility";

    /**
     * The constant name differs from its value, which carries the MI_XMLProtocol prefix.
     */
    final String TRANSACTION_ID = "MI_XMLProtocolTransactionId";

    final String TRANSPARENCY = "Transparency";

    final String URL = "Url";

    final String USERNAME = "Username";

    /**
     * The constant is VECTOR_DATA_FORMAT but the element name is "DataFormat"; buildDataFormat
     * gives it a Version attribute from MsfVersion.getCurrentVersion() and a Compression
     * attribute.
     */
    final String VECTOR_DATA_FORMAT = "DataFormat";

    final String VECTOR_ENCODING = "VectorEncoding";

    final String VERSION = "Version";

    final String VERTICAL_ALIGNMENT = "VerticalAlignment";

    final String VERTICAL_OFFSET = "VerticalOffset";

    final String VISIBILITY_CONSTRAINTS = "VisibilityConstraints";

    final String XML_ENCODING = "XMLEncoding";

    final String XY_COLUMNS = "XYColumns";

    final String X_COLUMN = "XColumn";

    final String Y_COLUMN = "YColumn";

    final String ZOOM_CONSTRAINTS = "ZoomConstraints";

    final String ZOOM_HEIGHT = "ZoomHeight";

    final String ZOOM_LEVEL = "ZoomLevel";

    // -------------------------------------------------------------------------
    // ATTRIBUTE NAMES
    // -------------------------------------------------------------------------

    final String TYPE = "Type";

    final String FORMAT = "Format";

    final String GET_XML_ENCODING = "GetXMLEncoding";

    final String IS_NULL = "IsNull";

    final String NAME = "Name";

    final String VALUE = "Value";

    final String OWNER = "Owner";

    final String USEQUOTES = "UseQuotes";

    final String ACTION = "Action";
    
    final String MI_XMLProtocolVersion = "MI_XMLProtocolVersion";
    
    // -------------------------------------------------------------------------
    // ELEMENT AND ATTRIBUTE VALUES
    // -------------------------------------------------------------------------

    final String ABSOLUTE = "absolute";

    final String BASE64 = "base64";

    final String BOOLEAN = "boolean";

    final String BYTE = "byte";

    final String COMPUTED = "computed";

    final String DATE = "date";

    final String DECIMAL = "decimal";

    final String DEFAULT = "default";

    /**
     * Used as the Compression value on DataFormat; createLabelStyleColumn also starts its Action
     * value from this string but replaces it with USE on the path that builds an element.
     */
    final String DISCOVER = "discover";

    final String DOUBLE = "double";

    final String FALSE = "false";

    final String FLOAT = "float";

    final String INDEX = "index";

    final String INSIDE = "inside";

    final String INT = "int";

    final String INTERSECT = "intersect";

    final String MAPBASIC = "mapbasic";

    final String MAPXTREME = "mapxtreme";

    final String MBR_INTERSECT = "mbr_intersect";

    /**
     * The constant names do not match their values, "compute" and "yes", so search by value when
     * tracing them.
     */
    final String MULTILINE_TEXT_COMPUTE_STRING = "compute";

    final String MULTILINE_TEXT_ON_STRING = "yes";

    final String NONE = "none";

    final String RELATIVE = "relative";

    final String SHAPE_ENCODING = "shape_encoding";

    final String SHORT = "short";

    final String SHOW_HILLSHADE = "show_hillshade";

    final String STATIC = "static";

    final String STRING = "string";

    /**
     * buildRequiredColumns gives this value to every flag it sets; a flag that was not requested
     * is left off entirely, not set to FALSE.
     */
    final String TRUE = "true";

    final String USE = "use";

    final String ZIP = "zip";

    // -------------------------------------------------------------------------
    // OTHER CONSTANTS
    // -------------------------------------------------------------------------

    final String MI_XML_Protocol_MapPersistence_4_0 = "MI_XML_Protocol_MapPersistence_4_0";

    final String MI_XML_Protocol_MapImageRequest_4_0 = "MI_XML_Protocol_MapImageRequest_4_0";

    final String MI_XML_Protocol_MapNamedResourceRequest_4_0 = "MI_XML_Protocol_MapNamedResourceRequest_4_0";

    final String MI_XML_Protocol_MapMetadataRequest_4_0 = "MI_XML_Protocol_MapMetadataRequest_4_0";

    final String MI_XML_Protocol_MapVectorRequest_4_0 = "MI_XML_Protocol_MapVectorRequest_4_0";

    final String MI_XML_PROTOCOL_MAP_SERVER_CAPABILITIES_REQUEST_4_0 = "MI_XML_Protocol_MapServerCapabilitiesRequest_4_0";

    /**
     * These suffix-free names hold exactly the same strings as the matching _4_0 constants above,
     * so either name yields identical output; persistence and server capabilities have no
     * suffix-free alias.
     */
    final String MI_XML_Protocol_MapImageRequest = "MI_XML_Protocol_MapImageRequest_4_0";



    final String MI_XML_Protocol_MapNamedResourceRequest = "MI_XML_Protocol_MapNamedResourceRequest_4_0";

    final String MI_XML_Protocol_MapMetadataRequest = "MI_XML_Protocol_MapMetadataRequest_4_0";

    final String MI_XML_Protocol_MapVectorRequest = "MI_XML_Protocol_MapVectorRequest_4_0";

    /**
     * Each DTD name is the matching protocol identifier plus ".dtd"; VectorRequestComposer uses
     * the MapVectorRequest one as its DocType system ID, and getDocType returns a clone so callers
     * cannot alter the shared static DocType.
     */
    final String MAP_PERSISTENCE_4_0_DTD = "MI_XML_Protocol_MapPersistence_4_0.dtd";

    final String MI_XML_PROTOCOL_MAPCOMMONELEMENTS_4_0_DTD = "MI_XML_Protocol_MapCommonElements_4_0.dtd";

    final String MI_XML_Protocol_MapImageRequest_4_0_DTD = "MI_XML_Protocol_MapImageRequest_4_0.dtd";

    final String MI_XML_Protocol_MapNamedResourceRequest_4_0_DTD = "MI_XML_Protocol_MapNamedResourceRequest_4_0.dtd";

    final String MI_XML_Protocol_MapMetadataRequest_4_0_DTD = "MI_XML_Protocol_MapMetadataRequest_4_0.dtd";

    final String MI_XML_Protocol_MapVectorRequest_4_0_DTD = "MI_XML_Protocol_MapVectorRequest_4_0.dtd";

    final String MI_XML_PROTOCOL_MAP_SERVER_CAPABILITIES_REQUEST_4_0_DTD = "MI_XML_Protocol_MapServerCapabilitiesRequest_4_0.dtd";

    /**
     * As with the identifiers, these suffix-free DTD names equal their _4_0 counterparts.
     */
    final String MI_XML_Protocol_MapImageRequest_DTD = "MI_XML_Protocol_MapImageRequest_4_0.dtd";

    final String MI_XML_Protocol_MapNamedResourceRequest_DTD = "MI_XML_Protocol_MapNamedResourceRequest_4_0.dtd";

    final String MI_XML_Protocol_MapMetadataRequest_DTD = "MI_XML_Protocol_MapMetadataRequest_4_0.dtd";

    final String MI_XML_Protocol_MapVectorRequest_DTD = "MI_XML_Protocol_MapVectorRequest_4_0.dtd";

    /**
     * When the primary key is requested and getPrimaryKeyColumns returns null,
     * buildRequiredColumns adds one AttName with this value in place of real key columns; a
     * non-null empty array adds no AttName at all.
     */
    final String DUMMY_PRIM_KEY_COL_NAME = "DISCOVER_PRIM_KEY_COL";
}
