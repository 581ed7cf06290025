package com.zalberio.mapdefman;

import com.zalberio.beans.util.OkCancelPanel;
import com.zalberio.beans.util.FormPanel;
import com.zalberio.beans.util.CoordSysChooser;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.mapj.MapJ;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.ComponentUtil;
import com.zalberio.util.PrjCoordSys;
import com.zalberio.util.PrjFileFactory;
import com.zalberio.util.ProjectionLoader;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;
import java.util.TooManyListenersException;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;

public class MapOptionsDialog extends JDialog implements ActionListener {

	// resource bundle for all strings
    private static final ResourceBundle resources = ResourceBundle.getBundle("com.zalberio.mapdefman.MapDefManagerStrings");

	// dialog title
	private static final String title = resources.getString("Map_Options");

	// units list strings & code array
	private static final String[] unitNames = {
		resources.getString("mile"), resources.getString("kilometer"), resources.getString("inch"), resources.getString("foot"), resources.getString("yard"),
		resources.getString("millimeter"), resources.getString("centimeter"), resources.getString("meter"), resources.getString("US_Survey_foot"), resources.getString("nautical_mile"),
		resources.getString("twip"), resources.getString("point"), resources.getString("pica"), resources.getString("link"), resources.getString("chain"), resources.getString("rod")
	};

	/**
	 * Parallel to unitNames: combo index i selects unitCodes[i], so both arrays must keep the same
	 * order and length. The codes jump from 12 to 30, so index and code differ, e.g. "link" is at
	 * index 13 with code 30.
	 */
	private static final int[] unitCodes = {
		0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 30, 31, 32
	};

	JComboBox unitCombo;            // maps' units
	CoordSysChooser coordSysChooser;              // for display coord sys
	OkCancelPanel buttons;    // ok, cancel

	MapJ map;                          // the Map to apply values to
	Window owner;                      // used for centering
	boolean confirmed;                 // true for OK
	CoordSys originalCoordSys;         // for checking if display CSys changed


	/*
	 * constructor creates and lays out UI elements.
	 */

	public MapOptionsDialog(Window owner) {
		// The owner must be a Frame or null, because of the cast.
		super((Frame)owner, title, true);
		confirmed = false;
		originalCoordSys = null;

		if (owner!=null) {
			// The wait cursor covers building the form and the projection loader, and is reset
			// once pack() is done.
			owner.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		}

		this.owner = owner;
		Container contentPane = getContentPane();
		unitCombo = new JComboBox(unitNames);
		
		contentPane.setLayout(new BorderLayout(5, 5));

		FormPanel myPanel = new FormPanel(2);

		JLabel myLabel = new JLabel(resources.getString("Distance_Units"));
		unitCombo.setMaximumRowCount(5);		// make list scrollable
		myPanel.addRow(myLabel, unitCombo);

		myLabel = new JLabel(resources.getString("Display_Coordsys"));
		ProjectionLoader prjLoader = PrjFileFactory.createMIPrjFile(true);
		coordSysChooser = new CoordSysChooser(this, prjLoader);
		myPanel.addRow(myLabel, coordSysChooser);
		contentPane.add(myPanel, BorderLayout.CENTER);

		buttons = new OkCancelPanel();
		try {
			buttons.addActionListener(this);
		} catch (TooManyListenersException tmle) {
			tmle.printStackTrace();
		}
		contentPane.add(buttons, BorderLayout.SOUTH);
		pack();

		if (owner!=null) {
			owner.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}


	/*
	 * method called to set up and display the dialog,  then get user values;
	 * the values are set on the given map directly
	 */

	public boolean showOptions(MapJ mapOrig) {
		map = mapOrig;

		int x;
		// Turns the map's unit code into a combo position by linear search, e.g. code 31 gives
		// index 14 ("chain").
		for (x = 0; unitCodes[x] != map.getDistanceUnits().getIndex(); x++) ;
		unitCombo.setSelectedIndex(x);

		originalCoordSys = map.getDisplayCoordSys();
		coordSysChooser.setCoordSys(originalCoordSys);

		// center dialog on the map window
		ComponentUtil.centerComponentOnOwner(owner, this);

		// The dialog is modal, so this blocks until actionPerformed hides it; confirmed is read
		// only after that.
		setVisible(true);
		return confirmed;
	}




	/*
	 * get values from the UI elements and
	 * set them on the map
	 */
	public void actionPerformed(ActionEvent event) {	// if CANCEL or OK pressed, hide the dialog
		String action = event.getActionCommand();
		// Reset on every button press, so Cancel or an exception while setting the coord sys makes
		// showOptions return false.
		confirmed = false;

		if (action.equals("ok")) {
			int x = unitCombo.getSelectedIndex(); 	// get distance units
			// The distance units are applied before the coord sys step, so they stay set even if
			// that step throws.
			map.setDistanceUnits(new LinearUnit(unitCodes[x]));

			PrjCoordSys dispCoordSys = coordSysChooser.getPrjCoordSys();	// get display coord sys
			try {
				// A null from the chooser, or the same coord sys the map already had, leaves the
				// map's display coord sys unchanged.
				if ((dispCoordSys!=null) && (!dispCoordSys.equals(originalCoordSys))) {
					map.setDisplayCoordSys(dispCoordSys);
				}
				confirmed = true;
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		setVisible(false);
	}
}
