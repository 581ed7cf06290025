/*
 * Lets the user switch a zoom range on or off and edit its minimum and maximum in a chosen linear
 * unit, holding the range as two Distance values plus a flag. Callers pass a range through
 * setZoomMinMax, call refreshControls to show it, then typically validateValues and refreshValues
 * to read edits back; the getters return only what refreshValues last stored. The text last shown
 * and the combo row last applied are kept so that only fields the user changed are parsed again.
 * Ticking the check box updates the flag and enables or disables the inputs straight away.
 */
package com.zalberio.beans.util;

import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 *	A GUI control for setting the zoom boundaries within which
 *	layer detail should be rendered.
 */
public class ZoomRangePanel extends JPanel {
    private static final ResourceBundle strings = ResourceBundle.getBundle("com.zalberio.beans.util.BeansUtilStrings"); //$NON-NLS-1$
    private JLabel minLabel = new JLabel();
    private JLabel maxLabel = new JLabel();
    private JCheckBox zoomCheckBox = new JCheckBox();
    private JTextField minField = new JTextField(6);
    private JTextField maxField = new JTextField(6);

    /**
     * Exact text written by refreshControls; isMinModified and isMaxModified compare the fields
     * against these.
     */
    private String minString = "0.00"; //$NON-NLS-1$
    private String maxString = "0.00"; //$NON-NLS-1$

    public static final LinearUnit DEFAULT_LINEAR_UNIT = LinearUnit.meter;
    private Distance minZoom = new Distance(0, DEFAULT_LINEAR_UNIT);
    private Distance maxZoom = new Distance(0, DEFAULT_LINEAR_UNIT);
    private LinearUnit linearUnit = DEFAULT_LINEAR_UNIT;
    private boolean zoomLayer = false;
    LinearUnitComboBox unitCombo = new LinearUnitComboBox();
    /**
     * Combo row chosen by the last applyUnit, which runs during construction and on each
     * setZoomMinMax; a selected row differing from it marks both fields as modified.
     */
    int unitComboIndex = -1;
	
    /**
     * Construct a ZoomRangePanel that reflects the associated
     * zoom range.
     */
    public ZoomRangePanel() {
	this(new Distance(0, DEFAULT_LINEAR_UNIT), new Distance(0, DEFAULT_LINEAR_UNIT),
		null);
    }

    /**
     * Constructs a ZoomRangePanel that reflects the associated
     * zoom range, and uses the specified font.
     * 
     * @param font    the font to use for the controls.
     */
    public ZoomRangePanel(Font font) {
	this(new Distance(0, DEFAULT_LINEAR_UNIT), new Distance(0, DEFAULT_LINEAR_UNIT), font);
    }

    /**
     * Constructs a ZoomRangePanel that reflects the associated
     * min and max zooms.
     * @param min	minimum zoom value at which this layer is displayed.
     * @param max	maximum zoom value at which this layer is displayed.
     * @param font	the font to use for the controls or null.
     */
    public ZoomRangePanel(Distance min, Distance max, Font font) {

	// Initialize the fields
	setLayout(new GridBagLayout());
	// Shows six units in the drop-down before it scrolls.
	unitCombo.setMaximumRowCount(6);
	// Selects the unit of max in the combo but does not fill the text fields; refreshControls does
	// that.
	setZoomMinMax(min, max);

	// *** FONT STUFF ***
	if (font!=null) {
	    zoomCheckBox.setFont(font);
	    minField.setFont(font);
	    maxField.setFont(font);
	    unitCombo.setFont(font);
	    minLabel.setFont(font);
	    maxLabel.setFont(font);
	}

	// *** ZOOM CHECKBOX ***
	zoomCheckBox.setText(strings.getString("common_display_zoom")); //$NON-NLS-1$
	zoomCheckBox.setContentAreaFilled(false);
	// Keeps zoomLayer in step with the check box at once, without waiting for refreshValues, and
	// greys out the min, max and unit inputs when unticked.
	zoomCheckBox.addChangeListener(new ChangeListener() {
	private final ZoomRangePanel owner = ZoomRangePanel.this;
	public void stateChanged(ChangeEvent evt) {
	    setZoomLayerFlag(owner, getZoomCheckBox(owner).isSelected());
	    enableControls(owner, isZoomLayerOf(owner));
	}
	});

	// *** ZOOM MIN LABEL & FIELD ***
	minLabel.setText(strings.getString("common_min")); //$NON-NLS-1$
	maxLabel.setText(strings.getString("common_max")); //$NON-NLS-1$
	minField.setAutoscrolls(false);
        minField.setHorizontalAlignment(JTextField.LEFT);
        // Both fields refuse negative numbers as they are typed.
        minField.setDocument(new NumericDocument(false));

	// *** ZOOM MAX LABEL & FIELD ***
	maxField.setAutoscrolls(false);
        maxField.setHorizontalAlignment(JTextField.LEFT);
        maxField.setDocument(new NumericDocument(false));

        //  *** GRIDBAGCONSTRAINTS ***
        GridBagConstraints zoomCheckBoxConstraints = new GridBagConstraints();
        // Row 0 holds the check box across all three columns; rows 1 and 2 hold the min and max
        // label and field, with the unit combo in column 2 spanning both rows.
        zoomCheckBoxConstraints.gridx = 0;
        zoomCheckBoxConstraints.gridy = 0;
        zoomCheckBoxConstraints.gridwidth = 3;
        zoomCheckBoxConstraints.gridheight = 1;
        zoomCheckBoxConstraints.anchor = GridBagConstraints.WEST;
        zoomCheckBoxConstraints.fill = GridBagConstraints.NONE;
        zoomCheckBoxConstraints.insets = new Insets(0, 0, 5, 0);

        GridBagConstraints minLabelConstraints = new GridBagConstraints();
        minLabelConstraints.gridx = 0;
        minLabelConstraints.gridy = 1;
        minLabelConstraints.gridwidth = 1;
        minLabelConstraints.gridheight = 1;
        minLabelConstraints.anchor = GridBagConstraints.WEST;
        minLabelConstraints.fill = GridBagConstraints.NONE;
        minLabelConstraints.insets = new Insets(5, 5, 5, 0);

        GridBagConstraints minFieldConstraints = new GridBagConstraints();
        minFieldConstraints.gridx = 1;
        minFieldConstraints.gridy = 1;
        minFieldConstraints.gridwidth = 1;
        minFieldConstraints.gridheight = 1;
        minFieldConstraints.anchor = GridBagConstraints.WEST;
        minFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
        minFieldConstraints.insets = new Insets(2, 4, 5, 0);

        GridBagConstraints unitComboConstraints = new GridBagConstraints();
        unitComboConstraints.gridx = 2;
        unitComboConstraints.gridy = 1;
        unitComboConstraints.gridwidth = 1;
        unitComboConstraints.gridheight = 2;
        unitComboConstraints.anchor = GridBagConstraints.WEST;
        unitComboConstraints.fill = GridBagConstraints.NONE;
        unitComboConstraints.insets = new Insets(2, 4, 5, 0);

        GridBagConstraints maxLabelConstraints = new GridBagConstraints();
        maxLabelConstraints.gridx = 0;
        maxLabelConstraints.gridy = 2;
        maxLabelConstraints.gridwidth = 1;
        maxLabelConstraints.gridheight = 1;
        maxLabelConstraints.anchor = GridBagConstraints.WEST;
        maxLabelConstraints.fill = GridBagConstraints.NONE;
        maxLabelConstraints.insets = new Insets(5, 5, 5, 0);

        GridBagConstraints maxFieldConstraints = new GridBagConstraints();
        maxFieldConstraints.gridx = 1;
        maxFieldConstraints.gridy = 2;
        maxFieldConstraints.gridwidth = 1;
        maxFieldConstraints.gridheight = 1;
        maxFieldConstraints.anchor = GridBagConstraints.WEST;
        maxFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
        maxFieldConstraints.insets = new Insets(2, 4, 5, 0);

        GridBagConstraints appUnitLabelConstraints = new GridBagConstraints();
        appUnitLabelConstraints.gridx = 2;
        appUnitLabelConstraints.gridy = 2;
        appUnitLabelConstraints.gridwidth = 1;
        appUnitLabelConstraints.gridheight = 1;
        appUnitLabelConstraints.anchor = GridBagConstraints.WEST;
        appUnitLabelConstraints.fill = GridBagConstraints.NONE;
        appUnitLabelConstraints.insets = new Insets(5, 4, 5, 0);

	// *** BUILD GUI ***
        setLayout(new GridBagLayout());
        add(zoomCheckBox, zoomCheckBoxConstraints);
        add(minLabel, minLabelConstraints);
        add(maxLabel, maxLabelConstraints);
        add(minField, minFieldConstraints);
        add(maxField, maxFieldConstraints);
	add(unitCombo, unitComboConstraints);
	// zoomLayer is still false here, so the inputs start disabled until the box is ticked or
	// refreshControls runs with the flag set.
	setControlsEnabled(zoomLayer);
    }

    private void setControlsEnabled(boolean enabled) {
	minLabel.setEnabled(enabled);
	maxLabel.setEnabled(enabled);
	minField.setEnabled(enabled);
	maxField.setEnabled(enabled);
	unitCombo.setEnabled(enabled);
    }

    /**
     * Pushes the stored state into the widgets: check box and enabled state from zoomLayer, then
     * both distances converted into linearUnit and formatted, so 1234.567 is shown as "1234.57".
     */
    public void refreshControls() {
	zoomCheckBox.setSelected(zoomLayer);
	setControlsEnabled(zoomLayer);

	// Values are shown with at most two decimals and no grouping, so they can be parsed back by
	// Double.parseDouble in any locale, since a point is always used as the decimal separator.
	NumberFormat nf = NumberFormat.getInstance(Locale.US);
	nf.setMaximumFractionDigits(2);
	nf.setParseIntegerOnly(false);
	nf.setGroupingUsed(false);

	// Stored before display so an untouched field later compares equal and is not parsed again.
	minString = nf.format(minZoom.getScalarValue(linearUnit));
	maxString = nf.format(maxZoom.getScalarValue(linearUnit));
	minField.setText(minString);
	maxField.setText(maxString);
    }

    /**
     * Reads the widgets back into the stored state. The unit is taken first, so a changed unit
     * reparses both fields in it: a field showing "1500" becomes 1500 of the newly chosen unit.
     * Text that fails to parse is ignored and leaves the previous Distance in place.
     */
    public void refreshValues() {
	linearUnit = (LinearUnit) unitCombo.getSelectedItem();
	try {
	    if (this.isMinModified()) {
		minZoom = new Distance(Double.parseDouble(minField.getText()), linearUnit);
	    }
	} catch (Exception e) {}
	try {
	    if (this.isMaxModified()) {
		maxZoom = new Distance(Double.parseDouble(maxField.getText()), linearUnit);
	    }
	} catch (Exception e) {}
	zoomLayer = zoomCheckBox.isSelected();
    }

    public Distance getZoomMax() {
	return maxZoom;
    }

    public boolean isMaxModified() {
	// Unchanged only if the text matches what refreshControls showed and the unit row is the one
	// last applied; editing "2.00" to "2.5" or switching units both count as a change.
	boolean unchanged = maxString.equals(maxField.getText()) && unitCombo.getSelectedIndex()==unitComboIndex;
	return !unchanged;
    }

    /**
     * Returns the live field text, which may differ from getZoomMax until refreshValues runs.
     */
    public String getZoomMaxString() {
	return maxField.getText();
    }

    public Distance getZoomMin() {
	return minZoom;
    }

    public boolean isMinModified() {
	boolean unchanged = minString.equals(minField.getText()) && unitCombo.getSelectedIndex()==unitComboIndex;
	return !unchanged;
    }

    public String getZoomMinString() {
	return minField.getText();
    }

    /**
     * Stores both distances as given and takes the display unit from max alone; min is converted
     * into that unit when shown. Call refreshControls afterwards to update the fields.
     */
    public void setZoomMinMax(Distance min, Distance max) {
	minZoom = min;
	maxZoom = max;
	linearUnit = max.getLinearUnit();
	applyUnit(linearUnit);
    }

    public boolean isZoomLayer() {
	return zoomLayer;
    }

    public void setZoomLayer(boolean flag) {
	zoomLayer = flag;
    }

    /**
     * Checks min then max, stopping at the first bad field, which validateField has already
     * reported. Both numbers share the combo's unit, so they compare directly; min 10 with max 5
     * shows a message, focuses min and returns false, while equal values pass.
     */
    public boolean validateValues() {
	double min = validateField(minField, "common_min");
	if (min<0) {
	    return false;
	}
	double max = validateField(maxField, "common_max");
	if (max<0) {
	    return false;
	}
	if (min>max) {
	    Toolkit.getDefaultToolkit().beep();
	    JOptionPane.showMessageDialog(minField, strings.getString("validate_min_greater_max"), strings.getString("validate_title"), JOptionPane.INFORMATION_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
	    minField.requestFocus();
	    return false;
	}
	return true;
    }

    /**
     * Returns the parsed number, or -1 after beeping, showing a message and focusing the field;
     * the caller treats any negative result as failure. Empty text or a lone "." or "," gets the
     * blank message, other unparsable text the formatting message.
     */
    private double validateField(JTextField field, String nameOfField) {
	String str = field.getText().trim();
	if (str.length()==0 || str.equals(".") || str.equals(",")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	    Toolkit.getDefaultToolkit().beep();
	    JOptionPane.showMessageDialog(field, new StringBuffer().append(strings.getString(nameOfField)).append(" ").append(strings.getString("validate_blank")).toString(), strings.getString("validate_title"), JOptionPane.INFORMATION_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
	    field.requestFocus();
	    return -1;
	} else {
	    try {
		return Double.parseDouble(field.getText());
	    } catch (Exception e) {
		Toolkit.getDefaultToolkit().beep();
		JOptionPane.showMessageDialog(field, strings.getString("validate_invalid_formatting"), strings.getString("validate_title"), JOptionPane.INFORMATION_MESSAGE); //$NON-NLS-1$ //$NON-NLS-2$
		field.requestFocus();
		return -1;
	    }
	}
    }

    /**
     * Records the combo row actually selected, which is 0 when the unit is not in the list.
     */
    private void applyUnit(LinearUnit unitSelected) {
	unitComboIndex = unitCombo.setSelectedUnit(unitSelected);
    }

    /**
     * Static accessors used by the check box listener to reach this panel's state;
     * setZoomLayerFlag returns the value it assigned.
     */
    static boolean setZoomLayerFlag(ZoomRangePanel panel, boolean newFlagValue) {
        return panel.zoomLayer = newFlagValue;
    }

    static JCheckBox getZoomCheckBox(ZoomRangePanel panel) {
	return panel.zoomCheckBox;
    }

    static boolean isZoomLayerOf(ZoomRangePanel panel) {
	return panel.zoomLayer;
    }

    static void enableControls(ZoomRangePanel panel, boolean enabledFlag) {
	panel.setControlsEnabled(enabledFlag);
    }
}
