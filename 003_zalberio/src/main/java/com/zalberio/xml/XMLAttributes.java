package com.zalberio.xml;

import java.io.IOException;
import java.io.Writer;
import java.util.Vector;

/**
 * This class is used to keep track of an arbitrary number of
 * attributes for an XML element.
 */
public class XMLAttributes
{
	/**
	 * Holds name and value strings interleaved, so the size is always even and entry i+1 is the
	 * value for name i.
	 */
	private Vector attributes = new Vector();

	/**
	 * Adds a String property to the list of attributes.
	 * @param name name of the attribute
	 * @param value String value of the attribute
	 */
	public void addAttribute(String name, String value)
	{
		// Duplicate names are not checked; both pairs are written, giving a repeated attribute.
		attributes.add(name);
		attributes.add(value);
	}

	/**
	 * Adds an int property to the list of attributes.
	 * @param name name of the attribute
     * @param value int value of the attribute
	 */
	public void addAttribute(String name, int value)
	{
		attributes.add(name);
		// For example, 5 is stored as "5" and true as "true". A double uses Java formatting, e.g.
		// 0.5 stays "0.5".
		attributes.add(String.valueOf(value));
	}

	/**
	 * Adds a double property to the list of attributes.
	 * @param name name of the attribute
     * @param value double value of the attribute
	 */
	public void addAttribute(String name, double value)
	{
		attributes.add(name);
		attributes.add(String.valueOf(value));
	}

	/**
	 * Adds a boolean property to the list of attributes.
	 * @param name name of the attribute
     * @param value boolean value of the attribute
	 */
	public void addAttribute(String name, boolean value)
	{
		attributes.add(name);
		attributes.add(String.valueOf(value));
	}

	/**
	 * Convenience function which allows a String property to be cleared,
	 * followed by a call to {@link #addAttribute(String, String) addAttribute}.
	 * @param name name of the attribute
	 * @param value String value of the attribute
	 */
	public void clearAdd(String name, String value)
	{
		// Discards every attribute set earlier, not just one with the same name, leaving exactly
		// one pair.
		clear();
		attributes.add(name);
		attributes.add(value);
	}

	/**
	 * Convenience function which allows a int property to be cleared,
	 * followed by a call to {@link #addAttribute(String, int) addAttribute}.
	 * @param name name of the attribute
	 * @param value int value of the attribute
	 */
	public void clearAdd(String name, int value)
	{
		clear();
		attributes.add(name);
		attributes.add(String.valueOf(value));
	}

	/**
	 * Convenience function which allows a double property to be cleared,
	 * followed by a call to {@link #addAttribute(String, double) addAttribute}.
	 * @param name name of the attribute
	 * @param value double value of the attribute
	 */
	public void clearAdd(String name, double value)
	{
		clear();
		attributes.add(name);
		attributes.add(String.valueOf(value));
	}

	/**
	 * Convenience function which allows a boolean property to be cleared,
	 * followed by a call to {@link #addAttribute(String, boolean) addAttribute}.
	 * @param name name of the attribute
	 * @param value boolean value of the attribute
	 */
	public void clearAdd(String name, boolean value)
	{
		clear();
		attributes.add(name);
		attributes.add(String.valueOf(value));
	}

	/**
	 * Convenience function which allows a String property to be cleared,
	 * followed by two calls to {@link #addAttribute(String, String) addAttribute},
	 * with "name" and "value" as the names, respectively.
	 * @param name the value of the "name" attribute. "Name" is the name of the
	 * attribute that this property sets
	 * @param value the value of the "value" attribute.
	 * Value is the (String) value of the attribute that this property sets
	 */
	public void clearAddNameValue(String name, String value)
	{
		clear();
		// Produces exactly two attributes, name="..." and value="...", replacing all others.
		addAttribute("name", name);
		addAttribute("value", value);
	}

	/**
	 * Convenience function which allows a int property to be cleared,
	 * followed by two calls to {@link #addAttribute(String, String) addAttribute},
	 * with "name" and "value" as the names, respectively.
	 * @param name the value of the "name" attribute. "Name" is the name of the
	 * attribute that this property sets
	 * @param value the value of the "value" attribute.
	 * Value is the (int) value of the attribute that this property sets
	 */
	public void clearAddNameValue(String name, int value)
	{
		clearAddNameValue(name, String.valueOf(value));
	}

	/**
	 * Convenience function which allows a double property to be cleared,
	 * followed by two calls to {@link #addAttribute(String, String) addAttribute},
	 * with "name" and "value" as the names, respectively.
	 * @param name the value of the "name" attribute. "Name" is the name of the
	 * attribute that this property sets
	 * @param value the value of the "value" attribute.
	 * Value is the (double) value of the attribute that this property sets
	 */
	public void clearAddNameValue(String name, double value)
	{
		clearAddNameValue(name, String.valueOf(value));
	}

	/**
	 * Convenience function which allows a boolean property to be cleared,
	 * followed by two calls to {@link #addAttribute(String, String) addAttribute},
	 * with "name" and "value" as the names, respectively.
	 * @param name the value of the "name" attribute. "Name" is the name of the
	 * attribute that this property sets
	 * @param value the value of the "value" attribute.
	 * Value is the (boolean) value of the attribute that this property sets
	 */
	public void clearAddNameValue(String name, boolean value)
	{
		clearAddNameValue(name, String.valueOf(value));
	}

	/**
	 * Clears all of the properties set in this object
	 */
	public void clear()
	{
		attributes.clear();
	}

	/**
	 * Writes all of the properties set in this object to a writer
	 * @param w the writer to write to
	 */
	protected void writeAttributes(Writer w)
		throws IOException
	{
		// Steps by two over the name/value pairs.
		for (int i=0; i < attributes.size(); i=i+2)
		{
			w.write(' ');
			// Names are escaped too, although reserved characters in a name would still not give a
			// valid XML name.
			String attribute = XMLWriter.processXMLReservedChar((String)attributes.get(i));
			// The output is 'name="value" ' for each pair, ending with a trailing space before the
			// closing bracket. For example, a→1 gives ' a="1" '.
			w.write(attribute + '=');
			String value = XMLWriter.processXMLReservedChar((String)attributes.get(i+1));
			w.write('"' + value + '"');
			w.write(' ');
		}
		// Flushes the target writer after every element that has attributes.
		w.flush();
	}
}
