package com.zalberio.jndi.namedres.io;

import com.zalberio.jndi.namedres.NamedResource;

/**
* Adds a resource to the repository, replacing any resource already bound under its name.
*/
public class UpdateResourceRequest extends AddResourceRequest {

    public UpdateResourceRequest() {
    }

    public UpdateResourceRequest(NamedResource resource) {
        super(resource);
    }

    /**
     * This is the only behavioural difference from AddResourceRequest: the repository may replace
     * an existing binding.
     */
    boolean isReplace() {
        return true;
    }

    String getTagName() {
        return "UpdateResourceRequest";
    }
}
