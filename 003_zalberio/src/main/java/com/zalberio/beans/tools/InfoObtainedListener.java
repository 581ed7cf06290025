/*
 * Receives the layer names and feature sets of an info query.
 */
package com.zalberio.beans.tools;

import java.util.EventListener;

public interface InfoObtainedListener extends EventListener {
    void infoObtained(InfoObtainedEvent event);
}
