package com.zalberio.beans.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;

/**
 * <p> Associates an event with the line label toggle button of
 * the AlignmentPanel GUI control.  This control sets a flag that determines
 * whether labels along a line are constrained to the horizontal orientation.</p>
 */
class LineLabelToggleListener implements ActionListener {
    private final AlignmentPanel owner;
    
    LineLabelToggleListener(AlignmentPanel owner) {
	this.owner = owner;
    }

    public void actionPerformed(ActionEvent evt) {
	AbstractButton source = (AbstractButton) evt.getSource();
	boolean selected = source.isSelected();
	// A selected button means labels are not held horizontal, so the flag is the inverse of the
	// button state.
	LabelPositionPanel.getLabelProperties(AlignmentPanel.getOwner(owner)).setLineLabelHorizontal(!selected);
	// The sample is repainted so the preview reflects the new setting at once.
	LabelPositionPanel.getSamplePanel(AlignmentPanel.getOwner(owner)).repaint();
    }
}
