/*
 * Collects the settings for an IUS connection in a grid of label and field rows and, when they
 * validate, stores a new IusSpwDataProviderHelper in the wizard. The constructor lays out seven
 * rows, each a label, a 10-pixel strut and a field or combo, and fills the driver-type combo from
 * driverTypeNames. validatePage reads every field and reports only the first empty one, through a
 * warning dialog, returning false. Otherwise it maps the combo index to a DriverType, parses the
 * port and hands all the values to the wizard.
 */
package com.zalberio.beans.addlayer;

import com.zalberio.beans.util.IntegerDocument;
import com.zalberio.dp.jdbc.DriverType;
import com.zalberio.dp.jdbc.iussw.IusSpwDataProviderHelper;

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

/**
 * A panel for input to create an IusSpwDataProviderHelper instance for
 * an IUS connection.
 */
public class PageIUSp1 extends AddLayerPage {

    /**
     * Every label, title and message on this page comes from this bundle; ResourceBundle.getString
     * throws MissingResourceException for an absent key, which would fail class initialization.
     */
    private final static ResourceBundle bundle =
            ResourceBundle.getBundle("com.zalberio.beans.addlayer.AddLayerWizardStrings");

    /**
     * Each title and message pair is built once at class load and shown by validatePage when the
     * matching field is empty: the title is the No string, a space and the field's label text, and
     * the message quotes the label and ends with the period entry.
     */
    static final String hostTitle =
            bundle.getString("No") + " " + bundle.getString("ius_host");

    static final String hostMessage =
            bundle.getString("Please_specify_a") + " " +
            bundle.getString("single_quote") +
            bundle.getString("ius_host") +
            bundle.getString("single_quote") +
            bundle.getString("period");

    static final String portTitle =
            bundle.getString("No") + " " + bundle.getString("ius_port");

    static final String portMessage =
            bundle.getString("Please_specify_a") + " " +
            bundle.getString("single_quote") +
            bundle.getString("ius_port") +
            bundle.getString("single_quote") +
            bundle.getString("period");

    static final String serverNameTitle =
            bundle.getString("No") + " " + bundle.getString("server_name");

    static final String serverNameMessage =
            bundle.getString("Please_specify_a") + " " +
            bundle.getString("single_quote") +
            bundle.getString("server_name") +
            bundle.getString("single_quote") +
            bundle.getString("period");

    static final String databaseNameTitle =
            bundle.getString("No") + " " + bundle.getString("database_name");

    static final String databaseNameMessage =
            bundle.getString("Please_specify_a") + " " +
            bundle.getString("single_quote") +
            bundle.getString("database_name") +
            bundle.getString("single_quote") +
            bundle.getString("period");

    static final String userNameTitle =
            bundle.getString("No") + " " + bundle.getString("user_name");

    static final String userNameMessage =
            bundle.getString("Please_specify_a") + " " +
            bundle.getString("single_quote") +
            bundle.getString("user_name") +
            bundle.getString("single_quote") +
            bundle.getString("period");

    static final String passwordTitle =
            bundle.getString("No") + " " + bundle.getString("password");

    static final String passwordMessage =
            bundle.getString("Please_specify_a") + " " +
            bundle.getString("single_quote") +
            bundle.getString("password") +
            bundle.getString("single_quote") +
            bundle.getString("period");

    /**
     * The order must match the switch in validatePage: index 0 means no driver type (null), and
     * thin, thick, thickbequeth and kernel sit at 1 to 4, so reordering or adding a name without
     * changing the switch maps the selection to the wrong DriverType.
     */
    private static final String[] driverTypeNames =
            {bundle.getString("use_default"), bundle.getString("thin"),
            bundle.getString("thick"),
            bundle.getString("thickbequeth"), bundle.getString("kernel")};

    /**
     * Each label reuses the bundle key of its field's error messages, followed by the colon entry,
     * so the label and the messages name the field alike.
     */
    JLabel hostLabel =
        new JLabel(bundle.getString("ius_host") +
                   bundle.getString("colon"));
    JTextField hostField = new JTextField(10);

    JLabel portLabel =
        new JLabel(bundle.getString("ius_port") +
                   bundle.getString("colon"));
    JTextField portField = new JTextField(5);

    JLabel serverNameLabel =
        new JLabel(bundle.getString("server_name") +
                   bundle.getString("colon"));
    JTextField serverNameField = new JTextField(10);

    JLabel databaseNameLabel =
        new JLabel(bundle.getString("database_name") +
                   bundle.getString("colon"));
    JTextField databaseNameField = new JTextField(10);

    JLabel userNameLabel =
        new JLabel(bundle.getString("user_name") +
                   bundle.getString("colon"));
    JTextField userNameField = new JTextField(10);

    JLabel passwordLabel =
        new JLabel(bundle.getString("password") +
                   bundle.getString("colon"));
    /**
     * The password is read as a char array in validatePage and only there turned into a String for
     * the helper.
     */
    JPasswordField passwordField = new JPasswordField(10);

    JLabel driverTypeLabel =
        new JLabel(bundle.getString("driver_type") +
                   bundle.getString("colon"));
    /**
     * Left empty here; the constructor adds driverTypeNames in array order, so item positions
     * equal the switch cases in validatePage.
     */
    JComboBox driverTypeCombo = new JComboBox();

    /**
     * Constructs a panel for input to create an IusSpwDataProviderHelper
     * instance for an IUS connection.
     */
    public PageIUSp1() {
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        Dimension prefHeightSize = new Dimension(0, 24);
        // A label gets a 5-pixel left margin and no right margin, and its field the reverse, so
        // each pair sits inside the panel edges with only the strut between them.
        Insets noRightInsets = new Insets(1, 5, 1, 0);
        Insets noLeftInsets = new Insets(1, 0, 1, 5);

        setLayout(new GridBagLayout());

        gridBagConstraints.anchor = GridBagConstraints.WEST;

        // ius host name
        gridBagConstraints.gridwidth = 1;
        // The first row uses a 5-pixel top inset instead of 1 to leave space above the form.
        gridBagConstraints.insets = new Insets(5, 5, 1, 0);
        add(hostLabel, gridBagConstraints);

        // The strut is added without constraints, so GridBagLayout gives it default constraints
        // and places it in the next cell of the row, between label and field.
        add(Box.createHorizontalStrut(10));

        // REMAINDER makes the field the last cell of its row, so the next label starts a new row;
        // every row below repeats this width-1-then-REMAINDER pattern.
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.insets = new Insets(5, 0, 1, 5);
        hostField.setPreferredSize(prefHeightSize);
        add(hostField, gridBagConstraints);

        // ius port
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.insets = noRightInsets;
        add(portLabel, gridBagConstraints);

        add(Box.createHorizontalStrut(10));

        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.insets = noLeftInsets;
        // The port text is later passed to Integer.parseInt; this document governs what text the
        // field can hold.
        portField.setDocument(new IntegerDocument());
        portField.setPreferredSize(prefHeightSize);
        add(portField, gridBagConstraints);

        // ius server name
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.insets = noRightInsets;
        add(serverNameLabel, gridBagConstraints);

        add(Box.createHorizontalStrut(10));

        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.insets = noLeftInsets;
        serverNameField.setPreferredSize(prefHeightSize);
        add(serverNameField, gridBagConstraints);

        // ius database name
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.insets = noRightInsets;
        add(databaseNameLabel, gridBagConstraints);

        add(Box.createHorizontalStrut(10));

        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.insets = noLeftInsets;
        databaseNameField.setPreferredSize(prefHeightSize);
        add(databaseNameField, gridBagConstraints);

        // ius user name
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.insets = noRightInsets;
        add(userNameLabel, gridBagConstraints);

        add(Box.createHorizontalStrut(10));

        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.insets = noLeftInsets;
        userNameField.setPreferredSize(prefHeightSize);
        add(userNameField, gridBagConstraints);

        // ius password
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.insets = noRightInsets;
        add(passwordLabel, gridBagConstraints);

        add(Box.createHorizontalStrut(10));

        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.insets = noLeftInsets;
        passwordField.setPreferredSize(prefHeightSize);
        add(passwordField, gridBagConstraints);

        // driver type
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.insets = noRightInsets;
        add(driverTypeLabel, gridBagConstraints);

        add(Box.createHorizontalStrut(10));

        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.insets = noLeftInsets;
        driverTypeCombo.setPreferredSize(prefHeightSize);

        // The combo selects the first item added, so a page left untouched yields index 0 and a
        // null driver type.
        for (int i = 0; i < driverTypeNames.length; i++)
            driverTypeCombo.addItem(driverTypeNames[i]);

        add(driverTypeCombo, gridBagConstraints);

        hostField.setName("host");
        portField.setName("port");
        serverNameField.setName("server");
        databaseNameField.setName("db");
        userNameField.setName("user");
        passwordField.setName("pwd");
        driverTypeCombo.setName("drivertype");
    }

    /**
     * Validates input and sets the dataProvider helper in wizard if input is valid.
     *
     * @param wizard The AddLayerWizard instance.
     * @return TRUE if input is valid, FALSE if not.
     */
    public boolean validatePage(AddLayerWizard wizard) {
        // errorMessage stays null while the input is valid; a non-null value at the end selects
        // the dialog branch.
        String errorMessage = null;
        String errorTitle = null;

        String ius_host = hostField.getText();
        String ius_port = portField.getText();
        String ius_servername = serverNameField.getText();
        String ius_databasename = databaseNameField.getText();
        String ius_username = userNameField.getText();
        String ius_password =
            new String(passwordField.getPassword());
        DriverType ius_drivertype = null;

        // Only the first empty field in the order host, port, server, database, user, password is
        // reported: with host and user both empty, the host message is shown. A field counts as
        // empty only at length 0, so a single space passes.
        if (ius_host.length() == 0) {
            errorTitle = hostTitle;
            errorMessage = hostMessage;
        } else if (ius_port.length() == 0) {
            errorTitle = portTitle;
            errorMessage = portMessage;
        } else if (ius_servername.length() == 0) {
            errorTitle = serverNameTitle;
            errorMessage = serverNameMessage;
        } else if (ius_databasename.length() == 0) {
            errorTitle = databaseNameTitle;
            errorMessage = databaseNameMessage;
        } else if (ius_username.length() == 0) {
            errorTitle = userNameTitle;
            errorMessage = userNameMessage;
        } else if (ius_password.length() == 0) {
            errorTitle = passwordTitle;
            errorMessage = passwordMessage;
        }

        // The driver type is chosen even after an error, but it is used only in the success
        // branch; getSelectedIndex returns -1 with no selection, which matches no case and leaves
        // the value null.
        switch (driverTypeCombo.getSelectedIndex()) {
            case 0: // default
                ius_drivertype = null;
                break;
            case 1: // thin
                ius_drivertype = DriverType.thin;
                break;
            case 2: // thick
                ius_drivertype = DriverType.thick;
                break;
            case 3: // thickbequeth
                ius_drivertype = DriverType.thickbequeth;
                break;
            case 4: // kernel
                ius_drivertype = DriverType.kernel;
                break;
        }

        // Integer.parseInt needs the port text to be a decimal int such as 1526; text it cannot
        // parse throws NumberFormatException out of this method before any helper is stored.
        if (errorMessage == null) {
            wizard.setDataProviderHelper(new IusSpwDataProviderHelper(ius_host,
                Integer.parseInt(ius_port), ius_servername,
                ius_databasename, ius_username, ius_password,
                ius_drivertype));
            return true;
        } else {
            JOptionPane.showMessageDialog(this, errorMessage, errorTitle,
                                          JOptionPane.WARNING_MESSAGE);
            return false;
        }
    }
}
