package com.zalberio.mapdefman;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;


/*
 * Handles the program settings
 *
 */

public class PreferencesDialog extends JDialog
                        implements ActionListener {


    // resource bundle for all strings
    private static final ResourceBundle resources = ResourceBundle.getBundle("com.zalberio.mapdefman.MapDefManagerStrings");

    private static final String newline = "\n";
    static final String title = resources.getString("Preferences");
    
    // components
    JPanel mainPanel, buttonPanel;
    JLabel dirLabel;
    JTextField dirField;
    JButton browseButton, okButton, cancelButton;  // buttons


    Properties preferences;
    Window owner;				// used for centering
    boolean accepted;			// did they hit OK?

    JFileChooser fileChooser;



    /**
     * The owner must be a non-null Frame: it is cast here and read by centerOnOwner. The
     * preferences object is changed in place when OK is accepted.
     */
    public PreferencesDialog(Window owner, Properties preferences) {

        super((Frame)owner, title, true);

        this.owner = owner;
        this.preferences = preferences;

        accepted = false;

        // visual components
        mainPanel = new JPanel(new GridBagLayout());
        buttonPanel = new JPanel(new FlowLayout());
        dirLabel = new JLabel(resources.getString("Default_Maps_Directory"));
        dirField = new JTextField(20);
        browseButton = new JButton(resources.getString("..."));
	    okButton = new JButton(resources.getString("OK"));
	    cancelButton = new JButton(resources.getString("Cancel"));

        // Set up the layout grid constraints
        GridBagConstraints allConst = new GridBagConstraints();
        allConst.anchor = GridBagConstraints.WEST;

        // set up the constraints for later...

        // general insets for rows of one or two components (either by themselves or
        // with a label or near buttons) (whether it's centered, starts at the top, or
        // goes the whole width)
        int rowLeft = 10;
        int rowRight = 10;
        int rowVert = 10;
        int browseDimHeight = 24;
        int browseDimWidth = 24;

        // The label gets the left margin, the browse button the right margin and the field
        // neither, so the row has 10 px at each outer edge and 10 px above and below.
        Insets treecon = new Insets(rowVert/*top*/, rowLeft,
                rowVert/*bottom*/, 0/*right*/);
        Insets labelcon = new Insets(rowVert, 0, rowVert, rowRight);
        Insets fillcon = new Insets(rowVert, 0, rowVert, 0);
        // Only the height of 24 is meant to match the square browse button.
        Dimension treeDim = new Dimension(0, browseDimHeight);
        Dimension browseDim = new Dimension(browseDimWidth, browseDimHeight);

        // component 0 - text label
        allConst.insets = treecon;
        allConst.gridwidth = 1;
        mainPanel.add(dirLabel, allConst);

        // dist between col 0 and 1
        mainPanel.add(Box.createHorizontalStrut(rowRight));

        // component 1 - text field
        allConst.insets = fillcon;
        dirField.setPreferredSize(treeDim);		// set height to match button height
        mainPanel.add(dirField, allConst);

        // component 2 - button
        allConst.insets = labelcon;
        // REMAINDER ends the row after the button, so the strut added below starts a new row.
        allConst.gridwidth = GridBagConstraints.REMAINDER;
        browseButton.setActionCommand("browse");
        browseButton.addActionListener(this);
        browseButton.setPreferredSize(browseDim);
        mainPanel.add(browseButton, allConst);

        getContentPane().add(mainPanel, BorderLayout.CENTER);

        // vertical space between row 2 and buttons
        mainPanel.add(Box.createVerticalStrut(10));

        fileChooser = new JFileChooser();
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fileChooser.setDialogTitle(resources.getString("Select_Default_Maps_Directory"));

        // order: OK, CANCEL

        // the ok button checks and stores the directory, then closes the dialog
	    okButton.setActionCommand("ok");
	    okButton.addActionListener(this);
	    buttonPanel.add(okButton);

        // the cancel button closes the dialog without storing anything
	    cancelButton.setActionCommand("cancel");
	    cancelButton.addActionListener(this);
	    buttonPanel.add(cancelButton);

        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        pack();
        // Centering has to follow pack(), because it uses the dialog's packed size.
        centerOnOwner();
    }


    /*
     * Centers the dialog on its owner window.
     */
    private void centerOnOwner() {
        Rectangle ownerRect = owner.getBounds(),
                dialogRect = null;
        // Example: an owner at x=100 with width 800 gives xCtr=500; a dialog 300 wide then goes to
        // x=350.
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


    /*
     * Method called to show dialog, set initial values and get user entries.
     *
     * @return: true for OK (preferences set)
     */
    public boolean showPreferences() {
        String defaultDir = getDefaultMapsDirectory();

        // With no stored directory the field starts empty.
        dirField.setText((defaultDir!=null ? defaultDir : ""));
        setVisible(true);

        return accepted;
    }


    /*
     * User hit OK or CANCEL or the file chooser
     */
    public void actionPerformed(ActionEvent e) {
        String action = e.getActionCommand();
        File file;

        if (action.equals("browse")) {
            // set directory if text field is set
            String dir = dirField.getText();
            // An empty field leaves the chooser at whatever directory it is already on.
            if (dir.length() > 0) {
                fileChooser.setCurrentDirectory(new File(dir));
            }

            int retVal = fileChooser.showOpenDialog(this);
            file = fileChooser.getSelectedFile();
            // Only an approved selection that exists replaces the field text; cancelling the
            // chooser leaves the text as typed.
            if (file != null && retVal==JFileChooser.APPROVE_OPTION) {
                if (file.exists()) {
                    String path = file.getPath();
                    dirField.setText(path);
                }
            }
        }
        else {
            boolean closeDialog = true;
            if (action.equals("ok")) {
                String dir = dirField.getText();
                // A blank entry removes the stored directory and still counts as accepted.
                if (dir.length()==0) {
                    preferences.remove("DefaultMapsDirectory");
                    accepted = true;
                }
                else {
                    file = new File(dir);
                    // Any existing path is stored exactly as it was entered.
                    if (file.exists()) {
                        preferences.put("DefaultMapsDirectory", dir);
                        accepted = true;
                    }
                    else {
                        // message if entry no good
                        String message = resources.getString("Specify_Valid_Directory") + newline + resources.getString("or_leave_blank");
                        String msgTitle = resources.getString("Invalid_Directory");

                        JOptionPane.showMessageDialog(this, message, msgTitle, JOptionPane.WARNING_MESSAGE);
                        // The dialog stays open so the entry can be corrected, and accepted keeps
                        // its previous value.
                        closeDialog = false;
                    }
                }
            }

            // Cancel also gets here with closeDialog true, leaving the preferences untouched.
            if (closeDialog) {
                setVisible(false);
            }
        }
    }

    /*
     * Returns the stored default maps directory, or null if none is set.
     */
    public String getDefaultMapsDirectory() {
        return preferences.getProperty("DefaultMapsDirectory");
    }

}
