package com.zalberio.jndi.namedres.io;

import com.zalberio.jndi.namedres.NamedResource;
import com.zalberio.jndi.namedres.NamedResourceRepository;

import javax.naming.NamingException;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
* Adds a resource to the repository; the repository refuses a name already bound.
*/
public class AddResourceRequest extends ResourceEditRequest {

    private NamedResource resource;

    public AddResourceRequest() {
    }

    public AddResourceRequest(NamedResource resource) {
        this.resource = resource;
    }

    /**
    * Whether the repository may replace a resource already bound under the name.
    */
    boolean isReplace() {
        // UpdateResourceRequest overrides this to return true; process passes it to the
        // repository.
        return false;
    }

    /**
    * The name of this request's element.
    */
    String getTagName() {
        return "AddResourceRequest";
    }

    public void process(NamedResourceRepository nrm) throws NamingException {
        nrm.addResource(resource, isReplace());
    }

    public Element toXML() {
        Element e = new Element(getTagName());
        // Path and name are written beside the resource's own element because set needs them to
        // construct the NamedResource before reading that element.
        e.addContent(NamedResourceRequest.text("ResourcePath", resource.getPath()));
        e.addContent(NamedResourceRequest.text("ResourceName", resource.getName()));
        e.addContent(resource.toXML());
        return e;
    }

    public void set(Element e) throws JDOMException {
        // Construct first, then read the NamedResource child into it; the order cannot be swapped.
        resource = new NamedResource(e.getChildText("ResourcePath"), e.getChildText("ResourceName"));
        resource.set(e.getChild("NamedResource"));
    }
}
