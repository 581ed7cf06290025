package com.zalberio.xmlprot;

import java.io.Serializable;

/**
 * The operator comparing an attribute with a value in an attribute condition.
 */
public final class AttNameOperator implements Serializable
{
    /**
     * The strings are the operator names written in the XML, e.g. "le" for less than or equal.
     */
    public static final AttNameOperator EQUALS = new AttNameOperator("eq");
    public static final AttNameOperator NOT_EQUALS = new AttNameOperator("ne");
    public static final AttNameOperator LESS_THAN = new AttNameOperator("lt");
    public static final AttNameOperator LESS_THAN_OR_EQUAL = new AttNameOperator("le");
    public static final AttNameOperator GREATER_THAN = new AttNameOperator("gt");
    public static final AttNameOperator GREATER_THAN_OR_EQUAL = new AttNameOperator("ge");

    private final String xmlString;

    /**
     * Private, so the six constants are the only instances this class creates.
     */
    private AttNameOperator(String xmlString)
    {
        this.xmlString = xmlString;
    }

    /** The text written for this operator in the XML. */
    public String getXmlString()
    {
        return xmlString;
    }

    public String toString()
    {
        return xmlString;
    }
}
