package com.zalberio.xmlprot.composer;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.annotation.AnnotationDataProvider;
import com.zalberio.dp.annotation.AnnotationTableDescHelper;
import com.zalberio.dp.util.FeatureImpl;
import com.zalberio.dp.util.GeometryImpl;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.graphics.Rendition;
import com.zalberio.util.Base64Codec;
import com.zalberio.xmlprot.csys.CoordSysXMLCreator;

import java.io.ByteArrayInputStream;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * 
 *     @mapx.undocumented
 */
final class FeatureXMLReader {
    
    /**
     * Creates a data provider for an annotation layer.
     * @param layerElement the JDOM element containing the features 
     * @param name the logical name for this layer
     * @return a new data provider
     * @throws Exception
     */
    static final AnnotationDataProvider createProvider(Element layerElement, 
            String name) throws Exception {
        
        //1. Get the lite-xml <AnnFeatureSet> element
        Element annFeatureSetElement = null;
        
        // AnnLayer must be present. DataProviderFactory.create checks for it before calling here.
        Element annLayerElement = layerElement.getChild("AnnLayer");
        // Without an AnnFeatureSet, the layer holds only the encoded form, which is decoded from
        // AnnEncoding instead.
        if ((annFeatureSetElement = annLayerElement.getChild("AnnFeatureSet"))==null) {
            return decodeAnnotationProvider(annLayerElement.getChild("AnnEncoding"));
        }
        
        TableInfoImpl tableInfo = createTableInfo(annFeatureSetElement);
        AnnotationDataProvider annotationDataProvider = new AnnotationDataProvider();
        // With no CoordinateReferenceSystem, the provider is returned without a table or features.
        if (tableInfo == null) {
            return annotationDataProvider;
        } else {
            annotationDataProvider.createTable(tableInfo);
        }
        
        List annFeatures = annFeatureSetElement.getChildren("AnnFeature");
        Iterator annFeatureIterator = annFeatures.iterator();
        
        //array of feature columns name to type mapping
        CoordSys coordSys = CoordSysXMLCreator.createCoordSys(annFeatureSetElement.getChild("CoordinateReferenceSystem"));
        Element tuple = annFeatureSetElement.getChild("AttNameTypedTuple");
        AttributeTupleReader atr = new AttributeTupleReader(tuple);
        String[] annFieldNames = atr.getColumnNames();
        // The column types line up by position with the AttValue children of each feature.
        int[] annFieldTypes = atr.getColumnTypes();
        int[] primaryKeyIndices = LabelXMLHelper.getPrimaryKeyIndices(                
                annFeatureSetElement.getChild("KeyColumns"),
                annFieldNames
                );
        
        String nameElement = annFeatureSetElement.getChildText("name");
        if (nameElement == null) {
            // A missing name becomes "" for the table description, while createTableInfo passes
            // the raw value on.
            nameElement = "";
        }
        
        AnnotationTableDescHelper tableDesc = new AnnotationTableDescHelper(nameElement);
        
        while (annFeatureIterator.hasNext()) {
            Feature feature = createFeature(
                    (Element) annFeatureIterator.next(),
                    coordSys,
                    annFieldTypes,
                    primaryKeyIndices
                    );
            // Every feature is added under the same table description.
            annotationDataProvider.addFeature(tableDesc, feature);
        }
        
        return annotationDataProvider;
    }
    
    /**
     * Create table info from the given element.
     * @param featureSet the JDOM element for which the feature table desc to create
     * @return the feature table description, or null if it has no coordinate reference system
     * @throws Exception
     */
    static final TableInfoImpl createTableInfo(Element featureSet) throws Exception {
        Element coordsysElement = featureSet.getChild("CoordinateReferenceSystem");
        if (coordsysElement==null) {
            return null;
        }
        CoordSys coordSys = CoordSysXMLCreator.createCoordSys(coordsysElement);
        
        //array of feature columns name to type mapping
        Element tuple = featureSet.getChild("AttNameTypedTuple");
        AttributeTupleReader atr = new AttributeTupleReader(tuple);
        String[] annFieldNames = atr.getColumnNames();
        int[] annFieldTypes = atr.getColumnTypes();
        int[] primaryKeyIndices = LabelXMLHelper.getPrimaryKeyIndices(                
                featureSet.getChild("KeyColumns"),
                annFieldNames
                );
        
        String tableName = featureSet.getChildText("name");
        
        //create table info
        return new TableInfoImpl(
                tableName,
                coordSys,
                annFieldNames,
                annFieldTypes,
                annFieldTypes.length,
                primaryKeyIndices,
                false
              );
    }
    
    /**
     * Create an <code>Feature</code> from the given element.
     * @param el the JDOM element for which the <code>Feature</code> to create
     * @param coordSys the coordinate system of the geometry
     * @param annFieldTypes the column types of the attribute values
     * @param primaryKeyIndices the indices of the primary key columns, or null
     * @return the new feature
     */
    static final Feature createFeature(
            Element el,
            CoordSys coordSys,
            int[] annFieldTypes,
            int[] primaryKeyIndices
            ) {
        
        // Geometry is looked up in the order Point, LineString, MultiLineString, Polygon,
        // MultiPolygon, and the first one present wins. If none is present, null reaches
        // createGeometry.
        Element geomElement = el.getChild("Point");
        
        if (geomElement == null) {
            geomElement = el.getChild("LineString");
        }
        if (geomElement == null) {
            geomElement = el.getChild("MultiLineString");
        }
        if (geomElement == null) {
            geomElement = el.getChild("Polygon");
        }
        if (geomElement == null) {
            geomElement = el.getChild("MultiPolygon");
        }
        GeometryImpl geometryImpl = GeometryXMLParser.createGeometry(geomElement, coordSys);
        Attribute[] attributes = null;
        PrimaryKey primaryKey = null;
        
        Element atv = el.getChild("AttValueTuple");
        if (atv != null) {
            List attValues = atv.getChildren("AttValue");
            attributes = new Attribute[attValues.size()];
            int i = 0;
            Iterator attIter = attValues.iterator();
            while ( attIter.hasNext() ) {
                Element e = (Element)attIter.next();
                // The i-th AttValue takes annFieldTypes[i], so a feature may not have more
                // AttValue children than declared columns.
                attributes[i] = LabelXMLHelper.createAttribute(e, annFieldTypes[i]);
                i++;
            }
            //construct primary key from attributes
            if(primaryKeyIndices!=null){
                Attribute[] keyAttributes = new Attribute[primaryKeyIndices.length];
                for (int j = 0; j < keyAttributes.length; j++) {
                    // primaryKeyIndices holds column positions; e.g. {0, 2} builds the key from the first
                    // and third attributes.
                    keyAttributes[j] = attributes[primaryKeyIndices[j]];
                }
                // Without an AttValueTuple, both the attributes and the primary key stay null,
                // even when key columns are declared.
                primaryKey = new PrimaryKey(keyAttributes);
            }
        }
        
        Rendition geometryStyle = null;
        Element annFeatureStyleElement = el.getChild("AnnFeatureStyle");
        if (annFeatureStyleElement != null) {
            // Once AnnFeatureStyle is present, its Style child is required.
            Element iconStyleXML = annFeatureStyleElement.getChild("Style");
            geometryStyle = LabelXMLHelper.createRendition(iconStyleXML.getChild("rendition"));
        }
        
        
        Rendition textStyle = null;
        Element annTextStyleElement = el.getChild("AnnLabelStyle");
        if (annTextStyleElement != null) {
            Element iconStyleXML = annTextStyleElement.getChild("Style");
            textStyle = LabelXMLHelper.createRendition(iconStyleXML.getChild("rendition"));
        }
        
        //create and return the feature
        return new FeatureImpl(primaryKey, geometryImpl, attributes, geometryStyle, 
                textStyle, null);
    }
    
    /**
     * Get an annotation data provider from encoded data.
     * @param annEncodingElement
     * @return the annotation layer data provider
     * @throws Exception 
     */
    static final AnnotationDataProvider decodeAnnotationProvider(
            Element annEncodingElement
            ) throws Exception { 
        
        String type = annEncodingElement.getAttributeValue("Type");
        AnnotationDataProvider provider = null;
        // Only "base64" is accepted. A missing Type attribute also ends in
        // IllegalArgumentException.
        if (type != null && type.equals("base64")) {
            byte[] annotationData = Base64Codec.decode(annEncodingElement.getText().getBytes());
            provider = new AnnotationDataProvider();
            provider.init(new ByteArrayInputStream(annotationData));
        }
        else {
            throw new IllegalArgumentException("Unsupported transport encoding: " + type);
        }
        return provider;
    }
}
