/*
 * Status bar showing the current zoom with its distance unit and the map center with its
 * coordinate unit. As a property change listener it reacts to zoom, center, coordsys and units
 * events, reading the values from the map itself rather than from the event. The layout puts two
 * etched boxes at the left and an empty etched filler across the rest.
 */
package com.zalberio.mapdefman;

import com.zalberio.beans.vmapj.VisualMapJ;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoublePoint;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class MapStatusPanel extends JPanel implements PropertyChangeListener{
    private final static ResourceBundle bundle = 
    	ResourceBundle.getBundle(
    		"com.zalberio.mapdefman.MapDefManagerStrings"
    		);
    	
	JLabel zoomLabel = new JLabel();
	JLabel centerLabel = new JLabel();
	
	VisualMapJ mapView;

	public MapStatusPanel(VisualMapJ mapView) {
		super();    
        	this.mapView=mapView;  
        	setLayout(new BorderLayout(0, 0));
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));

		JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 2));            
		p.setBorder(BorderFactory.createEtchedBorder());
		p.add(new JLabel(bundle.getString("Zoom")));
		p.add(zoomLabel);
		panel.add(p);

		p = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 2));
		p.setBorder(BorderFactory.createEtchedBorder());
		p.add(new JLabel(bundle.getString("Center")));
		p.add(centerLabel);
		panel.add(p);

		this.add(panel, BorderLayout.WEST);
		p = new JPanel();
		p.setBorder(BorderFactory.createEtchedBorder());
		this.add(p, BorderLayout.CENTER);
	}
	public void propertyChange(PropertyChangeEvent pe) {
            String propName = pe.getPropertyName(); 
            // Any exception while reading the map leaves both labels as they were.
            try{ 
		if(propName!=null)
		if(propName.equalsIgnoreCase("zoom") || propName.equalsIgnoreCase("center") || propName.equalsIgnoreCase("coordsys") || propName.equalsIgnoreCase("units")){
			MapJ map=mapView.getMapJ();
			double z = map.getZoom();
			NumberFormat nf=NumberFormat.getNumberInstance();
			// Zoom keeps at most two decimals, so 1234.567 shows as 1,234.57 in an English locale;
			// the center keeps one.
			nf.setMaximumFractionDigits(2);
			String u = map.getDistanceUnits().getAbbreviation();
			zoomLabel.setText(nf.format(z)+" "+u);
			DoublePoint c = map.getCenter();         
			nf=NumberFormat.getNumberInstance();
			nf.setMaximumFractionDigits(1);
			String x = nf.format(c.x);
			String y = nf.format(c.y);
			u = map.getNumericCoordSys().getUnit().getAbbreviation();
			if(u==null || u.length()==0) //must be Lat Long
			u=new String(new char[]{'\u00b0'});
			centerLabel.setText(bundle.getString("left_parand")+x+u+", "+y+u+bundle.getString("right_parand")+" ");
		}
            }
            catch(Exception e) {}
	} 
 	/**
 	 * Blanks both readings until the next matching property change fills them again.
 	 */
 	public void clearDisplay(){
		zoomLabel.setText("");
		centerLabel.setText("");		
	}  
	         
}
