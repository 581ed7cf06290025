/*
 * Resolves which LayerXMLHandler class to instantiate for a data provider, looked up either by the
 * runtime class name of a DataProviderHelper or by a protocol string. One static map, built once
 * during class initialization, holds both kinds of key: entries read from layerxmlhandlers.xml
 * first, then a fixed set of built-in pairs that replace any file entry with the same key. Each
 * lookup creates a fresh handler by reflection through its no-argument constructor, and a key with
 * no mapping raises MapXtremeRuntimeException instead of returning null.
 */
package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

import com.zalberio.dp.DataProviderHelper;
import com.zalberio.util.FileUtilities;
import com.zalberio.util.Logger;
import com.zalberio.util.MapXtremeRuntimeException;
import com.zalberio.xmlprot.XMLUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 *
 * LayerXMLHandlerRegistry is a simple registry that allows
 * mapping LayerXMLHandler classes to DataProvider classes and protocols.
 */
public final class LayerXMLHandlerRegistry {

    private LayerXMLHandlerRegistry() {
	}

    /**
     * Matches the exact runtime class name, so a subclass of a registered helper finds no entry
     * unless it is listed itself; a null helper fails with NullPointerException before the lookup.
     */
    public static LayerXMLHandler getLayerXMLHandler(DataProviderHelper helper) throws Exception {
	String helperClassName = helper.getClass().getName();
	String lxmlhClassName = (String)handlerClasses.get(helperClassName);
	if (lxmlhClassName == null) {
	   throw new MapXtremeRuntimeException("Cannot find LayerXMLHandler for DataProviderHelper: " + helperClassName
		+ "\nThis mapping must be provided in file " + LAYER_HANDLERS_FILE);
	}
	// A new handler object is created on every call; a listed class that cannot be loaded or is
	// not a LayerXMLHandler reaches the caller as ClassNotFoundException or ClassCastException.
	return (LayerXMLHandler) Class.forName(lxmlhClassName).newInstance();
    }

    /**
     * Same lookup keyed by protocol string, e.g. "tab" yields a new TABLayerXMLHandler.
     */
    public static LayerXMLHandler getLayerXMLHandler(String protocol) throws Exception {
	String lxmlhClassName = (String)handlerClasses.get(protocol);
	if (lxmlhClassName == null) {
	   throw new MapXtremeRuntimeException("Cannot find LayerXMLHandler for DataProvider protocol: " + protocol
		+ "\nThis mapping must be provided in file " + LAYER_HANDLERS_FILE);
	}
	return (LayerXMLHandler) Class.forName(lxmlhClassName).newInstance();
     }

    private static HashMap createMappings() {
	final int INITIAL_SIZE = 17;
	HashMap<String, String> rc = new HashMap<String, String>(INITIAL_SIZE);
	// When the file cannot be opened as a stream, the file step is skipped and the map holds only
	// the built-in entries.
	InputStream inStream = FileUtilities.getFileAsStream(LAYER_HANDLERS_FILE);
	if (inStream != null) {
	    try {
		SAXBuilder builder = XMLUtils.createSAXBuilder(false);
		org.jdom.Document doc = builder.build(inStream);
		Element root = doc.getRootElement();
		// Each child of the root is read as one mapping; getChildText yields null for a missing
		// child element, so an entry without a protocol or helper class is stored under a null
		// key.
		List children = root.getChildren();
		for (Iterator it = children.iterator(); it.hasNext();) {
		    Element lxmlHandler = (Element)it.next();
		    String helperClassName = lxmlHandler.getChildText("DataProviderHelperClass");
		    String handlerClassName = lxmlHandler.getChildText("LayerXMLHandlerClass");
		    String dataProviderProtocol = lxmlHandler.getChildText("DataProviderProtocol");

		    // Both keys point to the same handler class so either lookup finds it; since protocols
		    // and class names share one map, a protocol equal to a helper class name would
		    // overwrite that entry.
		    rc.put(dataProviderProtocol, handlerClassName);
		    rc.put(helperClassName, handlerClassName);
		}
	    } catch(Exception e) {
  		// Parse errors are logged and swallowed; entries put before the failure remain and the
  		// built-ins below are still added, so class initialization completes.
  		Logger.log("Unable to load handlers from " + LAYER_HANDLERS_FILE, e, Logger.LOG_LEVEL_ERROR);
	    }
	}

	// Built-in mappings, always added after any read from the file.
	rc.put("tab", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.TABLayerXMLHandler");
	rc.put("com.zalberio.dp.tab.TABDataProviderHelper", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.TABLayerXMLHandler");

	rc.put("oraso", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.OraSoLayerXMLHandler");
	rc.put("com.zalberio.dp.jdbc.oraso.OraSoDataProviderHelper", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.OraSoLayerXMLHandler");

	rc.put("iusspw", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.IusSpwLayerXMLHandler");
	rc.put("com.zalberio.dp.jdbc.iussw.IusSpwDataProviderHelper", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.IusSpwLayerXMLHandler");

	rc.put("db2spw", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.Db2SpwLayerXMLHandler");
	rc.put("com.zalberio.dp.jdbc.db2sw.Db2SpwDataProviderHelper", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.Db2SpwLayerXMLHandler");

	rc.put("oraspw", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.OraSpwLayerXMLHandler");
	rc.put("com.zalberio.dp.jdbc.orasw.OraSpwDataProviderHelper", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.OraSpwLayerXMLHandler");

	rc.put("xy", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.XYLayerXMLHandler");
	rc.put("com.zalberio.dp.jdbc.xy.XYDataProviderHelper", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.XYLayerXMLHandler");

	rc.put("geotiff", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.GeoTIFFLayerXMLHandler");
	rc.put("com.zalberio.dp.geotiff.GeoTIFFDataProviderHelper", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.GeoTIFFLayerXMLHandler");

	rc.put("migrid", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.MiGridLayerXMLHandler");
	rc.put("com.zalberio.dp.migrid.MIGridDataProviderHelper", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.MiGridLayerXMLHandler");

	rc.put("nwgrid", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.NwGridLayerXMLHandler");
	rc.put("com.zalberio.dp.nwgrid.NWGridDataProviderHelper", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.NwGridLayerXMLHandler");

	rc.put("shape", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.ShapeLayerXMLHandler");
	rc.put("com.zalberio.dp.shape.ShapeDataProviderHelper", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.ShapeLayerXMLHandler");

	rc.put("gex", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.ImageBuilderLayerXMLHandler");
	rc.put("com.zalberio.dp.globexplorer.imagebuilder.ImageBuilderDataProviderHelper", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.ImageBuilderLayerXMLHandler");

  rc.put("databinding", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.DataBindingLayerXMLHandler");
  rc.put("com.zalberio.dp.databinding.DataBindingDataProviderHelper", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.DataBindingLayerXMLHandler");

        return rc;
    }

    /////////////////////////////////////////////////////////////////////////////////
    // private data

    private static final String LAYER_HANDLERS_FILE = "layerxmlhandlers.xml";
    /**
     * LAYER_HANDLERS_FILE is a compile-time constant, so it is already usable when this
     * initializer runs createMappings.
     */
    private static final HashMap handlerClasses = createMappings();


}
