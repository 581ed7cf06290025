package com.zalberio.jndi.namedres;

import java.util.List;

import javax.naming.NamingException;

/**
* This is an interface that describes a named resources repository.  A repository
* can be in a flat file structure, it can be a database, or it can be a connection
* to a repository on a MapXtreme server, etc.  This interface contains flexible,
* abstract methods that handle putting in, fetching out, and retrieving lists of
* resources.
*/
public interface NamedResourceRepository {
    /**
     * The request header key that allows a fetch to return a subcontext.
     */
    public static final String ALLOW_FETCH_SUBCONTEXT = "allow_fetch_subcontext";

    /**
    * Adds or updates the given resource to the repository.  If the resource
    * already exists, an exception should be thrown if replace is
    * false.
    */
    public void addResource(NamedResource res, boolean replace) throws NamingException;

    /**
    * Gets the resource from the repository.  If brief is true, the resource
    * should be attempted to be retrieved "brief", and without any Element.
    * If an element is needed, it is lazily retrieved.  A brief resource is
    * useful for situations where getting the Element can be very large,
    * like in a list, or at a worst case, calling the findResource(String, String)
    * method in a Context.
    */
    public NamedResource fetchResource(String ctxName, String rName, boolean brief) throws NamingException;

    /**
    * This returns a List of the resources within the context formed by the given
    * context name and the given sub-name.
    */
    public List fetchResources(String ctxName, String filter, boolean brief) throws NamingException;

    /**
    * Renames a resource to a new name.
    */
    public void renameResource(String ctxName, String oName, String nName) throws NamingException;

    /**
    * Gives the repository a chance to adjust the given resource.
    */
    public void transformResource(NamedResource res) throws NamingException;

    /**
    * Removes a resource from the repository.
    */
    public void removeResource(String ctxName, String rName) throws NamingException;

    /**
    * Creates a context in the resource repository.  If the context already
    * exists, an exception should be thrown.
    */
    public void addResourceContext(String ctxName) throws NamingException;

    /**
    * Removes a context in the resource repository.  If the context does not exist,
    * an exception should be thrown.
    */
    public void removeResourceContext(String ctxName) throws NamingException;

}
