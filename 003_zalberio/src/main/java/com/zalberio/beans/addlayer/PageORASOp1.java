/*
 * Builds a wizard page that collects connection settings (host, port, instance, user, password,
 * driver type and a prefetch row count) as labelled rows in a GridBagLayout. The constructor lays
 * out the rows and fills the driver-type combo box. validatePage reads the controls and stops at
 * the first empty required text field, showing a warning for it. When all five required fields are
 * filled, it maps the combo box index to a DriverType and passes a new OraSoDataProviderHelper to
 * the wizard. All dialog titles and texts come from one resource bundle and are assembled once,
 * when the class loads.
 */
package com.zalberio.beans.addlayer;

import com.zalberio.beans.util.NumericDocument;
import com.zalberio.dp.jdbc.DriverType;
import com.zalberio.dp.jdbc.oraso.OraSoDataProviderHelper;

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

public class PageORASOp1
    extends AddLayerPage
{
    /**
     * Loaded once for the class. ResourceBundle.getBundle and getString throw
     * MissingResourceException for a missing bundle or key, so any absent entry used by the static
     * fields below makes class initialisation fail.
     */
    private final static ResourceBundle bundle =
        ResourceBundle.getBundle("com.zalberio.beans.addlayer.AddLayerWizardStrings");
    /**
     * Each required field has a title/text pair: the title is the "No" entry, a space, then the
     * field's entry; the text is a "Please_specify" entry, a space, then the field's entry wrapped
     * in "single_quote" entries and followed by the "period" entry.
     */
    static final String noHostMessage =
        bundle.getString("No") +
            " " +
            bundle.getString("oracle8i_host");

    /**
     * Host and port use the "Please_specify_an" entry, while instance, user and password use
     * "Please_specify_a", so the article is chosen per field.
     */
    static final String specifyHostMessage =
        bundle.getString("Please_specify_an") +
            " " +
            bundle.getString("single_quote") +
            bundle.getString("oracle8i_host") +
            bundle.getString("single_quote") +
            bundle.getString("period");

    static final String noPortMessage =
        bundle.getString("No") +
            " " +
            bundle.getString("oracle8i_port");

    static final String specifyPortMessage =
        bundle.getString("Please_specify_an") +
            " " +
            bundle.getString("single_quote") +
            bundle.getString("oracle8i_port") +
            bundle.getString("single_quote") +
            bundle.getString("period");

    static final String noInstanceMessage =
        bundle.getString("No") +
            " " +
            bundle.getString("database_instance");

    static final String specifyInstanceMessage =
        bundle.getString("Please_specify_a") +
            " " +
            bundle.getString("single_quote") +
            bundle.getString("database_instance") +
            bundle.getString("single_quote") +
            bundle.getString("period");

    static final String noUserMessage =
        bundle.getString("No") +
            " " +
            bundle.getString("user_name");

    static final String specifyUserMessage =
        bundle.getString("Please_specify_a") +
            " " +
            bundle.getString("single_quote") +
            bundle.getString("user_name") +
            bundle.getString("single_quote") +
            bundle.getString("period");

    static final String noPasswordMessage =
        bundle.getString("No") +
            " " +
            bundle.getString("password");

    static final String specifyPasswordMessage =
        bundle.getString("Please_specify_a") +
            " " +
            bundle.getString("single_quote") +
            bundle.getString("password") +
            bundle.getString("single_quote") +
            bundle.getString("period");


    /**
     * Order matters: validatePage switches on the selected index, so index 0 maps to a null driver
     * type and indexes 1 to 4 map to thin, thick, thickbequeth and kernel in this order. Inserting
     * or reordering entries requires the same change to that switch.
     */
    private static final String[] driverTypeNames = {
        bundle.getString("use_default"),
        bundle.getString("thin"),
        bundle.getString("thick"),
        bundle.getString("thickbequeth"),
        bundle.getString("kernel")
    };
    /**
     * Each label's text is the field's bundle entry followed by the "colon" entry.
     */
    JLabel  hostLabel       = new JLabel(bundle.getString("oracle8i_host") + bundle.getString("colon"));
    JTextField hostField       = new JTextField(10);
    JLabel  portLabel       = new JLabel(bundle.getString("oracle8i_port") + bundle.getString("colon"));
    JTextField portField       = new JTextField(5);
    JLabel  instanceLabel   =
        new JLabel(bundle.getString("database_instance") + bundle.getString("colon"));
    JTextField instanceField   = new JTextField(10);
    JLabel  userLabel       = new JLabel(bundle.getString("user_name") + bundle.getString("colon"));
    JTextField userField       = new JTextField(10);
    JLabel  passwordLabel   = new JLabel(bundle.getString("password") + bundle.getString("colon"));
    JPasswordField passwordField   = new JPasswordField(10);
    JLabel  driverTypeLabel =
        new JLabel(bundle.getString("driver_type") + bundle.getString("colon"));
    /**
     * Created in the constructor, before layout, rather than here, and filled from driverTypeNames
     * there.
     */
    JComboBox driverTypeBox;
    JLabel  prefetchLabel   =
        new JLabel(bundle.getString("rows_to_prefetch"));

    /**
     * Starts with the text "30", set in the constructor. validatePage falls back to 0 if it cannot
     * parse the text.
     */
    JTextField rowsField = new JTextField(5);

    public PageORASOp1()
    {
        driverTypeBox = new JComboBox();

        // One constraints object is reused for every row. Each row sets gridwidth 1 for the label,
        // then REMAINDER for the control, so the control ends the row and the next label starts a
        // new one.
        GridBagConstraints gbc = new GridBagConstraints();

        // A shared preferred size with height 24 is applied to every text field and the combo box,
        // so all rows are the same height.
        Dimension d = new Dimension(0, 24);
        // Label insets pad the left edge and field insets pad the right edge. Together with the
        // strut between them, they keep rows off the panel borders.
        Insets labelInsets = new Insets(1, 5, 1, 0);
        Insets fieldInsets = new Insets(1, 0, 1, 5);

        setLayout(new GridBagLayout());

        gbc.anchor     = gbc.WEST;
        gbc.gridwidth  = 1;
        gbc.insets = new Insets(5, 5, 1, 0);
        add(hostLabel, gbc);
        // Added without constraints, so the layout gives this 10-pixel strut default constraints.
        // It takes a cell between label and control, which makes each row three cells: label,
        // strut, control.
        add(Box.createHorizontalStrut(10));
        gbc.gridwidth  = gbc.REMAINDER;
        gbc.insets = new Insets(5, 0, 1, 5);
        hostField.setPreferredSize(d);

        add(hostField, gbc);

        gbc.gridwidth  = 1;
        gbc.insets = labelInsets;
        add(portLabel, gbc);
        add(Box.createHorizontalStrut(10));
        gbc.gridwidth  = gbc.REMAINDER;
        gbc.insets = fieldInsets;
        portField.setDocument(new NumericDocument());
        portField.setPreferredSize(d);

        add(portField, gbc);

        gbc.gridwidth  = 1;
        gbc.insets = labelInsets;
        add(instanceLabel, gbc);
        add(Box.createHorizontalStrut(10));
        gbc.gridwidth  = gbc.REMAINDER;
        gbc.insets = fieldInsets;
        instanceField.setPreferredSize(d);
        add(instanceField, gbc);

        gbc.gridwidth  = 1;
        gbc.insets = labelInsets;
        add(userLabel, gbc);
        add(Box.createHorizontalStrut(10));
        gbc.gridwidth  = gbc.REMAINDER;
        gbc.insets = fieldInsets;
        userField.setPreferredSize(d);
        add(userField, gbc);

        gbc.gridwidth  = 1;
        gbc.insets = labelInsets;
        add(passwordLabel, gbc);
        add(Box.createHorizontalStrut(10));
        gbc.gridwidth  = gbc.REMAINDER;
        gbc.insets = fieldInsets;
        passwordField.setPreferredSize(d);
        add(passwordField, gbc);

        gbc.gridwidth  = 1;
        gbc.insets = labelInsets;
        add(driverTypeLabel, gbc);
        add(Box.createHorizontalStrut(10));
        gbc.gridwidth  = gbc.REMAINDER;
        gbc.insets = fieldInsets;
        driverTypeBox.setPreferredSize(d);

        // Items are added in array order, so combo index i is driverTypeNames[i], which is what
        // the switch in validatePage relies on.
        for (int i = 0; i < driverTypeNames.length; ++i) {

            driverTypeBox.addItem(driverTypeNames[i]);
        }
        add(driverTypeBox, gbc);


        gbc.gridwidth  = 1;
        gbc.insets = labelInsets;
        add(prefetchLabel, gbc);
        add(Box.createHorizontalStrut(10));
        gbc.gridwidth  = gbc.REMAINDER;
        gbc.insets = fieldInsets;
        rowsField.setDocument(new NumericDocument());
        rowsField.setPreferredSize(d);
        rowsField.setText("30");
        add(rowsField, gbc);

        // Component names differ from the label text. Anything that finds these controls by name
        // depends on these exact strings.
        hostField.setName("host");
        portField.setName("port");
        instanceField.setName("sid");
        userField.setName("user");
        passwordField.setName("pwd");
        driverTypeBox.setName("drivertype");
        rowsField.setName("rows");
    }

    /**
     * Returns true and installs a new data provider helper only when host, port, instance, user
     * and password are all non-empty. Otherwise it shows one warning dialog and returns false
     * without touching the wizard.
     */
    public boolean validatePage(AddLayerWizard wizard)
    {
        String messageText = null;
        String messageTitle = null;

        String host = hostField.getText();
        String portStr = portField.getText();
        String instance = instanceField.getText();
        String user = userField.getText();
        // getPassword returns a char array; it is copied into a String so that it can be
        // length-checked and passed to the helper.
        String password = new String(passwordField.getPassword());
        // An else-if chain, so only the first empty field in form order is reported. For example,
        // with host and user both empty, only the host message appears. Whitespace counts as
        // content, because only length() is checked.
        if (host.length() == 0) {

            messageTitle = noHostMessage;
            messageText = specifyHostMessage;
        }
        else if (portStr.length() == 0) {

            messageTitle = noPortMessage;
            messageText = specifyPortMessage;
        }
        else if (instance.length() == 0) {

            messageTitle = noInstanceMessage;
            messageText = specifyInstanceMessage;
        }
        else if (user.length() == 0) {

            messageTitle = noUserMessage;
            messageText = specifyUserMessage;
        }
        else if (password.length() == 0) {

            messageTitle = noPasswordMessage;
            messageText = specifyPasswordMessage;
        }

        // Resolved whether or not validation passed. If nothing is selected, getSelectedIndex
        // returns -1, no case matches and the type stays null, the same as "use default" at index
        // 0.
        DriverType driverType = null;
        switch (driverTypeBox.getSelectedIndex()) {

            case 0:
                driverType = null;
                break;
            case 1:
                driverType = DriverType.thin;
                break;
            case 2:
                driverType = DriverType.thick;
                break;
            case 3:
                driverType = DriverType.thickbequeth;
                break;
            case 4:
                driverType = DriverType.kernel;
                break;
        }

        // the prefetch count is parsed but not passed on
        int rows;
        // Empty or non-numeric text makes parseInt throw NumberFormatException, which is caught
        // here and gives 0.
        try {

            rows = Integer.parseInt(rowsField.getText());
        }
        catch (NumberFormatException nfe) {
            rows = 0;
        }

        // messageText stays null only when no check in the chain matched.
        if (messageText == null) {

              // The port text is converted to an int only on this path, after it has been checked
              // to be non-empty.
              wizard.setDataProviderHelper(new OraSoDataProviderHelper(host,
                 Integer.parseInt(portStr),
                 instance,
                 user,
                 password,
                 driverType));
            return true;
        }
        else {

            // The dialog is parented to this page. The short "No ..." string is its title and the
            // "Please specify ..." sentence is its body.
            JOptionPane.showMessageDialog(this,
                messageText,
                messageTitle,
                JOptionPane.WARNING_MESSAGE);

            return false;
        }
    }

}
