/*
 * Names one resource by context path and name, plus a brief flag. toXML writes them as
 * ResourcePath, ResourceName and Brief children, and set reads them back. process asks the
 * repository for the resource and wraps it in a NamedResourceFetchResponse.
 */
package com.zalberio.jndi.namedres.io;

import com.zalberio.jndi.namedres.NamedResourceRepository;
import com.zalberio.xml.JDOMConvertible;

import javax.naming.NamingException;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
* Fetches one resource of a context; a brief fetch leaves out the resource's element.
*/
public class NamedResourceFetchRequest extends NamedResourceRequest {

    private String ctxName;
    private String rName;
    private boolean brief;

    public NamedResourceFetchRequest() {
    }

    public NamedResourceFetchRequest(String ctxName, String rName, boolean brief) {
        this.ctxName = ctxName;
        this.rName = rName;
        this.brief = brief;
    }

    /**
    * The name of this request's element.
    */
    String getTagName() {
        return "NamedResourceFetchRequest";
    }

    public JDOMConvertible process(NamedResourceRepository nrm) throws NamingException {
        return new NamedResourceFetchResponse(nrm.fetchResource(ctxName, rName, brief));
    }

    /**
    * The context, name and brief flag, for ResourceContextFetchRequest.
    */
    String getContextName() {
        return ctxName;
    }

    String getResourceName() {
        return rName;
    }

    boolean isBrief() {
        return brief;
    }

    public Element toXML() {
        Element e = new Element(getTagName());
        e.addContent(text("ResourcePath", ctxName));
        e.addContent(text("ResourceName", rName));
        // The flag is written as "true" or "false" so that set can parse it with Boolean.valueOf.
        e.addContent(text("Brief", String.valueOf(brief)));
        return e;
    }

    public void set(Element e) throws JDOMException {
        // A null name is written as an empty element and comes back as an empty string rather than
        // null.
        ctxName = e.getChildText("ResourcePath");
        rName = e.getChildText("ResourceName");
        // A missing Brief child gives null, and any text other than "true" (ignoring case) gives
        // false, so the fetch is then full.
        brief = Boolean.valueOf(e.getChildTextTrim("Brief")).booleanValue();
    }
}
