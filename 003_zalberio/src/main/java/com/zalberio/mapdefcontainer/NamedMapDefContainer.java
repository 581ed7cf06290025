package com.zalberio.mapdefcontainer;

import com.zalberio.jndi.namedres.NamedResource;
import com.zalberio.xmlprot.XMLUtils;

import java.io.StringReader;

import javax.naming.Context;
import javax.naming.NamingException;

import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * A MapDefContainer that uses a JNDI Context to store maps.
 * Maps are bound by name as NamedResources relative to the Context.
 */
public class NamedMapDefContainer extends MapDefContainerImpl {

    /**
     * A single parser instance is shared by every container; calls to it are not synchronized
     * here.
     */
    private static final SAXBuilder XML_IN = XMLUtils.createSAXBuilder(false);
    private static final XMLOutputter XML_OUT = new XMLOutputter();

    private Context context;
    
    /**
     * Instantiates a NamedMapDefContainer with the given JNDI Context.
     * @param context the context used for lookup/rebind of maps.
     */
    public NamedMapDefContainer(Context context) {
        this.context = context;
    }

    //implement MapDefContainer
    public void save(String mapName, String XML) throws Exception {
        StringReader stringReader = new StringReader(XML);
		org.jdom.Document document = XML_IN.build(stringReader);
		Element root = document.getRootElement();

        // Only the root element is kept; the source document's DOCTYPE is dropped and rebuilt from
        // the stored version on load.
        NamedResource nr = new NamedResource(root, null, null);
        // rebind replaces any existing binding of the same name, so saving twice keeps only the
        // last map.
        context.rebind(mapName, nr);
    }

    //implement MapDefContainer
    public String load(String mapName) throws Exception {
        NamedResource nr = (NamedResource) context.lookup(mapName);
        Element element = nr.getElement();
        // The DOCTYPE name is taken from the root element name, with the resource's version as the
        // public id.
        DocType docType = new DocType(element.getName(), nr.getVersion());
        Document doc = new Document((Element) element.clone(), docType);
        String as_XML = XML_OUT.outputString(doc);
        
        return as_XML;
    }

    //implement MapDefContainer
    public boolean mapExists(String mapName) {
        boolean result = false;

        // Any lookup failure, including a non-naming error, is reported as "not present" rather
        // than thrown.
        try {
            context.lookup(mapName);
            result = true;
        } catch (NamingException e) {
            //does not exist, fall through
        } catch (Throwable t) {
            result = false;
        }

        return result;
    }

    //implement MapDefContainer
    public void dispose() {
        // After dispose every other method fails on the null context, except getContext and
        // mapExists, which returns false.
        this.context = null;
    }

    /** Returns the JNDI context used for lookups and rebinds. */
    public Context getContext() {
        return this.context;
    }
}
