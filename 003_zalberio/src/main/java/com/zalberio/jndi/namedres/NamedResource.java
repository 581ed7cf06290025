package com.zalberio.jndi.namedres;

import com.zalberio.graphics.Rendition;
import com.zalberio.xml.JDOMConvertible;
import com.zalberio.xmlprot.composer.RenditionXml;

import java.util.List;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.NamingException;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
* A NamedResource is an XML element (a map definition, a layer, a rendition...) stored
* under a name in a context of a named resources repository.  Its name is relative to
* its context path; a resource can also stand for a context itself.
* <p>
* Its XML form, as stored by a repository, is a <code>NamedResource</code> element with
* the <code>Type</code> and <code>Version</code> attributes, holding the resource's element.
*/
public class NamedResource implements JDOMConvertible {

    private static final String TAG = "NamedResource";
    private static final String TYPE_ATTR = "Type";
    private static final String VERSION_ATTR = "Version";

    private String providerURL;
    /**
     * An empty path composes the full name as the name alone.
     */
    private String path = "";
    private String name;
    private Context context;
    private boolean isContext;
    private boolean readOnly;
    private String type;
    private String version;
    private Element element;

    /**
    * Creates an empty resource, to be filled by set(Element).
    */
    public NamedResource() {
    }

    /**
    * Creates a resource named rName in the context ctxName, without its element.
    */
    public NamedResource(String ctxName, String rName) {
        this.path = ctxName;
        this.name = rName;
    }

    /**
    * Creates a resource holding the given element.  A null type is the element's name.
    */
    public NamedResource(Element element, String type, String version) {
        this.element = element;
        this.type = (type != null) ? type : element.getName();
        this.version = version;
    }

    /**
    * Creates a resource holding the given rendition, as a rendition element.
    */
    public NamedResource(Rendition rendition) {
        this(RenditionXml.toXmlAsRendition(rendition), null, null);
    }

    public void setProviderURL(String providerURL) {
        this.providerURL = providerURL;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
    * Returns the last component of the name: "World" for "Maps/World".
    */
    public String getAtomicName() {
        try {
            CompositeName comp = new CompositeName(name);
            // An empty name has no components and is returned as it is. If the name cannot be
            // parsed, it is also returned unchanged.
            return (comp.size() == 0) ? name : comp.get(comp.size() - 1);
        } catch (NamingException ne) {
            return name;
        }
    }

    /**
    * Returns the context path and the name, composed into one name.
    */
    public String getFullName() throws NamingException {
        // A null path counts as "", as in the default.
        return NamedResourceUtils.composeName(path == null ? "" : path, name);
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public boolean isContext() {
        return isContext;
    }

    /**
     * This overload sets the context flag; setContext(Context) sets the context object.
     */
    public void setContext(boolean isContext) {
        this.isContext = isContext;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public String getType() {
        return type;
    }

    public String getVersion() {
        return version;
    }

    /**
    * Returns the resource's element, or null for a context or a resource fetched brief.
    */
    public Element getElement() {
        return element;
    }

    /**
    * Returns the object the element stands for: a Rendition for a rendition or style element,
    * otherwise the element itself.
    */
    public Object getObject() {
        if (element == null)
            return null;
        String n = element.getName();
        // Only these three element names turn into a Rendition; any other element is returned as
        // it is.
        if (n.equals("rendition") || n.equals("Style") || n.equals("NamedStyle"))
            return RenditionXml.createRendition(element);
        return element;
    }

    /**
    * Returns the NamedResource element holding a copy of this resource's element.
    */
    public Element toXML() {
        Element e = new Element(TAG);
        if (type != null)
            e.addAttribute(TYPE_ATTR, type);
        if (version != null)
            e.addAttribute(VERSION_ATTR, version);
        // The clone keeps the resource's own element out of the new element. A JDOM element can
        // have only one parent.
        if (element != null)
            e.addContent((Element) element.clone());
        return e;
    }

    /**
    * Reads the type, the version and the element from a NamedResource element.
    */
    public void set(Element e) throws JDOMException {
        type = e.getAttributeValue(TYPE_ATTR);
        version = e.getAttributeValue(VERSION_ATTR);
        List children = e.getChildren();
        // Only the first child is kept, as a detached copy; a NamedResource element without
        // children gives a null element.
        element = children.isEmpty() ? null : (Element) ((Element) children.get(0)).clone();
    }
}
