package com.zalberio.mapxtreme.client;

import com.zalberio.graphics.RenderEvent;
import com.zalberio.graphics.RenderListener;
import com.zalberio.graphics.Renderer;
import com.zalberio.util.Logger;
import com.zalberio.xmlprot.XMLUtils;
import com.zalberio.xmlprot.composer.ImageRequestComposer;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.TooManyListenersException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * This renderer forwards an image request to a named servlet inside the
 * same servlet container. The request document is stored as an attribute
 * of the servlet request, either as a <code>Document</code> object or as a
 * String, and the request is then forwarded with a <code>RequestDispatcher</code>.
 */
public class IntraServletContainerRenderer implements Renderer, Serializable {
    //
    // constants
    //
    private static final int bufferSize = 1024;

    //
    // data members
    //
    private transient RenderListener renderListener = null;
    private volatile boolean interrupted = false;

    // data members
    private RequestDispatcher dispatcher;
    private HttpServletRequest request;
    private HttpServletResponse response;


    //
    // static data members
    //
    private static final String gifMimeType = "image/gif";

    private static final String xmldocProperty = "com.zalberio.forward.xmldoc";

    // whether the request document is stored in the servlet request as a
    // Document object instead of its String representation
    private static final boolean storeDocumentObject;

    // static initializer
    static {
        // read the system property to see if the
        // document object is to be stored
        boolean tmpBool = false;
        try {
            // Boolean.getBoolean is true only when the system property holds "true" (case
            // ignored). Anything else, or an unset property, leaves the String form in use.
            tmpBool = Boolean.getBoolean(xmldocProperty);
        } catch (Exception e) {
            Logger.log(e, Logger.LOG_LEVEL_INFO);
        }
        // The choice is fixed when the class loads, so later changes to the property have no
        // effect.
        storeDocumentObject = tmpBool;
    }

    /**
     * @param context      servlet context to look the resource up in
     * @param resourceName resource to name in servlet configuration descriptor
     * @param request      current servlet request
     * @param response     current servlet response
     */
    public IntraServletContainerRenderer(ServletContext context, String resourceName, HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;

        dispatcher = context.getNamedDispatcher(resourceName);
        if (dispatcher == null) {
            throw new IllegalArgumentException("Unknown resource name " + resourceName + " in this servlet context ");
        }
    }

    public void dispose() {

    }

    public synchronized void addRenderListener(RenderListener listener) throws TooManyListenersException {
        // Only a single listener is held, and a second add is refused until the first is removed.
        if (renderListener != null) {
            throw new TooManyListenersException();
        } else {
            renderListener = listener;
        }
    }

    public synchronized void removeRenderListener(RenderListener listener) {
        if (renderListener != null && renderListener.equals(listener)) {
            renderListener = null;
        }
    }

    public String getMimeType()  {
        return null;
    }

    /**
     * Renders an image request.
     *
     * @param requestComposer A <code>ImageRequestComposer</code> object
     * @throws Exception the exception
     */
    public synchronized void render(ImageRequestComposer requestComposer) throws Exception {
        render(requestComposer.build());
    }

    /**
     * Renders an image request by forwarding it to the named resource.
     *
     * @param csdRequest Element containing the csd xml to be requested from the server
     * @throws Exception the exception
     */
    public synchronized void render(Element csdRequest) throws Exception {
        // The flag is reset for each pass, so an interrupt from an earlier pass is not reported
        // for this one.
        interrupted = false;
        boolean trouble = false;

        if (renderListener != null) {
            renderListener.begin(new RenderEvent(this));
        }

        Document document = new Document(csdRequest);

        try {
            request.setAttribute("com.zalberio.mapxtreme.forward", Boolean.TRUE);
            request.setAttribute("com.zalberio.mapxtreme.content_type", "text/xml");
            request.setAttribute("com.zalberio.mapxtreme.request_type", "MapImageRequest");
            if (storeDocumentObject) {
                Logger.log("Storing Document object", Logger.LOG_LEVEL_DEBUG);
                request.setAttribute("com.zalberio.mapxtreme.req_data", document);
            } else {
                Logger.log("Storing Document as String", Logger.LOG_LEVEL_DEBUG);
                // The same encoding is used to serialise the document and to decode the bytes back
                // into a String, so the characters round-trip.
                String encoding = XMLUtils.getPlatformDefaultEncodingAsMIME();
                XMLOutputter outputter = new XMLOutputter("", false, encoding);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                outputter.output(document, baos);
                String docString = baos.toString(encoding);
                request.setAttribute("com.zalberio.mapxtreme.req_data", docString);
            }
            // The request attributes above must be set before forwarding, because they carry the
            // XML request to the target resource.
            dispatcher.forward(request, response);
        } catch (Exception ex) {
            // The failure is recorded before rethrowing so the end event reports it.
            trouble = true;
            throw ex;
        } finally {
            // end is sent from finally, so a listener that saw begin always sees end, even when
            // forwarding throws.
            if (renderListener != null) {
                RenderEvent renderEvent = new RenderEvent(this, interrupted, trouble);
                renderListener.end(renderEvent);
            }
        }
    }

    /**
     * Interrupts rendering.
     */
    public void interrupt() {
        // Only the flag is set here. It is reported in the end event of the pass that is running.
        interrupted = true;
    }

    /**
     * Returns the gif mime type.
     */
    public String getImageType() {
        return gifMimeType;
    }
}
