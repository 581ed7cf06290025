package com.zalberio.xml;

import java.io.IOException;
import java.util.HashMap;

/**
 * This class provides a mapping between XML tag name and the
 * class that implements the {@link XMLSerializable}
 * interface for instantiating from the XML stream
 */
public class XMLTagClassMap
{
	/// the map
	private	static HashMap  m_map = new HashMap(25);

	/**
	 * puts the name and class of this <code>XMLSerializable</code> 
	 * object to the map
	 * @param xmlObj  the XMLSerializable object
	 *
	 */
	private static void put(XMLSerializable xmlObj)
	{
		// Registers under the object's own XML name. A later put with the same name replaces the
		// earlier class.
		m_map.put(xmlObj.getXMLName(), xmlObj.getClass().getName());
	}
	
	/**
	 * puts an XMLSerializable object 
	 * to the map with the specified name
	 * @param obj  the XMLSerializable object
	 * @param name  the name to be given to this object record in the map
	 */
	public static void put(XMLSerializable obj, String name)
	{
		// Stores only the class name, not the instance, so get always returns a fresh object.
		m_map.put(name, obj.getClass().getName());
	}

	/**
	 * Gets a new instance of the XMLSerializable object identified by
	 * the specified name
	 * @return the new XMLSerializable object instance
	 */
	public static XMLSerializable get(String name)
		throws IOException
	{
		try
		{
			// An unknown name gives a null class name and fails here. Any failure, including a
			// missing no-argument constructor, is rethrown as IOException.
			Class	clss = Class.forName((String) m_map.get(name));
		
			return (XMLSerializable) clss.newInstance();
		}catch(Exception e)
		{
			throw new IOException(e.getMessage());
		}
	}


}
