/*
 * Wraps a linear unit so that lists display its localized name, looked up in the bundle under the
 * unit's abbreviation.
 */
package com.zalberio.beans.util;

import com.zalberio.unit.LinearUnit;

import java.util.ResourceBundle;

public class LinearUnitItem extends LinearUnit {
    private static final ResourceBundle strings = ResourceBundle.getBundle("com.zalberio.beans.util.BeansUtilStrings"); //$NON-NLS-1$

    public LinearUnitItem(int index) {
	super(index);
    }

    public LinearUnitItem(LinearUnit unit) {
	super((unit.getIndex()));
    }

    public String toString() {
	return strings.getString(this.getAbbreviation());
    }
}
