/*
 * Maps QueryBuilder class names and handler keys, read from querybuilderxmlhandlers.xml, to
 * QueryBuilderXMLHandler class names and instantiates the match by reflection. Both lookups first
 * call loadHandlers, which fills the shared static map on the first call only. There are no
 * built-in entries, and an unknown key yields null rather than an exception.
 */
package com.zalberio.xmlprot.mxtj.qbxmlhandlers;

import com.zalberio.dp.jdbc.QueryBuilder;
import com.zalberio.util.FileUtilities;
import com.zalberio.xmlprot.XMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 *
 * QueryBuilderXMLHandlerRegistry is a simple registry that allows
 * mapping QueryBuilderXMLHandler classes to QueryBuilder classes and handler keys.
 */
public final class QueryBuilderXMLHandlerRegistry {

    private QueryBuilderXMLHandlerRegistry() {
        // do nothing - avoids instantiation
    }

    /**
     * Keyed on the exact runtime class name of the builder; returns null when nothing is
     * registered, so callers must check the result.
     */
    public static QueryBuilderXMLHandler getQueryBuilderXMLHandler(QueryBuilder queryBuilder) throws Exception {
        loadHandlers();
        QueryBuilderXMLHandler qbxmlh = null;
        String qbxmlhClassName = (String) handlerClasses.get(queryBuilder.getClass().getName());
        if (qbxmlhClassName != null) {
            qbxmlh = (QueryBuilderXMLHandler) Class.forName(qbxmlhClassName).newInstance();
        }
        return qbxmlh;
    }

    /**
     * Same lookup keyed by the handler key string from the file; a new instance is created on each
     * hit.
     */
    public static QueryBuilderXMLHandler getQueryBuilderXMLHandler(String type) throws Exception {
        loadHandlers();
        QueryBuilderXMLHandler qbxmlh = null;
        String qbxmlhClassName = (String) handlerClasses.get(type);
        if (qbxmlhClassName != null) {
            qbxmlh = (QueryBuilderXMLHandler) Class.forName(qbxmlhClassName).newInstance();
        }
        return qbxmlh;
    }

    private static synchronized void loadHandlers() throws JDOMException, IOException {
        // Loaded lazily on first use; the method is synchronized, so concurrent first calls
        // wait until one of them has built the map.
        if (handlerClasses != null) return;

        // The map is assigned before parsing, so if building the document throws, later calls find
        // it non-null and do not retry; lookups then see only the entries put before the failure.
        handlerClasses = new HashMap(10);
        InputStream inStream = FileUtilities.getFileAsStream(QBHANDLERS_XML);
        // With no file available the map stays empty and every lookup returns null.
        if (inStream != null) {
            SAXBuilder builder = XMLUtils.createSAXBuilder(false);
            org.jdom.Document doc = builder.build(inStream);
            Element root = doc.getRootElement();
            List children = root.getChildren();
            for (Iterator it = children.iterator(); it.hasNext();) {
                Element handlers = (Element)it.next();
                String qbClassName = handlers.getChildText("QueryBuilderClass");
                String handlerClassName = handlers.getChildText("QueryBuilderXMLHandlerClass");
                String handlerKey = handlers.getChildText("QueryBuilderXMLHandlerKey");
                handlerClasses.put(handlerKey, handlerClassName);
                handlerClasses.put(qbClassName, handlerClassName);
            }
        }
    }
/////////////////////////////////////////////////////////////////////////////////
    // private data

    public static final String QBHANDLERS_XML = "querybuilderxmlhandlers.xml";
    /**
     * null means not yet loaded; assigned only inside the synchronized loadHandlers.
     */
    private static HashMap handlerClasses = null;
}
