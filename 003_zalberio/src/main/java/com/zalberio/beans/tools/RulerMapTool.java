/*
 * A map tool that measures along clicked points. actionPerformed toggles setSelected, which asks
 * the vetoable listeners first, then swaps the icon, fires the change and clears the measure. Each
 * click stores a screen point and adds the last finished segment to total. Mouse moves stretch a
 * rubber band from the last point and set segment. showDistances builds the ruler window on first
 * use and shows the segment, and the total plus the segment. The tool is enabled only while the
 * map has layers.
 */
package com.zalberio.beans.tools;

import com.zalberio.beans.vmapj.MapMouseEvent;
import com.zalberio.beans.vmapj.MapMouseListener;
import com.zalberio.beans.vmapj.MapPainter;
import com.zalberio.beans.vmapj.VisualMapJ;
import com.zalberio.mapj.LayersChangeEvent;
import com.zalberio.mapj.LayersChangeListener;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoublePoint;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyVetoException;
import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Measures distances on the map: each click adds a point, the distance of the segment being drawn
 * and the total along all segments are shown in the ruler window, in the map's distance units. A
 * double click ends the measure; Escape drops it.
 */
public class RulerMapTool extends AbstractConstrainedAction implements MapTool, MapMouseListener, MapPainter, KeyListener, LayersChangeListener, Serializable {

    private static final ResourceBundle strings = ResourceBundle.getBundle("com.zalberio.beans.tools.MapToolsStrings");

    /**
     * These pick cartesianDistance or sphericalDistance on the MapJ; setCalculationMethod rejects
     * any other value.
     */
    public static final int CARTESIAN = 0;
    public static final int SPHERICAL = 1;

    protected boolean selected = false;
    protected Cursor cursor = new Cursor(Cursor.CROSSHAIR_CURSOR);
    protected Icon icon = null;
    protected Icon selectedIcon = null;
    /**
     * The default is spherical.
     */
    protected int calculationMethod = SPHERICAL;

    /** The clicked points, in screen coordinates. */
    protected Vector points = new Vector();
    protected SelectionPolygon currentSegment = null;
    /**
     * total sums the finished segments; segment is the one being stretched and is added only for
     * display.
     */
    protected double total = 0;
    protected double segment = 0;

    /**
     * Transient: after deserialization the window is built again by the next showDistances.
     */
    protected transient JFrame rulerFrame = null;
    protected transient JLabel distanceLabel = null;
    protected transient JLabel totalLabel = null;

    public RulerMapTool() {
        icon = IconLoader.create("/images/ruler.gif", getClass());
        selectedIcon = IconLoader.create("/images/rulers.gif", getClass());
        putValue(SMALL_ICON, icon);
        putValue(SHORT_DESCRIPTION, strings.getString("Ruler"));
        // Stays disabled until layersChange reports a map with layers.
        setEnabled(false);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) throws PropertyVetoException {
        // A veto throws here, before any field changes, so the selection stays as it was.
        fireVetoableChange("Selected", this.selected, selected);
        this.selected = selected;
        putValue(SMALL_ICON, selected ? selectedIcon : icon);
        firePropertyChange("Selected", new Boolean(!selected), new Boolean(selected));
        // Every change of selection clears the measure; deselecting also hides the ruler window.
        reset();
        if (!selected && rulerFrame != null) {
            rulerFrame.setVisible(false);
        }
    }

    public Cursor getCursor() {
        return cursor;
    }

    public void setCalculationMethod(int method) {
        if (method != CARTESIAN && method != SPHERICAL) {
            throw new IllegalArgumentException(strings.getString("calculation_method_not_valid"));
        }
        calculationMethod = method;
    }

    public double getTotalDistance() {
        return total;
    }

    public double getSegmentDistance() {
        return segment;
    }

    public void actionPerformed(ActionEvent e) {
        // A veto is swallowed and the tool keeps its state.
        try {
            setSelected(!isSelected());
        }
        catch (Exception ex) {
        }
    }

    protected void reset() {
        points.removeAllElements();
        currentSegment = null;
        total = 0;
        segment = 0;
    }

    public void mouseClicked(MapMouseEvent event) {
        VisualMapJ vmj = (VisualMapJ) event.getSource();
        MapJ mapJ = vmj.getMapJ();
        DoublePoint pt = event.getDoublePoint();
        // The first click of a double click has already added its point. This ends the measure but
        // keeps total, segment and the window's text.
        if (event.getClickCount() > 1) {
            currentSegment = null;
            points.removeAllElements();
            vmj.repaint(false);
            return;
        }
        try {
            // For example, clicks at A, B and C with A–B 2 and B–C 3 units make total 0, then 2,
            // then 5.
            if (points.size() == 0) {
                total = 0;
            }
            else {
                total += distance(mapJ, (DoublePoint) points.lastElement(), pt);
            }
            // Zeroed because the new segment starts at the point just clicked.
            segment = 0;
            points.addElement(new DoublePoint(pt));
            // A new rubber band is anchored at the clicked point.
            currentSegment = new SelectionPolygon();
            currentSegment.initializePoints(pt);
            showDistances(mapJ);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        vmj.repaint(false);
    }

    public void mouseMoved(MapMouseEvent event) {
        // Nothing is tracked before the first click, after a double click or after Escape.
        if (currentSegment == null) {
            return;
        }
        VisualMapJ vmj = (VisualMapJ) event.getSource();
        currentSegment.updatePointsOnStretch(event.getDoublePoint());
        try {
            segment = distance(vmj.getMapJ(), currentSegment.getAnchorPt(), currentSegment.getStretchedPt());
            showDistances(vmj.getMapJ());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        vmj.repaint(false);
    }

    /** The distance between two screen points, in the map's distance units. */
    protected double distance(MapJ mapJ, DoublePoint screen1, DoublePoint screen2) throws Exception {
        // Screen points are turned into numeric map coordinates first, so the result is in the
        // map's distance units.
        DoublePoint p1 = mapJ.transformScreenToNumeric(screen1);
        DoublePoint p2 = mapJ.transformScreenToNumeric(screen2);
        if (calculationMethod == CARTESIAN) {
            return mapJ.cartesianDistance(p1, p2);
        }
        return mapJ.sphericalDistance(p1, p2);
    }

    protected void showDistances(MapJ mapJ) {
        // Built on the first measurement and reused afterwards.
        if (rulerFrame == null) {
            rulerFrame = new JFrame(strings.getString("Ruler"));
            distanceLabel = new JLabel();
            totalLabel = new JLabel();
            rulerFrame.getContentPane().setLayout(new GridLayout(2, 1));
            rulerFrame.getContentPane().add(distanceLabel);
            rulerFrame.getContentPane().add(totalLabel);
            rulerFrame.setSize(250, 80);
        }
        NumberFormat nf = NumberFormat.getNumberInstance();
        // For example, 1234.56789 shows as 1,234.568 in an English locale.
        nf.setMaximumFractionDigits(3);
        String unit = mapJ.getDistanceUnits().getAbbreviation();
        String name = calculationMethod == CARTESIAN ? strings.getString("Distance") : strings.getString("Spherical_Distance");
        distanceLabel.setText(name + strings.getString("colon") + " " + nf.format(segment) + " " + unit);
        // Adding segment makes the total move with the mouse before the next click.
        totalLabel.setText(strings.getString("Total") + " " + nf.format(total + segment) + " " + unit);
        if (!rulerFrame.isVisible()) {
            rulerFrame.setVisible(true);
        }
    }

    public void paintOnMap(Graphics g) {
        // Starts at 1 to draw the segment between each pair of neighbouring clicks; a single point
        // draws nothing.
        for (int i = 1; i < points.size(); i++) {
            DoublePoint a = (DoublePoint) points.elementAt(i - 1);
            DoublePoint b = (DoublePoint) points.elementAt(i);
            g.drawLine((int) a.x, (int) a.y, (int) b.x, (int) b.y);
        }
        if (currentSegment != null) {
            currentSegment.drawCurrent(g);
        }
    }

    public void keyReleased(KeyEvent event) {
        // Escape clears the points and both distances, but leaves the ruler window showing its
        // last text.
        if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
            reset();
            if (event.getSource() instanceof VisualMapJ) {
                ((VisualMapJ) event.getSource()).repaint(false);
            }
        }
    }

    public void keyTyped(KeyEvent event) {
    }

    public void keyPressed(KeyEvent event) {
    }

    public void mousePressed(MapMouseEvent event) {
    }

    public void mouseReleased(MapMouseEvent event) {
    }

    public void mouseDragged(MapMouseEvent event) {
    }

    public void mouseEntered(MapMouseEvent event) {
    }

    public void mouseExited(MapMouseEvent event) {
    }

    public void layersChange(LayersChangeEvent event) {
        // The event source is taken to be the MapJ; any layer enables the tool, and none disables
        // it.
        setEnabled(((MapJ) event.getSource()).getLayers().size() > 0);
    }
}
