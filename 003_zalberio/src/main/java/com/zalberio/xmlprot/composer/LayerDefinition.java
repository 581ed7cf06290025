/*
 * Wraps one layer element from a request and answers the composer's questions about it: its label
 * themes and base label properties, the columns labels need, whether a primary key is required,
 * and how to get its data provider and table description. The constructor first replaces a
 * named-layer reference with the resolved element, so every later method reads the resolved layer.
 */
package com.zalberio.xmlprot.composer;

import com.zalberio.dp.DataProvider;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.annotation.AnnotationTableDescHelper;
import com.zalberio.labeltheme.LabelThemeList;
import com.zalberio.mapj.BaseLabelProperties;
import com.zalberio.util.MapXtremeRuntimeException;

import java.util.Set;
import java.util.TreeSet;

import javax.naming.NamingException;

import org.jdom.Element;

public class LayerDefinition {

	private Element layer;
	private boolean annotated = false;


	/**
	 * Resolve any instances of a <NamedMapLayer/> before storing the Element.  That way
	 * any code  that interacts with this class can always count on the Layer having
	 * already been resolved.
	 */
	public LayerDefinition(Element layer) {
		Element namedLayer = layer.getChild("NamedMapLayer");

		if (namedLayer != null) {
			try {
				layer = LabelXMLHelper.resolveNamedResource(namedLayer.getChild("ResourceID"));
			} catch (NamingException e) {
				// A failed lookup becomes an unchecked exception, so construction throws rather
				// than keeping an unresolved reference.
				throw new MapXtremeRuntimeException(e, "Unable to resolve named layer: "+e.getMessage());
			}
		}
		this.layer = layer;
		// Read after resolution, so an annotation child inside the named resource counts; this
		// flag later picks the table description helper.
		this.annotated = layer.getChild("AnnLayer") != null;
	}


	public LabelThemeList getLabelThemeList(TableInfo tableInfo) {
		// If there is no TextLabels child, null is passed to the reader.
		return LabelThemeReader.createLabelThemeList(layer.getChild("TextLabels"), tableInfo, true);
	}

	public BaseLabelProperties getBaseLabelProperties() {
		BaseLabelProperties baseLP = null;
		Element textLabels = layer.getChild("TextLabels");
		if (textLabels != null) {
			Element baseLPElement = textLabels.getChild("BaseLabelProperties");
			if (baseLPElement != null) {
				baseLP = LabelThemeReader.createBaseLabelProperties(baseLPElement);
			}
		}
		return baseLP;
	}

	public boolean isPrimaryKeyRequired() {
		boolean primaryKeyRequired = false;
		Element textLabels = layer.getChild("TextLabels");
		if (textLabels != null) {
			Element labelThemeListElement = textLabels.getChild("LabelThemeList");
			if (labelThemeListElement != null) {
				// Only a SelectionLabelTheme entry makes this true; a missing TextLabels or
				// LabelThemeList gives false.
				primaryKeyRequired = labelThemeListElement.getChild("SelectionLabelTheme") != null;
			}
		}
		return primaryKeyRequired;
	}

	public Set getRequiredLabelColumns() {
		Set requiredColumns = null;
		Element textLabels = layer.getChild("TextLabels");
		if (textLabels != null) {
			requiredColumns = LabelXMLHelper.getRequiredColumns(textLabels);
			String perFeatureLabelColumn = LabelThemeReader.getPerFeatureLabelColumn(textLabels);
			if (perFeatureLabelColumn != null) {
				// The per-feature label column is added to the set the helper returned, so that
				// set is changed in place.
				requiredColumns.add(perFeatureLabelColumn);
			}
		}
		else {
			// With no labels defined the caller gets an empty sorted set rather than null.
			requiredColumns = new TreeSet();
		}
		return requiredColumns;
	}

	public DataProvider getDataProvider(String featureClass) throws Exception {
		return DataProviderFactory.create(layer, featureClass);
	}


	public TableDescHelper getTableDescHelper() throws Exception {
		TableDescHelper tdh = null;
		if (annotated) {
			String name = layer.getChildText("Name");
			tdh = new AnnotationTableDescHelper(name);
		}
		else {
			tdh = DataProviderFactory.getHandler(layer.getChild("Connection")).createTableDescHelper(layer);
		}
		return tdh;
	}


}
