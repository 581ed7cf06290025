/*
 * Shows the result of an info query in tabs. infoObtained clears the old tabs, then adds one table
 * per feature set, pairing feature set i with layer name i. createModel reads every feature of a
 * set into rows of attribute strings and names the columns from the table info. A set that throws
 * is printed and skipped, and the remaining tabs are still added.
 */
package com.zalberio.beans.tools;

import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.TableInfo;

import java.awt.BorderLayout;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Shows the features found by the info tool: one tab per layer, with one table row per feature
 * and one column per attribute.
 */
public class InfoFrame extends JFrame implements InfoObtainedListener {

    /**
     * One scroll pane per layer; reset removes them all.
     */
    protected JTabbedPane tabs = new JTabbedPane();

    public InfoFrame(String title) {
        super(title);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(tabs, BorderLayout.CENTER);
        setSize(400, 250);
    }

    /** Removes the results shown. */
    public void reset() {
        tabs.removeAll();
    }

    public void infoObtained(InfoObtainedEvent event) {
        reset();
        Vector names = event.getLayerNames();
        Vector sets = event.getFeatureSets();
        // The sets drive the loop; names must have at least as many elements as sets.
        for (int i = 0; i < sets.size(); i++) {
            FeatureSet fs = (FeatureSet) sets.elementAt(i);
            try {
                tabs.addTab((String) names.elementAt(i), new JScrollPane(new JTable(createModel(fs))));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        tabs.revalidate();
        tabs.repaint();
    }

    /**
     * Reads the features of the set into a table model and rewinds the set, so other listeners
     * can read it again.
     */
    protected DefaultTableModel createModel(FeatureSet fs) throws Exception {
        DefaultTableModel model = new DefaultTableModel();
        TableInfo ti = fs.getTableInfo();
        Vector rows = new Vector();
        int columns = 0;
        // Reads until getNextFeature returns null; features may have different attribute counts.
        Feature f = fs.getNextFeature();
        while (f != null) {
            Vector row = new Vector();
            int count = f.getAttributeCount();
            for (int c = 0; c < count; c++) {
                row.addElement(f.getAttribute(c).getString());
            }
            // The column count is that of the widest row.
            columns = Math.max(columns, count);
            rows.addElement(row);
            f = fs.getNextFeature();
        }
        // A set that cannot be rewound is left used up for any later reader.
        if (fs.isRewindable()) {
            fs.rewind();
        }
        Vector columnNames = new Vector();
        for (int c = 0; c < columns; c++) {
            String name = null;
            // For example, rows of 3 attributes with table info for 2 columns give the two column
            // names, then "3".
            if (ti != null && c < ti.getColumnCount()) {
                name = ti.getColumnName(c);
            }
            columnNames.addElement(name != null ? name : String.valueOf(c + 1));
        }
        model.setDataVector(rows, columnNames);
        return model;
    }
}
