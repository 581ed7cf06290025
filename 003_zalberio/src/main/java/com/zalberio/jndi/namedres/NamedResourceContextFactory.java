package com.zalberio.jndi.namedres;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
* Creates the initial NamedResourceContext of a named resources repository.  The
* Context.PROVIDER_URL of the environment names the repository: an http URL for a
* NamedResourceServlet, otherwise a file URL of the root directory.
*/
public class NamedResourceContextFactory implements InitialContextFactory {

    /**
    * The environment key that turns resource caching on ("true", the default) or off.
    */
    private static final String RESOURCE_CACHING = "resource_caching";

    /**
     * javax.naming.InitialContext calls this when the environment's INITIAL_CONTEXT_FACTORY names
     * this class.
     */
    public Context getInitialContext(Hashtable environment) throws NamingException {
        return new NamedResourceContext(environment);
    }

    /**
    * Creates the initial context of the repository at providerUrl, with caching on.
    */
    public static NamedResourceContext createInitialContext(String providerUrl) throws NamingException {
        return createInitialContext(providerUrl, true);
    }

    /**
    * Creates the initial context of the repository at providerUrl, caching the
    * resources if caching is true.
    */
    public static NamedResourceContext createInitialContext(String providerUrl, boolean caching) throws NamingException {
        Hashtable env = new Hashtable(5);
        // Naming this factory gives the environment the same form that InitialContext would pass
        // in.
        env.put(Context.INITIAL_CONTEXT_FACTORY, NamedResourceContextFactory.class.getName());
        env.put(Context.PROVIDER_URL, providerUrl);
        // Stored as the string "true" or "false", the form given for the key.
        env.put(RESOURCE_CACHING, String.valueOf(caching));
        return new NamedResourceContext(env);
    }
}
