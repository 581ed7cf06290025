package com.zalberio.mapj;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PassThroughQueryException;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.UpdateableDataProvider;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.annotation.AnnotationDataProvider;
import com.zalberio.dp.annotation.AnnotationDataProviderHelper;
import com.zalberio.dp.jdbc.DBTableDescHelper;
import com.zalberio.dp.jdbc.QueryBuilder;
import com.zalberio.dp.jdbc.SpatialQueryDef;
import com.zalberio.dp.jdbc.SpatialQueryMetaData;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.labeltheme.LabelTheme;
import com.zalberio.labeltheme.LabelThemeList;
import com.zalberio.theme.SelectionTheme;
import com.zalberio.theme.Theme;
import com.zalberio.theme.ThemeList;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.Unit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.IncompatibleFeatureException;
import com.zalberio.xmlprot.XMLUtils;
import com.zalberio.xmlprot.composer.LabelThemeReader;
import com.zalberio.xmlprot.composer.MapDefinitionXML;
import com.zalberio.xmlprot.composer.ThemeXmlReader;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

import org.jdom.Element;

/**
 *  A Layer links a DataProvider (through a DataProviderRef and a TableDescHelper) to a MapJ.
 *  Each Layer has a number of attributes that affect its presentation, such as
 *  visibility, zoom limits, selectability, label properties, theme lists and label theme lists.
 *  It also offers search and editing operations on the underlying table.
 *
 * @see com.zalberio.mapj.LabelProperties
 */

public class Layer implements Serializable, DataLayer {
	private static final LinearUnit meterUnit = LinearUnit.meter;
	private String name;
	private boolean visible = true;
	private boolean zoomLayer;
	private double zoomMax;
	private double zoomMin;
	private boolean autoLabel;
	private boolean selectable = false; // indicates if supports selection theme
	private ThemeList themeList;
	private LabelThemeList labelThemeList;
	private DataProviderRef dataProviderRef;
	private TableDescHelper tableDescHelper;

	private String resourceName;
	private String resourcePath;
	private String providerURL;
	private String originalElementString;
	private TableInfo tableInfo;
	private BaseLabelProperties labelProperties;
	private MapJ map;
	private Properties applicationProperties = null;
	protected Element themeElement = null;
	protected Element labelThemeElement = null;

	private transient DataProvider dataProvider;
  private transient QueryBuilder queryBuilder = null;
	static final private String PASS_THROUGH_QUERY_MESSAGE = "Layer QueryBuilder must be set in order to do qualified search on layer defined by a pass-through query.";

	Layer(
			MapJ map,
			DataProviderRef dataProviderRef,
			TableDescHelper tableDescHelper)
			throws Exception {

		// Zoom conversions and queries read the map, so a layer without one is refused at
		// construction.
		if (map == null) {
			throw new IllegalArgumentException();
		}

		this.map = map;

		this.labelProperties = new BaseLabelProperties();
		this.tableDescHelper = tableDescHelper;
		this.dataProviderRef = dataProviderRef;
	}

	/**
	 * Creates a copy of <code>layer</code> that belongs to the same map.
	 * A new Layer thus created has the same properties as <code>layer</code>.
	 * @param layer The layer to copy.
	 */
	protected Layer(Layer layer) throws Exception {
		this.visible = layer.visible;
		this.zoomLayer = layer.zoomLayer;
		this.zoomMin = layer.zoomMin;
		this.zoomMax = layer.zoomMax;
		this.autoLabel = layer.autoLabel;
		this.selectable = layer.selectable;
		this.queryBuilder = layer.queryBuilder;

		this.map = layer.map;

		// Theme lists are copied so that edits to the copy do not reach the source layer. The
		// provider, its reference and the helper are shared between the two layers.
		this.themeList = layer.themeList == null ? null : new ThemeList(layer.themeList);
		this.labelThemeList = layer.labelThemeList == null ? null : new LabelThemeList(layer.labelThemeList);
		this.themeElement = layer.themeElement;
		this.labelThemeElement = layer.labelThemeElement;

		this.dataProviderRef = layer.dataProviderRef;
		this.tableDescHelper = layer.tableDescHelper;
		this.dataProvider = layer.dataProvider;

		// Throws NullPointerException if the source layer has no name.
		this.name = new String(layer.name);
		this.labelProperties = new BaseLabelProperties(layer.getLabelProperties());
	}

	/**
	 * Creates a copy of <code>layer</code> for the specified <code>map</code>.
	 * A new Layer thus created has the same properties as <code>layer</code>.
	 * @param map The MapJ the newly copied layer belongs to
	 * @param layer The layer to copy.
	 * @param dpRef DataProviderRef for the new layer; if null, the one of <code>layer</code> is used
	 */
	protected Layer(MapJ map, Layer layer, DataProviderRef dpRef) throws Exception {
		this.visible = layer.visible;
		this.zoomLayer = layer.zoomLayer;
		this.zoomMin = layer.zoomMin;
		this.zoomMax = layer.zoomMax;
		this.autoLabel = layer.autoLabel;
		this.selectable = layer.selectable;
		this.queryBuilder = layer.queryBuilder;

		this.map = map;

		this.themeList =
			layer.themeList == null ? null : new ThemeList(layer.themeList);
		this.labelThemeList =
			layer.labelThemeList == null
				? null
				: new LabelThemeList(layer.labelThemeList);
		this.themeElement = layer.themeElement;
		this.labelThemeElement = layer.labelThemeElement;

    // A null dpRef keeps the source layer's reference.
    if (dpRef != null)
      this.dataProviderRef = dpRef;
    else
      this.dataProviderRef = layer.dataProviderRef;
    
		this.tableDescHelper = layer.tableDescHelper;
		this.dataProvider = layer.dataProvider;

		this.name = new String(layer.name);
		this.labelProperties = new BaseLabelProperties(layer.getLabelProperties());
	}

	/**
	 * Returns the MapJ this Layer is associated with.
	 * @return The MapJ object for this Layer
	 */
	protected MapJ getMap() {
		return map;
	}

	/**
	 *  Returns the name associated with this layer.
	 *
	 * @return    The name (alias) of the Layer
	 */
	public String getName() {
		return name;
	}

	/**
	 *  Returns the maximum zoom at which the Layer is displayed, in the map's distance units.
	 *
	 * @return    The LayerZoomMax value
	 */
	public double getZoomMax() {
		// Zoom limits are stored in meters and converted when read, so changing the map's distance
		// units never changes the stored extent. For example, a stored 1609.344 reads as 1 when
		// the map uses miles.
		return map.getDistanceUnits().convert(this.zoomMax, meterUnit);
	}

	/**
	 *  Returns the minimum zoom at which the Layer is displayed, in the map's distance units.
	 *
	 * @return    The LayerZoomMin value
	 */
	public double getZoomMin() {
		return map.getDistanceUnits().convert(this.zoomMin, meterUnit);
	}

	public LinearUnit getZoomDistanceUnits() {
		return map.getDistanceUnits();
	}

	/**
	 *  Indicates whether this Layer is visible or not.
	 *
	 * @return    whether the layer is visible or not
	 */
	public boolean isVisible() {

		return visible;
	}

	/**
	 *  Returns a boolean value indicating whether the zoom control is used (true) or not (false).
	 *
	 * @return    The zoomLayer value
	 */
	public boolean isZoomLayer() {

		return zoomLayer;
	}

	/**
	 *  Sets the layer name (alias).
	 *
	 * @param  name  the name (alias) of the Layer
	 */
	public void setName(String name) {

		this.name = name;
	}

	/**
	 *  Sets whether this Layer is visible or not.
	 *
	 * @param  m_visible  the visible flag for the Layer
	 */
	public void setVisible(boolean m_visible) {

		this.visible = m_visible;
	}

	/**
	 *  Indicates whether this Layer is selectable or not.
	 *
	 * @return    whether the layer is selectable or not
	 */
	public boolean isSelectable() {

		return selectable;
	}

	/**
	 *  Sets whether this Layer is selectable or not.
	 *
	 * @param  m_selectable  the selectable flag for the Layer
	 */
	public void setSelectable(boolean m_selectable) {

		this.selectable = m_selectable;
	}

	/**
	 *  Sets whether the zoom limits of this Layer are used.
	 *
	 * @param  m_zoomLayer  the zoomLayer flag for the Layer
	 */
	public void setZoomLayer(boolean m_zoomLayer) {

		this.zoomLayer = m_zoomLayer;
	}

	/**
	 *  Sets the maximum zoom at which the Layer is displayed, given in the map's distance units.
	 *
	 * @param  m_zoomMax  The new zoomMax value
	 */
	public void setZoomMax(double m_zoomMax) {

		// This setter converts from the map's current distance units into meters. Values therefore
		// depend on which units the map had at the time of the call.
		this.zoomMax = meterUnit.convert(m_zoomMax, map.getDistanceUnits());
	}

	/**
	 *  Sets the maximum zoom at which the Layer is displayed.
	 *
   * @param  m_zoomMax  The new zoomMax value
   * @param unit the LinearUnit the value given in
	 */
	public void setZoomMax(double m_zoomMax, LinearUnit unit) {
		this.zoomMax = meterUnit.convert(m_zoomMax, unit);
	}

	/**
	 *  Sets the minimum zoom at which the Layer is displayed, given in the map's distance units.
	 *
	 * @param  m_zoomMin  The new zoomMin value
	 */
	public void setZoomMin(double m_zoomMin) {
		this.zoomMin = meterUnit.convert(m_zoomMin, map.getDistanceUnits());
	}

	/**
	 *  Sets the minimum zoom at which the Layer is displayed.
	 *
	 * @param  m_zoomMin  The new zoomMin value
   * @param unit the LinearUnit the value given in
	 */
	public void setZoomMin(double m_zoomMin, LinearUnit unit) {
		this.zoomMin = meterUnit.convert(m_zoomMin, unit);
	}

	/**
	 * Convenience method to set a QueryBuilder for the layer that will
   * be used to build queries if and only if the layer is defined 
   * by a pass-through query. Qualified searches on such a layer
   * require a QueryBuilder.
   * 
	 * @param queryBuilder The QueryBuilder for the layer.
	 */
	public void setQueryBuilder(QueryBuilder queryBuilder) {
		this.queryBuilder = queryBuilder;

	}
	/**
	 * Convenience method to get the QueryBuilder for the layer
   * 
	 * @return The QueryBuilder for the layer
	 */
	public QueryBuilder getQueryBuilder() {
		return this.queryBuilder;

	}

  /**
   * Sets the name of the resource in the workspace (AKA the alias) to 
   * which the layer corresponds (if it is indeed a member of a workspace).
   * @param resourceName The name (alias) of the layer in the workspace
   */
	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}

	/**
	 * Returns the resource name (alias) in the workspace, if it exists
	 * @return The resource name (alias) in the workspace to which this 
   * layer corresponds, null if not a member of any workspace.
	 */
	public String getResourceName() {
		return resourceName;
	}

	/**
	 * Sets the resource location of the table in the workspace to which 
   * this layer corresponds.
	 * @param resourcePath The location of the table in the workspace to 
   * which this layer corresponds
	 */
	public void setResourcePath(String resourcePath) {
		this.resourcePath = resourcePath;
	}

	/**
   * Returns the resource location in the workspace to which this layer 
   * corresponds
	 * @return The resource location in the workspace to which the layer 
   * corresponds
	 */
	public String getResourcePath() {
		return resourcePath;
	}

	/**
   * Sets the URL of the workspace this layer belongs to.
	 * @param providerURL The URL of the workspace this layer belongs to
	 */
	public void setProviderURL(String providerURL) {
		this.providerURL = providerURL;
	}

	/** 
   * Returns the URL of the workspace this layer belongs to, null if not 
   * part of a workspace.
	 * @return The URL of the workspace this layer belongs to, null if not part 
   * of a workspace.
	 */
	public String getProviderURL() {
		return providerURL;
	}

  /**
   * Returns the string representation of the layer in the workspace
   * @return The string representation of the layer in the workspace.
   */
	public String getOriginalElementString() {
		return originalElementString;
	}

  /**
   * Sets the original string representation of this layer in the 
   * workspace.
   * @param originalElement The original string representation of this 
   * layer in the workspace.
   */
	public void setOriginalElementString(String originalElement) {
		originalElementString = originalElement;
	}

  /**
   * Indicates whether this layer originated from a named resource 
   * from a workspace and whether this layer has been changed from
   * its original state.
   * @return True if the layer originated from the workspace and has
   * changed, false otherwise.
   */
	public boolean namedLayerChanged() {
		boolean changed = false;

		if (resourceName != null) {
			try {
				String tempElementString =
					XMLUtils.getElementAsString(
						MapDefinitionXML.createMapPersistenceLayer(this, -1, 1, false),
						false);

				// Only hash codes are compared, so two different element strings that share a hash
				// code are reported as unchanged. A null originalElementString throws here, the
				// catch prints the stack trace, and the method returns false.
				changed = (originalElementString.hashCode() != tempElementString.hashCode());

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return (changed);
	}

	/**
   * Adds a single feature to the current layer's table. If the table does not
   * exist yet, it is created from the feature's attributes first.
   *
   * @param  feature  The feature to be added
   * @return The primary key of the new record
   * @throws NotEditableLayerException if the layer's data provider is not updateable
   * or the layer was created with a pass-through query
   * @throws IncompatibleFeatureException if the feature does not fit the layer's table
   * @throws Exception Any other exception
	 */
	public PrimaryKey addFeature(Feature feature)
		throws
		NotEditableLayerException,
		IncompatibleFeatureException,
		Exception {
    UpdateableDataProvider updateableDataProvider =
      getUpdateableDataProvider();

    // does the layer exists
    TableInfo tableInfo = updateableDataProvider.getTableInfo(tableDescHelper);

    // The table is created from the first feature's attributes, with Col0, Col1 and so on as
    // names, when the provider reports no table for this helper.
    if (tableInfo == null)
      tableInfo = createTableFromFeature(updateableDataProvider, feature, null);

    return updateableDataProvider.addFeature(tableDescHelper, feature);
	}

  /**
   * Adds the features in this featureset to the current layer's table, similar to
   * the addFeature method.
   *
   * @param  featureSet  The FeatureSet containing the features to be added
   */
	public void addFeatureSet(FeatureSet featureSet) 
    throws NotEditableLayerException, IncompatibleFeatureException, Exception {
		Feature f;

		UpdateableDataProvider updateableDataProvider =
			getUpdateableDataProvider();
		// does the layer exists
		TableInfo tableInfo = updateableDataProvider.getTableInfo(tableDescHelper);
		// Only the first addFeature call gets true for the backup flag. Every later feature in the
		// set is added with false, so whatever the provider does for that flag happens at most
		// once per call.
		boolean blBackup = true;
		// lets write the table
    while ((f = featureSet.getNextFeature()) != null) {
      // The table is created lazily from the first feature, using the set's TableInfo for column
      // names. If the set is empty, no table is created and nothing is written.
      if (tableInfo == null)
        tableInfo = createTableFromFeature(updateableDataProvider, f, featureSet.getTableInfo());
			updateableDataProvider.addFeature(tableDescHelper, f, blBackup);
			blBackup = false;
		}
	}

	/**
	 *  Gets the DataProviderRef attribute of the Layer object attached to this Layer.
	 *
	 * @return    The DataProviderRef value
	 */
	public DataProviderRef getDataProviderRef() {
		return dataProviderRef;
	}

	/**
	 *  Sets the DataProviderRef of this Layer.
	 *
	 * @param  dataProviderRef DataProviderRef Data Provider to set Layer on.
	 */
	protected void setDataProviderRef(DataProviderRef dataProviderRef) {
		this.dataProviderRef = dataProviderRef;
	}


	/**
	 *  Gets the TableDescHelper attached to this Layer.
	 *
	 * @return    The TableDescHelper value
	 */
	public TableDescHelper getTableDescHelper() {
		return tableDescHelper;
	}


	// Creates the layer's table from the attributes of the given feature,
	// taking column names and primary key columns from fetTableInfo when present.
	private TableInfo createTableFromFeature(
			UpdateableDataProvider updateableDataProvider,
			Feature f,
      TableInfo fetTableInfo)
			throws Exception {
		int colCount = f.getAttributeCount();
		// With zero attributes, the column arrays stay null and no primary key is derived, yet
		// createTable is still called with a count of 0.
		String[] colNames = null;
		int[] colTypes = null;
		int[] primaryKeyIndex = null;// primary key indexes
    TableInfo tiSource = null;

    tiSource = fetTableInfo;
    if (tiSource != null) {
      primaryKeyIndex = tiSource.getPrimaryKeyInfo();
    }

		// get some info from the feature and store int columnNames and colTypes
		if (colCount > 0) {
			colNames = new String[colCount];
			colTypes = new int[colCount];
			for (int k = 0; k < colCount; k++) {

        // Without a source TableInfo, columns get the names Col0, Col1 and so on, following
        // attribute order.
        if (fetTableInfo != null) {
          colNames[k] = fetTableInfo.getColumnName(k);
        } else {
          colNames[k] = "Col" + k;
        }

        colTypes[k] = f.getAttribute(k).getType();
			}
		}

		// if we found no primary key info, derive it from the feature's primary key
		if (primaryKeyIndex == null && colCount > 0) {
			PrimaryKey pkey = f.getPrimaryKey();
			if(pkey == null) throw new IllegalArgumentException("Feature has a Null PrimaryKey");
			int keyCount = pkey.getAttributeCount();
      primaryKeyIndex = new int[keyCount];

			//create primary key index
			for (int k = 0; k < keyCount; k++) {
				Attribute attribute = pkey.getAttribute(k);
				boolean blok = false;
				for (int m = 0; m < colCount ; m++){
					if (attribute.equals(f.getAttribute(m))) {
						// we've found a match!
						primaryKeyIndex[k] = m;
						blok =true;
						break;
					}
				}
				if (!blok) {
					throw new IllegalArgumentException("Invalid Attribute specified in the PrimaryKey " + attribute.getString());
				}
			}
		}

		// build a tableInfo object from
		TableInfoImpl ti = new TableInfoImpl(
				this.tableDescHelper.getTableName(),
				getMap().getNumericCoordSys(), //get the coordinate system for the layer
				colNames,
				colTypes,
				colCount,
				primaryKeyIndex,
				false);

		updateableDataProvider.createTable(ti);
		// Listeners are told about the new table only after createTable returns. If createTable
		// throws, no event is sent.
		this.map.layersChangeSupport.fireLayersChange("TableInfoCreated",null);
		      
		return ti;
	}

	/**
	 * Returns the data provider associated with the layer.
	 * @return DataProvider
	 */
	DataProvider getDataProvider() throws Exception {

		// The provider is located on first use and then cached. The field is transient, so after
		// deserialization it is located again through the reference.
		if (dataProvider == null)
			dataProvider = dataProviderRef.locateDataProvider(null);

		return dataProvider;
	}

	/**
	 *  Gets the LabelProperties object that controls any static label properties on this Layer.
	 *
	 * @return    The LabelProperties object, or null if there is none.
	 */
	public BaseLabelProperties getLabelProperties() {
		return labelProperties;
	}

	/**
	 * Returns the TableInfo object describing this Layer.
	 * @return TableInfo
	 */
	public TableInfo getTableInfo() throws Exception {

		// The TableInfo is cached after the first fetch. A table created later by addFeature does
		// not refresh a value that was cached earlier.
		if (tableInfo == null) {

			tableInfo = getDataProvider().getTableInfo(tableDescHelper);
		}

		return tableInfo;
	}

	/** Returns the current ThemeList
	 *
	 * @return    the current ThemeList
	 */
	public ThemeList getThemeList() {
		// The nested if has no braces, so the else belongs to the inner test. An empty list is
		// created only when themeList is null and there is no element. The XML is parsed once, and
		// a null TableInfo is passed on if fetching it fails.
		if (themeList == null)
		if (themeElement !=null) {
			TableInfo tInfo = null;
				try {
					tInfo = getTableInfo();
				} catch(Exception e) {
					//The tableinfo could not be obtained
				}
				this.themeList = ThemeXmlReader.createThemeList(themeElement, tInfo);
		}
		else this.themeList = new ThemeList();
		return themeList;
	}
	
	/** Returns the current LabelThemeList
	 *
	 * @return    the current LabelThemeList   
	 */
	public LabelThemeList getLabelThemeList() {
		// The same lazy rule as in getThemeList applies: parse the stored element once, otherwise
		// start an empty list.
		if (labelThemeList == null)
		if (labelThemeElement !=null) {
			TableInfo tInfo = null;
				try {
					tInfo = getTableInfo();
				} catch(Exception e) {
					//The tableinfo could not be obtained
				}
				this.labelThemeList = LabelThemeReader.createLabelThemeList(labelThemeElement, tInfo, false);
		}
		else this.labelThemeList = new LabelThemeList();
		return this.labelThemeList;
		
	}
	/**
	 *  Returns a reference to the UpdateableDataProvider, if layer and dataprovider fail to meet the requirements they will
	 *  throw the NotEditableLayerException.
	 *
	 * @return    A reference to the updateableDataProvider
	 * @throws NotEditableLayerException if layer doesn't meet the attributes necessary to make it updateable
	 */
	private UpdateableDataProvider getUpdateableDataProvider()
		throws NotEditableLayerException, Exception {
		DataProvider dataProvider = getDataProvider();
		// A pass-through layer is refused for editing even when its provider is updateable,
		// because its rows come from an arbitrary query.
		if (!(dataProvider instanceof UpdateableDataProvider)) {
			throw new NotEditableLayerException();
		}
		else if (tableDescHelper instanceof DBTableDescHelper){
			if (((DBTableDescHelper)tableDescHelper).getPassThrough())
				throw new NotEditableLayerException("Layer <" + name + "> was created with a pass-through query and cannot be edited.");
		}
		return (UpdateableDataProvider) dataProvider;
	}

	/**
	 * Return the autolabel setting
	 * @return Boolean
	 */
	public boolean isAutoLabel() {
		return this.autoLabel;
	}

	/**
	 *  Indicates whether this Layer is editable or not (depends on the data provider).
	 *
	 * @return    whether the layer is editable or not
	 */
	public boolean isEditable() throws Exception {
		// Unlike getUpdateableDataProvider, this check ignores the pass-through flag, so a
		// pass-through layer can report true here and still throw when edited.
		return getDataProvider() instanceof UpdateableDataProvider;
	}

	/**
	 * Returns whether this Layer is used verbosely
	 *
	 * Not yet implemented
	 */
	public boolean isVerbose() {
		return false;
	}

	/**
	 *  Sets the Theme information from a JDOM Element.
	 *
	 * @param  themeElement  JDOM Element information for Theme
	 */
	protected void setThemeElement(Element themeElement) {
		this.themeElement = themeElement;
	}

	/**
	 *  Sets the LabelTheme information from a JDOM Element.
	 *
	 * @param  labelThemeElement  JDOM Element information for LabelTheme
	 */
	protected void setLabelThemeElement(Element labelThemeElement) {
		this.labelThemeElement = labelThemeElement;
	}

	//--------------------------------------------------------------------------
	// Utils
	//--------------------------------------------------------------------------
	/**
	 * remove a single feature from the current layers table
	 * @param primaryKey The feature's primary key
	 *
	 * @exception NotEditableLayerException The layer could not be edited
	 */
	public void removeFeature(PrimaryKey primaryKey)
		throws NotEditableLayerException, Exception {
		UpdateableDataProvider updateableDataProvider =
			getUpdateableDataProvider();
		updateableDataProvider.deleteFeature(tableDescHelper, primaryKey);
	}

	/**
	 * replace a feature in the current layers table
	 * @param primaryKey The feature's primary key
	 * @param f The replacement feature
	 *
	 * @exception IncompatibleFeatureException The Feature is incompatible with the current underlying table
	 * @exception NotEditableLayerException The layer could not be edited
	 */
	public void replaceFeature(PrimaryKey primaryKey, Feature f)
		throws NotEditableLayerException, IncompatibleFeatureException, Exception {

		UpdateableDataProvider updateableDataProvider =
			getUpdateableDataProvider();
		updateableDataProvider.updateFeature(tableDescHelper, primaryKey, f);
	}

	/**
	 * Perform a search on this layer
	 * @param requestedFeatures  The names of requested feature properties
	 * @param queryParams  The query parameters
	 * @exception Exception  If the layer is made from a pass-through query and the query cannot be built
	 *
	 * @return The result of the search operation, null if the layer is not attached to anything that can
	 * return search results
	 */
	public FeatureSet searchAll(Vector requestedFeatures, QueryParams queryParams)
		throws Exception {
		DataProvider dp = getDataProvider();
		QueryParams qp = queryParams == null ? QueryParams.m_defaultQP : queryParams;
		FeatureSet answer = null;
		// Pass-through layers need a QueryBuilder to wrap their fixed query with the search
		// condition. Every other layer goes straight to the provider.
		if ((tableDescHelper instanceof DBTableDescHelper) && ((DBTableDescHelper)tableDescHelper).getPassThrough()) {
			if (queryBuilder == null)
				throw new PassThroughQueryException(PASS_THROUGH_QUERY_MESSAGE);

			// perform the search
			//--------------------
			// get table description & build SpatialQueryDef
			DBTableDescHelper tdh = (DBTableDescHelper)tableDescHelper;
			String baseQuery = tdh.getQueryString();
			SpatialQueryDef sqd = buildSpatialQueryDef(tdh);

			String replacementQuery = queryBuilder.queryAll(map, this, sqd, toStringArray(requestedFeatures), qp).getQuery();
			DBTableDescHelper replacementTDH;
			// When the builder hands back the query unchanged, the layer's own helper is reused.
			// Otherwise a copy carries the new query string, so the layer's stored pass-through
			// query is never overwritten by a search.
			if (replacementQuery.equals(baseQuery)) {
				replacementTDH = tdh;
			} else {
				replacementTDH = tdh.getCopy();
				replacementTDH.setQueryString(replacementQuery);
			}
			answer = dp.queryAll(replacementTDH, toStringArray(requestedFeatures), map.getNumericCoordSys(), qp);

		} else {
			// if not passthrough query
			answer =
					dp.queryAll(
							tableDescHelper,
							toStringArray(requestedFeatures),
							map.getNumericCoordSys(),
							qp);
		}
		return answer;
	}

	/**
	 * Search this layer for features at a single point
	 * @param requestedFeatures  The names of requested feature properties
	 * @param point The search point
	 * @param queryParams  The query parameters
	 * @exception Exception  If the layer is made from a pass-through query and the query cannot be built
	 * @exception PassThroughQueryException if the layer is made from a pass-through query and a QueryBuilder has not been set. 
	 * @return The result of the search operation, null if the layer is not attached to anything that can
	 * return search results
	 */
	public FeatureSet searchAtPoint(Vector requestedFeatures, DoublePoint point, QueryParams queryParams)
		throws Exception, PassThroughQueryException {
		DataProvider dp = getDataProvider();
		QueryParams qp = queryParams == null ? QueryParams.m_defaultQP : queryParams;
		FeatureSet answer = null;
		DoublePoint translatedPoint = null;
		if ((tableDescHelper instanceof DBTableDescHelper) && ((DBTableDescHelper)tableDescHelper).getPassThrough()) {
			if (queryBuilder == null)
				throw new PassThroughQueryException(PASS_THROUGH_QUERY_MESSAGE);
			// perform the search
			//--------------------
			DBTableDescHelper tdh = (DBTableDescHelper)tableDescHelper;
			TableInfo thisTableInfo = getTableInfo();
			String baseQuery = tdh.getQueryString();
			// convert coordinate of point: MapJ coord sys to TableInfo coord sys
			CoordSys mapJsys = map.getNumericCoordSys();
			CoordSys tableSys = thisTableInfo.getCoordSys();
			if(mapJsys.equals(tableSys))
				translatedPoint = point;
			else{
        CoordTransform trs = new CoordTransform(mapJsys, tableSys);
				translatedPoint = new DoublePoint();
				trs.forward(point, translatedPoint);
			}
			// get table description & build SpatialQueryDef
			SpatialQueryDef sqd = buildSpatialQueryDef(tdh);
			String replacementQuery = queryBuilder.queryAtPoint(map, this, sqd, toStringArray(requestedFeatures), qp, translatedPoint).getQuery();
			DBTableDescHelper replacementTDH;
			if (replacementQuery.equals(baseQuery)) {
				replacementTDH = tdh;
			} else {
				replacementTDH = tdh.getCopy();
				replacementTDH.setQueryString(replacementQuery);
			}
			// The query string is built from the point translated into the table's coordinate
			// system, but the provider still gets the original point and the map's coordinate
			// system. Both must stay as they are for the provider to read its arguments the way it
			// does now.
			answer = dp.queryAtPoint(replacementTDH, toStringArray(requestedFeatures), mapJsys, point, map.getScreenCoordSys(), qp);
		} else {
			// if not passthrough query
			answer = dp.queryAtPoint(
				tableDescHelper,
				toStringArray(requestedFeatures),
				map.getNumericCoordSys(),
				point,
				map.getScreenCoordSys(),
				qp);
		}

		return answer;
	}

	/**
	 * Get the Features with the specified attribute
	 * @param requestedFeatures  The names of requested feature properties
	 * @param queryAttribute The attribute name to search for
	 * @param queryValue The value of the attribute to search for
	 * @param queryParams  The query parameters
	 * @exception Exception  If the layer is made from a pass-through query and the query cannot be built
	 * @exception PassThroughQueryException if the layer is made from a pass-through query and a QueryBuilder has not been set. 
	 * @return The result of the search operation, null if the layer is not attached to anything that can
	 * return search results
	 */
	public FeatureSet searchByAttribute(Vector requestedFeatures, String queryAttribute, Attribute queryValue, QueryParams queryParams)
		throws Exception, PassThroughQueryException {
		DataProvider dp = getDataProvider();
		QueryParams qp = queryParams == null ? QueryParams.m_defaultQP : queryParams;
		FeatureSet answer = null;
		if ((tableDescHelper instanceof DBTableDescHelper) && ((DBTableDescHelper)tableDescHelper).getPassThrough()) {
			if (queryBuilder == null)
				throw new PassThroughQueryException(PASS_THROUGH_QUERY_MESSAGE);
			// perform the search
			//--------------------
			// get table description & build SpatialQueryDef
			DBTableDescHelper tdh = (DBTableDescHelper)tableDescHelper;
			String baseQuery = tdh.getQueryString();
			SpatialQueryDef sqd = buildSpatialQueryDef(tdh);

			String replacementQuery = queryBuilder.queryByAttribute(map, this, sqd, toStringArray(requestedFeatures), qp,
				queryAttribute, queryValue).getQuery();

			DBTableDescHelper replacementTDH;
			if (replacementQuery.equals(baseQuery)) {
				replacementTDH = tdh;
			} else {
				replacementTDH = tdh.getCopy();
				replacementTDH.setQueryString(replacementQuery);
			}
			answer = dp.queryByAttribute(replacementTDH, toStringArray(requestedFeatures), map.getNumericCoordSys(), queryValue, queryAttribute, qp);

		} else {
			// if not passthrough query
			answer =
					dp.queryByAttribute(
							tableDescHelper,
							toStringArray(requestedFeatures),
							map.getNumericCoordSys(),
							queryValue,
					queryAttribute,
							qp);
		}
		return answer;
	}

	/**
	 * Get the features with the specified primary key(s).
	 * @param requestedFeatures  The names of requested feature properties
	 * @param primaryKeys the PrimaryKey to search for
	 * @param queryParams  The query parameters
	 * @exception Exception  If the layer is made from a pass-through query and the query cannot be built
	 * @exception PassThroughQueryException if the layer is made from a pass-through query and a QueryBuilder has not been set. 
	 * @return The result of the search operation, null if the layer is not attached to anything that can
	 * return search results
	 */
	public FeatureSet searchByPrimaryKey(Vector requestedFeatures, PrimaryKey[] primaryKeys, QueryParams queryParams)
		throws Exception, PassThroughQueryException {
		DataProvider dp = getDataProvider();
		QueryParams qp = queryParams == null ? QueryParams.m_defaultQP : queryParams;
		FeatureSet answer = null;

		if ((tableDescHelper instanceof DBTableDescHelper) && ((DBTableDescHelper)tableDescHelper).getPassThrough()) {
			if (queryBuilder == null)
				throw new PassThroughQueryException(PASS_THROUGH_QUERY_MESSAGE);
			// perform the search
			//--------------------
			// get table description & build SpatialQueryDef
			DBTableDescHelper tdh = (DBTableDescHelper)tableDescHelper;

			String baseQuery = tdh.getQueryString();
			SpatialQueryDef sqd = buildSpatialQueryDef(tdh);

			String replacementQuery = queryBuilder.queryByPrimaryKey(map, this, sqd, toStringArray(requestedFeatures), qp,
				tdh.getPrimaryKeyColumns(), primaryKeys).getQuery();

			DBTableDescHelper replacementTDH;
			if (replacementQuery.equals(baseQuery)) {
				replacementTDH = tdh;
			} else {
				replacementTDH = tdh.getCopy();
				replacementTDH.setQueryString(replacementQuery);
			}
			answer = dp.queryByPrimaryKey(replacementTDH, toStringArray(requestedFeatures), map.getNumericCoordSys(), primaryKeys, qp);

		} else {
			// if not passthrough query
			answer =
					dp.queryByPrimaryKey(
							tableDescHelper,
							toStringArray(requestedFeatures),
							map.getNumericCoordSys(),
							primaryKeys,
							qp);
		}

		return answer;
	}

	/**
	 * Get all Features within a certain radius of the <code>center</code>.
	 * @param requestedFeatures  The names of requested feature properties
	 * @param center The center of the search radius
	 * @param radius the radius to search within
	 * @param radiusUnits the distance units for <code>radius</code>
	 * @param queryParams  The query parameters
	 * @exception Exception  If the layer is made from a pass-through query and the query cannot be built
	 * @exception PassThroughQueryException if the layer is made from a pass-through query and a QueryBuilder has not been set. 
	 * @return The result of the search operation, null if the layer is not attached to anything that can
	 * return search results
	 */
	public FeatureSet searchWithinRadius(Vector requestedFeatures, DoublePoint center, double radius, Unit radiusUnits, QueryParams queryParams)
		throws Exception, PassThroughQueryException {
		DataProvider dp = getDataProvider();
		QueryParams qp = queryParams == null ? QueryParams.m_defaultQP : queryParams;
		FeatureSet answer = null;
		DoublePoint translatedPoint = null;
		Unit translatedRadiusUnits = null;
		double translatedRadius = 0.0;
		if ((tableDescHelper instanceof DBTableDescHelper) && ((DBTableDescHelper)tableDescHelper).getPassThrough()) {
			if (queryBuilder == null)
				throw new PassThroughQueryException(PASS_THROUGH_QUERY_MESSAGE);
			// perform the search
			//--------------------
			// get table description
			DBTableDescHelper tdh = (DBTableDescHelper)tableDescHelper;
			String baseQuery = tdh.getQueryString();

			// convert center and radius if necessary
			TableInfo thisTableInfo = getTableInfo();
			CoordSys mapJsys = map.getNumericCoordSys();
			CoordSys tableSys = thisTableInfo.getCoordSys();
			if(mapJsys.equals(tableSys))
				translatedPoint = center;
			else{
        CoordTransform trs = new CoordTransform(mapJsys, tableSys);
				translatedPoint = new DoublePoint();
				trs.forward(center, translatedPoint);
			}
			// The radius is re-expressed in the table coordinate system's unit. For example, 1000
			// given in meters against a table in kilometers becomes 1.
			translatedRadiusUnits = tableSys.getUnit();
			if(translatedRadiusUnits.equals(radiusUnits))
				translatedRadius = radius;
			else
				translatedRadius = translatedRadiusUnits.convert(radius, radiusUnits);

			// build SpatialQueryDef
			SpatialQueryDef sqd = buildSpatialQueryDef(tdh);
			String replacementQuery = queryBuilder.queryInRadius(
					map,
					this, 
					sqd, toStringArray(requestedFeatures), qp,
				translatedPoint, 
				translatedRadius).getQuery();
			DBTableDescHelper replacementTDH;
			if (replacementQuery.equals(baseQuery)) {
				replacementTDH = tdh;
			} else {
				replacementTDH = tdh.getCopy();
				replacementTDH.setQueryString(replacementQuery);
			}
			// As with searchAtPoint, the provider gets the untranslated center, radius and units.
			// The translated values go only into the replacement query string.
			answer = dp.queryInRadius(replacementTDH, toStringArray(requestedFeatures), mapJsys, center, radius, radiusUnits, qp);

		} else {
			// if not passthrough query
			answer =
					dp.queryInRadius(
							tableDescHelper,
							toStringArray(requestedFeatures),
							map.getNumericCoordSys(),
							center,
							radius,
							radiusUnits,
							qp);
		}
		return answer;
	}

	/**
	 * Get all Features within the rectangle specified by <code>bounds</code>.  Note that what
	 * features are returned depends on the data provider
	 * @param requestedFeatures  The names of requested feature properties
	 * @param bounds the DoubleRect to search within
	 * @param queryParams  The query parameters
	 * @exception Exception  If the layer is made from a pass-through query and the query cannot be built
	 * @exception PassThroughQueryException if the layer is made from a pass-through query and a QueryBuilder has not been set. 
	 * @return The result of the search operation, null if the layer is not attached to anything that can
	 * return search results
	 */
	public FeatureSet searchWithinRectangle(Vector requestedFeatures, DoubleRect bounds, QueryParams queryParams)
		throws Exception, PassThroughQueryException {
		DataProvider dp = getDataProvider();
		QueryParams qp = queryParams == null ? QueryParams.m_defaultQP : queryParams;
		FeatureSet answer = null;
		DoubleRect translatedBounds = null;
		if ((tableDescHelper instanceof DBTableDescHelper) && ((DBTableDescHelper)tableDescHelper).getPassThrough()) {
			if (queryBuilder == null)
				throw new PassThroughQueryException(PASS_THROUGH_QUERY_MESSAGE);

			// perform the search
			//--------------------
			// convert bounds if necessary
			DBTableDescHelper tdh = (DBTableDescHelper)tableDescHelper;
			String baseQuery = tdh.getQueryString();
			TableInfo thisTableInfo = getTableInfo();
			CoordSys mapJsys = map.getNumericCoordSys();
			CoordSys tableSys = thisTableInfo.getCoordSys();
			if (mapJsys.equals(tableSys))
				translatedBounds = bounds;
			else {
        CoordTransform trs = new CoordTransform(mapJsys, tableSys);
				translatedBounds = new DoubleRect();
				trs.forward(bounds, translatedBounds);
			}
			// build SpatialQueryDef
			SpatialQueryDef sqd = buildSpatialQueryDef(tdh);
			String replacementQuery = queryBuilder.queryInRectangle(
					map,
					this, 
					sqd, toStringArray(requestedFeatures), qp,
				translatedBounds).getQuery();
			DBTableDescHelper replacementTDH;
			if (replacementQuery.equals(baseQuery)) {
				replacementTDH = tdh;
			} else {
				replacementTDH = tdh.getCopy();
				replacementTDH.setQueryString(replacementQuery);
			}
			// The provider gets the original bounds in map coordinates. The translated bounds are
			// used only to build the query string.
			answer = dp.queryInRect(replacementTDH, toStringArray(requestedFeatures), mapJsys, bounds, qp);
		} else {
			// if not passthrough query
			answer = dp.queryInRect(tableDescHelper, toStringArray(requestedFeatures), map.getNumericCoordSys(), bounds, qp);
		}

		return answer;
	}

	/**
	 * Get all Features within the specified region
	 * @param requestedFeatures  The names of requested feature properties
	 * @param g the region to search within
	 * @param queryParams  The query parameters
   * 
	 * @exception Exception  If the layer is made from a pass-through query and the query cannot be built
	 * @exception PassThroughQueryException if the layer is made from a pass-through query and a QueryBuilder has not been set. 
	 * @exception IllegalArgumentException if <code>g</code> is not a region type geometry
   * 
	 * @return The result of the search operation, null if the layer is not attached to anything that can
	 * return search results
	 */
	public FeatureSet searchWithinRegion(Vector requestedFeatures, Geometry g, QueryParams queryParams) throws Exception, PassThroughQueryException {
			DataProvider dp = getDataProvider();
			QueryParams qp = queryParams == null ? QueryParams.m_defaultQP : queryParams;
			FeatureSet answer = null;
			VectorGeometry translatedGeom = null;
			if ((tableDescHelper instanceof DBTableDescHelper) && ((DBTableDescHelper)tableDescHelper).getPassThrough()) {
				if (queryBuilder == null)
					throw new PassThroughQueryException(PASS_THROUGH_QUERY_MESSAGE);
				if(g.getType() != Geometry.TYPE_REGION)
					throw new IllegalArgumentException("The geometry provided to searchWithinRegion() is not a region");
				// perform the search
				//--------------------
				// get table description
				DBTableDescHelper tdh = (DBTableDescHelper)tableDescHelper;
				String baseQuery = tdh.getQueryString();
				// convert the region if necessary
				TableInfo thisTableInfo = getTableInfo();
				CoordSys gCoordSys = g.getCoordSys();
				CoordSys tableSys = thisTableInfo.getCoordSys();
				if(gCoordSys.equals(tableSys))
					translatedGeom = (VectorGeometry)g;
				else{
					// The cast to VectorGeometry happens only when the coordinate systems differ
					// or match. A non-vector Geometry of type 3 would throw ClassCastException
					// here.
					translatedGeom = new VectorGeometryImpl((VectorGeometry)g, tableSys);
				}
				// build SpatialQueryDef
				SpatialQueryDef sqd = buildSpatialQueryDef(tdh);
				String replacementQuery = queryBuilder.queryInRegion(
						map,
						this, 
						sqd, toStringArray(requestedFeatures), qp,
					translatedGeom).getQuery();
				DBTableDescHelper replacementTDH;
				if (replacementQuery.equals(baseQuery)) {
					replacementTDH = tdh;
				} else {
					replacementTDH = tdh.getCopy();
					replacementTDH.setQueryString(replacementQuery);
				}
				// The original geometry g is passed here, not translatedGeom. The translated copy
				// feeds only the QueryBuilder.
				answer = dp.queryInRegion(replacementTDH, toStringArray(requestedFeatures), map.getNumericCoordSys(), g, qp);

			} else {
				// if not passthrough query
				answer =
						dp.queryInRegion(
								tableDescHelper,
								toStringArray(requestedFeatures),
								map.getNumericCoordSys(),
								g,
								qp);
			}

			return answer;
		}

	/**
	 * get column statistics for a layer
	 * @param columnName  The column to fetch statistics on
	 * 
	 * @exception Exception  If the call fails for any reason
   * 
	 * @return the column statistics object
	 */
	public ColumnStatistics fetchColumnStatistics(String columnName) throws Exception{
		DataProvider dp = getDataProvider();
		// Statistics always use the default query parameters. Pass-through layers are not given a
		// QueryBuilder here.
		QueryParams qp = QueryParams.m_defaultQP;
		
		//Start with the queryParams default state
		return dp.queryForColumnStatistics(tableDescHelper, columnName, qp);
	}
	/**
   * Indicates whether this Layer is automatically labeled or not
   * @param  blAutoLabel indicates whether this Layer is automatically labeled or not
	 */
	public void setAutoLabel(boolean blAutoLabel) {
		autoLabel=blAutoLabel;
	}
	/**
	 * Sets the LabelProperties for this Layer. A copy of the <code>props</code> provided is made
	 *  and that copy is returned by getLabelProperties().
	 * 
	 * @param props The LabelProperties for this Layer.
	 */
	public void setLabelProperties(LabelProperties props) {
		// This overload stores a copy. The BaseLabelProperties overload stores the caller's object
		// itself, so later changes to that object show up here.
		this.labelProperties = new BaseLabelProperties(props);
	}
	/**
	 * Sets the LabelProperties for this Layer. The <code>props</code> object itself
	 *  is stored and returned by getLabelProperties
   * @param props The labelProperties for this layer
	 */
	public void setLabelProperties(BaseLabelProperties props) {
		this.labelProperties = props;
	}
	/**
	 * Stores an property set for use by the application that uses this Layer. MapJ does nothing
	 * with Properties objects stored by this Layer.
	 *  
	 * @param props
	 */
	public void setApplicationProperties(Properties props) {
		applicationProperties = props;
	}
	/**
	 * Gets the property set stored by this Layer for application use.
	 * @return The application Properties Object, null if none is set.
	 */
	public Properties getApplicationProperties() {
		return applicationProperties;
	}

	/**
	 * This method sets the layer verbosity
	 *
	 * not yet implemented
	 *
	 * @throws Exception a valid exception is thrown if call fails.
	 */
	public void setVerbose(boolean verbose) throws Exception {
		//layer verbosity is not implemented yet
	}

	//-----------------------------------
	// Convenience
	//-----------------------------------
	/**
	 * A convenience method to convert a Vector of Strings into a String array
	 *
	 * @param vec
	 * @return String[]
	 */
	private String[] toStringArray(Vector vec) {

		if (vec == null) {
			return null;
		}

		int size = vec.size();
		String[] result = new String[size];

		for (int i = 0; i < size; i++) {
			// Every element must be a String, or a ClassCastException is thrown. A null Vector
			// passes null on to the provider.
			result[i] = (String) vec.elementAt(i);
		}

		return result;
	}
	/**
	 * Uses the setting of the <em>selectable</em> field to return a copy of the
	 * ThemeList appropriate for passing to the DataProvider query methods. If the
	 * Layer is not selectable, the copy omits any SelectionThemes.
	 */
	private ThemeList getFilteredThemeList() {
		ThemeList filteredList = new ThemeList();
		Theme theme;
		// Throws NullPointerException if themeList has never been created. Call getThemeList first
		// to initialize it.
		int sz = themeList.size();
		for(int i=0; i < sz; i++){
			theme = themeList.elementAt(i);
			if(selectable || !(theme instanceof SelectionTheme))
				filteredList.add(theme);
		}
		return filteredList;
	}
	/**
	 * Convenience method to get the column names for all
	 * enabled label themes;
	 * 
	 * @return An Iterator of Strings naming the columns for all enabled label themes.
	 */
	private Iterator getLabelColumnNames()
		throws Exception {
			
		TreeSet columnNames = new TreeSet();
		if(autoLabel){
			// go through label themes, get their column names, add to set
			for(Iterator i = labelThemeList.iterator(); i.hasNext();){
				LabelTheme lt = (LabelTheme)i.next();
				double zoom = map.getZoom();
				// Label themes with zoom limits add columns only while the map's zoom lies within
				// those limits. The limits are compared in the map's distance units. The TreeSet
				// removes duplicate names and keeps them sorted.
				if(lt.isZoom() && (zoom < lt.getZoomMin().getScalarValue(map.getDistanceUnits()) || zoom > lt.getZoomMax().getScalarValue(map.getDistanceUnits()))){
					;//do nothing
				}else{
					Iterator cna = lt.getColumnNames();
					while(cna.hasNext())
						columnNames.add(cna.next());
				}
			}
		}
		return columnNames.iterator();
	}
  
  boolean isAnnotationDataProvider() throws Exception
  {
    return (getDataProvider() instanceof AnnotationDataProvider);
  }

  public boolean isAnnotationLayer()
  {
    return (dataProviderRef.getDataProviderHelper() instanceof AnnotationDataProviderHelper);
  }

  /**
	 * Returns the name of the label column set in the label properties, resolving a
	 * column index through <code>tableInfo</code>.
	 */
	protected String getLabelColumnName(TableInfo tableInfo)
		throws Exception {
		String retLabelColName = null;
		Object labelCol = labelProperties.getLabelColumn();
		if (labelCol instanceof String) {
			retLabelColName = (String) labelCol;
		} else if (labelCol instanceof Integer) {
			// An Integer label column is treated as a zero-based column index into the given
			// TableInfo.
			retLabelColName = tableInfo.getColumnName(((Integer) labelCol).intValue());
		}
		return retLabelColName;
	}

	/**
	 * Returns null for helpers that are not pass-through. It also returns null if reading the
	 * metadata throws, because the exception is swallowed. QueryBuilder implementations must
	 * therefore accept a null SpatialQueryDef.
	 */
	SpatialQueryDef buildSpatialQueryDef(DBTableDescHelper tdh)
	{	
		SpatialQueryDef sqd = null;
		if(!tdh.getPassThrough())
			return sqd;
		try{
			String[] pkeyCols = tdh.getPrimaryKeyColumns();
			// The label column is always passed as null, and so is the raster prefix below.
			String labelCol = null;
			SpatialQueryMetaData sqmd;
			String renditionColumn = tdh.getRenditionColumn();
			RenditionType renditionColumnType = tdh.getRenditionType();
			String labelRenditionColumn = tdh.getLabelRenditionColumn();
			RenditionType labelRenditionColumnType = tdh.getLabelRenditionColumnType();
			CoordSys coordSys = tdh.getCoordSys();
			int rasterDimension = tdh.getDimension();
			String rasterPrefix = null;
			// When an X column is present, point data is described by separate X and Y columns.
			// Otherwise a single spatial column is used, along with the raster dimension.
			if(tdh.getXColumn() != null)
				sqmd = new SpatialQueryMetaData(tdh.getXColumn(), tdh.getYColumn(), pkeyCols, labelCol, renditionColumn, renditionColumnType, labelRenditionColumn, labelRenditionColumnType, coordSys); //includes coordsys
			else
				sqmd = new SpatialQueryMetaData(tdh.getSpatialColumn(), pkeyCols, labelCol, renditionColumn, renditionColumnType, labelRenditionColumn, labelRenditionColumnType, coordSys, rasterDimension, rasterPrefix); //includes coordsys
			sqd = new SpatialQueryDef(tdh.getQueryString(), sqmd);
		}catch(Exception e){
			//never mind, just don't modify query
		}
		return sqd;
	}
  
}
