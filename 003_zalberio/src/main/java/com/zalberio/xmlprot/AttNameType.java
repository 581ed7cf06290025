package com.zalberio.xmlprot;

import java.io.Serializable;

/**
 * The type of an attribute column as written in the Type attribute of the XML. The codes are
 * the column type codes of TableInfo (1 boolean ... 9 decimal).
 */
public final class AttNameType implements Serializable
{
    public static final AttNameType BOOLEAN = new AttNameType("boolean", 1);
    public static final AttNameType BYTE = new AttNameType("byte", 2);
    public static final AttNameType SHORT = new AttNameType("short", 3);
    public static final AttNameType INT = new AttNameType("int", 4);
    public static final AttNameType FLOAT = new AttNameType("float", 5);
    public static final AttNameType DOUBLE = new AttNameType("double", 6);
    public static final AttNameType STRING = new AttNameType("string", 7);
    public static final AttNameType DATE = new AttNameType("date", 8);
    public static final AttNameType DECIMAL = new AttNameType("decimal", 9);

    /**
     * Both lookups search this array in order. Each name and code occurs once, so the first match
     * is the only one.
     */
    private static final AttNameType[] ALL = {BOOLEAN, BYTE, SHORT, INT, FLOAT, DOUBLE, STRING, DATE, DECIMAL};

    private final String xmlName;
    private final int columnType;

    private AttNameType(String xmlName, int columnType)
    {
        this.xmlName = xmlName;
        this.columnType = columnType;
    }

    public String getXmlName()
    {
        return xmlName;
    }

    /** The TableInfo column type code. */
    public int getColumnType()
    {
        return columnType;
    }

    /** The type of a TableInfo column type code, or null if there is none. */
    public static AttNameType fromColumnType(int columnType)
    {
        // Codes outside 1 to 9 give null.
        for (int i = 0; i < ALL.length; i++)
        {
            if (ALL[i].columnType == columnType)
            {
                return ALL[i];
            }
        }
        return null;
    }

    /** The type of an XML name, ignoring case, or null if there is none. */
    public static AttNameType fromXmlName(String xmlName)
    {
        // Case is ignored, so "INT" and "Int" both give INT. A null name gives null, since
        // equalsIgnoreCase(null) is false.
        for (int i = 0; i < ALL.length; i++)
        {
            if (ALL[i].xmlName.equalsIgnoreCase(xmlName))
            {
                return ALL[i];
            }
        }
        return null;
    }

    public String toString()
    {
        return xmlName;
    }
}
