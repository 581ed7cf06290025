package com.zalberio.jndi.namedres.io;

import com.zalberio.jndi.namedres.NamedResourceRepository;
import com.zalberio.xml.JDOMConvertible;

import javax.naming.NamingException;

import org.jdom.Element;

/**
* A request of the named resources XML protocol, sent by a RemoteNamedResourceRepository
* and processed by the NamedResourceServlet against its repository.  Each request is the
* element named like its class, inside a RequestEnvelope; each class has a public no-argument
* constructor so NamedResourceUtils.createPersistable can rebuild it from its element.
*/
public abstract class NamedResourceRequest implements JDOMConvertible {

    /**
    * Carries out this request on the given repository and returns the response to send back.
    */
    public abstract JDOMConvertible process(NamedResourceRepository nrm) throws NamingException;

    /**
    * An element holding the given text; a null text leaves it empty.
    */
    static Element text(String name, String value) {
        // A null value gives an empty element. Read back with getChildText, it becomes an empty
        // string rather than null.
        Element e = new Element(name);
        if (value != null)
            e.addContent(value);
        return e;
    }
}
