package com.zalberio.beans.addlayer;

import com.zalberio.beans.util.CoordSysChooser;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.RenditionType;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * Third page of the database data sources: how the features of the table (or query) chosen on
 * the page before are found and drawn. The database pages extend it and build their
 * TableDescHelper from the fields it fills in validatePage.
 * <p>
 * Mode 0 takes a geometry column (spatial extenders); mode 2 also offers X and Y columns and a
 * query name. A query takes its coordinate system from the chooser, which starts at the wizard's
 * preferred coordinate system.
 */
public class PageJDBCp3 extends AddLayerPage
{
    private static final ResourceBundle bundle =
        ResourceBundle.getBundle("com.zalberio.beans.addlayer.AddLayerWizardStrings");

    /**
     * Order matters: the selected index is passed to RenditionType.getRenditionType, so moving an
     * entry changes the type chosen.
     */
    private static final String[] RENDITION_TYPES = { "none", "mapbasic", "mapxtreme", "determine" };

    /**
     * Only mode 2 adds the X, Y and query name rows; any other value lays out like mode 0.
     */
    protected int mode;

    // Filled in by validatePage.
    protected String tableName;
    protected String owner;
    protected boolean useQuotes;
    protected String query;
    protected String queryName;
    protected boolean readOnly;
    protected String xColumn;
    protected String yColumn;
    protected String geometryColumn;
    protected RenditionType renditionType;
    protected String renditionColumn;
    protected String keyColumn;
    protected String labelColumn;
    protected String layerName;
    protected CoordSys coordSys;

    JTextField geometryColumnField = new JTextField(20);
    JTextField xColumnField = new JTextField(20);
    JTextField yColumnField = new JTextField(20);
    JTextField keyColumnField = new JTextField(20);
    JComboBox renditionTypeCombo = new JComboBox(RENDITION_TYPES);
    JTextField renditionColumnField = new JTextField(20);
    JTextField labelColumnField = new JTextField(20);
    JTextField queryNameField = new JTextField(20);
    JCheckBox readOnlyCheck = new JCheckBox(bundle.getString("read_only"));
    CoordSysChooser coordSysChooser = new CoordSysChooser(null, null);
    /**
     * Next free grid row; each addRow and the read-only box advance it.
     */
    int row = 0;

    public PageJDBCp3(int mode)
    {
        this.mode = mode;
        setLayout(new GridBagLayout());
        geometryColumnField.setName("geometrycolumn");
        xColumnField.setName("xcolumn");
        yColumnField.setName("ycolumn");
        keyColumnField.setName("keycolumn");
        renditionColumnField.setName("renditioncolumn");
        labelColumnField.setName("labelcolumn");
        queryNameField.setName("queryname");
        coordSysChooser.setName("coordsys");
        addRow(bundle.getString("geometry_column"), geometryColumnField);
        // In other modes these fields are never shown, so their empty text reads as null and a
        // geometry column becomes required.
        if (mode == 2)
        {
            addRow(bundle.getString("x_column"), xColumnField);
            addRow(bundle.getString("y_column"), yColumnField);
            addRow(bundle.getString("query_name"), queryNameField);
        }
        addRow(bundle.getString("ID_Column"), keyColumnField);
        addRow(bundle.getString("rendition_type"), renditionTypeCombo);
        addRow(bundle.getString("rendition_column"), renditionColumnField);
        addRow(bundle.getString("label_column"), labelColumnField);
        addRow(bundle.getString("Coordinate_System"), coordSysChooser);
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 1;
        // The read-only box sits in the value column of the row after the last field, without a
        // label.
        c.gridy = row++;
        c.anchor = GridBagConstraints.WEST;
        add(readOnlyCheck, c);
    }

    private void addRow(String label, JComponent field)
    {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = row;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(3, 5, 3, 5);
        add(new JLabel(label + bundle.getString("colon")), c);
        c.gridx = 1;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        add(field, c);
        row++;
    }

    /**
     * Blank or whitespace-only text counts as not given.
     */
    private static String valueOf(JTextField f)
    {
        String s = f.getText().trim();
        return s.length() == 0 ? null : s;
    }

    /**
     * Starts the coordinate system chooser at the wizard's preferred coordinate system, or else at
     * longitude/latitude (datumless), unless it already holds one.
     */
    public void finishInitializing(AddLayerWizard wizard)
    {
        // Only the first time; returning to the page keeps the coordinate system already chosen.
        if (coordSysChooser.getCoordSys() == null)
        {
            CoordSys preferred = wizard.getPreferedCoordSys();
            coordSysChooser.init(wizard, preferred != null ? preferred : CoordSys.longLatDatumless, wizard.getMIPrjFile());
        }
    }

    /**
     * Takes the table or query of the page before and the values of this page. A geometry column,
     * or else both an X and a Y column, is required.
     */
    public boolean validatePage(AddLayerWizard wizard)
    {
        PartialTableDescHelper ptd = wizard.getPartialTableDescHelper();
        // Without the previous page's selection the page fails silently, with no message.
        if (ptd == null)
        {
            return false;
        }
        tableName = ptd.getTable();
        owner = ptd.getOwner();
        useQuotes = ptd.getUseQuotes();
        query = ptd.getQuery();
        geometryColumn = valueOf(geometryColumnField);
        xColumn = valueOf(xColumnField);
        yColumn = valueOf(yColumnField);
        queryName = valueOf(queryNameField);
        keyColumn = valueOf(keyColumnField);
        // An empty ID column falls back to the one from the previous page.
        if (keyColumn == null)
        {
            keyColumn = ptd.getIdColumn();
        }
        renditionType = RenditionType.getRenditionType(renditionTypeCombo.getSelectedIndex());
        renditionColumn = valueOf(renditionColumnField);
        labelColumn = valueOf(labelColumnField);
        readOnly = readOnlyCheck.isSelected();
        layerName = wizard.getLayerName();
        // A plain table gets a null coordinate system; only a query uses the chooser.
        coordSys = query == null ? null : coordSysChooser.getCoordSys();
        // All fields are assigned before this check, so a failed validation still leaves them
        // updated.
        if (geometryColumn == null && (xColumn == null || yColumn == null))
        {
            JOptionPane.showMessageDialog(this,
                bundle.getString("Please_specify_a") + " " + bundle.getString("single_quote")
                    + bundle.getString("geometry_column") + bundle.getString("single_quote") + bundle.getString("period"),
                bundle.getString("No") + " " + bundle.getString("geometry_column"),
                JOptionPane.WARNING_MESSAGE);
            return false;
        }
        return true;
    }
}
