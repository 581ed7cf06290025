/*
 * Holds a fault's element name, message and optional code, and converts them to and from a JDOM
 * element. toXML writes FaultMessage and adds FaultCode only when a code is set, while set reads
 * both back and keeps the incoming element's name.
 */
package com.zalberio.xmlprot;

import com.zalberio.xml.JDOMConvertible;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * A fault response of the XML protocol: an element named like "...FaultResponse" holding a
 * FaultMessage and, optionally, a FaultCode.
 */
public class FaultResponse implements JDOMConvertible
{
    private String elementName = "FaultResponse";
    private String message;
    private String code;

    public FaultResponse()
    {
    }

    public FaultResponse(String elementName, String message)
    {
        this.elementName = elementName;
        this.message = message;
    }

    /**
     * set replaces all three fields, and a missing FaultCode child leaves code null.
     */
    public FaultResponse(Element e) throws JDOMException
    {
        set(e);
    }

    public String getMessage()
    {
        return message;
    }

    public String getCode()
    {
        return code;
    }

    public Element toXML()
    {
        Element e = new Element(elementName);
        // A null message is written as an empty FaultMessage, so reading that element back gives
        // "" rather than null.
        e.addContent(new Element("FaultMessage").addContent(message == null ? "" : message));
        if (code != null)
        {
            e.addContent(new Element("FaultCode").addContent(code));
        }
        return e;
    }

    public void set(Element e) throws JDOMException
    {
        elementName = e.getName();
        message = e.getChildText("FaultMessage");
        code = e.getChildText("FaultCode");
    }
}
