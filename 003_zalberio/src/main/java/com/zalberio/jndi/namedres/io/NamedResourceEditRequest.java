package com.zalberio.jndi.namedres.io;

import com.zalberio.jndi.namedres.NamedResourceRepository;
import com.zalberio.jndi.namedres.NamedResourceUtils;
import com.zalberio.xml.JDOMConvertible;

import javax.naming.NamingException;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
* The umbrella request for a change to a resource: it holds one ResourceEditRequest
* (AddResourceRequest, UpdateResourceRequest, RenameResourceRequest or RemoveResourceRequest).
*/
public class NamedResourceEditRequest extends NamedResourceRequest {

    private ResourceEditRequest edit;

    public NamedResourceEditRequest() {
    }

    public NamedResourceEditRequest(ResourceEditRequest edit) {
        this.edit = edit;
    }

    /**
     * The response is made only after the edit returns; a NamingException from the repository
     * propagates and no response is built.
     */
    public JDOMConvertible process(NamedResourceRepository nrm) throws NamingException {
        edit.process(nrm);
        return createResponse();
    }

    /**
    * The response telling the client the change was made.
    */
    JDOMConvertible createResponse() {
        return new NamedResourceEditResponse();
    }

    /**
    * The name of this request's element.
    */
    String getTagName() {
        return "NamedResourceEditRequest";
    }

    public Element toXML() {
        return new Element(getTagName()).addContent(edit.toXML());
    }

    public void set(Element e) throws JDOMException {
        // Only the first child is read, which is the single edit that toXML writes. An element
        // with no children throws before the try.
        Element child = (Element) e.getChildren().get(0);
        try {
            // A JDOMException passes through unchanged. Any other failure, including a child that
            // is not a ResourceEditRequest, becomes a JDOMException naming the element.
            edit = (ResourceEditRequest) NamedResourceUtils.createPersistable(child);
        } catch (JDOMException je) {
            throw je;
        } catch (Exception ex) {
            throw new JDOMException("Unknown request: " + child.getName(), ex);
        }
    }
}
