package com.zalberio.jndi.namedres;

import com.zalberio.xml.JDOMConvertible;
import com.zalberio.xmlprot.FaultResponse;

import javax.naming.CompositeName;
import javax.naming.NamingException;

import org.jdom.Element;

/**
* Static util class for the Named Resources package.
*/
public final class NamedResourceUtils {

    /**
     * Holds the request class's package name with its trailing dot, so an element name can be
     * appended directly.
     */
    private static String packagePrefix;

    static Class requestClass;

    static {
        // One of the request types, so we can pick up the package.
        if (requestClass == null)
            requestClass = classForName("com.zalberio.jndi.namedres.io.NamedResourceRequest");
        String className = requestClass.getName();
        // Keeping the dot: "com.zalberio.jndi.namedres.io.NamedResourceRequest" gives
        // "com.zalberio.jndi.namedres.io.".
        packagePrefix = className.substring(0, className.lastIndexOf('.') + 1);
    }

    /**
    * Creates the appropriate JDOMConvertible object based on the type specified
    * by the given Element.  The given suffix is added to the end of the type found
    * in the Element in order to construct the actual class name.
    */
    public static final JDOMConvertible createPersistable(Element e, String suffix) throws Exception {
        JDOMConvertible jdomc;
        // Any element whose name contains "FaultResponse" becomes a FaultResponse instead of a
        // class from the request package.
        if (e.getName().indexOf("FaultResponse") == -1) {
            // Element "NamedResourceFetchResponse" with suffix "" loads
            // "com.zalberio.jndi.namedres.io.NamedResourceFetchResponse". The class needs a public
            // no-argument constructor and must implement JDOMConvertible.
            String className = packagePrefix + e.getName() + suffix;
            jdomc = (JDOMConvertible)Class.forName(className).newInstance();
        } else
            jdomc = new FaultResponse();

        jdomc.set(e);
        return jdomc;
    }

    /**
    * This calls createPersistable(Element, String) with a blank String.
    */
    public static final JDOMConvertible createPersistable(Element e) throws Exception {
        return createPersistable(e, "");
    }

    /**
    * Combines the contextName and resourceName into a single String, forming a new
    * fully-qualified name.
    */
    public static final String composeName(String contextName, String resourceName) throws NamingException {
        CompositeName context = new CompositeName(contextName);
        CompositeName resource = new CompositeName(resourceName);
        // addAll appends to and returns the context name. "Maps/World" plus "World" gives
        // "Maps/World/World"; an empty context name yields just the resource name.
        return context.addAll(resource).toString();
    }

    /**
    * Returns the Class object associated with the class or interface with the given
    * string name.  Throws a NoClassDefFoundError that wraps a ClassNotFoundException
    * if the class is not found.
    */
    static Class classForName(String className) {
        Class classObject = null;
        try {
            classObject = Class.forName(className);
        } catch (ClassNotFoundException e) {
            // An Error thrown from the static initializer propagates as is, so a missing request
            // class fails class loading instead of leaving packagePrefix null.
            throw new NoClassDefFoundError(e.getMessage());
        }
        return classObject;
    }

}
