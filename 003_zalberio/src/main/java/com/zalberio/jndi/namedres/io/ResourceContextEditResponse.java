package com.zalberio.jndi.namedres.io;

/**
* The answer to a ResourceContextEditRequest that succeeded; it carries nothing else.
*/
public class ResourceContextEditResponse extends NamedResourceEditResponse {

    /**
     * Only the element name changes; toXML is inherited.
     */
    String getTagName() {
        return "ResourceContextEditResponse";
    }
}
