/*
 * Offers a fixed list of linear units in a combo box and maps a given unit back to its row,
 * returning that row so a caller such as ZoomRangePanel can later tell whether the user changed
 * the selection.
 */
package com.zalberio.beans.util;

import com.zalberio.unit.LinearUnit;

import java.util.ResourceBundle;

import javax.swing.JComboBox;

public class LinearUnitComboBox extends JComboBox {
    private static final ResourceBundle strings = ResourceBundle.getBundle("com.zalberio.beans.util.BeansUtilStrings"); //$NON-NLS-1$

    public LinearUnitComboBox() {
	super();

	// items are created from LinearUnit indices
	addItem(new LinearUnitItem(1));
	addItem(new LinearUnitItem(7));
	addItem(new LinearUnitItem(6));
	addItem(new LinearUnitItem(5));
	addItem(new LinearUnitItem(0));
	addItem(new LinearUnitItem(4));
	addItem(new LinearUnitItem(3));
	addItem(new LinearUnitItem(2));
	addItem(new LinearUnitItem(8));
	addItem(new LinearUnitItem(9));
	addItem(new LinearUnitItem(10));
	addItem(new LinearUnitItem(11));
	addItem(new LinearUnitItem(12));
	addItem(new LinearUnitItem(30));
	addItem(new LinearUnitItem(31));
	addItem(new LinearUnitItem(32));
    }

    /**
     * Matches on unit index rather than object identity; if no row matches, row 0 is selected and
     * 0 returned, so an unlisted unit quietly shows as the first entry.
     */
    public int setSelectedUnit(LinearUnit selectedUnit) {
	int currentIndex = 0; // used for notifying class which created this UI element
	int index = selectedUnit.getIndex();
	for (int i=0; i<this.getItemCount(); i++) {
	    if (index == ((LinearUnit) this.getItemAt(i)).getIndex()) {
		currentIndex = i;
		break;
	    }
	}
	this.setSelectedIndex(currentIndex);
	return currentIndex;
    }
}
