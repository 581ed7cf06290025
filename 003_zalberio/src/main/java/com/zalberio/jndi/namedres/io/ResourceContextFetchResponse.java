/*
 * Carries a list of named resources to and from XML: toXML turns each list entry into a Resource
 * element through NamedResourceFetchResponse, and set rebuilds a fresh list from those Resource
 * elements.
 */
package com.zalberio.jndi.namedres.io;

import com.zalberio.jndi.namedres.NamedResource;
import com.zalberio.xml.JDOMConvertible;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
* The answer to a ResourceContextFetchRequest: one Resource element for each resource or
* context found.
*/
public class ResourceContextFetchResponse implements JDOMConvertible {

    /**
     * Holds NamedResource objects; it stays null after the no-argument constructor until set is
     * called, so toXML needs set or the list constructor first.
     */
    private List resources;

    public ResourceContextFetchResponse() {
    }

    public ResourceContextFetchResponse(List resources) {
        this.resources = resources;
    }

    public List getNamedResources() {
        return resources;
    }

    public Element toXML() {
        Element e = new Element("ResourceContextFetchResponse");
        for (Iterator i = resources.iterator(); i.hasNext();)
            e.addContent(NamedResourceFetchResponse.toResourceElement((NamedResource) i.next()));
        return e;
    }

    public void set(Element e) throws JDOMException {
        // A new list on each call, so entries from an earlier element are dropped; children not
        // named Resource are skipped.
        resources = new ArrayList();
        for (Iterator i = e.getChildren("Resource").iterator(); i.hasNext();)
            resources.add(NamedResourceFetchResponse.toNamedResource((Element) i.next()));
    }
}
