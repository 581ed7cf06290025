/*
 * Edits a layer's zoom range, its zoom-layer flag and an optional override rendition. The caller
 * calls init to seed the zoom panel, the unit and the swatch, and then calls showDisplayOptions.
 * That method packs and shows the dialog and returns the inverse of the cancelled flag, which the
 * OK and Cancel listeners set before hiding the dialog. Afterwards getZoomMin and getZoomMax
 * convert the panel's distances into the unit given to init. getNewOverrideStyle hands back the
 * chosen rendition only if the user picked one. The anonymous listeners reach private state
 * through the static package-level accessors at the end of the class.
 */
package com.zalberio.beans.layercontrol;

import com.zalberio.beans.style.StyleChooserDialog;
import com.zalberio.beans.style.Swatch;
import com.zalberio.beans.util.ZoomRangePanel;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.FileUtilities;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class DisplayOptionsDialog extends JDialog 
{
    private static final ResourceBundle resources = 
    	ResourceBundle.getBundle("com.zalberio.beans.layercontrol.LayerControlResources");

    private boolean modal = true;
    /**
     * Starts true and is reset to true on every showing, so any close other than a validated OK,
     * including the window close box, reports a cancel.
     */
    private boolean cancelled = true;
	/**
	 * Keeps addNotify from adding the insets to the size more than once.
	 */
	private boolean sizeAdjusted = false;
	/**
	 * Set only when the style chooser returns a rendition, and never cleared in this class;
	 * getNewOverrideStyle depends on it.
	 */
	private boolean overrideStyleApplied = false;
	private String title = "";

    private JButton okButton = new JButton();
    private JButton cancelButton = new JButton();
    private JButton selectStyleButton = new JButton(resources.getString("displayopts_button_select_style"));
    /**
     * Created on the first Select Style click and reused for later clicks.
     */
    private StyleChooserDialog styleChooser = null;
    private ZoomRangePanel zoomRangePanel = new ZoomRangePanel();
    /**
     * Set by init; the zoom getters convert into this unit, so init should run before they are
     * read.
     */
    private LinearUnit linearUnit = null;
    private Swatch swatch = null;
    /**
     * Starts as a default rendition shown in the swatch. It is replaced by a non-null rendition
     * passed to init or by a chooser pick, and it is the starting style passed to the chooser.
     */
    private Rendition rendition = new RenditionImpl();
    private Frame owner = null;
    /**
     * Static, so the URL looked up for the first chooser is shared by every dialog instance.
     */
    private static String resourcesUrl = null;


    /**
     * Constructor.
     */
    public DisplayOptionsDialog(Frame owner, String title, boolean modal) 
    {
    	super(owner);
		this.owner = owner;
    	// A null title falls back to the bundle's default title.
    	this.title = (title == null ? resources.getString("displayopts_title") : title);
    	this.modal = modal;

        // buildLayout reads title and modal, so both must be assigned before this call.
        buildLayout();

        // Refresh the zoom range values when the window is closed.
        addWindowListener(
        	new WindowListener()
	        {
	            private final DisplayOptionsDialog dialog = DisplayOptionsDialog.this;

	            public void windowOpened(WindowEvent e)
	            {
	            }

	            
	            public void windowClosed(WindowEvent e)
	            {
	            }
	            

	            public void windowClosing(WindowEvent e)
	            {
	            	// Only refreshes the zoom values; cancelled is left as it is, so closing the
	            	// window still counts as a cancel.
	            	getZoomRangePanel(dialog).refreshValues();
	            }
	            

	            public void windowIconified(WindowEvent e)
	            {
	            }
	            

	            public void windowDeiconified(WindowEvent e)
	            {
	            }
	            

	            public void windowActivated(WindowEvent e)
	            {
	            }
	            

	            public void windowDeactivated(WindowEvent e)
	            {
	            }
        	}
        );
		
		// Places the dialog's top-left corner at the owner's top-left corner.
		if (owner != null)
		{
			this.setLocation(owner.getLocation());
		}
    }    
	

    /**
    * Show the dialog.
    * @return True if the user clicked the ok button and the
    * changes were applied.  False if the user clicked the cancel
    * button and the changes were not applied.
    */
	public boolean showDisplayOptions() 
	{
        // Resetting here keeps an OK from an earlier showing from leaking into this result.
        cancelled = true;

		this.pack();
        // For a modal dialog this blocks until a listener hides the dialog, so cancelled already
        // holds the user's choice on the next line.
        this.show();

        return !cancelled;
	}


    /**
     * Return the maximum zoom level.
     */
    public double getZoomMax()
    {
    	// The panel's maximum Distance is expressed as a number in the unit passed to init.
    	return zoomRangePanel.getZoomMax().getScalarValue(linearUnit);
    }


    /**
     * Return the minimum zoom level.
     */
    public double getZoomMin()
    {
    	return zoomRangePanel.getZoomMin().getScalarValue(linearUnit);
    }


    /**
     * Return the state of the zoom layer checkbox.
     */
    public boolean isZoomLayer()
    {
    	return zoomRangePanel.isZoomLayer();
    }


	/**
	 * Returns null until the user picks a style; a rendition passed to init alone does not count
	 * as an override.
	 */
	public Rendition getNewOverrideStyle()
	{
		if (overrideStyleApplied)
		{
			return rendition;
		}
		else
		{
			return null;
		}
	}


    /** 
     * Initialize the values of the zoom range and the zooming layer
     * checkbox.
     * @param b True if the zooming layer checkbox is checked.
     * @param min The minimum range value (as a double).
     * @param max The maximum range value (as a double).
     * @param unit The linear unit to be applied to the min and max values.
     * @param rendition The rendition used to display features on the layer.
     */
    public void init(boolean b, double min, double max, LinearUnit unit, Rendition rendition) 
    {
    	// Both bounds take the same unit; for example init(true, 0, 5000, u, r) yields Distances
    	// of 0 and 5000 in u.
    	zoomRangePanel.setZoomMinMax(new Distance(min, unit), new Distance(max, unit));
    	zoomRangePanel.setZoomLayer(b);

    	linearUnit = unit;
    	
    	// Pushes the new values into the panel's visible controls.
    	zoomRangePanel.refreshControls();
		
        // A null rendition leaves the current rendition and swatch as they were.
        if (rendition != null)
        {
            this.rendition = rendition;
            swatch.setRendition(this.rendition);
            // The preview geometry is inferred from the rendition itself.
            swatch.setGeometryType(Swatch.guessGeometryType(this.rendition));
        }
    }


    /**
     * Override of JDialog's addNotify() allows for sizing based on the
     * dialog's Insets.
     */
    public void addNotify() 
    {
        // The size is read before the peer exists, and the insets are read after super.addNotify.
        // For example, a 300x200 size with insets of 30 top and 5 elsewhere becomes 310x235.
        Dimension d = getSize();
        super.addNotify();
        if (sizeAdjusted) 
        {
            return;
        }
        // The flag is set before resizing, so later addNotify calls return early.
        sizeAdjusted = true;
        Insets insets = getInsets();
        setSize(
        	insets.left + insets.right + d.width, 
        	insets.top + insets.bottom + d.height
       	);
    }


    /**
     * Build the dialog's components and layout.
     */
    private void buildLayout() 
    {
    	// Define the components and apply geometry constraints.
    	JPanel buttonPanel = new JPanel();
    	JPanel zoomPanel = new JPanel();
		JPanel styleOverridePanel = new JPanel();
    	
		// The zoom panel spans two columns, is left-aligned and keeps its own size, with a 5-pixel
		// margin.
		GridBagConstraints zoomGBC = new GridBagConstraints();
		zoomGBC.gridx = 0;
		zoomGBC.gridy = 0;
		zoomGBC.gridwidth = 2;
		zoomGBC.gridheight = 1;
		zoomGBC.anchor = GridBagConstraints.WEST;
		zoomGBC.fill = GridBagConstraints.NONE;
		zoomGBC.insets = new Insets(5, 5, 5, 5);

    	// OK and Cancel share row 0; their inner insets of 5 each leave a 10-pixel gap between
    	// them.
    	GridBagConstraints okGBC = new GridBagConstraints();
		okGBC.gridx = 0;
		okGBC.gridy = 0;
		okGBC.gridwidth = 1;
		okGBC.gridheight = 1;
		okGBC.anchor = GridBagConstraints.WEST;
		okGBC.fill = GridBagConstraints.BOTH;
		okGBC.insets = new Insets(5, 0, 5, 5);

		GridBagConstraints cancelGBC = new GridBagConstraints();
		cancelGBC.gridx = 1;
		cancelGBC.gridy = 0;
		cancelGBC.gridwidth = 1;
		cancelGBC.gridheight = 1;
		cancelGBC.anchor = GridBagConstraints.WEST;
		cancelGBC.fill = GridBagConstraints.BOTH;
		cancelGBC.insets = new Insets(5, 5, 5, 0);

		GridBagConstraints defaultGBC = new GridBagConstraints();
		defaultGBC.gridx = 0;
		defaultGBC.gridy = 0;
		defaultGBC.gridwidth = 1;
		defaultGBC.gridheight = 1;
		defaultGBC.anchor = GridBagConstraints.CENTER;
		defaultGBC.fill = GridBagConstraints.NONE;
		defaultGBC.insets = new Insets(0, 0, 0, 0);

		this.setTitle(title);
		this.setResizable(false);
		this.setModal(modal);
		this.getContentPane().setLayout(new BorderLayout(0, 0));

        // Build the ok button.
        okButton.setText(resources.getString("common_ok"));
        okButton.addActionListener(
        	new ActionListener()
	        {
	            private final DisplayOptionsDialog dialog = DisplayOptionsDialog.this;

	            public void actionPerformed(ActionEvent e)
	            {
	            	// When validation fails the dialog stays open and cancelled keeps its current
	            	// value.
	            	if (getZoomRangePanel(dialog).validateValues())
	            	{
		                // Must come before setVisible(false), because hiding the dialog lets
		                // showDisplayOptions return and read the flag.
		                setCancelled(dialog, false);
		    	        getZoomRangePanel(dialog).refreshValues();
	                    dialog.setVisible(false);
	            	}
	            }
	        }
		);

		// Build the cancel button.
        cancelButton.setText(resources.getString("common_cancel"));
        cancelButton.addActionListener(
        	new ActionListener()
	    	{
	            private final DisplayOptionsDialog dialog = DisplayOptionsDialog.this;

	            public void actionPerformed(ActionEvent e)
	            {
	                setCancelled(dialog, true);
	                dialog.setVisible(false);
	            }
	        }
        );

		// Set the borders of the zoom panel and override style panel.
		zoomPanel.setBorder(
			new TitledBorder(
				BorderFactory.createEtchedBorder(), 
				resources.getString("displayopts_zoomlayer"),
				TitledBorder.LEFT, 
				TitledBorder.TOP
			)
		);
		styleOverridePanel.setBorder(
			new TitledBorder(
				BorderFactory.createEtchedBorder(), 
				resources.getString("displayopts_style_override"),
				TitledBorder.LEFT, 
				TitledBorder.TOP
			)
		);

        // Build the button panel.
        buttonPanel.setLayout(new GridBagLayout());
        buttonPanel.add(okButton, okGBC);
        buttonPanel.add(cancelButton, cancelGBC);
        
        // Build the zoom panel.
        zoomPanel.setLayout(new GridBagLayout());
        zoomPanel.add(zoomRangePanel, zoomGBC);
		
		// Build the override style panel.
		swatch = new Swatch("", rendition, 0, false, new java.awt.Dimension(100, 50));
		styleOverridePanel.add(swatch);
		styleOverridePanel.add(selectStyleButton);
		selectStyleButton.addActionListener(
			new ActionListener()
			{
				private final DisplayOptionsDialog dialog = DisplayOptionsDialog.this;
				
				public void actionPerformed(ActionEvent e)
				{
					// The chooser is built lazily, with a wait cursor shown while it is
					// constructed.
					if (getStyleChooser(dialog) == null)
					{
						dialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));

						// Cache the named resources provider URL.
						if (getResourcesUrl() == null) 
						{
							// The URL is fetched only while the shared static value is still null.
							setResourcesUrl(FileUtilities.getNamedResourcesProviderURL());
						}
						setStyleChooser(dialog, new StyleChooserDialog(getOwner(dialog), true, getResourcesUrl(), false));
						dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					}

					// The chooser starts from the current rendition; a null result means no choice
					// and leaves all state unchanged.
					Rendition r = getStyleChooser(dialog).showChooser(getRendition(dialog));
					if (r != null)
					{
					    // A pick marks the override as applied, updates the swatch preview, clears
					    // its text and stores the rendition for getNewOverrideStyle.
					    setOverrideStyleApplied(dialog, true);
						getSwatch(dialog).setRendition(r);
						getSwatch(dialog).setGeometryType(Swatch.guessGeometryType(r));
						getSwatch(dialog).setText("");
						setRendition(dialog, r);
					}
				}
			}
		);
		
        // Add panels to the content pane.
        this.getContentPane().add("South", buttonPanel);
        this.getContentPane().add("North", zoomPanel);
		this.getContentPane().add("Center", styleOverridePanel);

        zoomRangePanel.refreshControls();
    }


	/**
	 * These static accessors let the anonymous listeners read and write private fields; each
	 * setter returns the value it assigned.
	 */
	static ZoomRangePanel getZoomRangePanel(DisplayOptionsDialog dialog) {
		return dialog.zoomRangePanel;
	}


	static boolean setCancelled(DisplayOptionsDialog dialog, boolean value) {
		return dialog.cancelled = value;
	}


	static StyleChooserDialog getStyleChooser(DisplayOptionsDialog dialog) {
		return dialog.styleChooser;
	}


	static String getResourcesUrl() {
		return resourcesUrl;
	}


	static String setResourcesUrl(String value) {
		return DisplayOptionsDialog.resourcesUrl = value;
	}


	static StyleChooserDialog setStyleChooser(DisplayOptionsDialog dialog, StyleChooserDialog value) {
		return dialog.styleChooser = value;
	}


	static Frame getOwner(DisplayOptionsDialog dialog) {
		return dialog.owner;
	}


	static Rendition getRendition(DisplayOptionsDialog dialog) {
		return dialog.rendition;
	}


	static boolean setOverrideStyleApplied(DisplayOptionsDialog dialog, boolean value) {
		return dialog.overrideStyleApplied = value;
	}


	static Swatch getSwatch(DisplayOptionsDialog dialog) {
		return dialog.swatch;
	}


	static Rendition setRendition(DisplayOptionsDialog dialog, Rendition value) {
		return dialog.rendition = value;
	}
}
