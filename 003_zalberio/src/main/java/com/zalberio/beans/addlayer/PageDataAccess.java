/*
 * Builds the add-layer wizard page that chooses between local and remote data access and takes a
 * layer name. finishInitializing reads wizard state to set up the page: whether a partial query
 * exists, whether the layer name is required, and whether remote access is allowed. validatePage
 * wraps the wizard's current DataProviderHelper in a DataProviderRef, either a
 * LocalDataProviderRef or a MapXtremeDataProviderRef for a servlet URL. On success it stores that
 * ref and the layer name in the wizard.
 */
package com.zalberio.beans.addlayer;

import com.zalberio.beans.wizard.WizardPage;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.mapxtreme.client.MapXtremeDataProviderRef;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class PageDataAccess extends AddLayerPage 
	implements ActionListener {
        
    // Messages
    private static final ResourceBundle bundle =
        ResourceBundle.getBundle("com.zalberio.beans.addlayer.AddLayerWizardStrings");
        
    private static final String newline = "\n";
        
    static final String noServletUrlMessage = 
    	bundle.getString("No") + " " 
        + bundle.getString("Servlet_URL");
    
    static final String servletUrlRequiredMessage = 
    	bundle.getString("Please_specify_a") + " "
        + bundle.getString("single_quote") 
        + bundle.getString("Servlet_URL")
        + bundle.getString("single_quote")
        + bundle.getString("period");
        
	static final String noLayerNameMessage = 
    	bundle.getString("No") + " " 
        + bundle.getString("Layer_Name");
    
    static final String layerNameRequiredMessage = 
    	bundle.getString("Layer_name_required");
    	      
    static final String cantCreateRefMessage = 
    	bundle.getString("Cant_Create_DataProviderRef");
    	
    /**
     * Constructor exception messages go on the line after this prefix, so an exception message "x"
     * gives the body "<An_error_occurred text>\nx".
     */
    static final String errorPrefixMessage = 
    	bundle.getString("An_error_occurred")
    	+ newline;
    
    // GUI members
    JRadioButton localRadio = new JRadioButton(bundle.getString("Access_Data_Locally"), true);
    JRadioButton remoteRadio = new JRadioButton(bundle.getString("Access_Data_Remote"));
    
    JLabel servletUrlLabel = 
    	new JLabel("     " // indent servlet label
		    + bundle.getString("Servlet_URL") 
		    + bundle.getString("colon"));        
    JTextField servletUrlField = new JTextField(22);
    
    JLabel layerNameLabel = 
    	new JLabel(bundle.getString("Layer_Name") 
        + bundle.getString("colon"));
        
    JTextField layerNameField = new JTextField(10);

	/**
	 * Set by finishInitializing to whether the wizard's partial table description holds a query.
	 */
	boolean hasPartialQuery = false;

    // Original label color, used when the layer name is required
    private final Color requiredLabelColor = servletUrlLabel.getForeground();

    public PageDataAccess(
        String pageName, 
        String title, 
        int flags, 
        String pageNameHigher, 
        String pageNameLower)
    {
    	// Shows the local/remote choice by default.
    	this(pageName, title, flags, pageNameHigher, pageNameLower, true);
    }
    
    public PageDataAccess(
        String pageName, 
        String title, 
        int flags, 
        String pageNameHigher, 
        String pageNameLower,
        boolean showLocalRemote)
    {
        super(pageName, title, flags, pageNameHigher, pageNameLower);
        
        GridBagConstraints gbc = 
        	new GridBagConstraints();

        Dimension preferredTextFieldSize = new Dimension(0, 24);
        Insets labelInsets = new Insets(1,5,1,0);
        Insets fieldInsets = new Insets(1,0,1,5);
    
    	// Do layout
    	setLayout(new GridBagLayout());
    	
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.insets = new Insets(5, 5, 13, 5);
        JLabel optionsLabel = new JLabel(bundle.getString("fields_are_optional"));
        optionsLabel.setForeground(WizardPage.OPTIONAL_COLOR);
        add(optionsLabel, gbc);
        
        // Without the local/remote choice, the radios and URL row are never added. localRadio
        // stays selected from its construction, so validatePage always takes the local branch.
        if (showLocalRemote) {
	        ButtonGroup dataAccessButtonGroup = new ButtonGroup();
        	gbc.insets = new Insets(5, 5, 1, 5);
        	localRadio.setActionCommand("local");
        	localRadio.addActionListener(this);
	        add(localRadio, gbc);
	        dataAccessButtonGroup.add(localRadio);
	        
	        gbc.insets = new Insets(1, 5, 1, 5);
	        remoteRadio.setActionCommand("remote");
	        remoteRadio.addActionListener(this);
	        add(remoteRadio, gbc);
	        dataAccessButtonGroup.add(remoteRadio);
	
	        gbc.anchor = GridBagConstraints.WEST;
	        gbc.gridwidth = 1;
	        gbc.insets = labelInsets;
	        // The URL label starts disabled and the field read-only, matching the initially
	        // selected local radio; actionPerformed switches them when the choice changes.
	        servletUrlLabel.setEnabled(false);
	        add(servletUrlLabel, gbc);
	        add(Box.createHorizontalStrut(10));
	        gbc.gridwidth = GridBagConstraints.REMAINDER;
	        gbc.insets = fieldInsets;
	        servletUrlField.setPreferredSize(preferredTextFieldSize);
	        servletUrlField.setEditable(false);
	        add(servletUrlField, gbc);
	        // Adding a vertical strut with REMAINDER constraints takes a full row and puts 20
	        // pixels between the access choice and the layer name row.
	        add(Box.createVerticalStrut(20), gbc);
        }

        gbc.gridwidth = 1;
        gbc.insets = labelInsets;
        add(layerNameLabel, gbc);
        add(Box.createHorizontalStrut(10));
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.insets = fieldInsets;
        layerNameField.setPreferredSize(preferredTextFieldSize);
        add(layerNameField, gbc);
        
        // Set component names
        remoteRadio.setName("servlet");
        servletUrlField.setName("url");
    }

    public void finishInitializing(AddLayerWizard wizard)
    {
        PartialTableDescHelper ptd = wizard.getPartialTableDescHelper();
        // Both the partial helper and its query must be non-null for the flag to be set.
        hasPartialQuery = (ptd != null) && (ptd.getQuery() != null);
        
        // A required layer name gets the normal label color; otherwise it gets the optional color
        // used for the page's heading note.
        if (wizard.isLayerNameRequired()) {
	        layerNameLabel.setForeground(requiredLabelColor);
        } else {
	        layerNameLabel.setForeground(WizardPage.OPTIONAL_COLOR);
        }

		// Raster references force local access. setSelected does not fire an action event, so
		// actionPerformed is called directly to make the URL field read-only again. It ignores its
		// event argument, so passing null is fine.
		if (wizard.isRasterReference()) {
			this.remoteRadio.setEnabled(false);
			this.localRadio.setSelected(true);
			actionPerformed(null);
		} else {
			this.remoteRadio.setEnabled(true);
		}
    }
    
    /**
     * Runs for either radio and reads only the current selection: the URL field is editable and
     * its label enabled exactly when remote is selected.
     */
    public void actionPerformed(ActionEvent e) {
    	boolean remoteSelected = remoteRadio.isSelected();
        servletUrlField.setEditable(remoteSelected);
        servletUrlLabel.setEnabled(remoteSelected);
    }
    
    public boolean validatePage(AddLayerWizard wizard) {
        String errorMessage = null;
        String errorMessageTitle = null;
        
        // Fields from page
        String servletUrl = servletUrlField.getText();
        String layerName = layerNameField.getText();
        
        
        // Create the DataProviderRef and make sure we can create it
		DataProviderHelper dph = wizard.getDataProviderHelper();
		DataProviderRef dataProviderRef = null;
		// The layer name check comes first, so a missing required name is reported even if the URL
		// is also empty. No ref is built in that case.
		if (wizard.isLayerNameRequired() && layerName.length() == 0) {
				errorMessageTitle = noLayerNameMessage;        	
				errorMessage = layerNameRequiredMessage;
		} else if (remoteRadio.isSelected()) {
        	if (servletUrl.length() == 0) {
        		errorMessageTitle = noServletUrlMessage;
        		errorMessage = servletUrlRequiredMessage;
        	} else {
        		try {
		        	MapXtremeDataProviderRef dprf
		        		= new MapXtremeDataProviderRef(
		        				dph,
		        				servletUrl);
		        	dataProviderRef = dprf;
        		} catch (Exception e) {
        			errorMessageTitle = cantCreateRefMessage;        	
        			errorMessage = errorPrefixMessage + e.getMessage();
        		}
        	}
        } else {
			try {
	        	LocalDataProviderRef dprf 
	        		= new LocalDataProviderRef(dph);
	        	dataProviderRef = dprf;
			} catch (Exception e) {
	        	errorMessageTitle = cantCreateRefMessage;        	
	        	errorMessage = errorPrefixMessage + e.getMessage();
	        }
        }
        
        // If we have errors, display and stop
        // Otherwise, store information as necessary
        if (errorMessage == null) {
	    	// An empty layer name is stored as null. The wizard's named resource is cleared on
	    	// every successful pass.
	    	wizard.setDataProviderRef(dataProviderRef);
	    	if (layerName.length() == 0) {
	    		layerName = null;
	    	}
	        wizard.setLayerName(layerName);        	
	        wizard.setNamedResource(null);
	        return true;
        } else {
	        JOptionPane.showMessageDialog(this, errorMessage, errorMessageTitle, JOptionPane.WARNING_MESSAGE);
	        return false;
        }        
    }
}
