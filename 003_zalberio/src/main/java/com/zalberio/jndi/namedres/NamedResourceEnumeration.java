package com.zalberio.jndi.namedres;

import java.util.Iterator;
import java.util.List;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
* NamedResourceEnumeration is a implementation of NamingEnumeration (which, in
* turn, is iterable through the methods inherited from Enumeration).
* The List of results is passed to the constructor and this class simply iterates
* through the List.
*/
public class NamedResourceEnumeration implements NamingEnumeration {

    /**
    * The list of resources represented as NamedResources.
    */
    protected Iterator iterator;

    /**
     * Computed once; every pair reports one of these two names.
     */
    private static final String contextClassName = NamedResourceContext.class.getName();
    private static final String resourceClassName = NamedResource.class.getName();

    /**
    * Creates a new NamedResourceEnumeration for the List of the result set.
    */
    public NamedResourceEnumeration(List resources) {
        // The list must not be structurally changed while this enumeration is in use.
        iterator = resources.iterator();
    }

    /**
    * This does nothing, but clears the reference to the internal
    * iterator.
    */
    public void close() throws NamingException {
        // After close the iterator is null, so hasMore and next must not be called again.
        iterator = null;
    }

    /**
    * Returns true if there are more elements, which simply returns
    * iterator.hasNext.
    */
    public boolean hasMore() throws NamingException {
        return iterator.hasNext();
    }

    /**
    * Returns true if there are more elements, which simply returns
    * hasMore, wrapping any possible "throws" with a RuntimeException.
    */
    public boolean hasMoreElements() {
        try {
            return hasMore();
        } catch (NamingException e) {
            // hasMore only delegates to the iterator; this catch exists because hasMore declares
            // NamingException.
            throw new RuntimeException(e.getMessage()); // Should never happen.
        }
    }

    /**
    * Returns the next element in a NameClassPair, which is simply the last component
    * of the name of the next Element, and the fully qualified class name.
    * The latter value is either the NamedResource or the NamedResourceContext
    * class name.
    */
    public Object next() throws NamingException {
        // Every list element must be a NamedResource. Past the end, this throws
        // NoSuchElementException rather than a NamingException.
        NamedResource resource = (NamedResource) iterator.next();
        // true marks the name as relative to the enumerated context.
        return new NameClassPair(getLastComponent(resource), getClassName(resource), true);
    }

    /**
    * Returns the next element in a NameClassPair, which simply calls next, but
    * it wraps any possible "throws" in a RuntimeException.
    */
    public Object nextElement() {
        try {
            return next();
        } catch (NamingException e) {
            throw new RuntimeException(e.getMessage()); // Should never happen.
        }
    }

    /**
    * Returns the last component of the name of the specified NamedResource,
    * which is everything after the last "/" character.
    */
    protected String getLastComponent(NamedResource resource) throws NamingException {
        Name name = new CompositeName(resource.getFullName());
        // "Maps/World/World" gives "World". The full name must have at least one component.
        return name.get(name.size() - 1);
    }

    /**
    * Returns NamedResourceContext if the given resource is a context,
    * NamedResource otherwise.
    */
    protected String getClassName(NamedResource resource) {
        return resource.isContext() ? contextClassName : resourceClassName;
    }

}
