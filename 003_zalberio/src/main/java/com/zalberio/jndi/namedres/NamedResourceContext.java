package com.zalberio.jndi.namedres;

import java.io.IOException;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;

/**
 * A NamedResourceContext holds NamedResources.
 */
public class NamedResourceContext implements Context {

  private static final ResourceBundle m_rb = ResourceBundle.getBundle(
      "com.zalberio.jndi.namedres.NamedResourceStrings");

  private static final String INVALID_URL_MSG =
      m_rb.getString("explorer.msg.invalid_url");

  private static final NameParser m_parser = new NamedResourceNameParser();

  private String m_providerURL;
  private String m_path = "";  // relative path to this context
  private Hashtable m_env = new Hashtable(7);
  private NamedResourceRepository m_nrm;

  public NamedResourceContext(String path, Hashtable env) {
    m_path = path;
    m_env = (env != null) ? (Hashtable) env.clone() : null;
    m_providerURL = (String) m_env.get(Context.PROVIDER_URL);
  }

  public NamedResourceContext(Hashtable environment)
      throws NamingException {

    m_env = (environment != null) ? (Hashtable) environment.clone() : null;
    init();
  }

  private void init()
      throws NamingException {

    m_providerURL = (String) m_env.get(Context.PROVIDER_URL);
    if(m_providerURL == null) {
      throw new NamingException("You must specify a Context.PROVIDER_URL.");
    }

    // An http url gets an http resource manager. Anything else is
    // interpreted like a file URL.
    try {
      if(m_providerURL.toLowerCase().startsWith("http")) {
        m_nrm = new RemoteNamedResourceRepository(m_providerURL);
      } else { // interpret it like a file path
        m_nrm = new FileNamedResourceRepository(m_providerURL);
      }

      // Caching is on unless "resource_caching" is set to something other than "true".
      String caching = (String) m_env.get("resource_caching");
      if(caching == null || caching.equalsIgnoreCase("true")) {
        m_nrm = new CachingNamedResourceRepository(m_nrm);
      }
    } catch (IOException ioe) {
      throw new NamingException(ioe.getMessage());
    }
  }

  public Object addToEnvironment(String key, Object value)
      throws NamingException {

    return m_env.put(key, value);
  }

  public void bind(Name name, Object obj) throws NamingException {
    bind(name.toString(), obj);
  }

  public void bind(String name, Object obj) throws NamingException {
    bind(name, obj, false);
  }

  protected void bind(String name, Object obj, boolean overwrite) throws NamingException {
    checkName(name);

    if(!(obj instanceof NamedResource)) {
      throw new NamingException("obj must be a NamedResource.");
    }
    NamedResource nr = (NamedResource) obj;
    nr.setProviderURL(m_providerURL);
    nr.setPath(m_path);
    nr.setContext(this);
    nr.setName(name);
    m_nrm.addResource(nr, overwrite);
  }

  public void close() throws NamingException {
    m_path = null;
    m_env.clear();
    m_env = null;
  }

    public Name composeName(Name name, Name prefix) throws NamingException {
      return new CompositeName(composeName(name.toString(), prefix.toString()));
    }

    public String composeName(String name, String prefix)
        throws NamingException {

      // the prefix is the bound name of this naming context,
      // so the caller wants to construct a full name from that name and
      // name.
      return new CompositeName(prefix).addAll(new CompositeName(name)).toString();
    }

    public Context createSubcontext(Name name) throws NamingException {
      return createSubcontext(name.toString());
    }

    public Context createSubcontext(String name) throws NamingException {
      checkName(name);
      String absPath = composeName(name,m_path);
      m_nrm.addResourceContext(absPath);
      return cloneContext(absPath);
    }

    public void destroySubcontext(Name name) throws NamingException {
      destroySubcontext(name.toString());
    }

    public void destroySubcontext(String name) throws NamingException {
      checkName(name);
      String absPath = composeName(name,m_path);
      m_nrm.removeResourceContext(absPath);
    }

    public Hashtable getEnvironment() throws NamingException {
      return (m_env != null) ? m_env : new Hashtable(3);
    }

    public String getNameInNamespace() throws NamingException {
      return m_path;
    }

    public NameParser getNameParser(Name name) throws NamingException {
      return getNameParser(name.toString());
    }

    public NameParser getNameParser(String name) throws NamingException {
      return m_parser;
    }

    public NamingEnumeration list(Name name) throws NamingException {
      return list(name.toString());
    }

    /**
     * Return a NamedResourceNamingEnumeration populated with
     * the NamedResources (bound name to resource class name pairs) for the resources in
     * the path that this NamedResourceContext encapsulates.
     */
    public NamingEnumeration list(String name) throws NamingException {
      if(name.length() == 0) {
        // Return an enumeration of the contents of this context.
        List resources = m_nrm.fetchResources(m_path, name, true);
        return new NamedResourceEnumeration(resources);
      } else {
        Object target = lookup(name);
        if (target instanceof Context) {
          try {
            return (((Context)target).list(""));
          } finally {
            ((Context)target).close();
          }
        } else {
          throw new NotContextException(name + " is not a context");
        }
      }
    }

    public NamingEnumeration listBindings(Name name) throws NamingException {
      return listBindings(name.toString());
    }

    /**
     * Return a NamedResourceBindingEnumeration populated with
     * the NamedResources (bound name to resource class name pairs) for the resources in
     * the path that this NamedResourceContext encapsulates.
     */
    public NamingEnumeration listBindings(String name) throws NamingException {
      if(name.length() == 0) {
        // Return an enumeration of the contents of this context.
        List resources = m_nrm.fetchResources(m_path, name, false);
        return new NamedResourceBindingEnumeration(resources, this);
      } else {
        Object target = lookup(name);
        if (target instanceof Context) {
          try {
            return (cloneContext(((NamedResourceContext)target).getPath()).listBindings(""));
          } finally {
            ((Context)target).close();
          }
        } else {
          throw new NotContextException(name + " is not a context");
        }
      }
    }

    public Object lookup(Name name) throws NamingException {
      return lookup(name.toString());
    }

    public Object lookup(String name) throws NamingException {
      if(name.length() == 0) {
        // This is our own path; return a copy of this context.
        return cloneContext(m_path);
      }
      NamedResource resource = m_nrm.fetchResource(m_path, name, false);
      // if it's a context resource, we'll mock up the NamedResourceContext,
      // otherwise we'll return the resource.
      if(!resource.isContext()) {
        resource.setProviderURL(m_providerURL);
        resource.setContext(this);
        return resource;
      } else {
        // composeName to get the full path
        return cloneContext(composeName(name,m_path));
      }
    }

    public Object lookupLink(Name name) throws NamingException {
      return lookup(name);
    }

    public Object lookupLink(String name) throws NamingException {
      return lookup(name);
    }

    public void rebind(Name name, Object obj) throws NamingException {
      rebind(name.toString(), obj);
    }

    public void rebind(String name, Object obj) throws NamingException {
      bind(name, obj, true);
    }

    public Object removeFromEnvironment(String key) throws NamingException {
      return m_env.remove(key);
    }

    public void rename(Name oldName, Name newName) throws NamingException {
      rename(oldName.toString(),newName.toString());
    }

    public void rename(String oldName, String newName) throws NamingException {
      checkName(oldName);
      checkName(newName);
      m_nrm.renameResource(m_path, oldName, newName);
    }

    public void unbind(Name name) throws NamingException {
      unbind(name.toString());
    }

    public void unbind(String name) throws NamingException {
      checkName(name);
      m_nrm.removeResource(m_path, name);
    }

    public String toString() {
      // if m_path is name1/name2/name3, then try to return name3.
      try {
        CompositeName comp = new CompositeName(m_path);
        // for an empty m_path, just return m_path.
        if (comp.size() == 0) {
          return m_path;
        }
        return comp.get(comp.size() - 1).toString();
      } catch (NamingException ne) {
        return m_path;
      }
    }


    Context cloneContext(String absPath) {
      NamedResourceContext clone = new NamedResourceContext(absPath, m_env);
      clone.m_nrm = m_nrm;
      return clone;
    }

  protected String getPath() {
    return m_path;
  }

  private void checkName(String name)
      throws InvalidNameException {

    if (name.length() == 0) {
      throw new InvalidNameException("name can't be empty.");
    }
  }
}
