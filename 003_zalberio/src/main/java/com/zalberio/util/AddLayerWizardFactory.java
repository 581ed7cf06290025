package com.zalberio.util;

import com.zalberio.beans.addlayer.AddLayerWizard;

import java.awt.Window;

/**
 * Makes the add-layer wizard of the layer control.
 */
public class AddLayerWizardFactory
{
	public AddLayerWizardFactory()
	{
	}

	public AddLayerWizard createAddLayerWizard(Window parent) throws Exception
	{
		// A new wizard on each call; a subclass can override this to supply another.
		return new AddLayerWizard(parent);
	}
}
