package com.zalberio.jndi.namedres;

import java.util.Hashtable;
import java.util.List;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.NamingException;

/**
* Enumerates a list of named resources as Bindings.
*/
public class NamedResourceBindingEnumeration extends NamedResourceEnumeration {

    private Context context;
    private Hashtable environment;
    private String providerUrl;

    /**
    * Creates a new NamedResourceBindingEnumeration for the List of the result set.
    */
    public NamedResourceBindingEnumeration(List resources, Context context) {
        super(resources);
        this.context = context;
        try {
            // If the environment can't be read, environment and providerUrl stay null and the
            // enumeration is still built.
            environment = context.getEnvironment();
            providerUrl = (String) environment.get("java.naming.provider.url");
        } catch (NamingException e) {
            e.printStackTrace();
        }
    }

    /**
    * Returns the next element in a Binding, which holds the last component
    * of the name of the next Element, the fully qualified class name, and the
    * resource itself, or a NamedResourceContext if the element is a context.
    */
    public Object next() throws NamingException {
        NamedResource resource = (NamedResource) iterator.next();
        Object obj;

        // Here we set the context.
        if (!resource.isContext()) {
            // Plain resources are bound to this context and provider URL before being handed out.
            resource.setProviderURL(providerUrl);
            resource.setContext(context);
            obj = resource;
        } else
            obj = ((NamedResourceContext) context).cloneContext(resource.getFullName());

        // For contexts the bound object is a new NamedResourceContext sharing this environment and repository;
        // plain resources are returned themselves.
        return new Binding(getLastComponent(resource), getClassName(resource), obj, true);
}
}
