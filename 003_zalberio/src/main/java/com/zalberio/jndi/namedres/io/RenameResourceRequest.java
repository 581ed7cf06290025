/*
 * Holds a context path, the current name and the new name. toXML and set carry them as
 * ResourcePath, ResourceName and NewResourceName children, and process passes all three to the
 * repository's renameResource.
 */
package com.zalberio.jndi.namedres.io;

import com.zalberio.jndi.namedres.NamedResourceRepository;

import javax.naming.NamingException;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
* Renames a resource of a context.
*/
public class RenameResourceRequest extends ResourceEditRequest {

    private String ctxName;
    private String oldName;
    private String newName;

    public RenameResourceRequest() {
    }

    public RenameResourceRequest(String ctxName, String oldName, String newName) {
        this.ctxName = ctxName;
        this.oldName = oldName;
        this.newName = newName;
    }

    public void process(NamedResourceRepository nrm) throws NamingException {
        nrm.renameResource(ctxName, oldName, newName);
    }

    public Element toXML() {
        Element e = new Element("RenameResourceRequest");
        e.addContent(NamedResourceRequest.text("ResourcePath", ctxName));
        // The current name goes under ResourceName, the same child the other requests use for the
        // resource they act on, and the new name under a child of its own.
        e.addContent(NamedResourceRequest.text("ResourceName", oldName));
        e.addContent(NamedResourceRequest.text("NewResourceName", newName));
        return e;
    }

    public void set(Element e) throws JDOMException {
        ctxName = e.getChildText("ResourcePath");
        oldName = e.getChildText("ResourceName");
        newName = e.getChildText("NewResourceName");
    }
}
