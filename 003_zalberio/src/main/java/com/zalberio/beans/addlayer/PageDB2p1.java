/*
 * Builds the first DB2 page of the add-layer wizard, a grid of labelled inputs for host, port,
 * database, user, password and driver type. When the wizard validates the page, it checks that the
 * five text inputs are filled in order, stopping at the first empty one. If that check passes, it
 * turns the entries into a Db2SpwDataProviderHelper and hands it to the wizard. Otherwise it shows
 * a warning dialog and returns false, so the wizard stays on the page.
 */
package com.zalberio.beans.addlayer;

import com.zalberio.beans.util.IntegerDocument;
import com.zalberio.dp.jdbc.DriverType;
import com.zalberio.dp.jdbc.db2sw.Db2SpwDataProviderHelper;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class PageDB2p1 extends AddLayerPage {

    // Messages
    private static final ResourceBundle bundle =
        ResourceBundle.getBundle("com.zalberio.beans.addlayer.AddLayerWizardStrings");
    
    /**
     * Each field has a pair of messages: a dialog title "No <field>" and a body "Please specify a
     * '<field>'." built from bundle keys, so for the host the title joins the "No" text, a space
     * and the "db2_host" text.
     */
    static final String noHostMessage = 
    	bundle.getString("No") + " " 
        + bundle.getString("db2_host");
    
    static final String hostRequiredMessage = 
    	bundle.getString("Please_specify_a") + " "
        + bundle.getString("single_quote") 
        + bundle.getString("db2_host")
        + bundle.getString("single_quote")
        + bundle.getString("period");
        
	static final String noPortMessage = 
    	bundle.getString("No") + " " 
        + bundle.getString("db2_port");
    
    static final String portRequiredMessage = 
    	bundle.getString("Please_specify_a") + " "
        + bundle.getString("single_quote") 
        + bundle.getString("db2_port")
        + bundle.getString("single_quote")
        + bundle.getString("period");
        
	static final String noDatabaseMessage = 
    	bundle.getString("No") + " " 
        + bundle.getString("database_name");
    
    static final String databaseRequiredMessage = 
    	bundle.getString("Please_specify_a") + " "
        + bundle.getString("single_quote") 
        + bundle.getString("database_name")
        + bundle.getString("single_quote")
        + bundle.getString("period");
        
	static final String noUserMessage = 
    	bundle.getString("No") + " " 
        + bundle.getString("user_name");
    
    static final String userRequiredMessage = 
    	bundle.getString("Please_specify_a") + " "
        + bundle.getString("single_quote") 
        + bundle.getString("user_name")
        + bundle.getString("single_quote")
        + bundle.getString("period");
        
	static final String noPasswordMessage = 
    	bundle.getString("No") + " " 
        + bundle.getString("password");
    
    static final String passwordRequiredMessage = 
    	bundle.getString("Please_specify_a") + " "
        + bundle.getString("single_quote") 
        + bundle.getString("password")
        + bundle.getString("single_quote")
        + bundle.getString("period");
        
    /**
     * The combo lists these names in this order, and validatePage maps the selected index back to
     * a DriverType by position, so reordering or adding entries here needs the same change in its
     * switch.
     */
    private final static String[] driverTypeNames = {
    	bundle.getString("use_default"),
    	bundle.getString("thin"),
    	bundle.getString("thick"),
    	bundle.getString("thickbequeth"),
    	bundle.getString("kernel")
    };
        
    // GUI members
    JLabel hostLabel = 
    	new JLabel(bundle.getString("db2_host") 
        + bundle.getString("colon"));
        
    JTextField hostField = new JTextField(10);
    
    JLabel portLabel = 
    	new JLabel(bundle.getString("db2_port") 
        + bundle.getString("colon"));
        
    JTextField portField = new JTextField(5);
    
    JLabel databaseLabel = 
    	new JLabel(bundle.getString("database_name") 
        + bundle.getString("colon"));
        
    JTextField databaseField = new JTextField(10);
    
    JLabel userLabel = 
    	new JLabel(bundle.getString("user_name") 
        + bundle.getString("colon"));
        
    JTextField userField = new JTextField(10);
    
    JLabel passwordLabel = 
    	new JLabel(bundle.getString("password") 
        + bundle.getString("colon"));
        
    JPasswordField passwordField = new JPasswordField(10);    
    
    JLabel driverTypeLabel = 
    	new JLabel(bundle.getString("driver_type") 
        + bundle.getString("colon"));
    
    JComboBox driverTypeCombo = new JComboBox();
    
    public PageDB2p1() {
        GridBagConstraints gbc = 
        	new GridBagConstraints();

        // One size object is shared by every input and fixes its preferred height at 24 pixels.
        Dimension preferredTextFieldSize = new Dimension(0, 24);
        Insets labelInsets = new Insets(1,5,1,0);
        Insets fieldInsets = new Insets(1,0,1,5);
    
    	// Do layout
    	setLayout(new GridBagLayout());
    
        // Each row has three cells: the label with gridwidth 1, a spacer, and the input with
        // REMAINDER, which ends the row. Only the first row uses a top inset of 5; the later rows
        // use the shared one-pixel insets.
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridwidth = 1;
        gbc.insets = new Insets(5, 5, 1, 0);
        add(hostLabel, gbc);
        // The strut is added without constraints, so GridBagLayout gives it default constraints, a
        // single cell that puts 10 pixels between the label and its input.
        add(Box.createHorizontalStrut(10));
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.insets = new Insets(5, 0, 1, 5);
        hostField.setPreferredSize(preferredTextFieldSize);
        add(hostField, gbc);
        
        gbc.gridwidth = 1;
        gbc.insets = labelInsets;
        add(portLabel, gbc);
        add(Box.createHorizontalStrut(10));
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.insets = fieldInsets;
        // The port input gets an IntegerDocument as its document; validatePage later passes this
        // text to Integer.parseInt.
        portField.setDocument(new IntegerDocument());
        portField.setPreferredSize(preferredTextFieldSize);
        add(portField, gbc);

        gbc.gridwidth = 1;
        gbc.insets = labelInsets;
        add(databaseLabel, gbc);
        add(Box.createHorizontalStrut(10));
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.insets = fieldInsets;
        databaseField.setPreferredSize(preferredTextFieldSize);
        add(databaseField, gbc);

        gbc.gridwidth = 1;
        gbc.insets = labelInsets;
        add(userLabel, gbc);
        add(Box.createHorizontalStrut(10));
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.insets = fieldInsets;
        userField.setPreferredSize(preferredTextFieldSize);
        add(userField, gbc);

        gbc.gridwidth = 1;
        gbc.insets = labelInsets;
        add(passwordLabel, gbc);
        add(Box.createHorizontalStrut(10));
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.insets = fieldInsets;
        passwordField.setPreferredSize(preferredTextFieldSize);
        add(passwordField, gbc);

        gbc.gridwidth = 1;
        gbc.insets = labelInsets;
        add(driverTypeLabel, gbc);
        add(Box.createHorizontalStrut(10));
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.insets = fieldInsets;
        driverTypeCombo.setPreferredSize(preferredTextFieldSize);
        // Items go in by array index, so combo index i shows driverTypeNames[i]; index 0 is the
        // default entry.
        for (int i = 0; i < driverTypeNames.length; i++) {
        	driverTypeCombo.addItem(driverTypeNames[i]);
        }
        add(driverTypeCombo, gbc);
        
        // Set component names
        hostField.setName("host");
        portField.setName("port");
        databaseField.setName("db");
        userField.setName("user");
        passwordField.setName("pwd");
        driverTypeCombo.setName("drivertype");
    }
    
    public boolean validatePage(AddLayerWizard wizard) {
        String errorMessage = null;
        String errorMessageTitle = null;
        
        // Fields from page
        String host = hostField.getText();
        String port = portField.getText();
        String database = databaseField.getText();
        String user = userField.getText();
        // getPassword returns a char array, which is turned into a String so it can be
        // length-checked and passed on.
        String password = new String(passwordField.getPassword());
        
        // Validate fields
        if (host.length() == 0) {
        	errorMessageTitle = noHostMessage;        	
        	errorMessage = hostRequiredMessage;
        } else if (port.length() == 0) {
        	errorMessageTitle = noPortMessage;
        	errorMessage = portRequiredMessage;
        } else if (database.length() == 0) {
        	errorMessageTitle = noDatabaseMessage;
        	errorMessage = databaseRequiredMessage;
        } else if (user.length() == 0) {
        	errorMessageTitle = noUserMessage;
        	errorMessage = userRequiredMessage;
        } else if (password.length() == 0) {
        	errorMessageTitle = noPasswordMessage;
        	errorMessage = passwordRequiredMessage;
        }
        
        // Create driver type        
        DriverType driverType = null;
        // Index 0, the default entry, leaves driverType null. Indexes 1 to 4 pick thin, thick,
        // thickbequeth and kernel, the same order as driverTypeNames. The driver type is worked
        // out even when a field error was found, but it is used only on success.
        switch (driverTypeCombo.getSelectedIndex()) {
        case 0:
        	break;
        case 1:
        	driverType = DriverType.thin;
        	break;
        case 2:
        	driverType = DriverType.thick;
        	break;
        case 3:
        	driverType = DriverType.thickbequeth;
        	break;
        case 4:
        	driverType = DriverType.kernel;
        	break;
        }
        
        // If we have errors, display and stop
        
        // Otherwise, store information as necessary
        if (errorMessage == null) {
	        wizard.setDataProviderHelper(
	        	new Db2SpwDataProviderHelper(
	        		host,
	        		Integer.parseInt(port),
	        		database,
	        		user,
	        		password,
	        		driverType
	        	)
	        );
	        return true;
        } else {
	        // The warning uses the first failing field's title and body; returning false stops the
	        // wizard from leaving the page.
	        JOptionPane.showMessageDialog(this, errorMessage, errorMessageTitle, JOptionPane.WARNING_MESSAGE);
	        return false;
        }        
    }
}
