package com.zalberio.beans.addlayer;

/**
 * A page shown in an AddLayerWizard.
 */
public interface PageHost
{
    /**
     * The wizard this page belongs to.
     */
    AddLayerWizard getWizard();
}
