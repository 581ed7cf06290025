package com.zalberio.util;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/** The ParamList class implements a generic parameter list, or
 *  association list. This class can be used to represent any data structure
 *  built out of the primitive data types such as strings, ints, and
 *  booleans.
 *
 *  This class can be persisted to any output stream, or read from any
 *  input stream.
 *
 *  This class can be serialized with the standard Java
 *  serialization API.
 */
public class ParamList implements Cloneable, Serializable {
    // the keys in the hashtable are always lower case

    /** Holds value of property null. */
    public static final int TYPE_NULL = 1;

    /** Holds value of property boolean. */
    public static final int TYPE_BOOLEAN = 2;

    /** Holds value of property int. */
    public static final int TYPE_INTEGER= 3;

    /** Holds value of property double. */
    public static final int TYPE_DOUBLE= 4;

    /** Holds value of property paramlist. */
    public static final int TYPE_PARAMLIST= 5;

    /** Holds value of property string. */
    public static final int TYPE_STRING = 6;

    /** Holds value of property binary data. */
    public static final int TYPE_BYTEARRAY = 7;

    /** Line separator used for the indented display of a ParamList. */
    private static final String m_lineSeparator;

    static {
		// Taking the separator from PrintWriter.println keeps indented output on the same line
		// ending as the platform's println.
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		pw.println();
		pw.close();
		m_lineSeparator = sw.toString();
    }
    
    /** Holds value of the paramlist. */
    private HashMap m_ht = new HashMap();

    /** Creates an empty ParamList.
     *
     */
    public ParamList() {}

    /** Creates a ParamList from a serialized InputStream.
     *
     * @throws Exception 
     * @param inputstream Serialized input stream.
     *
     */
    public ParamList(java.io.InputStream inputstream) throws Exception {
    	read(inputstream);
    }

    /** Creates a ParamList from a serialized string.
     *
     * @throws Exception 
     * @param string Serialized ParamList.
     *
     *
     */
    public ParamList(String string) throws Exception {
    	read(string);
    }

    /** Creates a ParamList from a TokenReader.
     *
     * @param tr tokenReader.
     *
     *
     */
    public ParamList(TokenReader tr) throws Exception {
    	read(tr);
    }

    /** Creates a ParamList from a Reader.
     *
     * @param reader reader.
     *
     *
     */
    public ParamList(Reader reader) throws Exception {
    	read(reader);
    }


    public ParamList(Properties props) {
    	Set ents = props.entrySet();

    	for (Iterator it = ents.iterator(); it.hasNext();) {
    		Map.Entry me = (Map.Entry) it.next();
    		// Each key must be a String or the cast throws ClassCastException. Keys are lowercased
    		// by put, so "Foo" and "foo" collapse into one entry.
    		String key = (String) me.getKey();
    		Object value = me.getValue();
	    	put(key, value);
    	}
    }

    /** Copy constructor.
     *
     * @param pl ParamList to copy.
     *
     */
    public ParamList(ParamList pl) {
    	if (pl != null) {
    	    // HashMap.clone copies the map but not the values, so nested lists and arrays stay
    	    // shared with pl. A null pl leaves this list empty.
    	    this.m_ht = (HashMap) pl.m_ht.clone();
    	}
    }

    /** Reads the ParamList from a InputStream.
     *
     * @throws Exception 
     * @param input InputStream.
     *
     */
    public void read(InputStream input) throws Exception {
		read(new TokenReader(input));
    }

    /** Reads the ParamList from a Reader.
     *
     * @throws Exception 
     * @param reader Reader.
     *
     */
    public void read(Reader reader) throws Exception {
	read(new TokenReader(reader));
    }

    /** Reads the ParamList from a String.
     *
     * @throws Exception 
     * @param s String.
     *
     */
    public void read(String s) throws Exception {
    		read(new TokenReader(s));
    	}

    /** Reads the ParamList from a TokenReader.
     *
     * @param tr TokenReader.
     *
     */
    public void read(TokenReader tr) throws Exception {
        // Grammar: "(" then zero or more entries "key" or "key=value" separated by commas, then
        // ")". Keys are lowercased and entries are added to whatever the map already holds. A
        // repeated key keeps the last value, and a bare keyword is stored as TRUE.
        String key;
        tr.matchtok(TokenReader.TOK_LEFTPAREN);
        while (!tr.looktok(TokenReader.TOK_RIGHTPAREN)) {
            tr.matchtok(TokenReader.TOK_KEYWORD);
            key = tr.getstring().toLowerCase();
            if (tr.looktok(TokenReader.TOK_EQUALS)) {
                tr.gettok();
                if (tr.looktok(TokenReader.TOK_LEFTPAREN)) {
                    put(key, new ParamList(tr));
                } else if (tr.looktok(TokenReader.TOK_LEFTBRACKET)) {
                    tr.gettok();
                    Vector a = new Vector();
                    for (;;) {
                        if (tr.looktok(TokenReader.TOK_STRING)) {
                            a.addElement(tr.matchstring());
                        } else {
                            // Array numbers always stay Double, unlike scalar values, which are
                            // narrowed to Integer when whole. An element is read before the
                            // closing bracket is checked, so "[]" is rejected and an array has at
                            // least one element.
                            a.addElement(new Double(tr.matchnum()));
                        }
                        if (tr.looktok(TokenReader.TOK_RIGHTBRACKET)) {
                            tr.gettok();
                            break;
                        }
                        tr.matchtok(TokenReader.TOK_COMMA);
                    }
                    put(key, new ParamArray(a));
                } else if (tr.looktok(TokenReader.TOK_STRING)) {
                    tr.gettok();
                    put(key, tr.getstring());
                } else if (tr.looktok(TokenReader.TOK_NUMBER)) {
                    tr.gettok();
                    double d = tr.getnum();
                    // Whole numbers are narrowed to Integer: "3" and "3.0" both store 3, while
                    // "2.5" stays a Double. The cast saturates, so 1e10 gives Integer.MAX_VALUE,
                    // fails the comparison and is kept as a Double.
                    if (d == (int) d) {
                        put(key, (int) d);
                    } else {
                        put(key, d);
                    }
                } else if (tr.looktok("true")) {
                	tr.gettok();
                	put(key, true);
                }
                else if (tr.looktok("false")) {
                	tr.gettok();
                	put(key, false);
                }
                else {
                    throw new Exception("Expecting string or number value on line " + 
                    	tr.linenum());
                }
            } else { // keyword
                put(key);
            }
            if (!tr.looktok(TokenReader.TOK_COMMA)) {
                break;
            }
            // After a comma the loop test runs again, so a trailing comma before ")" is accepted.
            tr.gettok();
        }
        tr.matchtok(TokenReader.TOK_RIGHTPAREN);
        // An "exception" entry, as written by put(Throwable), is turned back into a thrown
        // exception once the whole list is parsed. Nested lists are parsed through the constructor
        // and are checked too, so an "exception" entry at any depth aborts the outer read.
        checkForError();
    }

    /** Check for errors in a ParamList; throws an exception if there was
     * a error.
     */
    private void checkForError() throws Exception {
        if (containsKey("exception")) {
            ParamList plex = getParamList("exception");
            String cname = plex.getString("class");
            String message = plex.getString("msg");
            // The class is loaded without being initialized. A class that is not an Exception is
            // reported as a plain Exception carrying the message. An Exception subclass must have
            // a public constructor taking one String, or getConstructor throws
            // NoSuchMethodException instead. A missing "class" or "msg" entry makes getString
            // throw first.
            Class cls = Class.forName(cname, false, ParamList.class.getClassLoader());
            if (!Exception.class.isAssignableFrom(cls)) {
                throw new Exception(message);
            }
            Constructor cons = cls.getConstructor(new Class[] {
                message.getClass()
            });
            throw (Exception) cons.newInstance(new Object[] {
                message
            });
        }
    }


    /** Serializes the ParamList to an output stream, as UTF if
     * <b>unicode</b> is true, else as a line of text.
     *
     * @throws Exception 
     * @param out Output stream.
     *
     */
	private void write(OutputStream out, boolean unicode) throws Exception {
		// The " eof" token follows the closing parenthesis. The list reader itself stops at ")"
		// and never reads it.
		String s = toString() + " eof";

		if (unicode) {
			DataOutputStream dos = new DataOutputStream(out);
			// writeUTF prefixes a two-byte length and throws UTFDataFormatException when the
			// encoded text exceeds 65535 bytes, so large lists need write(OutputStream) instead.
			dos.writeUTF(s);
			dos.flush();
		} else {
			PrintWriter pw = new PrintWriter(out);
			pw.println(s);
			pw.flush();
		}
	}
    /** Serializes the ParamList to an output stream as a line of text.
     *
     * @param out Output stream.
     *
     */
    public void write(OutputStream out) throws Exception {
    	write(out, false);
    }

    /** Serializes the ParamList to an output stream in unicode.
     *
     * @param out Output stream.
     *
     */
    public void writeUTF(OutputStream out) throws Exception {
    	write(out, true);
    }

	/** Serializes the ParamList to a String.
	 *
	 * @return A String.
	 */
	public String toString() {
		return toString(false, 0);
	}

	/** Serializes the ParamList to a String, with indentation.
	 *
	 * @return A String.
	 */
	public String toIndentedString() {
		return toString(true, 0);
	}

	/** Serializes the ParamList to a String. If <b>indent</b> is <b>true</b>,
     * each entry goes on its own line, indented according to <b>level</b>.
     *
     * @param indent Whether to indent the output.
     * @param level The nesting level.
     * @return A String.
     */
    private String toString(boolean indent, int level) {
	    Map mp = this.m_ht;
        StringBuffer sb = new StringBuffer("(");
		boolean cflag = false;
		
		level ++;
        // Entries come out in HashMap iteration order, not insertion order, so two equal lists can
        // serialize differently.
        for (Iterator i = mp.keySet().iterator(); i.hasNext();) {
            String key = (String) i.next();
            if (cflag) {
                sb.append(", ");
            }
			if (indent) {
				sb.append(m_lineSeparator);
				// Two spaces per nesting level. At the top, level becomes 1: entries are indented
				// two spaces and ")" sits at column 0. A nested list gets four and two.
				for (int j = 0; j < level; ++j) {
					sb.append("  ");
				}
			}
            sb.append(key);
  
            sb.append('=');
            valToString(mp.get(key), sb, indent, level);
            
			cflag = true;
        }
		level --;
		if (indent) {
			sb.append(m_lineSeparator);
			for (int i = 0; i < level; i++) {
				sb.append("  ");
			}
		}
        sb.append(')');
		return sb.toString();
	}

	/** Creates a <b>properties </b> from a ParamList.
	 *
     */
	public Properties toProperties() {
		Map mp = this.m_ht;
		Properties props = new Properties();
	
        for (Iterator i = mp.keySet().iterator(); i.hasNext();) {
            String key = (String) i.next();
		    props.put(key, mp.get(key).toString());
        }
		
		return props;
	}

    /** Serializes a single value in a ParamList to a String buffer.
    *
    * @param o Object to serialize.
    * @param sb StringBuffer into which to serialize.
    *
    */
    private void valToString(Object o, StringBuffer sb, boolean indent, int level) {
		if (o instanceof String) {
			sb.append('\"');
			sb.append(StringEscaper.escape((String) o));
			sb.append('\"');
		} else if (o instanceof ParamListPersistence) {
			ParamListPersistence plp = (ParamListPersistence) o;

			try {
                ParamList pl = new ParamList();
                // Written as (class="...", init=(...)), the shape create(ParamList) reads back.
                // getParamList builds the same shape.
                pl.put("class", o.getClass().getName());
                pl.put("init", plp.getParamList());
                
				sb.append(pl.toString(indent, level));
            } catch (Exception e) {
                System.out.println("Exception: " + e);
            }
		} else if (o instanceof byte[]) {
			try {
				sb.append('\"');
				// Byte arrays travel as quoted Base64 text, so after a read they come back as a
				// String. getByteArray decodes that form.
				sb.append(Base64Codec.encode((byte[]) o));
				sb.append('\"');
			} catch (IOException e) {
				System.out.println("IOException: " + e);
			}
		} else { // this could be a boolean, number, ParamArray, or a ParamList
			if (o instanceof ParamArray) {
				sb.append('[');
				ParamArray pa = (ParamArray) o;
				for (int i = 0; i < pa.length; i++) {
					if (i > 0) {
						sb.append(',');
					}
					valToString(pa.elements.elementAt(i), sb, indent, level);
				}
				sb.append(']');
				return;
			} else if (o instanceof ParamList) {
				sb.append(((ParamList) o).toString(indent, level));
			} else {
				// A Double with a whole value prints as e.g. "1.0" and is read back as Integer 1.
				// The numeric getters accept either.
				sb.append(o); // booleans and numbers
			}
		}
    }

	/** Clones this paramlist.
	*
	* @return Clone of this object.
	*/
    public Object clone() {
		ParamList pl = new ParamList(); // constructor
		// Same shallow copy as the copy constructor: nested values are shared with the source.
		pl.m_ht = (HashMap) this.m_ht.clone();
		return pl;
    }



	/** Private routine to insert an object into the internal hashtable.
	 *
	 *  @param key    The string key.
	 *  @param value  The value to store.
	 */
	private void putValue(String key, Object value) {
			// Every stored key is lowercased here, which is what lets the getters and containsKey
			// lowercase their argument and still match.
			m_ht.put(key.toLowerCase(), value);
	}

	/** Stores a Throwable into a ParamList.
	*
	*
	*
	* @param t Throwable to store.
	*
	*/
	public void put(Throwable t) {
		// read() turns this entry back into a thrown exception. A null message is stored as "" so
		// a message is always present to read back.
		ParamList pl = new ParamList();
		pl.put("class", t.getClass().getName());
		String msg = t.getMessage();
		pl.put("msg", msg != null ? msg : "");
		put("exception", pl);
	}

	/** Stores an Object into a paramlist. Note that the ParamList only
    * stores primitive data types, so this method can be used to store
    * integers,  booleans, etc.
    *
    * @param key Lowercase string key.
    * @param value The value.
    *
     */
	public void put(String key, Object value) {
		putValue(key, value);
	}

	/** Stores a boolean into a paramlist.
    *
    * @param key   Lowercase string key.
    * @param value The value.
    *
    */
	public void put(String key, boolean value) {
		putValue(key, value ? Boolean.TRUE : Boolean.FALSE);
	}

	/** Stores a boolean into a paramlist, but only if the value is
    * different than a default value.
    *
    * @param key   Lowercase string key.
    * @param value The value.
    * @param def The default value.
    *
    */
	public void put(String key, boolean value, boolean def) {
	// Omitting a value equal to the default lets getBoolean(key, def) with the same default
	// restore it.
	if (value != def) {
		putValue(key, value ? Boolean.TRUE : Boolean.FALSE);
	    }
	}

	/** Stores an int into a paramlist.
     *
     * @param key   Lowercase string key.
     * @param value An int.
     *
     */
	public void put(String key, int value) {
		putValue(key, new Integer(value));
	}

	/** Stores a double into a paramlist.
     *
     * @param key   Lowercase string key.
     * @param value A double.
     *
     */
	public void put(String key, double value) {
		putValue(key, new Double(value));
	}

	/** Puts a value into a ParamList, as a TRUE.
    *
    * @param key Lowercase string key.
    *
    */
	public void put(String key) {
		putValue(key, Boolean.TRUE);
	}


	/** Removes a value from a ParamList.
     *
     * @param key Lowercase string key.
     *
     */
    public void remove(String key) {
		// Unlike put and the getters, the key is used as given, so it must already be lower case
		// to match a stored key.
		m_ht.remove(key);
    }

	/** Retrieves a raw Object from a paramlist. Note that the
     * ParamList object only holds primitive objects, such as
     * String, Boolean, Integer, etc.
     *
     * @throws Exception 
     * @param name Lowercase string key.
     *
     */
    public Object getValue(String name) throws Exception {
		Object val = m_ht.get(name.toLowerCase());
		// A key stored with a null value is reported the same way as a missing key.
		if ( val == null) {
			throw new Exception("Expected <" + name + "> parameter");
		}
		return val;
    }

    /** Retrieves a boolean value from a ParamList.
    *
	 * @throws Exception 
     * @param name Lowercase string key.
    *
     */
    public boolean getBoolean(String name) throws Exception {
		return ((Boolean) getValue(name)).booleanValue();
    }

    /** Retrieves a boolean value from a ParamList, but returns
     * a default value if the value was not present.
     *
     * @param name Lowercase string key.
     *
     */
    public boolean getBoolean(String name, boolean def) {
		boolean result;
		
		try {
			// A value of another type throws ClassCastException inside getBoolean and also yields
			// the default.
			result = containsKey(name) ? getBoolean(name) : def;
		} catch (Exception e) {
			result = def;
		}
		return result;
    }

    /** Retrieves a boolean object from a ParamList.
    *
	 * @throws Exception 
     * @param name Lowercase string key.
    *
     */
    public Boolean getBooleanObj(String name) throws Exception {
		return (Boolean) getValue(name);
    }

	/** Returns a double from a ParamList. The value is returned as
    * double even if it was originally stored as an int (some properties
    * are individually interpreted as ints and others as doubles).
    *
    * @throws Exception 
    * @param name Lowercase string key.
    *
    */
    public double getDouble(String name) throws Exception {
		Number n = (Number) getValue(name);
		return n.doubleValue();
    }

	/** Returns a double from a ParamList. The value is returned as
    * double even if it was originally stored as an int (some properties
    * are individually interpreted as ints and others as doubles).
    *
    * @param name Lowercase string key.
    * returns specified value
    */
    public double getDouble(String name, double dflt) {
		double rd = dflt;
		try {
			if (containsKey(name)) {
				rd = getDouble(name);
			}
        } catch (Exception e) {
            // Just return the default
        }
		return rd;
    }


	/** Returns a float from a ParamList. The value is returned as
    * float even if it was originally stored as an int (some properties
    * are individually interpreted as ints and others as doubles).
    *
    * @throws Exception 
    * @param name Lowercase string key.
    *
    */
    public float getFloat(String name) throws Exception {
		Number n = (Number) getValue(name);
		return n.floatValue();
    }

	/** Returns a float from a ParamList. The value is returned as
    * float even if it was originally stored as an int (some properties
    * are individually interpreted as ints and others as doubles).
    *
    * @param name Lowercase string key.
    
    * returns specified value
    */
    public float getFloat(String name, float dflt) {
		float rf = dflt;
		try {
			if (containsKey(name)) {
				rf = getFloat(name);
			}
        } catch (Exception e) {
            // Just return the default
        }
		return rf;
    }



   /** Returns an int from a ParamList.
    *
    * @throws Exception 
    * @param name Lowercase string key.
    *
    */
    public int getInt(String name) throws Exception {
		Number val = (Number) getValue(name);
		// intValue truncates a Double toward zero: 2.9 gives 2, and -2.9 gives -2.
		return val.intValue();
    }
    
	/** Returns an Integer from a ParamList.
    *
    * @throws Exception 
    * @param name Lowercase string key.
    *
    */
    public Integer getInteger(String name) throws Exception {
		Number val = (Number) getValue(name);
		Integer result;
		if (val != null && !(val instanceof Integer))
        {
			result = new Integer(val.intValue());
		} else {
			result = (Integer) val;
		}
		return result;
    }

	/** Returns an int from a ParamList, with a default value.
    *
    * @param name Lowercase string key.
    *
    */
    public int getInt(String name, int dflt) {
		int ri = dflt;
		try {
			if (containsKey(name)) {
				ri = getInt(name);
			}
        } catch (Exception e) {
            // Just return the default
        }
		return ri;
    }

    /** Returns a String from a ParamList.
    *
    * @throws Exception 
    * @param name Lowercase string key.
    *
    */
    public String getString(String name) throws Exception {
		// Works for any stored type through toString, so an Integer 3 gives "3" and a nested list
		// gives its serialized text.
		return getValue(name).toString();
    }

	/** Returns a String from a ParamList, with a default value.
    *
    * @param name Lowercase string key.
    *
    */
    public String getString(String name, String dflt) {
		String retString = dflt;
		try {
			if (containsKey(name)) {
				retString = getString(name);
			}
        } catch (Exception e) {
        }
		
		return retString;    	
    }



	/** Returns a ParamList from a ParamList.
    *
    * @throws Exception 
    * @param name Lowercase string key.
    *
    */
    public ParamList getParamList(String name) throws Exception {
		Object o = getValue(name);
		ParamList ret;
		
		if (o instanceof ParamList) {
			ret = (ParamList) o;
		} else if (o instanceof ParamListPersistence) {
			ret = new ParamList();
			ParamListPersistence plp = (ParamListPersistence) o;
			ret.put("class", o.getClass().getName());
			ret.put("init", plp.getParamList());
		} else {
			// we don't know what this is
			throw new Exception("Wrong type");
		}
		return ret;
    }

	/** Returns a ParamList from a ParamList, with a default.
    *
    * @param name Lowercase string key.
    *
    */
    public ParamList getParamList(String name, ParamList dflt) {
		ParamList rpl = dflt;
		try {
			if (containsKey(name)) {
				rpl = getParamList(name);
			}
		} catch (Exception e) {
			// Something is wrong, but the default was returned
		}
		return rpl;
    }

	/** Returns a byte array from a ParamList.
    *
    * @throws Exception 
    * @param name Lowercase string key.
    *
    */
    public byte[] getByteArray(String name) throws Exception {
		Object o = getValue(name);
		byte[] b;
		if (o instanceof java.lang.String) {
			// getBytes uses the default charset, which is adequate here because Base64 text is
			// ASCII.
			b = Base64Codec.decode(((String) o).getBytes());
		} else {
			b = (byte[]) o;
		}
		return b;
    }

	/** Returns a ParamArray from a ParamList.
    *
    * @throws Exception 
    * @param name Lowercase string key.
    *
    */
    public ParamArray getParamArray(String name) throws Exception {
		return (ParamArray) getValue(name);
    }

   	/** Returns the client data type, one of:
    *
    * TYPE_NULL, TYPE_BOOLEAN, TYPE_INTEGER, TYPE_DOUBLE,
    * TYPE_PARAMLIST, TYPE_STRING, TYPE_BYTEARRAY.
    *
    * @throws Exception 
    * @param  key A lowercase string key.
    */
    public int getType(String key) throws Exception {
		// getValue throws for a missing key, so TYPE_NULL is returned only for value types not
		// listed below, such as ParamArray.
		int result = TYPE_NULL;
		Object value = getValue(key);

		if (value == null) {
			result = TYPE_NULL;
		} else if (value instanceof String) {
			result = TYPE_STRING;
		} else if (value instanceof java.lang.Integer) {
			result = TYPE_INTEGER;
		} else if (value instanceof java.lang.Double) {
			result = TYPE_DOUBLE;
		} else if (value instanceof ParamList) {
			result = TYPE_PARAMLIST;
		} else if (value instanceof Boolean) {
			result = TYPE_BOOLEAN;
		} else if (value instanceof byte[]) {
			result = TYPE_BYTEARRAY;
		}
		return result;
    }

	/** Returns true if key contained in paramlist.
    *
    * @param k A key (string).
    *
    * @return True if key contained in the pl.
    */
    public boolean containsKey(String k) {
		return m_ht.containsKey(k.toLowerCase());
    }

	/** Tests whether two paramlists contain the same elements. The order
    * is disregarded.
    *
    * @param pl A paramlist.
    *
    * @return  true is equal as ParamLists (order difference dont matter).
    */
    public boolean equals(ParamList pl) {
		boolean ret;
		if (pl == this) {
			ret = true;
		} else {
			Map mp1 = this.m_ht;
			Map mp2 = pl.m_ht;
	
    		if (mp1.size() != mp2.size()) {
				ret = false;
    		} else {
				ret = true;
	
				for (Iterator i = mp1.keySet().iterator(); i.hasNext();) {
					String key = (String) i.next();
					Object o1 = mp1.get(key);
					Object o2 = mp2.get(key);
					// A key missing from pl yields null for o2, and equals(null) is false.
					if (!o1.equals(o2)) {
						ret = false;
						break;
					}
				}
    		}
		}
		return ret;
    }

	/** Tests whether this paramlist equals an object.
    *
    * @param o Object to compare.
    *
    * @return Always false if the object is not a ParamList.
    */
    public boolean equals(Object o) {
		boolean ret;
		
		if (o instanceof ParamList) {
			ret = equals((ParamList) o);
		} else {
			ret = false;
		}
		
		return ret;
    }


	/** Hashcode of a PList. Hash code for a ParamList is the sum of the
    * hashcodes of the values in the list.
    *
    * @return Hashcode.
    */
    public int hashCode() {
		Map mp = m_ht;
		int hc = 0;
		for (Iterator i = mp.values().iterator(); i.hasNext();) {
			// Keys are ignored and the sum may wrap. Lists that are equal under equals hold the
			// same values and so get the same hash.
			hc += i.next().hashCode();
		}
		return hc;
    }

	/** Creates an object from this generic ParamList.
    *
	 * @throws Exception 
    * @param key Lowercase string key.
    *
    */
    public Object create(String key) throws Exception {
		return create(getParamList(key));
    }

	/** Creates an object from a generic ParamList.
    *
    * @throws Exception 
    * @param pl ParamList.
    *
    */
    public static Object create(ParamList pl) throws Exception {
		// Lookups lowercase the key, so "Class" and "Init" match the "class" and "init" entries
		// that valToString writes. The named class needs a public no-argument constructor and must
		// implement ParamListPersistence, or the cast throws.
		String name = pl.getString("Class");
        ParamListPersistence ob =
            (ParamListPersistence) Class.forName(name).newInstance();
        
    	if (pl.containsKey("Init")) {
			// Without an "Init" entry the object is initialized from an empty list, never from
			// null.
			ob.init(pl.getParamList("Init"));
    	} else {
			ob.init(new ParamList());
    	}
		return ob;
    }

	
}
