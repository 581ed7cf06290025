package com.zalberio.jndi.namedres;

import com.zalberio.jndi.namedres.io.AddResourceContextRequest;
import com.zalberio.jndi.namedres.io.AddResourceRequest;
import com.zalberio.jndi.namedres.io.NamedResourceEditRequest;
import com.zalberio.jndi.namedres.io.NamedResourceFetchRequest;
import com.zalberio.jndi.namedres.io.NamedResourceFetchResponse;
import com.zalberio.jndi.namedres.io.NamedResourceRequest;
import com.zalberio.jndi.namedres.io.RemoveResourceContextRequest;
import com.zalberio.jndi.namedres.io.RemoveResourceRequest;
import com.zalberio.jndi.namedres.io.RenameResourceRequest;
import com.zalberio.jndi.namedres.io.ResourceContextEditRequest;
import com.zalberio.jndi.namedres.io.ResourceContextFetchRequest;
import com.zalberio.jndi.namedres.io.ResourceContextFetchResponse;
import com.zalberio.jndi.namedres.io.ResourceEditRequest;
import com.zalberio.jndi.namedres.io.UpdateResourceRequest;
import com.zalberio.mapxtreme.client.ServerCapability;
import com.zalberio.util.servlet.XmlProtocolConnection;
import com.zalberio.xml.JDOMConvertible;
import com.zalberio.xmlprot.FaultResponse;
import com.zalberio.xmlprot.XMLUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import javax.naming.NamingException;

import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
* This connects to the Named Resources package on a remote server running MapXtreme
* over the XML protocol.
*/
public class RemoteNamedResourceRepository implements NamedResourceRepository {

    private String serverUrl;

    /**
     * Used both as the protocol name on each connection and as the DTD name.
     */
    private static final String protocolName = "MI_XML_Protocol_MapNamedResourceRequest_4_0";
    /**
     * System id is the protocol name plus ".dtd"; every request document carries it.
     */
    private static final DocType docType = new DocType("RequestEnvelope", protocolName + ".dtd");
    /**
     * Shared by all instances; its encoding is reset on every send.
     */
    private static final XMLOutputter outputter = new XMLOutputter();
    private static final SAXBuilder builder = XMLUtils.createSAXBuilder(false);

    /**
    * Creates a remote connection to a server running MapXtreme.
    */
    public RemoteNamedResourceRepository(String serverUrl) throws IOException {
        this.serverUrl = serverUrl;

        // Fail early, if we can't really connect...
        XmlProtocolConnection test = new XmlProtocolConnection(serverUrl);
        // Makes the constructor throw IOException when the server can't be reached, rather than
        // failing on the first request.
        test.test();
    }

    /**
    * Sends a XML protocol request to the server with an AddResourceRequest or
    * an UpdateResourceRequest.
    */
    public void addResource(NamedResource resource, boolean replace) throws NamingException {
        // Determine if we're adding or updating the resource.
        ResourceEditRequest rrq;
        // replace selects an update request; otherwise an add request, which the server may reject
        // for an existing name.
        if (replace)
            rrq = new UpdateResourceRequest(resource);
        else
            rrq = new AddResourceRequest(resource);

        // really just an umbrella request...
        NamedResourceEditRequest nrq = new NamedResourceEditRequest(rrq);

        // Send the request.
        send(nrq);
    }

    /**
    * Sends a XML protocol request to the server with a NamedResourceFetchRequest.
    */
    public NamedResource fetchResource(String ctxName, String rName, boolean brief) throws NamingException {
        NamedResourceFetchRequest rrq = new NamedResourceFetchRequest(ctxName, rName, brief);

        // Get the contents of the response, and convert it into the resource.
        NamedResourceFetchResponse nrr = (NamedResourceFetchResponse) send(rrq);
        // send has already turned a FaultResponse into a NamingException, so only a fetch response
        // should arrive here.
        return nrr.getNamedResource();
    }

    /**
    * Sends a XML protocol request to the server with an ResourceContextFetchRequest.
    */
    public List fetchResources(String ctxName, String rName, boolean brief) throws NamingException {
        ResourceContextFetchRequest rrq = new ResourceContextFetchRequest(ctxName, rName, brief);

        // Get the contents of the response, and convert it into List of resources.
        ResourceContextFetchResponse nrr = (ResourceContextFetchResponse) send(rrq);
        return nrr.getNamedResources();
    }

    /**
    * Sends a XML protocol request to the server with an RenameResourceRequest.
    */
    public void renameResource(String ctxName, String oName, String nName) throws NamingException {
        // really, just the umbrella request...
        RenameResourceRequest rrq = new RenameResourceRequest(ctxName, oName, nName);
        NamedResourceEditRequest nrq = new NamedResourceEditRequest(rrq);
        send(nrq);
    }

    /**
    * Does nothing for a remote repository.
    */
    public void transformResource(NamedResource res) throws NamingException {
    }

    /**
    * Sends a XML protocol request to the server with an RemoveResourceRequest.
    */
    public void removeResource(String ctxName, String rName) throws NamingException {
        // really, just the umbrella request...
        RemoveResourceRequest rrq = new RemoveResourceRequest(ctxName, rName);
        NamedResourceEditRequest nrq = new NamedResourceEditRequest(rrq);
        send(nrq);
    }

    /**
    * Sends a XML protocol request to the server with an AddResourceContextRequest.
    */
    public void addResourceContext(String ctxName) throws NamingException {
        // really, just the umbrella request...
        AddResourceContextRequest rrq = new AddResourceContextRequest(ctxName);
        ResourceContextEditRequest rcq = new ResourceContextEditRequest(rrq);
        send(rcq);
    }

    /**
    * Sends a XML protocol request to the server with an RemoveResourceContextRequest.
    */
    public void removeResourceContext(String ctxName) throws NamingException {
        // really, just the umbrella request...
        RemoveResourceContextRequest rrq = new RemoveResourceContextRequest(ctxName);
        ResourceContextEditRequest rcq = new ResourceContextEditRequest(rrq);
        send(rcq);
    }

    // private methods...

    private JDOMConvertible send(NamedResourceRequest request) throws NamingException {
        Element rootElement = request.toXML();
        // A new connection per request, named after the request's root element.
        XmlProtocolConnection connection = new XmlProtocolConnection(serverUrl, rootElement.getName(), protocolName, false);
        JDOMConvertible produced = null;
        try {
            // Only fetch requests send this header, letting the server answer with a context
            // instead of a value. open() must precede getOutputStream so the header is set before
            // the body.
            if(rootElement.getName().equals("NamedResourceFetchRequest")) {
                //it's a fetch, it might return a context, to get subentries rather than a value we set the header
                connection.open().setRequestProperty(NamedResourceRepository.ALLOW_FETCH_SUBCONTEXT, "true");
            }

            // The request element is wrapped in a RequestEnvelope and written with the protocol
            // DOCTYPE.
            Element rootEnvelope = new Element("RequestEnvelope");
            rootEnvelope.addContent(rootElement);
            OutputStream out = connection.getOutputStream();
            // The encoding is taken from the target server on each call.
            outputter.setEncoding(ServerCapability.getXMLEncoding(serverUrl));
            outputter.output(new Document(rootEnvelope, (DocType) docType.clone()), out);
            // The whole request must be written before the reply is read.
            out.flush();

            Document doc = builder.build(connection.getInputStream());
            // The reply is the first child of the response root. An empty envelope raises
            // NoSuchElementException, reported below as a NamingException.
            Element replyElem = (Element) doc.getRootElement().getChildren().iterator().next();
            produced = NamedResourceUtils.createPersistable(replyElem);

            // Server faults become a NamingException carrying the fault's message.
            if (produced instanceof FaultResponse) {
                FaultResponse fr = (FaultResponse) produced;
                throw new NamingException(fr.getMessage());
            }
        } catch (Exception e) {
            // This also catches the fault exception above. Only the message survives, so callers
            // always see a plain NamingException.
            throw new NamingException(e.getMessage());
        } finally {
            // Runs on success and on every failure.
            connection.close();
        }
        return produced;
    }

}
