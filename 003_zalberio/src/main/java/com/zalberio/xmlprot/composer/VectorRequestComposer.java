package com.zalberio.xmlprot.composer;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.util.msf.MsfVersion;
import com.zalberio.xmlprot.csys.CoordSysXMLCreator;

import org.jdom.DocType;
import org.jdom.Element;

/**
 * A composer for MapVectorRequest documents. Composes a document from multiple input fields.
 */
public class VectorRequestComposer extends JDOMComposer {

	/**
	 * The DocType is built once per class load and shared by all instances. getDocType hands out
	 * clones so that callers never alter this shared instance.
	 */
	private static final DocType docType;
	static {
	   DocType dt = null;
	   dt = new DocType(Tags.MAP_VECTOR_REQUEST, Tags.MI_XML_Protocol_MapVectorRequest_4_0_DTD);
	   docType = dt;
	}

	// ---------------
	// Data Sources
	// ---------------

	private Element queryElement = null;

	private Element geometryElement = null;

	private Element themeElement = null;

	private Element spareElement = null;

	private Element styleElement = null;

	private TableDescHelper tableDescHelper = null;

	private String[] columnNames = null;

	private CoordSys coordSys = null;

	private QueryParams queryParams = null;

	/**
	 * Constructor - create.
	 *
	 * @param query the query object (ClientQuery or NamedQuery)
	 * @param geometry the geometry element
	 * @param theme the theme object (RangedTheme, IndividualValueTheme, SelectionTheme or OverrideTheme)
	 * @param style the attribute style object
	 * @param tableDesc the table description
	 * @param attrNames the names of the columns in the table
	 * @param coordinateSystem the coordinate system
	 * @param queryParams the parameters which specify what kind of data to return
	 */
	public VectorRequestComposer(Element query, Element geometry, Element theme, Element style, TableDescHelper tableDesc,
	    String[] attrNames, CoordSys coordinateSystem, QueryParams queryParams) {


		// Initialize class variables
		queryElement = query;
		geometryElement = geometry;
		themeElement = theme;
		styleElement = style;
		tableDescHelper = tableDesc;
		columnNames = attrNames;
		coordSys = coordinateSystem;
		this.queryParams = queryParams;

	}

	/**
	 * Build the document
	 */
	public Element build() throws Exception
	{
		// The final shape is RequestEnvelope > MapVectorRequest > (MapCoordSys,
		// MapVectorRequestLayer, MapVectorResponseConstraints). The order of the addContent calls
		// sets the order of children in the output.
		final Element mapVectorRequestElement = new Element(Tags.MAP_VECTOR_REQUEST);

		// Add coordinate system element
		Element mapCoordSysElement = new Element(Tags.MAP_COORD_SYS);
		// The coordinate system is converted here with no null check, so coordSys must be set
		// before build is called.
		mapCoordSysElement.addContent(CoordSysXMLCreator.createXML(coordSys));

		mapVectorRequestElement.addContent(mapCoordSysElement);

		// Add the mapVectorRequestLayerElement
		final Element mapVectorRequestLayerElement = new Element(Tags.MAP_VECTOR_REQUEST_LAYER);

		// queryElement must not be null, because getName is called on it. Only ClientQuery takes
		// the short path: query, geometry and an optional style, with no theme, RequiredColumns,
		// feature style or text labels.
		if (queryElement.getName().equals(Tags.CLIENT_QUERY))
		{
			mapVectorRequestLayerElement.addContent(queryElement);
			mapVectorRequestLayerElement.addContent(geometryElement);

			// style
			if (!(styleElement == null))
			{
				mapVectorRequestLayerElement
				    .addContent(styleElement);
			}
		}
		else
		{
			mapVectorRequestLayerElement.addContent(queryElement);

			// theme
			if (!(themeElement == null))
			{
				mapVectorRequestLayerElement.addContent(themeElement);
			}

			// required columns
			Element requiredColumnsElement = buildRequiredColumns(
			    columnNames, queryParams);

			// buildRequiredColumns as shown always returns an element, so it is added in every
			// non-client case.
			if (requiredColumnsElement != null) {
				mapVectorRequestLayerElement.addContent(requiredColumnsElement);
			}
			mapVectorRequestLayerElement.addContent(geometryElement);

			// With rendition on, buildFeatureStyle reuses styleElement if it was supplied, and
			// otherwise builds a column-based FeatureStyle from the table description.
			if ( queryParams.getRendition() ) {
			      mapVectorRequestLayerElement.addContent(buildFeatureStyle());
			}
			if ( queryParams.getLabelRendition() ) {
			      mapVectorRequestLayerElement.addContent(buildTextLabels());
			}
		}

		mapVectorRequestElement.addContent(mapVectorRequestLayerElement);

        // The response constraints are always present; they fix the data format version to
        // MsfVersion's current version and the compression to "discover".
        mapVectorRequestElement.addContent(buildResponseConstraints());

        final Element requestEnvelopeElement = new Element(Tags.REQUEST_ENVELOPE);
        requestEnvelopeElement.addContent(mapVectorRequestElement);
		return requestEnvelopeElement;
	}

    /**
     * Return a deep clone of the docType needed for this composer..
     *
     * @return the DTD object
     */
	public DocType getDocType() {
		// A clone is returned so callers can attach this DocType to their own document without
		// changing the shared static instance.
		return (DocType) (VectorRequestComposer.docType.clone());
	}

	/**
	  * Build the RequiredColumns element.
	  *
	  * @param columnNames  the attributes of the columns in the table
	  * @param queryParams  The query parameters indicating attributes that are needed
	  * @return A jdom Element
	  */
	 protected Element buildRequiredColumns(String[] columnNames, QueryParams queryParams) throws Exception {

	  Element requiredColumns = new Element(Tags.REQUIRED_COLUMNS);

	  // Each boolean flag in queryParams maps to an attribute set to "true". A false flag adds no
	  // attribute rather than "false".
	  if (queryParams.getGeometry()) {
	    requiredColumns.addAttribute(Tags.FEATURE_GEOMETRY, Tags.TRUE);
	   }

	  if ( queryParams.getRendition() ) {
	    requiredColumns.addAttribute(Tags.FEATURE_STYLE,  Tags.TRUE);
	  }

	  if (queryParams.getPrimaryKey()) {
	    // A non-null key array adds one AttName per key column; an empty array adds none and does
	    // not fall back to the dummy column.
	    if (tableDescHelper.getPrimaryKeyColumns() != null) {

	      String[] primaryKeyColumnNames  =
	           tableDescHelper.getPrimaryKeyColumns();

	      int noOfPrimaryKeyColumns = primaryKeyColumnNames.length;

	      for (int i = 0; i < noOfPrimaryKeyColumns; i++) {
	        requiredColumns.addContent((new Element (Tags.ATT_NAME)).addContent(primaryKeyColumnNames[i]));
	      }

	    } else {
	        // If the Table desc doesn't indicate a primary key is present, fake
	        // one by using the dummy primary key column.
	        requiredColumns.addContent((new Element (Tags.ATT_NAME)).addContent(Tags.DUMMY_PRIM_KEY_COL_NAME));
	    }
	  }

	  if (queryParams.getLabelPoint()) {
	    requiredColumns.addAttribute(Tags.LABEL_GEOMETRY, Tags.TRUE);
	  }

	  if (queryParams.getRaster()) {
		requiredColumns.addAttribute(Tags.RASTER, Tags.TRUE);
	  }

	  if (queryParams.getLabelRendition()) {
	    requiredColumns.addAttribute(Tags.LABEL_STYLE,  Tags.TRUE);
	  }

	  // Caller-listed columns are added after any primary key names. A null or empty array adds
	  // nothing, and duplicates are not removed.
	  if (columnNames != null && columnNames.length > 0)
	  {
		    for (int i = 0; i < columnNames.length; i++) {
		      requiredColumns.addContent(MapCommonElements.createAttName(columnNames[i]));
		 }
	  }


	  return requiredColumns;
	}

	private Element buildResponseConstraints() {
		Element response = new Element(Tags.MAP_VECTOR_RESPONSE_CONSTRAINTS);
		response.addContent(buildDataFormat());
		return response;
	}

	private Element buildDataFormat() {

	  Element dataFormat = new Element(Tags.VECTOR_DATA_FORMAT);

	  // The version is written as the decimal string of the current MsfVersion value.
	  dataFormat.addAttribute(Tags.VERSION,  String.valueOf(MsfVersion.getCurrentVersion()));

	  dataFormat.addAttribute(Tags.COMPRESSION, Tags.DISCOVER);
	  return dataFormat;

	}

	/**
     * Buid the FEATURE_STYLE element.
     * @return the new feature_style element.
     * @throws Exception if the data type is not supported.
     */
    private Element buildFeatureStyle() throws Exception {
      // When a caller supplies a style element, it wins over the column lookup; the style column
      // is derived only when none is supplied.
      Element featureStyle = styleElement;
      if (featureStyle == null) {
        featureStyle = new Element(Tags.FEATURE_STYLE);
        Element AttCol = MapCommonElements.createFeatureStyleColumn(tableDescHelper);
        featureStyle.addContent(AttCol);
      }
      return featureStyle;
    }

	/**
	 * Build the TEXT_LABELS element
	 *
	 * @return the new label style element for this table
	 */
	private Element buildTextLabels() throws Exception {
	  Element textLabels = new Element(Tags.TEXT_LABELS);
	  Element LabelStyleColumn =
	               MapCommonElements.createLabelStyleColumn(tableDescHelper);
	  textLabels.addContent(LabelStyleColumn);
	  return textLabels;
	}

	/**
	 * This returns null unless the label rendition type is mapxtreme or mapbasic. When it returns
	 * an element, the Action attribute is always "use", because the discover default survives only
	 * on the null path.
	 */
	public final Element createLabelStyleColumn() throws Exception {

	  String labelColumn = tableDescHelper.getLabelRenditionColumn();
	  RenditionType labelColumnType = tableDescHelper.getLabelRenditionColumnType();

      Element result = null;
      String value = Tags.DISCOVER;

      if (labelColumnType != RenditionType.none) {
        if (labelColumnType == RenditionType.mapxtreme ||
              labelColumnType == RenditionType.mapbasic) {
          value=Tags.USE;
          result = MapCommonElements.createStyleColumn(labelColumn,
                  labelColumnType);
        }
      }

      if (result != null)
      {
	    Element LabelStyleColumn = new Element(Tags.LABEL_STYLE_COLUMN);
	    // The literal "Action" equals Tags.ACTION and Tags.LABEL_BASE_ACTION.
	    LabelStyleColumn.addAttribute("Action", value);
	    LabelStyleColumn.addContent(result);
        result = LabelStyleColumn;
      }
      return result;
    }
}
