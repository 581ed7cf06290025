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

/**
 * Lets the user choose a table (optionally with an owner) or an SQL query, and stores the choice
 * as a PartialTableDescHelper.
 */
public class PageJDBCp2 extends AddLayerPage
    implements ActionListener
{

    private static final ResourceBundle bundle =
        ResourceBundle.getBundle("com.zalberio.beans.addlayer.AddLayerWizardStrings");
    static final String tableTitle;
    static final String tableMessage;
    static final String queryTitle;
    static final String queryMessage;
    static final String idColumnTitle;
    static final String idColumnMessage;
    /**
     * A flag bit tested by the constructor; when it is set, the owner-name row is added to the
     * panel.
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
    private final Color labelForeground;
    private final Color queryAreaBackground;
    private final Color panelBackground;

    public PageJDBCp2(int i)
    {
        tableRadio = new JRadioButton((new StringBuffer()).append(bundle.getString("Table")).append(bundle.getString("colon")).toString(), true);
        tableField = new JTextField(10);
        // The five leading spaces indent the label under the Table radio button.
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
        // Default colours are captured before anything is recoloured, so actionPerformed can
        // restore them when switching modes.
        labelForeground = idColumnLabel.getForeground();
        queryAreaBackground = queryArea.getBackground();
        panelBackground = getBackground();
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        Dimension dimension = new Dimension(0, 24);
        // 0 is GridBagConstraints.REMAINDER; every use ends the current row.
        int j = 0;
        Insets insets = new Insets(1, 5, 1, 0);
        Insets insets1 = new Insets(1, 0, 1, 5);
        setLayout(new GridBagLayout());
        ButtonGroup buttongroup = new ButtonGroup();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.gridwidth = j;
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
        gridBagConstraints.gridwidth = j;
        gridBagConstraints.insets = new Insets(5, 0, 1, 5);
        tableField.setPreferredSize(dimension);
        add(tableField, gridBagConstraints);
        // Without this bit, ownerField never appears on the panel, but validatePage still reads
        // its empty text, which becomes a null owner.
        if((i & 1) == 1)
        {
            gridBagConstraints.gridwidth = 1;
            gridBagConstraints.insets = insets;
            ownerLabel.setForeground(WizardPage.OPTIONAL_COLOR);
            add(ownerLabel, gridBagConstraints);
            add(Box.createHorizontalStrut(10));
            gridBagConstraints.gridwidth = j;
            gridBagConstraints.insets = insets1;
            ownerField.setPreferredSize(dimension);
            add(ownerField, gridBagConstraints);
        }
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.insets = insets;
        // The rigid area fills the label column so the Use Quotes check box lines up with the
        // fields above it.
        add(Box.createRigidArea(new Dimension(10, 10)), gridBagConstraints);
        add(Box.createHorizontalStrut(10));
        gridBagConstraints.gridwidth = j;
        gridBagConstraints.insets = insets1;
        add(useQuotesCheck, gridBagConstraints);
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.insets = insets;
        queryRadio.setActionCommand("query");
        queryRadio.addActionListener(this);
        add(queryRadio, gridBagConstraints);
        buttongroup.add(queryRadio);
        add(Box.createHorizontalStrut(10));
        gridBagConstraints.gridwidth = j;
        gridBagConstraints.insets = insets1;
        // The query area starts read-only with the panel background, matching the Table radio
        // button being selected at construction.
        queryArea.setEditable(false);
        queryArea.setBackground(panelBackground);
        queryArea.setLineWrap(true);
        queryScroll.setViewportView(queryArea);
        queryScroll.setPreferredSize(new Dimension(200, 54));
        add(queryScroll, gridBagConstraints);
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.insets = insets;
        idColumnLabel.setForeground(WizardPage.OPTIONAL_COLOR);
        add(idColumnLabel, gridBagConstraints);
        add(Box.createHorizontalStrut(10));
        gridBagConstraints.gridwidth = j;
        gridBagConstraints.insets = insets1;
        idColumnField.setPreferredSize(dimension);
        add(idColumnField, gridBagConstraints);
        tableField.setName("table");
        ownerField.setName("owner");
        useQuotesCheck.setName("quotes");
        queryRadio.setName("query");
        queryArea.setName("querytext");
        idColumnField.setName("idcol");
    }

    /**
     * Both radio buttons share this handler. The state is derived from tableRadio.isSelected(),
     * not from the action command.
     */
    public void actionPerformed(ActionEvent actionevent)
    {
        boolean flag = tableRadio.isSelected();
        tableField.setEditable(flag);
        ownerLabel.setEnabled(flag);
        ownerField.setEditable(flag);
        useQuotesCheck.setEnabled(flag);
        queryArea.setEditable(!flag);
        queryArea.setBackground(flag ? panelBackground : queryAreaBackground);
        // The ID column label uses the optional colour in table mode and the normal colour in
        // query mode, where validatePage requires the field.
        idColumnLabel.setForeground(flag ? WizardPage.OPTIONAL_COLOR : labelForeground);
    }

    public boolean validatePage(AddLayerWizard addlayerwizard)
    {
        String s = null;
        String s1 = null;
        String s2 = tableField.getText();
        String s3 = ownerField.getText();
        boolean flag = useQuotesCheck.isSelected();
        String s4 = queryArea.getText();
        String s5 = idColumnField.getText();
        if(tableRadio.isSelected())
        {
            if(s2.length() == 0)
            {
                s1 = tableTitle;
                s = tableMessage;
            } else
            {
                // Clearing the query marks table mode, and clearing the table in the query branch
                // marks query mode, so the helper receives only one of the two.
                s4 = null;
                // A layer name is required only for a query, since a table already has a name.
                addlayerwizard.setLayerNameRequired(false);
            }
        } else
        if(queryRadio.isSelected())
            if(s4.length() == 0)
            {
                s1 = queryTitle;
                s = queryMessage;
            } else
            {
                s2 = null;
                addlayerwizard.setLayerNameRequired(true);
            }
        // An empty owner is passed on as null.
        if(s3.length() == 0)
            s3 = null;
        // The ID column is required only in query mode (non-null s4). Its error is reported only
        // when no earlier error is set, so a missing query is reported first.
        if(idColumnField.isVisible() && s5.length() == 0)
        {
            s5 = null;
            if(s4 != null && s == null)
            {
                s1 = idColumnTitle;
                s = idColumnMessage;
            }
        }
        if(s == null)
        {
            addlayerwizard.setPartialTableDescHelper(new PartialTableDescHelper(s2, s3, flag, s4, s5));
            return true;
        } else
        {
            // 2 is JOptionPane.WARNING_MESSAGE, the same dialog type the other pages use.
            JOptionPane.showMessageDialog(this, s, s1, 2);
            return false;
        }
    }

    /**
     * This block runs after bundle is initialised, because bundle is declared above it; reordering
     * them would make bundle null here.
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
