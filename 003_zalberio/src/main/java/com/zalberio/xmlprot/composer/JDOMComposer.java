package com.zalberio.xmlprot.composer;

import com.zalberio.xmlprot.XMLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * JDOMComposer is the base for Composers that work
 * with the Java DOM library (JDOM).  All JDOM based composers should extend this class.
 */
public abstract class JDOMComposer {

    /* Default encoding */
    private final static String defaultEncoding = XMLUtils.getPlatformDefaultEncodingAsMIME();

    /* don't indent the XML by default */
    private final static boolean defaultIndent = false;

    /* don't add the XML document type by default */
    private final static boolean defaultIncludeDocType = false;

    /**
     * Protected so that only subclasses can create instances; the concrete subclass supplies build
     * and getDocType.
     */
    protected JDOMComposer() {
    }

    /**
     * Get the Document Type.
     * @return A valid DocType that suitably describes the built Element
     */
    public abstract DocType getDocType();

    /**
     * Build the root Element of the document.
     * @return A built Element
     */
    public abstract Element build() throws Exception;

    /**
     * Creates the platform default encoded XML without indents or DTD.
     * @param path denotes the file to write the Element to.
     * @throws Exception if there is some problem writing the XML
     */
    public void toFile(final String path) throws Exception {
        // The defaults yield unindented XML with no DOCTYPE in the platform default encoding,
        // named as a MIME charset.
        toFile(path, defaultEncoding);
    }

    /**
     * Creates the specified encoded XML without indents or DTD.
     * @param path denotes the file to write the Element to.
     * @param encoding the XML encoding
     * @throws Exception if there is some problem writing the XML
     */
    public void toFile(final String path, final String encoding) throws Exception {
        toFile(path, encoding, defaultIndent, defaultIncludeDocType);
    }

    /**
     * Creates the platform default encoded XML without indents or DTD.
     * @param file denotes the file to write the Element to.
     * @throws Exception if there is some problem writing the XML
     */
    public void toFile(final File file) throws Exception {
        toFile(file, defaultEncoding);
    }

    /**
     * Creates the specified encoded XML without indents or DTD.
     * @param file denotes the file to output the Element to.
     * @param encoding the XML encoding
     * @throws Exception if there is some problem writing the XML
     */
    public void toFile(final File file, final String encoding) throws Exception {
        toFile(file, encoding, defaultIndent, defaultIncludeDocType);
    }

    /**
     * Creates the specified encoded XML.
     * @param path denotes the file to write the Element to.
     * @param encoding the XML encoding
     * @param indent should the XML be generated indented?
     * @param includeDocType should the document type be added?
     * @throws Exception if there is some problem writing the XML
     */
    public void toFile(final String path, final String encoding, final boolean indent, final boolean includeDocType)
        throws Exception {
        // The file is opened before output, so a missing directory fails here. The finally block
        // closes it even when build or output throws, which can leave a partial file behind.
        final FileOutputStream out = new FileOutputStream(path);
        try {
            toStream(out, encoding, indent, includeDocType);
        } finally {
            out.close();
        }
    }

    /**
     * Creates the specified encoded XML
     * @param file denotes the file to output the Element to.
     * @param encoding the XML encoding
     * @param indent should the XML be generated indented?
     * @param includeDocType should the document type be added?
     * @throws Exception if there is some problem writing the XML
     */
    public void toFile(final File file, final String encoding, final boolean indent, final boolean includeDocType)
        throws Exception {
        // Like the path overload, close is always called. This differs from
        // AbstractComposer.toFile, which skips close when an error occurs.
        final FileOutputStream out = new FileOutputStream(file);
        try {
            toStream(out, encoding, indent, includeDocType);
        } finally {
            out.close();
        }
    }

    /**
     * Creates the platform default encoded XML on an unindented stream
     * @param outputstream the stream to output the xml to
     * @throws Exception if there is some problem writing the XML
     */
    public void toStream(final OutputStream outputstream) throws Exception {
        toStream(outputstream, defaultEncoding);
    }

    /**
     * Creates the specified encoded XML on an unindented stream
     * @param outputstream the stream to output the xml to
     * @param xmlEncoding - e.g. "ISO-8859-1"
     * @throws Exception if there is some problem writing the XML
     */
    public void toStream(final OutputStream outputstream, final String xmlEncoding) throws Exception {
        toStream(outputstream, xmlEncoding, defaultIndent, defaultIncludeDocType);
    }

    /**
     * Creates the specified encoded XML
     * @param outputstream the stream to output the xml to
     * @param xmlEncoding - e.g. "ISO-8859-1"
     * @param indent      - should the XML be generated indented?
     * @throws Exception if there is some problem writing the XML
     */
    public void toStream(final OutputStream outputstream, final String xmlEncoding, final boolean indent)
        throws Exception {
        toStream(outputstream, xmlEncoding, indent, defaultIncludeDocType);
    }

    /**
     * Creates the specified encoded XML
     * @param outputstream the stream to output the xml to
     * @param xmlEncoding - e.g. "ISO-8859-1"
     * @param indent      - should the XML be generated indented?
     * @param includeDocType - should the document type be added?
     * @throws Exception if there is some problem writing the XML
     */
    public void toStream(
        final OutputStream outputstream,
        final String xmlEncoding,
        final boolean indent,
        final boolean includeDocType)
        throws Exception {
        // Null arguments are rejected before build runs, so a bad call has no side effects. The
        // message says "writer" even though the parameter is a stream.
        if (outputstream == null) {
            throw new IllegalArgumentException("writer specified was null.");
        }
        if (xmlEncoding == null) {
            throw new IllegalArgumentException("xmlEncoding specified was null.");
        }

        XMLOutputter outputter = null;
        // Indented output keeps text as it is. Compact output trims whitespace in text content, so
        // leading and trailing spaces in values are lost unless indent is true.
        if (indent) {
            outputter = new XMLOutputter("  ", true, xmlEncoding);
            outputter.setTrimText(false);
        } else {
            outputter = new XMLOutputter("", false, xmlEncoding);
            outputter.setTrimText(true);
        }
        // The encoding declaration is always written so that readers decode the bytes with the
        // same charset the outputter used.
        outputter.setOmitEncoding(false);

        // build is called again on every write. With EnvelopeComposer it returns the same element
        // each time, which may already be attached to a previous Document.
        final Document doc = new Document(build());
        if (includeDocType) {
            // getDocType is consulted only when includeDocType is true, so a subclass can return
            // null if callers never ask for a DOCTYPE.
            doc.setDocType(getDocType());
        }
        outputter.output(doc, outputstream);
        // The stream is flushed but not closed. The caller owns it, which lets a servlet or socket
        // stream stay usable afterwards.
        outputstream.flush();
    }
}
