package com.zalberio.jndi.namedres.io;

import com.zalberio.jndi.namedres.NamedResourceRepository;
import com.zalberio.xml.JDOMConvertible;

import javax.naming.NamingException;

/**
* Fetches the list of the resources and contexts in a context; a brief fetch leaves out
* the resources' elements.
*/
public class ResourceContextFetchRequest extends NamedResourceFetchRequest {

    public ResourceContextFetchRequest() {
    }

    public ResourceContextFetchRequest(String ctxName, String rName, boolean brief) {
        super(ctxName, rName, brief);
    }

    String getTagName() {
        return "ResourceContextFetchRequest";
    }

    public JDOMConvertible process(NamedResourceRepository nrm) throws NamingException {
        // The fields are private to the superclass, so the getters are used. The same three
        // children are written under this class's tag.
        return new ResourceContextFetchResponse(nrm.fetchResources(getContextName(), getResourceName(), isBrief()));
    }
}
