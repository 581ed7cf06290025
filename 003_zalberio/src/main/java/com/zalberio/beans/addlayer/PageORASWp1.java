/*
 * Builds a wizard page with seven labelled rows: data source, database instance, database user and
 * password, then host, host user and host password, laid out as three-cell GridBagLayout rows.
 * validatePage checks the fields in form order and reports only the first empty one in a warning
 * dialog. When all seven fields are filled, it passes a new OraSpwDataProviderHelper to the wizard
 * and returns true. Titles and messages are assembled from one resource bundle when the class
 * loads.
 */
package com.zalberio.beans.addlayer;

import com.zalberio.dp.jdbc.orasw.OraSpwDataProviderHelper;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class PageORASWp1
    extends AddLayerPage
{
    /**
     * Loaded once for the class. A missing bundle or key makes getBundle or getString throw
     * MissingResourceException, which fails class initialisation.
     */
    final private static ResourceBundle bundle =
        ResourceBundle.getBundle("com.zalberio.beans.addlayer.AddLayerWizardStrings");

    /**
     * Each field has a pair of strings: a title, which is "No", a space and the field's entry; and
     * a text, which is a "Please_specify" entry, a space, then the entry wrapped in "single_quote"
     * entries and followed by "period".
     */
    static final String noDataSourceMessage =
        bundle.getString("No") +
            " " +
            bundle.getString("data_source");

    /**
     * Data source and the host entry use "Please_specify_an"; the other five use
     * "Please_specify_a".
     */
    static final String specifyDataSourceMessage =
        bundle.getString("Please_specify_an") +
            " " +
            bundle.getString("single_quote") +
            bundle.getString("data_source") +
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

    /**
     * The database login uses the "database_user_name" and "database_password" entries, while the
     * host login uses "host_user_name" and "host_password", so the two sets of messages stay
     * distinct.
     */
    static final String noUserMessage =
        bundle.getString("No") +
            " " +
            bundle.getString("database_user_name");

    static final String specifyUserMessage =
        bundle.getString("Please_specify_a") +
            " " +
            bundle.getString("single_quote") +
            bundle.getString("database_user_name") +
            bundle.getString("single_quote") +
            bundle.getString("period");

    static final String noPasswordMessage =
        bundle.getString("No") +
            " " +
            bundle.getString("database_password");

    static final String specifyPasswordMessage =
        bundle.getString("Please_specify_a") +
            " " +
            bundle.getString("single_quote") +
            bundle.getString("database_password") +
            bundle.getString("single_quote") +
            bundle.getString("period");

    static final String noOracleHostMessage =
        bundle.getString("No") +
            " " +
            bundle.getString("oracle_host");

    static final String specifyOracleHostMessage =
        bundle.getString("Please_specify_an") +
            " " +
            bundle.getString("single_quote") +
            bundle.getString("oracle_host") +
            bundle.getString("single_quote") +
            bundle.getString("period");

    static final String noHostUserMessage =
        bundle.getString("No") +
            " " +
            bundle.getString("host_user_name");

    static final String specifyHostUserMessage =
        bundle.getString("Please_specify_a") +
            " " +
            bundle.getString("single_quote") +
            bundle.getString("host_user_name") +
            bundle.getString("single_quote") +
            bundle.getString("period");

    static final String noHostPasswordMessage =
        bundle.getString("No") +
            " " +
            bundle.getString("host_password");

    static final String specifyHostPasswordMessage =
        bundle.getString("Please_specify_a") +
            " " +
            bundle.getString("single_quote") +
            bundle.getString("host_password") +
            bundle.getString("single_quote") +
            bundle.getString("period");


    /**
     * Each label is the field's bundle entry followed by the "colon" entry.
     */
    JLabel dataSourceLabel = new JLabel(bundle.getString("data_source") + bundle.getString("colon"));
    JTextField dataSourceField = new JTextField(10);
    JLabel instanceLabel = new JLabel(bundle.getString("database_instance") + bundle.getString("colon"));
    JTextField instanceField = new JTextField(10);
    JLabel userLabel = new JLabel(bundle.getString("database_user_name") + bundle.getString("colon"));
    JTextField userField = new JTextField(10);
    JLabel passwordLabel = new JLabel(bundle.getString("database_password") + bundle.getString("colon"));
    JPasswordField passwordField   = new JPasswordField(10);
    /**
     * This line declares both the host label and the host text field.
     */
    JLabel oracleHostLabel =
        new JLabel(bundle.getString("oracle_host") + bundle.getString("colon"));  JTextField oracleHostField = new JTextField(10);
    JLabel hostUserLabel =
        new JLabel(bundle.getString("host_user_name") + bundle.getString("colon"));
    JTextField hostUserField = new JTextField(10);
    JLabel hostPasswordLabel =
        new JLabel(bundle.getString("host_password") + bundle.getString("colon"));
    JPasswordField hostPasswordField = new JPasswordField(10);

    public PageORASWp1()
    {
        // One constraints object is reused. gridwidth 1 is set for the label and REMAINDER for the
        // field, so each field ends its row.
        GridBagConstraints gbc = new GridBagConstraints();

        // Every field gets a preferred height of 24, so all rows match in height.
        Dimension d = new Dimension(0, 24);
        // Left padding goes on labels and right padding on fields, keeping rows off both panel
        // borders.
        Insets labelInsets = new Insets(1, 5, 1, 0);
        Insets fieldInsets = new Insets(1, 0, 1, 5);

        setLayout(new GridBagLayout());

        gbc.anchor     = gbc.WEST;
        gbc.gridwidth  = 1;
        gbc.insets = new Insets(5, 5, 1, 0);
        add(dataSourceLabel, gbc);
        // This strut is added with default constraints, so it takes a cell between label and field
        // and separates them by 10 pixels.
        add(Box.createHorizontalStrut(10));
        gbc.gridwidth  = gbc.REMAINDER;
        gbc.insets = new Insets(5, 0, 1, 5);
        dataSourceField.setPreferredSize(d);
        add(dataSourceField, gbc);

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
        add(oracleHostLabel, gbc);
        add(Box.createHorizontalStrut(10));
        gbc.gridwidth  = gbc.REMAINDER;
        gbc.insets = fieldInsets;
        oracleHostField.setPreferredSize(d);
        add(oracleHostField, gbc);

        gbc.gridwidth  = 1;
        gbc.insets = labelInsets;
        add(hostUserLabel, gbc);
        add(Box.createHorizontalStrut(10));
        gbc.gridwidth  = gbc.REMAINDER;
        gbc.insets = fieldInsets;
        hostUserField.setPreferredSize(d);
        add(hostUserField, gbc);

        gbc.gridwidth  = 1;
        gbc.insets = labelInsets;
        add(hostPasswordLabel, gbc);
        add(Box.createHorizontalStrut(10));
        gbc.gridwidth  = gbc.REMAINDER;
        gbc.insets = fieldInsets;
        hostPasswordField.setPreferredSize(d);
        add(hostPasswordField, gbc);

        // These component names differ from the visible labels. Anything that looks up controls by
        // name depends on these exact strings.
        dataSourceField.setName("dsn");
        instanceField.setName("sid");
        userField.setName("dbuser");
        passwordField.setName("dbpwd");
        oracleHostField.setName("host");
        hostUserField.setName("hostuser");
        hostPasswordField.setName("hostpwd");
    }

    /**
     * Installs a new data provider helper and returns true only when all seven fields are
     * non-empty. Otherwise it shows one warning and returns false, leaving the wizard unchanged.
     */
    public boolean validatePage(AddLayerWizard wizard)
    {
        String messageText = null;
        String messageTitle = null;

        String dataSource = dataSourceField.getText();
        String instance = instanceField.getText();
        String user = userField.getText();
        // Both password fields return char arrays, which are copied into Strings for the length
        // checks and the helper.
        String password = new String(passwordField.getPassword());
        String oracleHost = oracleHostField.getText();
        String hostUser = hostUserField.getText();
        String hostPassword = new String(hostPasswordField.getPassword());

        // Checked in form order and stops at the first empty field. For example, with the instance
        // and the host password both empty, only the instance message appears. Whitespace-only
        // text passes, since only length() is tested.
        if (dataSource.length() == 0) {

            messageTitle = noDataSourceMessage;
            messageText = specifyDataSourceMessage;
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
        else if (oracleHost.length() == 0) {

            messageTitle = noOracleHostMessage;
            messageText = specifyOracleHostMessage;
        }
        else if (hostUser.length() == 0) {

            messageTitle = noHostUserMessage;
            messageText = specifyHostUserMessage;
        }
        else if (hostPassword.length() == 0) {

            messageTitle = noHostPasswordMessage;
            messageText = specifyHostPasswordMessage;
        }

        // messageText is still null only when every check passed.
        if (messageText == null) {

            // The argument order differs from the form order: the instance is passed last, after
            // the host password, and the user comes before the password. Keep this order when
            // changing the call.
            wizard.setDataProviderHelper(new OraSpwDataProviderHelper(dataSource,
                user,
                password,
                oracleHost,
                hostUser,
                hostPassword,
                instance));

            return true;
        }
        else {

            // The dialog is parented to this page, with the short "No ..." string as its title and
            // the "Please specify ..." sentence as its body.
            JOptionPane.showMessageDialog(this,
                messageText,
                messageTitle,
                JOptionPane.WARNING_MESSAGE);

            return false;
        }
    }
}
