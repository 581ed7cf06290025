package com.zalberio.jndi.namedres.io;

import com.zalberio.jndi.namedres.NamedResourceRepository;
import com.zalberio.xml.JDOMConvertible;

import javax.naming.NamingException;

/**
* One change to a repository (add, update, rename or remove a resource, add or remove a
* context), carried by a NamedResourceEditRequest or a ResourceContextEditRequest.
*/
public abstract class ResourceEditRequest implements JDOMConvertible {

    /**
    * Makes this change to the given repository.
    */
    public abstract void process(NamedResourceRepository nrm) throws NamingException;
}
