package com.zalberio.mapdefman;

import com.zalberio.util.BuildNumber;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

public class AboutDialog extends JDialog {

    // resource bundle for all strings
    private static final ResourceBundle resources = ResourceBundle.getBundle("com.zalberio.mapdefman.MapDefManagerStrings");

	private static final String aboutTitle = resources.getString("About_Map_Definition_Manager");
    private static final String productName = resources.getString("Map_Definition_Manager");
    private static final String okLabel = resources.getString("OK");
    private static final String versionText = resources.getString("Version") + BuildNumber.getBuildNumber();
    private static final String copyrightText = resources.getString("Copyright_MapInfo");


	JButton okButton = new JButton(okLabel);
	Window owner;
	/**
	 * Makes the inset padding in addNotify apply only on its first call, even if the peer is
	 * created again.
	 */
	boolean sizeAdjusted = false;

   /**
     * This constructor creates and shows the dialog window.
     */

    public AboutDialog(Window owner)
    {
        // The owner is cast to Frame, so it must be a Frame or null; main passes null.
        super((Frame)owner, aboutTitle, true);

		this.owner = owner;
		Container contentPane = getContentPane();
		contentPane.setLayout(new GridBagLayout());

		// Set up the layout grid constraints
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;

		// components = product name, version, copyright, OK

		c.insets = new Insets(10, 15, 5, 0);// row one, with OK button
		c.gridwidth = 1;
        contentPane.add(new JLabel(productName), c);

		// The strut takes the middle column of row one, keeping a gap between the product name and
		// the OK button.
		contentPane.add(Box.createHorizontalStrut(5), c);
		c.anchor = GridBagConstraints.EAST;
		c.insets = new Insets(10, 0, 5, 15);
		c.gridwidth = GridBagConstraints.REMAINDER;
		contentPane.add(okButton, c);

		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(5, 15, 10, 15);// version
		contentPane.add(new JLabel(versionText), c);
		c.insets = new Insets(5, 15, 12, 15);// copyright
		contentPane.add(new JLabel(copyrightText), c);

		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});

        pack();
        centerOnOwner();
        // The dialog is modal, so this call blocks until OK hides it.
        setVisible(true);
    }


    public static void main(String[] args) {

        AboutDialog dialog = new AboutDialog(null);
        // The constructor has already shown the dialog and waited, so this shows it a second time.
        dialog.setVisible(true);
    }


    /*
     * Called to adjust frame size.
     */
    public void addNotify() {
        // The size is read before the peer exists, and the insets are added afterwards, e.g.
        // 300x120 with insets of 4, 4, 30 and 4 becomes 308x154.
        Dimension prevDim = getSize();
        super.addNotify();
        if (sizeAdjusted==true) {
            return;
        }

        sizeAdjusted = true;

        Insets insets = getInsets();
        setSize(insets.left + insets.right + prevDim.width,
                insets.top + insets.bottom + prevDim.height);
    }


    /*
     * Centers the dialog on its owner window.
     */
    private void centerOnOwner() {
        if (owner == null) {
            return;     // nothing to center on, e.g. when started from main()
        }
        Rectangle ownerRect = owner.getBounds(),
                dialogRect = null;
        // For an owner at (100,50) sized 800x600 the center is (500,350), so a 300x150 dialog is
        // placed at (350,275).
        int xCtr = ownerRect.x + ownerRect.width / 2,
            yCtr = ownerRect.y + ownerRect.height / 2,
            xPos, yPos,
            width, height;

        dialogRect = getBounds();
        width = dialogRect.width;
        height = dialogRect.height;
        xPos = xCtr - (width / 2);
        yPos = yCtr - (height / 2);
        setLocation(xPos, yPos);
    }


}
