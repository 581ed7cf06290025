/*
 * Wraps one fetched NamedResource for the reply. The static toResourceElement and toNamedResource
 * convert it to and from a Resource element. That element holds the path, the name, both flags as
 * "true"/"false" text, and the resource's own NamedResource element.
 */
package com.zalberio.jndi.namedres.io;

import com.zalberio.jndi.namedres.NamedResource;
import com.zalberio.xml.JDOMConvertible;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
* The answer to a NamedResourceFetchRequest: the resource, with its context path, name,
* context and read-only flags, and its NamedResource element.
*/
public class NamedResourceFetchResponse implements JDOMConvertible {

    private NamedResource resource;

    public NamedResourceFetchResponse() {
    }

    public NamedResourceFetchResponse(NamedResource resource) {
        this.resource = resource;
    }

    public NamedResource getNamedResource() {
        return resource;
    }

    public Element toXML() {
        // resource must be non-null here, as toResourceElement reads from it at once.
        return new Element("NamedResourceFetchResponse").addContent(toResourceElement(resource));
    }

    public void set(Element e) throws JDOMException {
        // set needs a Resource child.
        resource = toNamedResource(e.getChild("Resource"));
    }

    /**
    * Writes a resource as a Resource element.
    */
    static Element toResourceElement(NamedResource res) {
        Element e = new Element("Resource");
        e.addContent(NamedResourceRequest.text("ResourcePath", res.getPath()));
        e.addContent(NamedResourceRequest.text("ResourceName", res.getName()));
        e.addContent(NamedResourceRequest.text("IsContext", String.valueOf(res.isContext())));
        e.addContent(NamedResourceRequest.text("ReadOnly", String.valueOf(res.isReadOnly())));
        // The resource's Context object and provider URL are not part of the element, so a
        // resource read back has neither.
        e.addContent(res.toXML());
        return e;
    }

    /**
    * Reads a resource from a Resource element.
    */
    static NamedResource toNamedResource(Element e) throws JDOMException {
        NamedResource res = new NamedResource(e.getChildText("ResourcePath"), e.getChildText("ResourceName"));
        // A flag child that is missing, or holds anything other than "true" (ignoring case), reads
        // as false.
        res.setContext(Boolean.valueOf(e.getChildTextTrim("IsContext")).booleanValue());
        res.setReadOnly(Boolean.valueOf(e.getChildTextTrim("ReadOnly")).booleanValue());
        // Type, version and a copy of the first child element come from the NamedResource element,
        // which toResourceElement always writes; when it has no child, the resource's element is
        // null.
        res.set(e.getChild("NamedResource"));
        return res;
    }
}
