package com.zalberio.dp.util;

import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.annotation.AnnotationDataProviderHelper;
import com.zalberio.xmlprot.composer.DataProviderFactory;
import com.zalberio.xmlprot.composer.MapCommonElements;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandlerRegistry;

import org.jdom.Element;

/**
 * Implements <code>DataProviderRef</code> for a local <code>DataProviderHelper</code>.
 */
public class LocalDataProviderRef implements DataProviderRef
{
	private DataProviderHelper helper;
	private Element requestElement = null;

	/**
	 * Construct a LocalDataProviderRef object with a DataProviderHelper object.
	 *
	 * @param helper The desired DataProviderHelper object.
	 */
	public LocalDataProviderRef(DataProviderHelper helper) throws Exception
	{
		setDataProviderHelper(helper);
	}

	/**
	 * Get the <code>DataProvider</code> for this reference's helper and the given layers.
	 *
	 * @return The requrested <code>DataProvider</code> object.
	 */
	public DataProvider locateDataProvider(String layers) throws Exception
	{
		// The request element is built once and cached. Changing the helper later clears it so it
		// is rebuilt.
		if (requestElement == null)
		{
			Element e = null;
			// Annotation layer has a special format for placing in the layers collection within a request.
			if (helper instanceof AnnotationDataProviderHelper)
			{
				AnnotationDataProviderHelper annDPH = (AnnotationDataProviderHelper)helper;
				e = new Element("AnnLayer");
				Element e2 = new Element("AnnFeatureSet");
				MapCommonElements.createAnnotationTableInfo(annDPH.getTableInfo(), e2);
				e.addContent(e2);
			}
			else
			{
				e = LayerXMLHandlerRegistry.getLayerXMLHandler(helper).createConnectionElement(this, helper);
			}
			// The layer element is wrapped so the factory receives a full request layer.
			requestElement = new Element("MapVectorRequestLayer");
			requestElement.addContent(e);
		}

		return DataProviderFactory.create(requestElement, layers);
	}

	public DataProviderHelper getDataProviderHelper()
	{
		return helper;
	}

	/**
	 * Retrieves the URL string for this DataProviderHelper object.
	 *
	 * @return null since there is no URL for a local connection.
	 */
	public String getURLString()
	{
		return null;
	}

	/**
	 * Set the DataProviderHelper object.
	 *
	 * @param helper The desired DataProviderHelper object.
	 */
	public void setDataProviderHelper(DataProviderHelper helper) throws Exception
	{
		this.helper = helper;
		requestElement = null;
	}
}
