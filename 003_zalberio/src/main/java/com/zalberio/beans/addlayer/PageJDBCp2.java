/*
 * Asks for the source of a layer: either a table name with an optional owner and a quoting choice,
 * or a free SQL query, together with an ID column. On valid input it stores a
 * PartialTableDescHelper in the wizard. Both radio buttons share one ButtonGroup and send their
 * events to this page, where actionPerformed switches which inputs are editable and how they are
 * colored. validatePage sets the unused mode's value to null, tells the wizard whether a layer
 * name is required, and otherwise shows a warning dialog. The constructor's flags decide whether
 * the owner row is laid out.
 */
package com.zalberio.beans.addlayer;

import com.zalberio.beans.wizard.WizardPage;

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
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class PageJDBCp2 extends AddLayerPage
    implements ActionListener
{

    /**
     * All texts on the page, including the messages built in the static block, are read from this
     * bundle.
     */
    private static final ResourceBundle bundle =
        ResourceBundle.getBundle("com.zalberio.beans.addlayer.AddLayerWizardStrings");
    /**
     * These are assigned once in the static block at the end of the class; validatePage shows each
     * title and message pair for a missing table, query or ID column.
     */
    static final String tableTitle;
    static final String tableMessage;
    static final String queryTitle;
    static final String queryMessage;
    static final String idColumnTitle;
    static final String idColumnMessage;
    /**
     * Bit flag for the constructor. With flags 0 the owner row is left out of the layout, but
     * ownerField still exists and validatePage reads its empty text as a null owner.
     */
    public static final int SHOW_OWNER_NAME = 1;
    JRadioButton tableRadio;
    JTextField tableField;
    JLabel ownerLabel;
    JTextField ownerField;
    JCheckBox useQuotesCheck;
    JRadioButton queryRadio;
    JTextArea queryArea;
    JScrollPane queryScroll;
    JLabel layerNameLabel;
    JTextField layerNameField;
    JLabel idColumnLabel;
    JTextField idColumnField;
    /**
     * The original colors are kept so that actionPerformed can restore the normal look when the
     * user switches to query mode.
     */
    private final Color labelForeground;
    private final Color queryAreaBackground;
    private final Color panelBackground;

    public PageJDBCp2(int flags)
    {
        // The table radio starts selected, so the page opens in table mode, and the constructor
        // sets the query area to match.
        tableRadio = new JRadioButton((new StringBuffer()).append(bundle.getString("Table")).append(bundle.getString("colon")).toString(), true);
        tableField = new JTextField(10);
        // Five leading spaces indent the owner label under the table radio.
        ownerLabel = new JLabel((new StringBuffer()).append("     ").append(bundle.getString("Owner_Name")).append(bundle.getString("colon")).toString());
        ownerField = new JTextField(10);
        useQuotesCheck = new JCheckBox(bundle.getString("Use_Quotes"));
        queryRadio = new JRadioButton((new StringBuffer()).append(bundle.getString("SQL_Query")).append(bundle.getString("colon")).toString());
        queryArea = new JTextArea(2, 1);
        queryScroll = new JScrollPane();
        layerNameLabel = new JLabel((new StringBuffer()).append("     ").append(bundle.getString("Layer_Name")).append(bundle.getString("colon")).toString());
        layerNameField = new JTextField(10);
        idColumnLabel = new JLabel((new StringBuffer()).append(bundle.getString("ID_Column")).append(bundle.getString("colon")).toString());
        idColumnField = new JTextField(10);
        // These reads must come before queryArea's background is replaced and idColumnLabel is
        // given the optional color further down; moved after those lines they would capture the
        // altered colors, and query mode could never show the normal ones.
        labelForeground = idColumnLabel.getForeground();
        queryAreaBackground = queryArea.getBackground();
        panelBackground = getBackground();
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        Dimension dimension = new Dimension(0, 24);
        Insets labelInsets = new Insets(1, 5, 1, 0);
        Insets fieldInsets = new Insets(1, 0, 1, 5);
        setLayout(new GridBagLayout());
        // One group for both radios keeps exactly one of them selected from the start, which
        // validatePage relies on.
        ButtonGroup buttongroup = new ButtonGroup();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        // A full-width hint row comes first, with an 18-pixel gap below it.
        gridBagConstraints.insets = new Insets(5, 5, 18, 5);
        JLabel jlabel = new JLabel(bundle.getString("fields_are_optional"));
        jlabel.setForeground(WizardPage.OPTIONAL_COLOR);
        add(jlabel, gridBagConstraints);
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.insets = new Insets(5, 5, 1, 0);
        tableRadio.setActionCommand("table");
        tableRadio.addActionListener(this);
        add(tableRadio, gridBagConstraints);
        buttongroup.add(tableRadio);
        add(Box.createHorizontalStrut(10));
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.insets = new Insets(5, 0, 1, 5);
        tableField.setPreferredSize(dimension);
        add(tableField, gridBagConstraints);
        // Example: flags 0 skips this block, while flags 1 (SHOW_OWNER_NAME) adds the owner row
        // under the table row.
        if((flags & SHOW_OWNER_NAME) == SHOW_OWNER_NAME)
        {
            gridBagConstraints.gridwidth = 1;
            gridBagConstraints.insets = labelInsets;
            ownerLabel.setForeground(WizardPage.OPTIONAL_COLOR);
            add(ownerLabel, gridBagConstraints);
            add(Box.createHorizontalStrut(10));
            gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
            gridBagConstraints.insets = fieldInsets;
            ownerField.setPreferredSize(dimension);
            add(ownerField, gridBagConstraints);
        }
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.insets = labelInsets;
        // The rigid area fills the label column of this row, so the quoting checkbox lines up with
        // the fields after the strut.
        add(Box.createRigidArea(new Dimension(10, 10)), gridBagConstraints);
        add(Box.createHorizontalStrut(10));
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.insets = fieldInsets;
        add(useQuotesCheck, gridBagConstraints);
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.insets = labelInsets;
        queryRadio.setActionCommand("query");
        queryRadio.addActionListener(this);
        add(queryRadio, gridBagConstraints);
        buttongroup.add(queryRadio);
        add(Box.createHorizontalStrut(10));
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.insets = fieldInsets;
        // The area starts in the table-mode state that actionPerformed would set: read-only, with
        // the panel background.
        queryArea.setEditable(false);
        queryArea.setBackground(panelBackground);
        queryArea.setLineWrap(true);
        queryScroll.setViewportView(queryArea);
        // The area is sized through its scroll pane, at 200 by 54 pixels, and wraps long lines.
        queryScroll.setPreferredSize(new Dimension(200, 54));
        add(queryScroll, gridBagConstraints);
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.insets = labelInsets;
        // In table mode the ID column is optional and drawn in the optional color; actionPerformed
        // switches it to the normal color in query mode.
        idColumnLabel.setForeground(WizardPage.OPTIONAL_COLOR);
        add(idColumnLabel, gridBagConstraints);
        add(Box.createHorizontalStrut(10));
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.insets = fieldInsets;
        idColumnField.setPreferredSize(dimension);
        add(idColumnField, gridBagConstraints);
        tableField.setName("table");
        ownerField.setName("owner");
        useQuotesCheck.setName("quotes");
        queryRadio.setName("query");
        queryArea.setName("querytext");
        idColumnField.setName("idcol");
    }

    public void actionPerformed(ActionEvent actionevent)
    {
        // The event is not inspected: both radios arrive here and the mode is read from
        // tableRadio, so every control is set for the current mode in one pass.
        boolean tableSelected = tableRadio.isSelected();
        tableField.setEditable(tableSelected);
        ownerLabel.setEnabled(tableSelected);
        ownerField.setEditable(tableSelected);
        useQuotesCheck.setEnabled(tableSelected);
        queryArea.setEditable(!tableSelected);
        queryArea.setBackground(tableSelected ? panelBackground : queryAreaBackground);
        idColumnLabel.setForeground(tableSelected ? WizardPage.OPTIONAL_COLOR : labelForeground);
    }

    public boolean validatePage(AddLayerWizard addlayerwizard)
    {
        String errorMessage = null;
        String errorTitle = null;
        String table = tableField.getText();
        String owner = ownerField.getText();
        boolean useQuotes = useQuotesCheck.isSelected();
        String query = queryArea.getText();
        String idColumn = idColumnField.getText();
        if(tableRadio.isSelected())
        {
            if(table.length() == 0)
            {
                errorTitle = tableTitle;
                errorMessage = tableMessage;
            } else
            {
                // Clearing query marks table mode for the ID-column check and for the helper, and
                // the wizard is told that no layer name is required.
                query = null;
                addlayerwizard.setLayerNameRequired(false);
            }
        } else
        if(queryRadio.isSelected())
            if(query.length() == 0)
            {
                errorTitle = queryTitle;
                errorMessage = queryMessage;
            } else
            {
                // Clearing table marks query mode, and in this mode the wizard requires a layer
                // name.
                table = null;
                addlayerwizard.setLayerNameRequired(true);
            }
        // An empty owner becomes null, including when the owner row was never added.
        if(owner.length() == 0)
            owner = null;
        // The ID column is required only in query mode (non-null query). Its error is reported
        // only when no earlier error is set, so a missing query is reported first.
        if(idColumnField.isVisible() && idColumn.length() == 0)
        {
            // An empty ID column becomes null in both modes, so a valid table-mode page passes a
            // null ID column on.
            idColumn = null;
            if(query != null && errorMessage == null)
            {
                errorTitle = idColumnTitle;
                errorMessage = idColumnMessage;
            }
        }
        if(errorMessage == null)
        {
            // After a valid pass exactly one of table and query is non-null: table mode gives a
            // table name and a null query, and query mode the reverse.
            addlayerwizard.setPartialTableDescHelper(new PartialTableDescHelper(table, owner, useQuotes, query, idColumn));
            return true;
        } else
        {
            JOptionPane.showMessageDialog(this, errorMessage, errorTitle, JOptionPane.WARNING_MESSAGE);
            return false;
        }
    }

    /**
     * Static initializers run in textual order, so this block runs after bundle is loaded above;
     * moved above that declaration, it would find bundle null. Example: tableTitle is the No
     * string, a space and the Table string.
     */
    static 
    {
        tableTitle = (new StringBuffer()).append(bundle.getString("No")).append(" ").append(bundle.getString("Table")).toString();
        tableMessage = (new StringBuffer()).append(bundle.getString("Please_specify_a")).append(" ").append(bundle.getString("single_quote")).append(bundle.getString("Table")).append(bundle.getString("single_quote")).append(bundle.getString("period")).toString();
        queryTitle = (new StringBuffer()).append(bundle.getString("No")).append(" ").append(bundle.getString("SQL_Query")).toString();
        queryMessage = (new StringBuffer()).append(bundle.getString("Please_specify_a")).append(" ").append(bundle.getString("single_quote")).append(bundle.getString("SQL_Query")).append(bundle.getString("single_quote")).append(bundle.getString("period")).toString();
        idColumnTitle = (new StringBuffer()).append(bundle.getString("No")).append(" ").append(bundle.getString("ID_Column")).toString();
        idColumnMessage = (new StringBuffer()).append(bundle.getString("Please_specify_an")).append(" ").append(bundle.getString("single_quote")).append(bundle.getString("ID_Column")).append(bundle.getString("single_quote")).append(bundle.getString("period")).toString();
    }
}
