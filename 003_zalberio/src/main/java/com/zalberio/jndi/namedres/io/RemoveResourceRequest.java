/*
 * Holds a context path and a resource name. toXML writes them as ResourcePath and ResourceName
 * children of a RemoveResourceRequest element, set reads them back, and process passes both to the
 * repository's removeResource.
 */
package com.zalberio.jndi.namedres.io;

import com.zalberio.jndi.namedres.NamedResourceRepository;

import javax.naming.NamingException;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
* Removes a resource from a context.
*/
public class RemoveResourceRequest extends ResourceEditRequest {

    private String ctxName;
    private String rName;

    public RemoveResourceRequest() {
    }

    public RemoveResourceRequest(String ctxName, String rName) {
        this.ctxName = ctxName;
        this.rName = rName;
    }

    public void process(NamedResourceRepository nrm) throws NamingException {
        nrm.removeResource(ctxName, rName);
    }

    public Element toXML() {
        Element e = new Element("RemoveResourceRequest");
        e.addContent(NamedResourceRequest.text("ResourcePath", ctxName));
        e.addContent(NamedResourceRequest.text("ResourceName", rName));
        return e;
    }

    public void set(Element e) throws JDOMException {
        // An absent child gives null; a child written from a null name is empty and gives an empty
        // string.
        ctxName = e.getChildText("ResourcePath");
        rName = e.getChildText("ResourceName");
    }
}
