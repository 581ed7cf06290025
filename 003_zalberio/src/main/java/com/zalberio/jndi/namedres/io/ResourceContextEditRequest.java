package com.zalberio.jndi.namedres.io;

import com.zalberio.xml.JDOMConvertible;

/**
* The umbrella request for a change to a context: it holds an AddResourceContextRequest
* or a RemoveResourceContextRequest.
*/
public class ResourceContextEditRequest extends NamedResourceEditRequest {

    public ResourceContextEditRequest() {
    }

    public ResourceContextEditRequest(ResourceEditRequest edit) {
        super(edit);
    }

    /**
     * Only the response type and tag differ. Processing and the XML of the wrapped edit are
     * inherited.
     */
    JDOMConvertible createResponse() {
        return new ResourceContextEditResponse();
    }

    String getTagName() {
        return "ResourceContextEditRequest";
    }
}
