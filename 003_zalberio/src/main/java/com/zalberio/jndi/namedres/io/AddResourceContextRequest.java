/*
 * Carries one context path, which toXML writes as a ResourcePath child and set reads back, and has
 * the repository create that context when processed.
 */
package com.zalberio.jndi.namedres.io;

import com.zalberio.jndi.namedres.NamedResourceRepository;

import javax.naming.NamingException;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
* Creates a context, named by its full path, in the repository.
*/
public class AddResourceContextRequest extends ResourceEditRequest {

    private String ctxName;

    public AddResourceContextRequest() {
    }

    public AddResourceContextRequest(String ctxName) {
        this.ctxName = ctxName;
    }

    /**
    * The name of this request's element.
    */
    String getTagName() {
        return "AddResourceContextRequest";
    }

    public void process(NamedResourceRepository nrm) throws NamingException {
        nrm.addResourceContext(ctxName);
    }

    /**
     * Lets subclasses read the private path.
     */
    String getContextName() {
        return ctxName;
    }

    public Element toXML() {
        // The element name comes from getTagName, so RemoveResourceContextRequest can reuse this
        // method and set under its own element name.
        return new Element(getTagName()).addContent(NamedResourceRequest.text("ResourcePath", ctxName));
    }

    public void set(Element e) throws JDOMException {
        ctxName = e.getChildText("ResourcePath");
    }
}
