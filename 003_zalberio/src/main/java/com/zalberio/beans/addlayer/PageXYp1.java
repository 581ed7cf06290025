/*
 * Collects a JDBC driver class, connection URL, user name and password on a four-row form and,
 * once the page validates, gives the wizard a data provider helper built from them. validatePage
 * checks only the URL, then passes the values to createJoinDataProvider, which is protected, so a
 * subclass can override it to supply a different helper.
 */
package com.zalberio.beans.addlayer;

import com.zalberio.dp.jdbc.xy.XYDataProviderHelper;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Wizard page that collects the JDBC connection of a table with X and Y columns: driver class,
 * connection URL, user and password.
 */
public class PageXYp1 extends AddLayerPage {

    private static final ResourceBundle bundle =
        ResourceBundle.getBundle("com.zalberio.beans.addlayer.AddLayerWizardStrings");

    JTextField driverField = new JTextField(30);
    JTextField urlField = new JTextField(30);
    JTextField userField = new JTextField(15);
    JPasswordField passwordField = new JPasswordField(15);

    public PageXYp1() {
        setLayout(new GridBagLayout());
        driverField.setName("driver");
        urlField.setName("url");
        userField.setName("user");
        passwordField.setName("password");
        // The row indices 0 to 3 fix the top-to-bottom order of the fields.
        addRow(0, bundle.getString("driver_class"), driverField);
        addRow(1, bundle.getString("connection_url"), urlField);
        addRow(2, bundle.getString("user_name"), userField);
        addRow(3, bundle.getString("password"), passwordField);
    }

    /**
     * The label sits in column 0, aligned left. The field in column 1 has weightx 1.0 and
     * horizontal fill, so it takes all extra width when the page is resized.
     */
    private void addRow(int row, String label, JTextField field) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = row;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(5, 5, 5, 5);
        add(new JLabel(label + bundle.getString("colon")), c);
        c.gridx = 1;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        add(field, c);
    }

    /**
     * Only a blank URL stops the page. An empty driver, user or password still passes.
     */
    public boolean validatePage(AddLayerWizard wizard) {
        String url = urlField.getText().trim();
        if (url.length() == 0) {
            JOptionPane.showMessageDialog(this,
                bundle.getString("Please_specify_a") + " " + bundle.getString("single_quote")
                    + bundle.getString("connection_url") + bundle.getString("single_quote") + bundle.getString("period"),
                bundle.getString("No") + " " + bundle.getString("connection_url"),
                JOptionPane.WARNING_MESSAGE);
            // Returning false after the warning leaves the wizard's helper unchanged.
            return false;
        }
        // The driver and URL are trimmed but the user name is passed as typed. The password's char
        // array becomes a String here.
        createJoinDataProvider(wizard, driverField.getText().trim(), url,
            userField.getText(), new String(passwordField.getPassword()));
        return true;
    }

    /**
     * Hands the wizard the data provider helper for the connection; here the one of the XY table
     * itself.
     */
    protected void createJoinDataProvider(
        AddLayerWizard wizard,
        String driverType,
        String serverURL,
        String user,
        String password
    ) {
        // This replaces any data provider helper the wizard already held.
        wizard.setDataProviderHelper(new XYDataProviderHelper(driverType, serverURL, user, password));
    }
}
