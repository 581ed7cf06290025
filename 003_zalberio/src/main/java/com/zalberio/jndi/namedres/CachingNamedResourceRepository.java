package com.zalberio.jndi.namedres;

import java.util.Hashtable;
import java.util.List;

import javax.naming.NamingException;

/**
* This class acts as a cache for a delegate resource repository.  An outside caller
* draws the resource from the cached table if found.  otherwise, it draws from the
* delegate class.
*/
public class CachingNamedResourceRepository implements NamedResourceRepository {

    private NamedResourceRepository delegate;
    private Hashtable cache = new Hashtable();

    /**
    * Adds a caching capability to the given repository.
    */
    public CachingNamedResourceRepository(NamedResourceRepository delegate) {
        this.delegate = delegate;
    }

    /**
    * Adds or updates the given resource to the repository.  If the resource already
    * exists, an exception should be thrown if replace is false.
    */
    public void addResource(NamedResource res, boolean replace) throws NamingException {
        delegate.addResource(res, replace);
        // Keyed by full name, the same form composeName builds in fetchResource, so later fetches
        // hit this entry.
        cache.put(res.getFullName(), res);
    }

    /**
    * Gets the resource from the repository.
    */
    public NamedResource fetchResource(String ctxName, String rName, boolean brief) throws NamingException {
        String fName = NamedResourceUtils.composeName(ctxName, rName);
        NamedResource r = (NamedResource) cache.get(fName);

        // A brief request accepts any cached entry. A full request needs one that already holds
        // its element, otherwise it is reloaded.
        if (r != null && !brief // we want a full resource, which has the Element...
                && (r.getElement() == null)) { // but the cached version has none, so nullify it.
            r = null;
        }

        if (r == null) {
            r = delegate.fetchResource(ctxName, rName, brief);
            // The fresh result replaces any brief entry under its own full name.
            cache.put(r.getFullName(), r);
        }
        return r;
    }

    /**
    * Returns the delegate's List of resources within the given context.
    */
    public List fetchResources(String ctxName, String filter, boolean brief) throws NamingException {
        // Listings bypass the cache and do not fill it.
        return delegate.fetchResources(ctxName, filter, brief);
    }

    /**
    * Renames a resource to a new name.
    */
    public void renameResource(String ctxName, String oName, String nName) throws NamingException {
        delegate.renameResource(ctxName, oName, nName);
        // Moves the cached entry to the new name, if a hit for the old resource is found.
        String oFName = NamedResourceUtils.composeName(ctxName, oName);
        NamedResource oRes = (NamedResource) cache.remove(oFName);
        if (oRes != null) {
            oRes.setName(nName);
            String nFName = NamedResourceUtils.composeName(ctxName, nName);
            cache.put(nFName, oRes);
        }
    }

    /**
    * Caches the given resource and passes it on to the delegate.
    */
    public void transformResource(NamedResource res) throws NamingException {
        cache.put(res.getFullName(), res);
        delegate.transformResource(res);
    }

    /**
    * Removes a resource from the cache and from the repository.
    */
    public void removeResource(String ctxName, String rName) throws NamingException {
        // Evicted first, so a later fetch goes back to the delegate.
        cache.remove(NamedResourceUtils.composeName(ctxName, rName));
        delegate.removeResource(ctxName, rName);
    }

    /**
    * Creates a context in the resource repository.  If the context already
    * exists, an exception should be thrown.
    */
    public void addResourceContext(String ctxName) throws NamingException {
        // Contexts are not cached; context calls go straight to the delegate.
        delegate.addResourceContext(ctxName);
    }

    /**
    * Removes a context in the resource repository.  If the context does not exist,
    * an exception should be thrown.
    */
    public void removeResourceContext(String ctxName) throws NamingException {
        delegate.removeResourceContext(ctxName);
    }

}
