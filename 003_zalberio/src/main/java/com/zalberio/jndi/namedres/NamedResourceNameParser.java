package com.zalberio.jndi.namedres;

import java.util.Properties;

import javax.naming.CompoundName;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;

/**
* Parses a String name into a CompoundName, using a westernized
* "/" separated name, like "Maps/Worldwide/US/California/Solano".
*/
public class NamedResourceNameParser implements NameParser {

    private static final Properties syntaxProperties = new Properties();
    static {
        // With these settings "Maps/World" and "maps/world" compare equal. "a\/b" is one
        // component, and a component quoted with ' may contain "/".
        syntaxProperties.put("jndi.syntax.direction", "left_to_right");
        syntaxProperties.put("jndi.syntax.separator", "/");
        syntaxProperties.put("jndi.syntax.ignorecase", "true");
        syntaxProperties.put("jndi.syntax.escape", "\\");
        syntaxProperties.put("jndi.syntax.beginquote", "'");
    }

    /**
    * Parses the given name into a CompoundName using the syntax above.
    */
    public Name parse(String name) throws NamingException {
        // Empty or badly quoted input throws NamingException (e.g., InvalidNameException).
        return new CompoundName(name, syntaxProperties);
    }

}
