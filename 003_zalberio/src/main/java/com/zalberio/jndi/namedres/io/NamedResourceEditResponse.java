package com.zalberio.jndi.namedres.io;

import com.zalberio.xml.JDOMConvertible;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
* The answer to a NamedResourceEditRequest that succeeded; it carries nothing else.
*/
public class NamedResourceEditResponse implements JDOMConvertible {

    /**
    * The name of this response's element.
    */
    String getTagName() {
        // toXML calls this, so ResourceContextEditResponse only has to override the name to get
        // its own element.
        return "NamedResourceEditResponse";
    }

    public Element toXML() {
        return new Element(getTagName());
    }

    public void set(Element e) throws JDOMException {
    }
}
