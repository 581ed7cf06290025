package com.zalberio.graphics;

import com.zalberio.jndi.namedres.NamedResource;
import com.zalberio.jndi.namedres.NamedResourceContextFactory;
import com.zalberio.util.MapXtremeRuntimeException;

import javax.naming.Context;
import javax.naming.NamingException;

/**
* Defines a rendition that is stored in a JNDI Context.
* 
*
*/
public class NamedRendition 
extends Rendition
{	
	// The JNDI context in which this rendition is stored.
	private Context context;
	
	// The provider URL of the context.
	private String providerUrl;

	// The namespace of the context in which this rendition is 
	// stored.
	private String path;

	// Name of this rendition within the context.
	private String name;
	
	// Lazy initialized actual rendition we delegate to.
	private Rendition resolvedRendition;
	
	// Used to determine whether the delegate has been dirtied.
	private Rendition resolvedCopy;
	
	// Private no-argument constructor.
	private NamedRendition()
	{
		// Nothing to do.
	}
	
	/**
	* Instantiates a NamedRendition instance using the specified 
	* provider Url and name.
	*
	* @param providerUrl The URL of the JNDI naming service in which
	* this rendition is stored; must not be <tt>null</tt>. 
	*
	* @param name The name of this rendition in the JNDI naming service
	* identified by the provider Url; must not be <tt>null</tt>.
	*
	* @throws IllegalArgumentException if either parameter is
	*                                  <tt>null</tt>.
	*
	* @throws NamingException if any issues resolving the resource arise.
	*
	* @see NamedResourceContextFactory
	*/
	public NamedRendition(String providerUrl, String name)
	throws NamingException
	{
		// A null path makes the base context hold the rendition.
		this(providerUrl, null, name);
	}
	
	/**
	* Instantiates a NamedRendition instance using the specified
	* provider Url, path and name.
	*
	* @param providerUrl The URL of the JNDI naming service in which
	* this rendition is stored; must not be <tt>null</tt>.
	*
	* @param path The JNDI naming path at which this rendition is stored;
	* if <tt>null</tt>, the base context is used.
	*
	* @param name The name of this rendition in the JNDI naming service
	* identified by the provider Url; must not be <tt>null</tt>.
	*
	* @throws IllegalArgumentException if providerUrl or name is
	*                                  <tt>null</tt>.
	*
	* @throws NamingException if any issues resolving the resource arise.
	*
	* @see NamedResourceContextFactory
	*/
	public NamedRendition(String providerUrl, String path, String name)
	throws NamingException
	{
		if (providerUrl == null)
			throw new IllegalArgumentException("null providerUrl provided but not allowed.");
		
		if (name == null)
			throw new IllegalArgumentException("null name provided but not allowed.");
		
		// Create the context.
		Context context = NamedResourceContextFactory.createInitialContext(providerUrl, true);

		// The path is looked up relative to the context made from providerUrl.
		if (path == null)
			// Configure ourselves with the base context.			
			this.initialize(context, name);
		else
			// Configure ourselves with the sub-context.
			this.initialize((Context)context.lookup(path), name);
	}
	
	/**
	* Instantiates a NamedRendition instance referencing the named rendition
	* in the specified context.
	*
	* @param context The NamingContext in which the named rendition is stored;
	* must not be <tt>null</tt>.
	*
	* @param name The name of the rendition in the specified context; must not be <tt>null</tt>.
	*
	* @throws IllegalArgumentException if either arguments are <tt>null</tt>.
	*/
	public NamedRendition(Context context, String name)
	{
		if (context == null)
			throw new IllegalArgumentException("null context provided but not allowed.");
		
		if (name == null)
			throw new IllegalArgumentException("null name provided but not allowed.");
		
		initialize(context,name);
	}
	
	/**
	* Creates a NamedRendition instance from the specified named
	* rendition utilizing the provider URL and name of the specified
	* rendition.
	*  
	*
	* @param rendition The rendition that will be utilized to derive
	* the provider URL and name of this rendition.
	*/
	public NamedRendition(NamedRendition rendition)
	{
		context = rendition.context;
		path = rendition.path;
		providerUrl = rendition.providerUrl;
		name = rendition.name;
		// A resolved delegate is copied together with its snapshot, so the copy keeps the same
		// dirty state. An unresolved source gives a copy that resolves on its own.
		if ( rendition.resolvedRendition!=null ) {
		  resolvedRendition = rendition.resolvedRendition.getCopy();
		  resolvedCopy = rendition.resolvedCopy.getCopy();
		}
	}
	
	// Initializes this instance based on the specified context and name.
	private void initialize(Context context,String name)
	{
		this.context = context;
		try {
			// Any failure reading the context's URL or name is rethrown as a
			// MapXtremeRuntimeException.
			providerUrl = (String)context.getEnvironment().get(Context.PROVIDER_URL);
			path = context.getNameInNamespace();
		} catch (Exception e){
			throw new MapXtremeRuntimeException(e,"Unable to create named rendition.");
		}
		this.name = name;
		// The rendition stays unresolved until a value is first read or set.
		this.resolvedRendition = null;
	}
	
	/**
	* Returns a description of this rendition: provider URL, path, name,
	* and whether it is resolved and dirty.
	*/
	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		
		buff.append("[NamedRendition: providerUrl=");
		buff.append(providerUrl);
		buff.append(", path=");
		buff.append(path);
		buff.append(", name=");
		buff.append(name);
		buff.append(", resolved=");
		buff.append(isResolved());
		buff.append(", dirty=");
		buff.append(isDirty());
				
		return buff.toString();
	}
	
	/**
	* Compares this rendition to the object specified.  The result is 
	* <tt>true</tt> if and only if the argument is not <tt>null</tt>
	* and is a NamedRendition object that references the same named
	* resource as does this rendition.
	*/
	public boolean equals(Object o)
	{
		if (o == this)
			return true;
			
		if (!(o instanceof NamedRendition))
			return false;
			
		NamedRendition rendition = (NamedRendition)o;

		if (this.providerUrl == null ? rendition.providerUrl != null : !this.providerUrl.equals(rendition.providerUrl))
			return false;
			
		if (!this.name.equals(rendition.name))
			return false;

		// Comparing may resolve one side, which does a naming lookup and can throw
		// MapXtremeRuntimeException.
		if ( this.resolvedRendition != rendition.resolvedRendition) {
		  if ( this.resolvedRendition == null ) {
		    // rendition is resolved if it is not null
		    this.resolve();
		  } else {
		    rendition.resolve();
		  }
		}
		if (this.resolvedRendition != null ) {
		  if (! this.resolvedRendition.equals(rendition.resolvedRendition)) {
  			return false;			
		  }
		}
			
		return true;
	}
	
	/**
	* Obtains the name of the named resource referenced by this class.
	* 
	* @return String name; never returns <tt>null</tt>.
	*/
	public String getName()
	{
		return name;
	}
	
	/**
	* Gets the JNDI lookup path for this rendition.
	*/
	public String getPath()
	{
		return path;
	}
	
	/**
	* Obtains the provider URL of the JNDI naming service containing this named
	* rendition.
	*
	* @return String URL of the JNDI service implementation.
    */
	public String getProviderUrl()
	{
		return providerUrl;
	}
	
	/** 
	* Determines if this rendition has been resolved and has been
	* dirtied.
	*/
	public boolean isDirty()
	{
		// Dirty means the delegate no longer equals the snapshot taken when it was resolved. An
		// unresolved rendition is never dirty.
		return ((resolvedRendition!=null) && (!resolvedRendition.equals(resolvedCopy)));
	}
	
	/**
	* Sets the specified rendition Property in this rendition to the
    * specified value
	*
	* @param property Instance of the rendition Property to set; must not
	* be <tt>null</tt>.  See Rendition.Property
	*
	* @param value Object representing the new value.
	*
	* @throws IllegalArgumentException if property is <tt>null</tt>.
	*
	* @see Rendition#setValue(Property, Object)
	*/		
	public void setValue(Rendition.Property property, Object value)
	{
		if (property == null)
			throw new IllegalArgumentException("null Property not allowed.");
		// Changes go only to the local delegate and make isDirty true; this class never writes
		// them back to the context.
		resolve();
		resolvedRendition.setValue(property,value);		
	}
	
	/**
	* Determines whether this rendition is null
	*
	* @return <tt>true</tt> if - and only if - this rendition resolves to a rendition
	* that has no rendition properties that are set.
	*
	* @see Rendition#isNull()
	*/
	public boolean isNull()
	{	
		resolve();
		return resolvedRendition.isNull();
	}

	/**
	* Gets a copy of this rendition.
	*
	* @return Rendition value representing the copy.
	*
	* @see Rendition#getCopy()
	* @see #isNull()
	*/	
	public Rendition getCopy()
	{
		return new NamedRendition(this);
	}

	/**
	* Returns the value of the specified rendition Property
	*
	* @param property Property to be returned; must not be <tt>null</tt>.
	*
	* @return Object which is of the type returned by getValueType for the given
	* property, but may be <tt>null</tt>.
	*
	* @throws IllegalArgumentException if the property is <tt>null</tt>.
	*
	* @see com.zalberio.graphics.Rendition.Property#getValueType()
	*/	
	public Object getValue(Rendition.Property property)
	{
		if (property == null)
			throw new IllegalArgumentException("NULL Property not allowed.");
		resolve();
		return resolvedRendition.getValue(property);
	}
	
	/**
	* Returns a logical value indicating whether this rendition
    * has been resolved or not.
	*/
	private boolean isResolved()
	{
		return resolvedRendition != null;
	}
	
	public Rendition getResolvedRendition() 
	{
	  // Forces the naming lookup if it has not happened yet.
	  resolve();
	  return resolvedRendition;
	}

	// resolves this instance
	private final void resolve()
	{
		// only need to resolve if not already resolved.
		if (resolvedRendition != null)
			return;
	
		// resolve the named resource from named context.
		try {
			// The entry must be a NamedResource holding a Rendition. Any failure, including a
			// wrong type, is wrapped.
			resolvedRendition = 
				(Rendition)((NamedResource)context.lookup(name)).getObject();
		} catch (Exception e) {
			throw new MapXtremeRuntimeException(e,"Unable to resolve named rendition: " +
				this.toString());
		}

		// Snapshot compared against the delegate by isDirty.
		resolvedCopy = resolvedRendition.getCopy();		

	}
}
