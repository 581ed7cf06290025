package com.zalberio.beans.addlayer;
/* SKELETON */
public class AddLayerWizardListener implements com.zalberio.beans.wizard.WizardListener {
}
