package com.zalberio.xmlprot.composer;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.annotation.AnnotationDataProviderHelper;
import com.zalberio.dp.annotation.AnnotationTableDescHelper;
import com.zalberio.dp.jdbc.QueryBuilder;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.mapj.BaseLabelProperties;
import com.zalberio.mapj.LabelProperties;
import com.zalberio.mapj.Layer;
import com.zalberio.mapj.LayerFactory;
import com.zalberio.mapj.Layers;
import com.zalberio.unit.Distance;
import com.zalberio.util.MapXtremeRuntimeException;
import com.zalberio.xmlprot.TypicalAction;
import com.zalberio.xmlprot.XMLUtils;
import com.zalberio.xmlprot.csys.CoordSysXMLCreator;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandler;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandlerImpl;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandlerRegistry;
import com.zalberio.xmlprot.mxtj.qbxmlhandlers.QueryBuilderXMLHandler;
import com.zalberio.xmlprot.mxtj.qbxmlhandlers.QueryBuilderXMLHandlerRegistry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;

import javax.naming.Context;

import org.jdom.Element;

/** this class converts mapj layers into xml element form and back */
public final class MapDefinitionXML {

    private static final int listCapacity = 23;

    /**
     * used to create a MapDefinitionLayer element for an xml representation of the mapj layer object. If
     * saveNamedResourceLocations is set and the layer refers to an unchanged named resource, only a NamedMapLayer
     * element describing the resource location is written instead of the full layer definition.
     * @param layer the mapj layer
     * @param level the level of the layer
     * @param maxLevel the highest level in the map
     * @param saveNamedResourceLocations whether layers loaded from a named resource are saved as a reference to that resource
     * @return the MapDefinitionLayer element representation
     * @throws Exception
     */
    public static final Element createMapPersistenceLayer(Layer layer, int level, int maxLevel, boolean saveNamedResourceLocations) throws Exception {
        Element newElement = new Element("MapDefinitionLayer");
        newElement.addAttribute("Level", String.valueOf(level));
        newElement.addAttribute("Name", layer.getName());
        Element visibilityConstraints = MapCommonElements.createVisibilityConstraints(layer.isVisible(), layer.isZoomLayer(), layer.getZoomMin(), layer.getZoomMax(), layer.getZoomDistanceUnits());
        if (visibilityConstraints != null) {
            newElement.addContent(visibilityConstraints);
        }
        Element layerConditions = createLayerConditions(layer);
        if (layerConditions != null) {
            newElement.addContent(layerConditions);
        }
        // A named layer is written as a reference only while it is unchanged since loading; once
        // changed, the full definition is written so the edits are kept.
        if ((saveNamedResourceLocations) && (layer.getResourceName() != null) && (!layer.namedLayerChanged())) {
            newElement.addContent(createNamedLayer(layer));
        }
        else {
            TableInfo tableInfo = layer.getTableInfo();
            if (layer.isAnnotationLayer()) {
                Element annLayer = new Element("AnnLayer");
                annLayer.addContent(MapCommonElements.createAnnotationFeatureSet(layer));
                newElement.addContent(annLayer);
            }
            else {
                newElement.addContent(MapCommonElements.createQuery(layer));
                Element queryBuilder = createQueryBuilder(layer);
                if (queryBuilder != null) newElement.addContent(queryBuilder);
                newElement.addContent(MapCommonElements.createConnection(layer));
                newElement.addContent(MapCommonElements.createPrimaryKey(tableInfo));
            }
            Element fge = createFeatureGeometry(layer);
            if (fge != null) newElement.addContent(fge);
            // Label priority falls as the level rises: with maxLevel 4, level 1 gets base priority
            // 40 and level 4 gets 10, so layers nearer the bottom of the level order label with a
            // higher priority. Each level is 10 apart, leaving room between neighbouring layers.
            Element labelTheming = createTextLabels(layer, tableInfo, (maxLevel + 1 - level) * 10, layer.getLabelProperties());
            if (labelTheming != null) newElement.addContent(labelTheming);
        }
        Element applicationData = createApplicationData(layer);
        if (applicationData != null) newElement.addContent(applicationData);
        return newElement;
    }

    /**
     * Returns an element representation of a mapj layer, saving named resource locations. Same as
     * createMapPersistenceLayer(layer, level, maxLevel, true)
     * @param layer the mapj layer
     * @param level the level of the layer
     * @param maxLevel the highest level in the map
     * @return the MapDefinitionLayer element representation
     * @throws Exception
     */
    public static final Element createMapPersistenceLayer(Layer layer, int level, int maxLevel) throws Exception {
        // Persistence defaults to saving unchanged named layers as references.
        return MapDefinitionXML.createMapPersistenceLayer(layer, level, maxLevel, true);
    }

    /**
     * used to create a MapImageRequestLayer element for a mapj layer, holding only the themes and labels visible at the given zoom
     * @param layer the mapj layer
     * @param level the level of the layer
     * @param maxLevel the highest level in the map
     * @param scale the current zoom, in the layer's zoom distance units
     * @return the MapImageRequestLayer element representation, null if it is an annotation layer that cannot be represented
     * @throws Exception
     */
    public static final Element createImageRequestLayer(Layer layer, int level, int maxLevel, double scale) throws Exception {
        BaseLabelProperties labelProperties = layer.getLabelProperties();
        Element newElement = new Element("MapImageRequestLayer");
        newElement.addAttribute("Level", String.valueOf(level));
        // Unlike the persistence form, image requests always send a reference for an unchanged
        // named layer.
        if ((layer.getResourceName() != null) && (!layer.namedLayerChanged())) {
            newElement.addContent(createNamedLayer(layer));
        }
        else {
            TableInfo tableInfo = layer.getTableInfo();
            if (layer.isAnnotationLayer()) {
                Element annotation = MapCommonElements.createAnnotationBinaryRepresentation(layer);
                // An annotation layer whose binary form cannot be built yields no element at all,
                // so callers must handle null for this layer.
                if (annotation == null) return null;
                Element annLayer = new Element("AnnLayer");
                annLayer.addContent(annotation);
                newElement.addContent(annLayer);
                // LayerDefinition finds the annotation table by this name.
                newElement.addContent(new Element("Name").addContent(layer.getName()));
                Element fge = createFeatureGeometry(layer, scale);
                if (fge != null) newElement.addContent(fge);
            }
            else {
                newElement.addContent(MapCommonElements.createQuery(layer));
                newElement.addContent(MapCommonElements.createConnection(layer));
                // For non-annotation layers the feature style is added unconditionally, with no
                // null check.
                newElement.addContent(createFeatureGeometry(layer, scale));
            }
            //labels are only requested for auto labelled layers
            if (layer.isAutoLabel()) {
                // createScaledTextLabels can return null when nothing is visible at this zoom; it
                // is passed to addContent without a check.
                newElement.addContent(createScaledTextLabels(layer, tableInfo, (maxLevel + 1 - level) * 10, labelProperties, scale));
            }
        }
        return newElement;
    }

    /**
     * returns a NamedMapLayer element for the resource with the given provider URL, path and name.
     * @param connection the provider URL
     * @param resourcePath the resource path
     * @param resourceNameToUse the resource name
     * @throws Exception
     */
    public static final Element createNamedLayer(String connection, String resourcePath, String resourceNameToUse) throws Exception {
        return new Element("NamedMapLayer").addContent(
                        MapCommonElements.createNamedResource(connection, resourcePath, resourceNameToUse));
    }

    /**
     * returns a NamedMapLayer element for a resource located through the given naming context.
     * @throws Exception
     */
    public static final Element createNamedLayer(Context ctx, String resourceNameToUse) throws Exception {
        return new Element("NamedMapLayer").addContent(MapCommonElements.createNamedResource(ctx, resourceNameToUse));
    }

    /**
     * returns a NamedMapLayer element for the resource location stored in the layer object.
     * @throws Exception
     */
    public static final Element createNamedLayer(Layer layer) throws Exception {
        return MapDefinitionXML.createNamedLayer(layer.getProviderURL(), layer.getResourcePath(), layer.getResourceName());
    }

    /**
     * returns a FeatureStyle element holding the base style, the layer's style column, if any, and its theme list
     * @param  layer the mapj layer.
     * @return the FeatureStyle element used in individual layer construction.
     * @throws Exception
     */
    public static final Element createFeatureGeometry(Layer layer) throws Exception {
        Element newElement = new Element("FeatureStyle");
        // The base style is written with DISCOVER and no style, for every layer.
        newElement.addContent(MapCommonElements.createFeatureBaseStyle(TypicalAction.DISCOVER, null));
        Element columnStyle = MapCommonElements.createFeatureStyleColumn(layer);
        if (columnStyle != null) newElement.addContent(columnStyle);
        newElement.addContent(createFeatureThemeList(layer));
        return newElement;
    }

    /**
     * returns a FeatureThemeList element for all themes of the layer
     * @param  layer the mapj layer.
     * @return the FeatureThemeList element.
     * @throws Exception
     */
    public static final Element createFeatureThemeList(Layer layer) throws Exception {
        // All themes are written with the full table info, unlike the zoom-filtered form.
        return MapCommonElements.createFeatureThemeList(layer.getThemeList().iterator(),layer.getTableInfo(), true);
    }

    /**
     * returns a TextLabels element
     * @param  layer the mapj layer.
     * @param  tableInfo the layer's table info
     * @param  basePriority the priority of the base labels
     * @param  labelProperties the label properties
     * @return the TextLabels element, null if this element contains no useful information
     * @throws Exception
     */
    private static final Element createTextLabels(Layer layer, TableInfo tableInfo, int basePriority, LabelProperties labelProperties) throws Exception {
        boolean isEmpty = true;
        Element newLabels = new Element("TextLabels");
        // A layer that is not auto labelled is marked by a disabled VisibilityConstraints child;
        // addLayer reads this back through IsEnabled, and a missing child means auto labelling is
        // on.
        if (!layer.isAutoLabel()) {
            Element visibilityConstraints = MapCommonElements.createVisibilityConstraints(false, false, null, null);
            isEmpty = false;
            newLabels.addContent(visibilityConstraints);
        }
        if (labelProperties != null) {
            Element baseLabelProperties = MapCommonElements.createBaseLabelProperties(layer, true, basePriority, TypicalAction.USE);
            if (baseLabelProperties != null) {
                isEmpty = false;
                newLabels.addContent(baseLabelProperties);
            }
        }
        Element styleTuple = MapCommonElements.createLabelStyleColumn(layer);
        if (styleTuple != null) {
            isEmpty = false;
            newLabels.addContent(styleTuple);
        }
        Element labelThemeList = createLabelThemeListElement(layer);
        if (labelThemeList != null) {
            isEmpty = false;
            newLabels.addContent(labelThemeList);
        }
        // An element with no child content is replaced by null so the caller can leave TextLabels
        // out entirely.
        if (isEmpty) newLabels = null;
        return newLabels;
    }

    /**
     * returns a LabelThemeList element
     * @param  layer the mapj layer.
     * @return the LabelThemeList element
     * @throws Exception
     */
    public static final Element createLabelThemeListElement(Layer layer) throws Exception {
        return MapCommonElements.createLabelThemeList(layer.getLabelThemeList().iterator(), layer.getTableInfo(), true);
    }

    //returns a LayerConditions element if the layer is selectable, else null
    private static final Element createLayerConditions(Layer layer) {
        Element newElement = null;
        // Only a selectable layer gets LayerConditions; on reading, a missing element leaves
        // selectability unchanged.
        if (layer.isSelectable()) {
            newElement = new Element("LayerConditions");
            Element isSelectableElement = new Element("IsSelectable");
            isSelectableElement.addContent("true");
            newElement.addContent(isSelectableElement);
        }
        return newElement;
    }

    /**
     * returns a FeatureStyle element whose theme list holds only the themes visible at the given zoom
     * @param  layer the mapj layer.
     * @param  distance the current zoom
     * @return the FeatureStyle element
     * @throws Exception
     */
    public static final Element createFeatureGeometry(Layer layer, double distance) throws Exception {
        layer.getTableDescHelper();
        Element newElement = new Element("FeatureStyle");
        newElement.addContent(MapCommonElements.createFeatureBaseStyle(TypicalAction.DISCOVER, null));
        Element columnStyle = MapCommonElements.createFeatureStyleColumn(layer);
        if (columnStyle != null) newElement.addContent(columnStyle);
        newElement.addContent(createFeatureThemeList(layer, distance));
        return newElement;
    }

    //returns a TextLabels element for the given zoom, null if it would contain no useful information
    private static final Element createScaledTextLabels(Layer layer, TableInfo tableInfo, int basePriority, BaseLabelProperties labelProperties, double distance) throws Exception {
        boolean isEmpty = true;
        Element newLabels = new Element("TextLabels");
        if (labelProperties != null) {
            //base label properties are only written when visible at the current zoom
            VisibilityInfo vi =
                            new VisibilityInfo(true,
                                               labelProperties.isZoom(),
                                               labelProperties.getDistanceMin(),
                                               labelProperties.getDistanceMax());
            // Base label properties are kept only when the current zoom lies within the label zoom
            // range, measured in the layer's zoom distance units.
            if (vi.isVisible(distance, layer.getZoomDistanceUnits())) {
                Element isVisibleRequirement = MapCommonElements.createBaseLabelProperties(layer, false, basePriority, TypicalAction.USE);
                isEmpty = false;
                newLabels.addContent(isVisibleRequirement);
            }
        }
        Element styleTuple = MapCommonElements.createLabelStyleColumn(layer);
        if (styleTuple != null) {
            isEmpty = false;
            newLabels.addContent(styleTuple);
        }
        Element labelThemeList = createLabelThemeListElement(layer, distance);
        if (labelThemeList != null) {
            isEmpty = false;
            newLabels.addContent(labelThemeList);
        }
        if (isEmpty) newLabels = null;
        return newLabels;
    }

    //returns a LabelThemeList element holding only the label themes visible at the given zoom
    public static final Element createLabelThemeListElement(Layer layer, double distance) throws Exception {
        Iterator labelThemeIterator;
        labelThemeIterator = layer.getLabelThemeList().iterator();
        // The boolean passed here is false, while the feature theme filter passes true.
        labelThemeIterator =
                        new DistanceFilterIterator(labelThemeIterator, distance, layer.getZoomDistanceUnits(), false);
        TableInfo tableInfo = layer.getTableInfo();
        return MapCommonElements.createLabelThemeList(labelThemeIterator, // themeList
                                                      tableInfo, false);
    }

    /**
     * returns a FeatureThemeList element holding only the themes visible at the given zoom
     * @param  layer the mapj layer.
     * @param  distance the current zoom
     * @return the FeatureThemeList element, with the table info only if one of the remaining themes needs the primary key
     * @throws Exception
     */
    public static final Element createFeatureThemeList(Layer layer, double distance) throws Exception {
        Iterator themeIterator;
        themeIterator = layer.getThemeList().iterator();
        // Themes not visible at this zoom are dropped before the selectability filter sees them.
        themeIterator = new DistanceFilterIterator(themeIterator, distance, layer.getZoomDistanceUnits(), true);
        
        themeIterator = new ThemeFilterIterator(themeIterator, layer.isSelectable(), true);
        
        // The themes are copied into a list because the filter must be fully consumed before
        // deciding whether the table info is needed.
        List themeList = new ArrayList(MapDefinitionXML.listCapacity);
        while (themeIterator.hasNext()) themeList.add(themeIterator.next());
        TableInfo tableInfo = null;
        // needsPrimaryKey is asked only after the loop above has drained the iterator, so it has
        // seen every remaining theme; the cast holds because the last wrapper applied is a
        // ThemeFilterIterator.
        if (((ThemeFilterIterator) themeIterator).needsPrimaryKey()) {
            tableInfo = layer.getTableInfo();
        }
        return MapCommonElements.createFeatureThemeList(themeList.iterator(), tableInfo, false);
    }

    /**
     * returns a QueryBuilder element which persists the query builder instance
     * @param layer the mapj layer
     * @return the QueryBuilder element, null if the layer has no QueryBuilder instance attached or no handler is known for it
     * @throws Exception
     */
    public static final Element createQueryBuilder(Layer layer) throws Exception {
        QueryBuilder qb = layer.getQueryBuilder();
        Element queryBuilderElement = null;
        if (qb != null) {
            // Without a registered handler for this query builder, nothing is written and the
            // layer is saved without it.
            QueryBuilderXMLHandler queryBuilderHandler = QueryBuilderXMLHandlerRegistry.getQueryBuilderXMLHandler(qb);
            if (queryBuilderHandler != null) {
                String queryBuilderHandlerKey = queryBuilderHandler.getKey();
                Properties properties = queryBuilderHandler.getProperties(qb);
                queryBuilderElement = new Element("QueryBuilder");
                Element queryBuilderHandlerKeyElement = new Element("QueryBuilderXMLHandlerKey");
                queryBuilderHandlerKeyElement.addContent(queryBuilderHandlerKey);
                queryBuilderElement.addContent(queryBuilderHandlerKeyElement);
                // The PropertySet is optional; a handler with no properties writes only its key.
                if (properties != null) queryBuilderElement.addContent(
                                MapCommonElements.createPropertySet(properties));
            }
        }
        return queryBuilderElement;
    }

    //returns an ApplicationData element for the layer's application properties, null if there are none
    public static final Element createApplicationData(Layer layer) throws Exception {
        Properties applicationProperties = layer.getApplicationProperties();
        Element applicationDataElement = null;
        // Layers without application properties get no ApplicationData element.
        if (applicationProperties != null) {
            applicationDataElement = MapCommonElements.createApplicationData(applicationProperties);
        }
        return applicationDataElement;
    }

    /**
     * builds a mapj layer from a Layer element. If the element refers to a named resource, the resource is loaded
     * and its location is stored in the layer.
     * @param layers the mapj layers object to which the layer is added
     * @param layerElement the Layer element
     * @param index the position the layer is inserted at, -1 to add it
     * @param setLazyDocument flag passed on when the layer is created
     * @throws Exception
     */
    public static final Layer addLayer(Layers layers, Element layerElement, int index, boolean setLazyDocument) throws Exception {
        Layer newLayer;
        String layerName = layerElement.getAttributeValue("Name");
        DataProviderHelper dataProviderHelper = null;
        TableDescHelper tableDescHelper = null;
        String providerURL = null;
        String resourcePath = null;
        String resourceName = null;
        Element namedMapLayerElement = layerElement.getChild("NamedMapLayer");
        if (namedMapLayerElement != null) {
            Element namedResourceElement = namedMapLayerElement.getChild("ResourceID");
            providerURL = namedResourceElement.getChildText("ProviderURL");
            resourcePath = namedResourceElement.getChildText("ResourcePath");
            resourceName = namedResourceElement.getChildText("ResourceName");
            // From here on layerElement is the resolved resource's content, not the element passed
            // in; the layer name was already read from the outer element above and is kept.
            layerElement = LabelXMLHelper.resolveNamedResource(namedResourceElement);//load layer contents
        }
        Element annFeatureSetElement = layerElement.getChild("AnnLayer");
        if (annFeatureSetElement != null) {
            annFeatureSetElement = annFeatureSetElement.getChild("AnnFeatureSet");
            TableInfoImpl tableInfo = FeatureXMLReader.createTableInfo(annFeatureSetElement);
            AnnotationDataProviderHelper annotationDataProviderHelper = new AnnotationDataProviderHelper(tableInfo);
            LocalDataProviderRef localDataProviderRef = new LocalDataProviderRef(annotationDataProviderHelper);
            tableDescHelper = new AnnotationTableDescHelper(layerName);
            // An index of -1 appends the layer; any other value inserts it at that position.
            if (index == -1) newLayer = LayerFactory.add(layers, localDataProviderRef, tableDescHelper, layerName, setLazyDocument);
            else newLayer = new LayerFactory(layers).insert(localDataProviderRef, tableDescHelper, index, layerName, setLazyDocument);
            List ff = annFeatureSetElement.getChildren("AnnFeature");
            Element coordSysElement = annFeatureSetElement.getChild("CoordinateReferenceSystem");
            //features are only read when a coordinate system is given
            if (coordSysElement != null) {
                CoordSys coordsys = CoordSysXMLCreator.createCoordSys(coordSysElement);
                Element attNameTypedTupleElement = annFeatureSetElement.getChild("AttNameTypedTuple");
                AttributeTupleReader attributeTupleReader = new AttributeTupleReader(attNameTypedTupleElement);
                String[] attributeNames = attributeTupleReader.getColumnNames();
                int[] types =attributeTupleReader.getColumnTypes();
                Element pkDescElement = annFeatureSetElement.getChild("KeyColumns");
                // Key column indices are resolved against the attribute names read from
                // AttNameTypedTuple, so both must describe the same columns.
                int[] keyColumnIndices = LabelXMLHelper.getPrimaryKeyIndices(pkDescElement, attributeNames);
                Iterator iterator = ff.iterator();
                while (iterator.hasNext()) {
                    newLayer.addFeature(FeatureXMLReader.createFeature((Element) iterator.next(), coordsys, types, keyColumnIndices));
                }
            }
        }
        else {
            Element connectionNode = layerElement.getChild("Connection");
            String protocol = LayerXMLHandlerImpl.getProtocol(connectionNode);
            LayerXMLHandler layerXMLHandler = LayerXMLHandlerRegistry.getLayerXMLHandler(protocol);
            // The handler is looked up by the connection's protocol; the handler returned is used
            // without a null check.
            dataProviderHelper = layerXMLHandler.createDataProviderHelper(connectionNode);
            tableDescHelper = layerXMLHandler.createTableDescHelper(layerElement);
            DataProviderRef dataProviderRef = LayerXMLHandlerImpl.createDpRef(dataProviderHelper, connectionNode);
            if (index == -1) newLayer = LayerFactory.add(layers, dataProviderRef, tableDescHelper, layerName, setLazyDocument);
            else newLayer = new LayerFactory(layers).insert(dataProviderRef, tableDescHelper, index, layerName, setLazyDocument);
            Element queryBuilderElement = layerElement.getChild("QueryBuilder");
            if (queryBuilderElement != null) {
                String qbHandlerKey = queryBuilderElement.getChildText("QueryBuilderXMLHandlerKey");
                Properties queryBuilderProperties = null;
                Element queryBuilderPropertiesElement = queryBuilderElement.getChild("PropertySet");
                if (queryBuilderPropertiesElement != null) {
                    queryBuilderProperties = LabelXMLHelper.getProperties(queryBuilderPropertiesElement);
                }
                QueryBuilderXMLHandler qbHandler = QueryBuilderXMLHandlerRegistry.getQueryBuilderXMLHandler(qbHandlerKey);
                // A saved QueryBuilder whose key has no registered handler stops the load with a
                // runtime exception rather than dropping the query builder.
                if (qbHandler == null) {
                    throw new MapXtremeRuntimeException("Cannot restore QueryBuilder saved in map definition file for layer name: " + layerName + "\n" + "The mapping of key " + qbHandlerKey + " to a QueryBuilderXMLhandler must be provided in file querybuilderxmlhandlers.xml");
                }
                newLayer.setQueryBuilder(qbHandler.createQueryBuilder(queryBuilderProperties));
            }
        }
        applyVisibilityConstraints(newLayer, layerElement.getChild("VisibilityConstraints"));
        applySelectableCondition(newLayer, layerElement.getChild("LayerConditions"));
        Element themeListElement = null;
        Element fge = layerElement.getChild("FeatureStyle");
        if (fge != null) themeListElement = fge.getChild("FeatureThemeList");
        // Called even when there is no FeatureStyle, in which case a null theme list element is
        // passed.
        LayerFactory.setThemeListElement(newLayer, themeListElement);
        Element textLabels = layerElement.getChild("TextLabels");
        if (textLabels != null) {
            LayerFactory.setLabelThemeListElement(newLayer, textLabels);
            Element theVisibilityConstraints = textLabels.getChild("VisibilityConstraints");
            if (theVisibilityConstraints != null) {
                // IsEnabled must be present when VisibilityConstraints is; only the exact text
                // "true" enables auto labelling.
                newLayer.setAutoLabel(theVisibilityConstraints.getChildText("IsEnabled").equals("true"));
            } else {
                // A TextLabels element without VisibilityConstraints means the layer was auto
                // labelled when written.
                newLayer.setAutoLabel(true);
            }
            Element baseLabelProperties = textLabels.getChild("BaseLabelProperties");
            if (baseLabelProperties != null) {
                newLayer.setLabelProperties(LabelThemeReader.createBaseLabelProperties(baseLabelProperties));
            }
        }
        Element appDataElement = layerElement.getChild("ApplicationData");
        if (appDataElement != null) {
            Properties applicationProperties = LabelXMLHelper.getApplicationDataProperties(appDataElement);
            newLayer.setApplicationProperties(applicationProperties);
        }
        // providerURL is only set when the element held a NamedMapLayer, so this block runs only
        // for layers loaded from a named resource, and it must run after every setting above so
        // the saved string reflects the finished layer.
        if (providerURL != null) {
            //remember where the layer was loaded from
            newLayer.setProviderURL(providerURL);
            newLayer.setResourceName(resourceName);
            newLayer.setResourcePath(resourcePath);
            // The layer is re-serialized in full (saveNamedResourceLocations false) so the stored
            // string describes its loaded contents; level -1 and maxLevel 1 only feed the Level
            // attribute and a label priority of (1 + 1 - (-1)) * 10 = 30, which are the same on
            // every call, so equal layers give equal strings.
            newLayer.setOriginalElementString(
                    XMLUtils.getElementAsString(
                    MapDefinitionXML.createMapPersistenceLayer(newLayer, -1, 1, false), false));
        }
        return newLayer;
    }

    /**
     * builds a mapj layer from a Layer element and adds it to the layers
     * @param layers the mapj layers object to which the layer is added
     * @param layerElement the Layer element
     * @throws Exception
     */
    public static final Layer addLayer(Layers layers, Element layerElement) throws Exception {
        return MapDefinitionXML.addLayer(layers, layerElement, -1, false);
    }

    //applies the visibility and zoom settings of a VisibilityConstraints element to the layer
    private static final void applyVisibilityConstraints(Layer layer, Element constraints) {
        // A missing element leaves the layer's visibility and zoom settings unchanged.
        if (constraints == null)
            return;
        VisibilityInfo visibilityInfo = LabelXMLHelper.getVisibilityInfo(constraints);
        layer.setVisible(visibilityInfo.isEnabled());
        layer.setZoomLayer(visibilityInfo.isZoomAware());
        Distance distance = visibilityInfo.getZoomMin();
        // Each zoom bound is applied only if present, so a range with one open end keeps the
        // layer's other bound.
        if (distance != null)
            layer.setZoomMin(distance.getScalarValue(), distance.getLinearUnit());
        distance = visibilityInfo.getZoomMax();
        if (distance != null)
            layer.setZoomMax(distance.getScalarValue(), distance.getLinearUnit());
    }

    private static final void applySelectableCondition(Layer layer, Element layerConditionsElement) {
        if (layerConditionsElement == null) return;
        String value = layerConditionsElement.getChildText("IsSelectable");
        // A missing IsSelectable leaves selectability unchanged; any value other than "true" turns
        // it off.
        if (value != null) {
            layer.setSelectable(value.equals("true"));
        }
    }

    /**
     * returns the value of the named property in an element in the format of PropertySet-see MapCommonElements.createPropertySet()
     * @param propertySetElement the Element in propertySet format
     * @param name the property name
     * @return the property value, null if not found
     * @throws Exception
     */
    public static final String getPropertyValue(Element propertySetElement, String name) throws Exception {
        if (propertySetElement == null) return null;
        String themeFactoryID = null;
        ListIterator props = propertySetElement.getChildren().listIterator();
        // The loop stops at the first property whose trimmed Name matches, so with duplicate names
        // the earliest wins.
        while (props.hasNext() && themeFactoryID == null) {
            Element property = (Element) props.next();
            // Every child is expected to carry a Name attribute; the name is trimmed but the given
            // name is not.
            String propertyName = property.getAttributeValue("Name").trim();
            // The Value is returned untrimmed.
            if (name.equals(propertyName)) themeFactoryID = property.getAttributeValue("Value");
        }
        return themeFactoryID;
    }
}
