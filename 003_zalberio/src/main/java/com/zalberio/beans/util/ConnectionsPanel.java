/*
 * Keeps an in-memory list of ConnectionInfo entries that mirrors the connections file.
 * refreshConnections fills it from the file, the button handlers change it through editConnection
 * and set modified, and saveConnections writes the whole list back. The modified and loadFailed
 * flags decide whether a save happens at all. The constructor does not read the file, so
 * refreshConnections must be called before the list shows anything. Only the buttons allowed by
 * the constructor get this panel as their listener.
 */
package com.zalberio.beans.util;

import com.zalberio.dp.util.ConnectionInfo;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/**
 * Lists the named database connections kept in the connections file of a directory and lets the
 * user add, edit and remove them. Changes are written by saveConnections.
 * <p>
 * File format: ConnectionN_Name, ConnectionN_Driver, ConnectionN_URL, ConnectionN_User and
 * ConnectionN_Password, numbered from 1 without gaps.
 */
public class ConnectionsPanel extends JPanel implements ActionListener {

    protected static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.zalberio.beans.util.BeansUtilStrings");

    public static final String CONNECTIONS_FILE_NAME = "miconnections.properties";

    protected Window owner;
    protected String rootDirectory;
    protected DefaultListModel connections = new DefaultListModel();
    protected JList connectionList = new JList(connections);
    protected JButton addButton = new JButton(BUNDLE.getString("add_button_caption"));
    protected JButton editButton = new JButton(BUNDLE.getString("edit_button_caption"));
    protected JButton removeButton = new JButton(BUNDLE.getString("remove_button_caption"));
    /**
     * Set by every add, edit or remove, and cleared by refreshConnections and by a successful
     * write. A failed write leaves it set, so a later save tries again.
     */
    protected boolean modified = false;
    /**
     * Set when the file exists but cannot be read; saveConnections then writes nothing, so the
     * unread file is not replaced by the empty list.
     */
    private boolean loadFailed = false;

    /**
     * @param owner the window the edit dialogs belong to
     * @param rootDirectory the directory of the connections file
     * @param allowEdit true to show the Add and Edit buttons
     * @param allowRemove true to show the Remove button
     */
    public ConnectionsPanel(Window owner, String rootDirectory, boolean allowEdit, boolean allowRemove) {
        super(new BorderLayout(5, 5));
        this.owner = owner;
        this.rootDirectory = rootDirectory;
        connectionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        connectionList.setVisibleRowCount(5);
        add(new JScrollPane(connectionList), BorderLayout.CENTER);
        // One column of buttons, placed at the north of the east panel so they keep their natural
        // height at the top.
        JPanel buttons = new JPanel(new GridLayout(0, 1, 5, 5));
        if (allowEdit) {
            buttons.add(addButton);
            buttons.add(editButton);
            addButton.addActionListener(this);
            editButton.addActionListener(this);
        }
        if (allowRemove) {
            buttons.add(removeButton);
            removeButton.addActionListener(this);
        }
        JPanel east = new JPanel(new BorderLayout());
        east.add(buttons, BorderLayout.NORTH);
        add(east, BorderLayout.EAST);
    }

    protected File getConnectionsFile() {
        // A null root directory means the current working directory.
        return new File(rootDirectory == null ? "." : rootDirectory, CONNECTIONS_FILE_NAME);
    }

    /** Reads the connections file again, dropping unsaved changes. */
    public void refreshConnections() {
        connections.removeAllElements();
        modified = false;
        loadFailed = false;
        File f = getConnectionsFile();
        if (!f.exists()) {
            // A missing file is not an error: the list stays empty, and a later save can create
            // the file.
            return;
        }
        Properties props = new Properties();
        InputStream in = null;
        try {
            in = new FileInputStream(f);
            props.load(in);
        }
        catch (IOException e) {
            e.printStackTrace();
            loadFailed = true;
            // The message tells the user that connections will not be saved, which matches the
            // loadFailed check in saveConnections.
            JOptionPane.showMessageDialog(this, BUNDLE.getString("connections_read_failed_msg") + " " + f + ":\n"
                + e.getMessage() + "\n" + BUNDLE.getString("connections_not_saved_msg"),
                BUNDLE.getString("connections_manager_caption"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        finally {
            try {
                if (in != null) in.close();
            }
            catch (IOException e) {}
        }
        // Reads Connection1, Connection2 and so on until a Name key is missing, so a gap drops
        // every later entry: with names for 1, 2 and 4, only two connections are loaded.
        for (int i = 1; true; i++) {
            String prefix = "Connection" + i;
            String name = props.getProperty(prefix + "_Name");
            if (name == null) {
                break;
            }
            // Missing driver, URL, user or password keys become empty strings.
            connections.addElement(new ConnectionInfo(name,
                props.getProperty(prefix + "_Driver", ""),
                props.getProperty(prefix + "_URL", ""),
                props.getProperty(prefix + "_User", ""),
                props.getProperty(prefix + "_Password", "")));
        }
        if (connections.size() > 0) {
            // Selects the first entry, so getSelectedConnection has a value straight after
            // loading.
            connectionList.setSelectedIndex(0);
        }
    }

    /**
     * Writes the connections if they were changed.
     * @param prompt true to ask the user first whether the changes are to be kept
     */
    public void saveConnections(boolean prompt) {
        // Nothing is written when there are no changes or the last read failed.
        if (!modified || loadFailed) {
            return;
        }
        if (prompt) {
            int answer = JOptionPane.showConfirmDialog(this,
                BUNDLE.getString("prompt_save_connections_msg_1") + "\n" + BUNDLE.getString("prompt_save_connections_msg_2"),
                BUNDLE.getString("prompt_save_connections_title"), JOptionPane.YES_NO_OPTION);
            // Any answer but Yes, including closing the dialog, keeps the changes in memory with
            // modified still set.
            if (answer != JOptionPane.YES_OPTION) {
                return;
            }
        }
        Properties props = new Properties();
        for (int i = 0; i < connections.size(); i++) {
            ConnectionInfo c = (ConnectionInfo) connections.elementAt(i);
            // Entries are renumbered from 1 in list order, so a removed entry leaves no gap for
            // the reader to stop at.
            String prefix = "Connection" + (i + 1);
            props.put(prefix + "_Name", c.getName());
            props.put(prefix + "_Driver", c.getDriver());
            props.put(prefix + "_URL", c.getURL());
            props.put(prefix + "_User", c.getUser());
            props.put(prefix + "_Password", c.getPassword());
        }
        OutputStream out = null;
        try {
            // The new Properties holds only the listed entries, so writing it loses any other keys
            // the old file had.
            out = new FileOutputStream(getConnectionsFile());
            props.store(out, "Named connections");
            modified = false;
        }
        catch (IOException e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, BUNDLE.getString("connections_write_failed_msg") + " "
                + getConnectionsFile() + ":\n" + e.getMessage(),
                BUNDLE.getString("connections_manager_caption"), JOptionPane.ERROR_MESSAGE);
        }
        finally {
            try {
                if (out != null) out.close();
            }
            catch (IOException e) {}
        }
    }

    /** The selected connection, or null. */
    public ConnectionInfo getSelectedConnection() {
        return (ConnectionInfo) connectionList.getSelectedValue();
    }

    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == addButton) {
            // Null from editConnection means cancel; the list and the modified flag stay as they
            // were.
            ConnectionInfo c = editConnection(null);
            if (c != null) {
                connections.addElement(c);
                // Selects the new entry and scrolls the list to it.
                connectionList.setSelectedValue(c, true);
                modified = true;
            }
        }
        else if (source == editButton) {
            int index = connectionList.getSelectedIndex();
            if (index >= 0) {
                // The dialog starts from the selected entry, and its result replaces that entry in
                // the same position.
                ConnectionInfo c = editConnection((ConnectionInfo) connections.elementAt(index));
                if (c != null) {
                    connections.setElementAt(c, index);
                    modified = true;
                }
            }
        }
        else if (source == removeButton) {
            int index = connectionList.getSelectedIndex();
            // Remove with nothing selected does nothing and leaves modified as it was.
            if (index >= 0) {
                connections.removeElementAt(index);
                modified = true;
            }
        }
    }

    /**
     * Asks for the values of a connection, starting from the given one (or empty fields).
     * @return the new connection, or null when cancelled
     */
    protected ConnectionInfo editConnection(ConnectionInfo c) {
        JTextField name = new JTextField(c == null ? "" : c.getName(), 25);
        JTextField driver = new JTextField(c == null ? "" : c.getDriver(), 25);
        JTextField url = new JTextField(c == null ? "" : c.getURL(), 25);
        JTextField user = new JTextField(c == null ? "" : c.getUser(), 25);
        JPasswordField password = new JPasswordField(c == null ? "" : c.getPassword(), 25);
        FormPanel form = new FormPanel(5);
        form.addRow(new JLabel(BUNDLE.getString("connection_name_label")), name);
        form.addRow(new JLabel(BUNDLE.getString("connection_driver_label")), driver);
        form.addRow(new JLabel(BUNDLE.getString("connection_url_label")), url);
        form.addRow(new JLabel(BUNDLE.getString("connection_user_label")), user);
        form.addRow(new JLabel(BUNDLE.getString("connection_password_label")), password);
        int answer = JOptionPane.showConfirmDialog(this, form, BUNDLE.getString("connection_dialog_title"),
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        // A blank name counts as cancel, so every stored connection has a non-empty name, which
        // the reader needs to keep finding later entries.
        if (answer != JOptionPane.OK_OPTION || name.getText().trim().length() == 0) {
            return null;
        }
        // All fields but the password are trimmed; the password keeps its characters as typed.
        return new ConnectionInfo(name.getText().trim(), driver.getText().trim(), url.getText().trim(),
            user.getText().trim(), new String(password.getPassword()));
    }
}
