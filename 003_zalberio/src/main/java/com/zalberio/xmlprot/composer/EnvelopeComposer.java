package com.zalberio.xmlprot.composer;

import org.jdom.DocType;
import org.jdom.Element;

/**
 * Composes <code>RequestEnvelope</code> and <code>ResponseEnvelope</code> elements.
 * The resulting arbitrary JDOM structure is wrapped in an envelope, which includes
 * a Document Type for the envelope element.  The constructor of this class
 * is private and it has static methods that wrap JDOM Element structures in
 * the appropriate envelope.
 */
public final class EnvelopeComposer extends JDOMComposer {

    /*
     * Document Type for request envelope containing a Named Resource Layer Request
     */
    private static final DocType namedResourceRequestDocType = new DocType(
        "RequestEnvelope",
        "MI_XML_Protocol_MapNamedResourceRequest_4_0.dtd");

    /*
     * Document Type for request envelope containing a Metadata Request
     */
    private static final DocType metadataRequestDocType =
        new DocType("RequestEnvelope", "MI_XML_Protocol_MapMetadataRequest_4_0.dtd");

    /*
     * Document Type for response envelope containing a Map Image Fault Response
     */
    private static final DocType mapImageFaultResponseDocType = new DocType(
        "ResponseEnvelope",
        "MI_XML_Protocol_MapMetadataRequest_4_0.dtd");

    /*
     * Document Type for response envelope containing a Map Vector Response
     */
    private static final DocType mapVectorResponseDocType = new DocType(
        "ResponseEnvelope",
        "MI_XML_Protocol_MapVectorRequest_4_0.dtd");

    /*
     * Document Type for response envelope containing a Named Resource Layer Response
     */
    private static final DocType namedResourceResponseDocType = new DocType(
        "ResponseEnvelope",
        "MI_XML_Protocol_MapNamedResourceRequest_4_0.dtd");

    /*
     * Document Type for response envelope containing a Metadata Response
     */
    private static final DocType metadataResponseDocType = new DocType(
        "ResponseEnvelope",
        "MI_XML_Protocol_MapMetadataRequest_4_0.dtd");


    /* The completed envelope template as JDOM Element. */
    private Element envelope;

    /* The DocType that's suitable for this structure. */
    private DocType docType;


    /**
     * Instantiate a new EnvelopeComposer.
     */
    private EnvelopeComposer() {
    }

    /**
     * Instantiate a new EnvelopeComposer.
     * @param envelope - a completed envelope structure
     * @param docType  - document type for the envelope
     */
    private EnvelopeComposer(final Element envelope, final DocType docType) {
        // The element is held by reference, not copied, so later changes to it show up in what
        // build returns.
        this.envelope = envelope;
        this.docType = docType;
    }

    /**
     * Get the DocType for the envelope.
     * @return docType
     */
    public DocType getDocType() {
        return docType;
    }

    /**
     * Return the envelope JDOM template.
     * @return envelope
     */
    public Element build() throws Exception {
        // Returns the same Element on every call. Each call to toStream places it in a new
        // Document, which JDOM may refuse once the element already has a parent.
        return envelope;
    }

    /**
     * Utility method for wrapping an <code>Element</code> structure in a
     * RequestEnvelope.
     * @param contents the Element to wrap up
     * @param docType  the (pre-built) DocType of the envelope
     * @return a completed envelope
     */
    private final static EnvelopeComposer wrapInRequestEnvelope(final Element contents, final DocType docType) {
        // addContent attaches the caller's element as the child, so that element must not already
        // belong to another parent.
        return new EnvelopeComposer(new Element("RequestEnvelope").addContent(contents), docType);
    }

    /**
     * Utility method for wrapping an <code>Element</code> structure in a
     * ResponseEnvelope.
     * @param contents the Element to wrap up
     * @param docType  the (pre-built) DocType of the envelope
     * @return a completed envelope
     */
    private final static EnvelopeComposer wrapInResponseEnvelope(final Element contents, final DocType docType) {
        // The element is attached, not copied. A contents element that already has a parent cannot
        // be wrapped again.
        return new EnvelopeComposer(new Element("ResponseEnvelope").addContent(contents), docType);
    }

    /**
     * Instantiate a new EnvelopeComposer composed from a Named Resource
     * Request.
     * @param namedResourceCommand the named resource layer command
     * @return The actual envelope Composer
     */
    public static final JDOMComposer createNamedResourceRequest(final Element namedResourceCommand) {
        return wrapInRequestEnvelope(namedResourceCommand, namedResourceRequestDocType);
    }

    /**
     * Instantiate a new EnvelopeComposer composed from a Metadata
     * Request.
     * @param metadataCommand the metadata command
     * @return The actual envelope Composer
     */
    public static final JDOMComposer createMetadataRequest(final Element metadataCommand) {
        return wrapInRequestEnvelope(metadataCommand, metadataRequestDocType);
    }

    /********************************** RESPONSES *********************************/


    /**
     * Instantiate a new EnvelopeComposer composed from a Map Image Response
     * with just a fault.  This is a special case, in which the Map Image Response
     * envelope is using a Metadata DTD.
     * @param faultCode the fault code
     * @param faultMessage the fault message
     * @return The actual envelope Composer
     */
    public static final JDOMComposer createMapImageFaultResponse(final String faultCode, final String faultMessage) {
        // The fault response deliberately takes the Metadata DTD (see
        // mapImageFaultResponseDocType), not an image-specific one.
        return wrapInResponseEnvelope(
            MapCommonElements.createFaultResponse("MapImageFaultResponse", faultCode, faultMessage),
            mapImageFaultResponseDocType);
    }


    /**
     * Instantiate a new EnvelopeComposer composed from a Map Vector Response.
     * @param vectorResponse the map vector response element
     * @return The actual envelope Composer
     */
    public static final JDOMComposer createMapVectorResponse(final Element vectorResponse) {
        return wrapInResponseEnvelope(vectorResponse, mapVectorResponseDocType);
    }

    /**
     * Instantiate a new EnvelopeComposer composed from a Map Vector Response
     * @param vector the base64 encoded vector data
     *
     * @return The actual envelope Composer
     */
    public static final JDOMComposer createMapVectorResponse(final String vector) {
        // Builds the MapVectorResponse/VectorEncoding structure around text that the caller has
        // already base64 encoded. This method does no encoding itself.
        final Element vectorEncoding = new Element("VectorEncoding");
        // addAttribute is the JDOM API of this library's era; newer JDOM releases call it
        // setAttribute.
        vectorEncoding.addAttribute("Type", "base64");
        vectorEncoding.addContent(vector);

        final Element vectorResponse = new Element("MapVectorResponse").addContent(vectorEncoding);
        // Reuses the Element overload so the Map Vector DocType is applied in one place only.
        return createMapVectorResponse(vectorResponse);
    }

    /**
     * Instantiate a new EnvelopeComposer composed from a Map Vector Fault Response.
     * @param faultCode the fault code
     * @param faultMessage the fault message
     * @return The actual envelope Composer
     */
    public static final JDOMComposer createMapVectorFaultResponse(final String faultCode, final String faultMessage) {
        // The fault element takes the place of the MapVectorResponse element directly and is not
        // wrapped in one.
        return createMapVectorResponse(
            MapCommonElements.createFaultResponse("MapVectorFaultResponse", faultCode, faultMessage));
    }

    /**
     * Instantiate a new EnvelopeComposer composed from a Named Resource
     * Response.
     * @param namedResourceResponse the Named Resource Response
     * @return The actual envelope Composer
     */
    public static final JDOMComposer createNamedResourceResponse(final Element namedResourceResponse) {
        return wrapInResponseEnvelope(namedResourceResponse, namedResourceResponseDocType);
    }

    /**
     * Instantiate a new EnvelopeComposer composed from a Named Resource
     * Fault Response.
     * @param faultCode the fault code
     * @param faultMessage the fault message
     * @return The actual envelope Composer
     */
    public static final JDOMComposer createNamedResourceFaultResponse(final String faultCode, final String faultMessage) {
        // The fault element is used as the whole response body and gets the named resource
        // DocType.
        return createNamedResourceResponse(
            MapCommonElements.createFaultResponse("NamedResourceFaultResponse", faultCode, faultMessage));
    }

    /**
     * Instantiate a new EnvelopeComposer composed from a Metadata Response.
     * @param metadataResponse the metadata response
     * @return The actual envelope Composer
     */
    public static final JDOMComposer createMetadataResponse(final Element metadataResponse) {
        return wrapInResponseEnvelope(metadataResponse, metadataResponseDocType);
    }

    /**
     * Instantiate a new EnvelopeComposer composed from a Metadata Fault Response.
     * @param faultElementName the fault element name
     * @param faultCode the fault code
     * @param faultMessage the fault message
     * @return The actual envelope Composer
     */
    public static final JDOMComposer createMetadataFaultResponse(
        final String faultElementName,
        final String faultCode,
        final String faultMessage) {
        // The caller chooses the fault element name here, unlike the other fault factories, which
        // fix it.
        return createMetadataResponse(MapCommonElements.createFaultResponse(faultElementName, faultCode, faultMessage));
    }
}
