/*
 * Reuses the path field, toXML and set of AddResourceContextRequest, changing only the element
 * name through getTagName and what process asks of the repository.
 */
package com.zalberio.jndi.namedres.io;

import com.zalberio.jndi.namedres.NamedResourceRepository;

import javax.naming.NamingException;

/**
* Removes a context, named by its full path, from the repository.
*/
public class RemoveResourceContextRequest extends AddResourceContextRequest {

    public RemoveResourceContextRequest() {
    }

    public RemoveResourceContextRequest(String ctxName) {
        super(ctxName);
    }

    String getTagName() {
        return "RemoveResourceContextRequest";
    }

    public void process(NamedResourceRepository nrm) throws NamingException {
        // The path is private to the parent class, so it is read through the accessor.
        nrm.removeResourceContext(getContextName());
    }
}
