package com.zalberio.xmlprot.composer;

import com.zalberio.dp.Attribute;
import com.zalberio.xmlprot.AttNameType;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Converts attribute values between their XML text and Attribute objects. Types are named as in
 * the Type attribute of AttNameTyped ("int", "string", ...), see AttNameType. Dates are written
 * as yyyy-MM-dd.
 */
public final class XMLAttributeConverter
{
    /**
     * Written by getText and tried first by parseDate.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    private XMLAttributeConverter()
    {
    }

    /** The TableInfo column type of a type name; unknown names give the string type. */
    public static int getTableInfoType(String typeName)
    {
        AttNameType t = AttNameType.fromXmlName(typeName);
        return (t == null) ? AttNameType.STRING.getColumnType() : t.getColumnType();
    }

    /** The type name of a TableInfo column type; unknown types give "string". */
    public static String getTypeName(int columnType)
    {
        AttNameType t = AttNameType.fromColumnType(columnType);
        return (t == null) ? AttNameType.STRING.getXmlName() : t.getXmlName();
    }

    public static Attribute createAttribute(String text, String typeName)
    {
        return createAttribute(text, getTableInfoType(typeName), false);
    }

    /**
     * Creates an attribute of a TableInfo column type from its text. A null value, or one
     * marked as null, gives a null attribute of the type.
     */
    public static Attribute createAttribute(String text, int columnType, boolean isNull)
    {
        // String values keep their spaces; other types are trimmed before parsing.
        if (text != null && columnType != AttNameType.STRING.getColumnType())
        {
            text = text.trim();
        }
        // Empty text stays an empty string for the string type, but is a null value for every
        // other type.
        boolean nullValue = isNull || text == null
            || (text.length() == 0 && columnType != AttNameType.STRING.getColumnType());
        switch (columnType)
        {
            // Case labels are TableInfo column type codes; 6 and 9 both give doubles, and codes
            // not listed give a string attribute.
            case 1:
                // Boolean.valueOf gives false for any text but "true" in any case, and never
                // throws.
                return nullValue ? new Attribute((Boolean)null) : new Attribute(Boolean.valueOf(text).booleanValue());
            case 2:
                // Text that is not a number or out of range throws NumberFormatException, e.g.
                // "300" for a byte.
                return nullValue ? new Attribute((Byte)null) : new Attribute(Byte.parseByte(text));
            case 3:
                return nullValue ? new Attribute((Short)null) : new Attribute(Short.parseShort(text));
            case 4:
                return nullValue ? new Attribute((Integer)null) : new Attribute(Integer.parseInt(text));
            case 5:
                return nullValue ? new Attribute((Float)null) : new Attribute(Float.parseFloat(text));
            case 6:
            case 9:
                return nullValue ? new Attribute((Double)null) : new Attribute(Double.parseDouble(text));
            case 8:
                return nullValue ? new Attribute((Date)null) : new Attribute(parseDate(text));
            default:
                return new Attribute(nullValue ? (String)null : text);
        }
    }

    /** The XML text of an attribute's value. */
    public static String getText(Attribute a)
    {
        if (a.getType() == AttNameType.DATE.getColumnType() && !a.isNull())
        {
            // SimpleDateFormat is not thread-safe, so each call makes its own.
            return new SimpleDateFormat(DATE_FORMAT).format(a.getDate());
        }
        // Null dates and all other types use the attribute's own string form.
        return a.getString();
    }

    /**
     * Reads the XML date form; failing that, the forms the metadata servlet writes column
     * statistics in: a minimum or maximum as Date.toString() gives it, a histogram bound in the
     * default date format.
     */
    private static Date parseDate(String text)
    {
        // Tried in order, first match wins; Locale.US reads English day and month names whatever
        // the default locale is.
        DateFormat[] formats = { new SimpleDateFormat(DATE_FORMAT),
            new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US), DateFormat.getDateInstance() };
        for (int i = 0; i < formats.length; i++)
        {
            try
            {
                // parse(String) needs only a leading part of the text to match, and the formats
                // are lenient, so a month 13 rolls into the next year.
                return formats[i].parse(text);
            }
            catch (ParseException e)
            {
                // try the next form
            }
        }
        // Text that none of the three forms reads throws IllegalArgumentException.
        throw new IllegalArgumentException("Not a date: " + text);
    }
}
