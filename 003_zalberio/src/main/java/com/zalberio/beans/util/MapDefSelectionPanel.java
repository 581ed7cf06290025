/*
 * Lets the user choose where a map definition is loaded from or saved to, through a file-chooser
 * tab or a database tab with a connection, a table or SQL source, and a list of existing names.
 * Call setupLoad or setupSave before showing the panel, since they set the mode, the button
 * captions and the chooser's dialog type. Approving the file chooser or pressing OK builds a
 * MapDefContainer and a MapDefParams, then fires a PANEL_DISMISSED property change carrying
 * PANEL_APPROVED; cancelling clears those results and fires PANEL_CANCELLED. On the database tab,
 * OK runs verifyTable and validateInputs first, then openContainer picks a JDBC container class
 * from the connection URL. Listeners read getMapDefParams, getMapDefContainer and getMapName when
 * the event arrives.
 */
package com.zalberio.beans.util;

import com.zalberio.beans.vmapj.MapDefParams;
import com.zalberio.dp.util.ConnectionInfo;
import com.zalberio.mapdefcontainer.FileMapDefContainer;
import com.zalberio.mapdefcontainer.JDBCMapDefContainer;
import com.zalberio.mapdefcontainer.MapDefContainer;
import com.zalberio.util.FileChooserFactory;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.sql.SQLException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

/**
 * Acts as the action listener for the chooser, buttons and radios, and as the selection listener
 * for the map definition list, so actionPerformed and valueChanged route every user interaction.
 */
public class MapDefSelectionPanel extends JPanel implements ActionListener,
		ListSelectionListener {

	/**
	 * Loaded once when the class initialises; ResourceBundle.getString throws
	 * MissingResourceException for an absent key, so every key read by the static fields below
	 * must exist or class initialisation fails.
	 */
	private static final ResourceBundle BUNDLE = ResourceBundle
			.getBundle("com.zalberio.beans.util.BeansUtilStrings");

	private static final String NEWLINE = "\n";

	/**
	 * Paired by index with CONTAINER_CLASSES; resolveContainerClass returns the class at the index
	 * of the first key found in the lower-cased URL, so both arrays must keep the same length and
	 * order and the keys must be lower case.
	 */
	public static final String[] DB_URL_KEYS = { "oracle", "informix" };

	public static final String[] CONTAINER_CLASSES = {
			"com.zalberio.mapdefcontainer.OraSoMapDefContainer",
			"com.zalberio.mapdefcontainer.IusMapDefContainer" };

	/**
	 * Property name of the only event fired; the old value is always 0 and the new value is 1 or
	 * 2, so PropertyChangeSupport never suppresses it as an unchanged value.
	 */
	public static final String PANEL_DISMISSED = "dismissed";

	public static final int PANEL_APPROVED = 1;

	public static final int PANEL_CANCELLED = 2;

	private static final String LOAD_TITLE = BUNDLE.getString("load_title");

	private static final String SAVE_TITLE = BUNDLE.getString("save_title");

	private static final String LOAD_BUTTON_CAPTION = BUNDLE
			.getString("load_button_caption");

	private static final String SAVE_BUTTON_CAPTION = BUNDLE
			.getString("save_button_caption");

	/**
	 * setLoading uses only the first character of these accelerator strings as the chooser's
	 * approve-button mnemonic.
	 */
	private static final String LOAD_BUTTON_ACCELERATOR = BUNDLE
			.getString("load_button_accelerator");

	private static final String SAVE_BUTTON_ACCELERATOR = BUNDLE
			.getString("save_button_accelerator");

	private static final String NO_CONNECTION_TITLE = BUNDLE
			.getString("no_connection_title");

	/**
	 * Two bundle entries joined by a newline so that JOptionPane shows the message on two lines.
	 */
	private static final String NO_CONNECTION_MSG = BUNDLE
			.getString("no_connection_msg_1")
			+ NEWLINE + BUNDLE.getString("no_connection_msg_2");

	private static final String NO_TABLE_TITLE = BUNDLE
			.getString("no_table_title");

	private static final String NO_TABLE_MSG = BUNDLE.getString("no_table_msg");

	private static final String NO_NAME_COL_TITLE = BUNDLE
			.getString("no_name_col_title");

	private static final String NO_NAME_COL_MSG = BUNDLE
			.getString("no_name_col_msg");

	private static final String NO_MAPDEF_COL_TITLE = BUNDLE
			.getString("no_mapdef_col_title");

	private static final String NO_MAPDEF_COL_MSG = BUNDLE
			.getString("no_mapdef_col_msg");

	private static final String NO_SQL_TITLE = BUNDLE.getString("no_sql_title");

	private static final String NO_LOAD_SQL_MSG = BUNDLE
			.getString("no_load_sql_msg");

	private static final String NO_SAVE_SQL_MSG = BUNDLE
			.getString("no_save_sql_msg");

	private static final String NO_MAPDEF_TITLE = BUNDLE
			.getString("no_mapdef_title");

	private static final String NO_MAPDEF_MSG = BUNDLE
			.getString("no_mapdef_msg_1")
			+ NEWLINE + BUNDLE.getString("no_mapdef_msg_2");

	private static final String NO_MAP_NAME_TITLE = BUNDLE
			.getString("no_map_name_title");

	private static final String NO_MAP_NAME_MSG = BUNDLE
			.getString("no_map_name_msg");

	private static final String PROMPT_SAVE_CONNECTIONS_TITLE = BUNDLE
			.getString("prompt_save_connections_title");

	private static final String PROMPT_SAVE_CONNECTIONS_MSG = BUNDLE
			.getString("prompt_save_connections_msg_1")
			+ NEWLINE
			+ BUNDLE.getString("prompt_save_connections_msg_2");

	private static final String CONNECTION_FAILED_TITLE = BUNDLE
			.getString("connection_failed_title");

	/**
	 * Ends with a blank line because openContainer and refreshMapDefinitions append the exception
	 * message after it.
	 */
	private static final String FAILED_TO_CONNECT_MSG = BUNDLE
			.getString("failed_to_connect_msg_1")
			+ NEWLINE + NEWLINE;

	private static final String BAD_TABLE_TITLE = BUNDLE
			.getString("bad_table_title");

	/**
	 * verifyTable builds the bad-table message as BAD_TABLE_MSG_1 + table + BAD_TABLE_MSG_2 + user
	 * + END_MSG, so these pieces must read correctly in that order.
	 */
	private static final String BAD_TABLE_MSG_1 = BUNDLE
			.getString("bad_table_msg_1");

	private static final String BAD_TABLE_MSG_2 = BUNDLE
			.getString("bad_table_msg_2");

	private static final String END_MSG = BUNDLE.getString("end_msg");

	private static final String NAME_COL_NO_EXIST_TITLE = BUNDLE
			.getString("name_col_no_exist_title");

	private static final String BAD_NAME_COL_MSG = BUNDLE
			.getString("bad_name_col_msg");

	private static final String COL_NO_EXIST_MSG = BUNDLE
			.getString("col_no_exist_msg");

	private static final String NAME_COL_BAD_TYPE_TITLE = BUNDLE
			.getString("name_col_bad_type_title");

	private static final String NAME_COL_BAD_TYPE_MSG = BUNDLE
			.getString("name_col_bad_type_msg");

	private static final String MAPDEF_COL_NO_EXIST_TITLE = BUNDLE
			.getString("mapdef_col_no_exist_title");

	private static final String BAD_MAPDEF_COL_MSG = BUNDLE
			.getString("bad_mapdef_col_msg");

	private static final String MAPDEF_COL_BAD_TYPE_TITLE = BUNDLE
			.getString("mapdef_col_bad_type_title");

	private static final String MAPDEF_COL_BAD_TYPE_MSG = BUNDLE
			.getString("mapdef_col_bad_type_msg");

	private static final String NEED_LOAD_SQL_TITLE = BUNDLE
			.getString("Need_load_sql_title");

	/**
	 * Shown by openContainer when saving through SQL to the OraSoMapDefContainer class, which also
	 * needs a load statement.
	 */
	private static final String NEED_LOAD_SQL_MSG = BUNDLE
			.getString("Need_load_sql_msg_1")
			+ NEWLINE
			+ BUNDLE.getString("Need_load_sql_msg_2")
			+ NEWLINE
			+ NEWLINE + BUNDLE.getString("Need_load_sql_msg_3");

	private static final String SPECIFY_LOAD_SQL_TITLE = BUNDLE
			.getString("Specify_load_sql_title");

	private static final String SPECIFY_LOAD_SQL_MSG = BUNDLE
			.getString("Specify_load_sql_msg");

	protected static final String MDF_EXTENSION = "mdf";

	protected static final String GST_EXTENSION = "gst";

	private static final String MAP_DEF_FILES_DESCRIPTION = BUNDLE
			.getString("map_def_files_description");

	/**
	 * A single static instance shared by all panels; actionPerformed compares the chooser's
	 * current filter to it by identity to decide whether to append the extension.
	 */
	private static final ExtensionFilter MAP_DEF_FILTER = new ExtensionFilter(
			new String[] { MDF_EXTENSION }, MAP_DEF_FILES_DESCRIPTION);

	/**
	 * Uses this panel as the event source; dismiss is the only caller that fires through it.
	 */
	PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

	/**
	 * Chooses the ConnectionPanel constructor overload and receives the wait cursor during
	 * verifyTable; it must be a Dialog, a Frame or null, because any other Window is cast to
	 * Frame.
	 */
	Window owner;

	String title;

	/**
	 * Built only on approval and set to null on cancel; callers read it after the dismissal event.
	 */
	MapDefParams mapDefParams;

	/**
	 * Owned by the panel: setMapDefContainer disposes the previous container whenever it is
	 * replaced, including on cancel.
	 */
	MapDefContainer mapDefContainer;
   /**
	 * Map definition (or file) name chosen when the panel was approved.
	 * 
	 * On the file page this is the name of the selected file, with the
	 * ".mdf" extension appended if the map definition filter is active and
	 * the extension is missing. On the database page it is the selected map
	 * definition when loading, or the entered map name when saving.
	 */
	String mapName;

	ConnectionPanel connectionPanel = null;

	JFileChooser fileChooser = null;

	FileFilter fileFilter = null;

	JRadioButton mapDefsRadio = new JRadioButton(BUNDLE
			.getString("mi_map_defs_radio_caption"), true);

	JRadioButton tableRadio = new JRadioButton(BUNDLE
			.getString("table_radio_caption"));

	JTextField tableNameField = new JTextField(11);

	JLabel nameColLabel = new JLabel("     "
			+ BUNDLE.getString("name_col_caption"));

	JTextField nameColField = new JTextField(11);

	JLabel mapDefColLabel = new JLabel(BUNDLE
			.getString("map_def_col_caption"));

	JTextField mapDefColField = new JTextField(11);

	JRadioButton sqlRadio = new JRadioButton(BUNDLE
			.getString("sql_radio_caption"));

	JTextField sqlField = new JTextField(33);

	/**
	 * Filled by refreshMapDefinitions and emptied by setLoading on each mode switch, so names from
	 * a previous session are never offered.
	 */
	DefaultListModel listModel = new DefaultListModel();

	JButton refreshButton = new JButton(BUNDLE
			.getString("refresh_button_caption"));

	JLabel existingLabel = new JLabel(BUNDLE
			.getString("existing_label_caption"));

	JList mapDefList = new JList(listModel);

	JLabel mapNameLabel = new JLabel(BUNDLE
			.getString("map_name_label_caption"));

	JTextField mapNameField = new JTextField(10);

	JButton okButton = new JButton();

	JButton cancelButton = new JButton(BUNDLE
			.getString("cancel_button_caption"));

	JTabbedPane tabbedPane = new JTabbedPane();

	/**
	 * Starts true; it selects the chooser dialog type, whether the map name comes from the list or
	 * the name field, and whether user SQL becomes the load or the save statement.
	 */
	boolean loading = true;

	boolean approved = false;

	/**
	 * Builds the file tab and the database tab in order, then selects the map-definitions source;
	 * OK has no caption until setupLoad or setupSave calls setLoading.
	 */
	public MapDefSelectionPanel(Window owner, String title) {
		super(new BorderLayout());

		this.owner = owner;

		this.title = title;

		fileChooser = createFileChooser();

		// Registering this panel is what routes the chooser's approve and cancel commands to
		// actionPerformed.
		fileChooser.addActionListener(this);

		fileChooser.setLayout(new ChooserLayout(fileChooser, 1));

		tabbedPane.add(fileChooser, BUNDLE.getString("file_tab_caption"));

		JPanel databasePanel = new JPanel(new BorderLayout());

		// instanceof is false for a null owner, so a null owner goes to the Frame overload as a
		// null Frame.
		if (owner instanceof Dialog)
			connectionPanel = new ConnectionPanel((Dialog) owner, title, true,
					false, false);
		else
			connectionPanel = new ConnectionPanel((Frame) owner, title, true,
					false, false);

		connectionPanel.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createEtchedBorder(), BUNDLE
						.getString("connection_panel_caption")));

		// Zero insets kept as a baseline that is restored into the shared constraints after the
		// name and button groups.
		Insets insets = new Insets(0, 0, 0, 0);

		// One constraints object is reused for several GridBag panels; GridBagLayout copies it on
		// each add, so later changes leave placed components alone but carry into later adds,
		// which is why values are restored after each group.
		GridBagConstraints c = new GridBagConstraints();

		c.anchor = GridBagConstraints.WEST;

		c.gridwidth = GridBagConstraints.REMAINDER;

		c.insets = insets;

		databasePanel.add(connectionPanel, BorderLayout.NORTH);

		// Table panel.
		JPanel tablePanel = new JPanel(new BorderLayout());

		tablePanel.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createEtchedBorder(), BUNDLE
						.getString("table_panel_caption")));

		// The three source radios share one group, so exactly one of map definitions, table or SQL
		// is selected at any time.
		ButtonGroup radioGroup = new ButtonGroup();

		mapDefsRadio.addActionListener(this);

		radioGroup.add(mapDefsRadio);

		JPanel mapDefsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));

		mapDefsPanel.add(mapDefsRadio);

		tablePanel.add(mapDefsPanel, BorderLayout.NORTH);

		// The source and field columns both use three-row grids, so each row lines up: the table
		// radio with the table field, the name-column label with the column fields, and the SQL
		// radio with the SQL field.
		JPanel sourcePanel = new JPanel(new GridLayout(3, 1));

		sourcePanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));

		tableRadio.addActionListener(this);

		radioGroup.add(tableRadio);

		sourcePanel.add(tableRadio);

		sourcePanel.add(nameColLabel);

		sqlRadio.addActionListener(this);

		radioGroup.add(sqlRadio);

		sourcePanel.add(sqlRadio);

		tablePanel.add(sourcePanel, BorderLayout.WEST);

		JPanel fieldsPanel = new JPanel(new GridLayout(3, 1));

		fieldsPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));

		JPanel tableNamePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));

		tableNamePanel.add(tableNameField);

		fieldsPanel.add(tableNamePanel);

		JPanel nameColPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));

		nameColPanel.add(nameColField);

		nameColPanel.add(Box.createHorizontalStrut(10));

		nameColPanel.add(mapDefColLabel);

		nameColPanel.add(mapDefColField);

		fieldsPanel.add(nameColPanel);

		JPanel sqlPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));

		sqlPanel.add(sqlField);

		fieldsPanel.add(sqlPanel);

		tablePanel.add(fieldsPanel, BorderLayout.EAST);

		databasePanel.add(tablePanel, BorderLayout.CENTER);

		c.anchor = GridBagConstraints.NORTH;
		{
			// Map def panel.
			JPanel mapDefPanel = new JPanel(new GridBagLayout());

			mapDefPanel.setBorder(BorderFactory.createTitledBorder(
					BorderFactory.createEtchedBorder(), BUNDLE
							.getString("map_def_panel_caption")));

			JPanel existingHeaderPanel = new JPanel(new GridBagLayout());
			{
				// Existing label.
				c.insets = new Insets(0, 5, 5, 4);

				c.gridwidth = GridBagConstraints.REMAINDER;

				c.anchor = GridBagConstraints.NORTHEAST;

				existingHeaderPanel.add(existingLabel, c);

				// Refresh button.
				c.insets = new Insets(5, 5, 3, 4);
				c.anchor = GridBagConstraints.SOUTHEAST;

				refreshButton.addActionListener(this);

				existingHeaderPanel.add(refreshButton, c);
			}

			// Must remember to restore constraints if change here!
			c.gridwidth = 1;

			c.anchor = GridBagConstraints.NORTH;

			mapDefPanel.add(existingHeaderPanel, c);

			// The map definition list.
			mapDefList.setVisibleRowCount(3);
			mapDefList.setFixedCellHeight(20);
			mapDefList.setFixedCellWidth(140);
			mapDefList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			mapDefList.addListSelectionListener(this);

			JScrollPane listScroll = new JScrollPane(mapDefList);

			c.insets = new Insets(5, 4, 5, 5);

			listScroll
					.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

			// Freezes the size computed from three visible 20-pixel rows of 140-pixel width, so
			// adding names scrolls rather than growing the layout.
			listScroll.setPreferredSize(listScroll.getPreferredSize());

			mapDefPanel.add(listScroll, c);

			JPanel bottomPanel = new JPanel();
			{
				JPanel mapNamePanel = new JPanel(new GridBagLayout());

				c.anchor = GridBagConstraints.NORTHWEST;

				c.insets = new Insets(0, 7, 1, 7);

				c.gridwidth = GridBagConstraints.REMAINDER;

				mapNamePanel.add(mapNameLabel, c);

				c.insets = new Insets(1, 7, 5, 7);

				mapNamePanel.add(mapNameField, c);

				c.gridwidth = GridBagConstraints.REMAINDER;

				mapDefPanel.add(mapNamePanel, c);

				// Must remember to restore constraints if change here!
				c.gridwidth = 1;
			}

			c.insets = insets;

			bottomPanel.add(mapDefPanel);
			{
				// Buttons.
				JPanel buttonPanel = new JPanel(new GridBagLayout());

				c.insets = new Insets(7, 7, 7, 7);

				c.gridwidth = GridBagConstraints.REMAINDER;

				// Copies the Cancel button's size now because OK has no text until setLoading sets
				// its caption.
				okButton.setPreferredSize(cancelButton.getPreferredSize());

				okButton.addActionListener(this);

				buttonPanel.add(okButton, c);

				cancelButton.addActionListener(this);

				buttonPanel.add(cancelButton, c);

				c.insets = insets;

				c.anchor = GridBagConstraints.SOUTHEAST;

				bottomPanel.add(buttonPanel);
			}

			// Add bottom aligned group.
			databasePanel.add(bottomPanel, BorderLayout.SOUTH);
		}

		// Add databasePanel to tabbed pane.
		tabbedPane.add(databasePanel, BUNDLE.getString("database_tab_caption"));

		this.add(tabbedPane, BorderLayout.CENTER);

		this.validate();

		// doClick sends an event through actionPerformed, which calls updateSourceControls(false,
		// false) and disables the table and SQL fields from the start.
		mapDefsRadio.doClick();
	}

	/**
	 * With a container, the chooser opens in its directory; the name field is cleared and the
	 * panel switches to load mode.
	 */
	public void setupLoad(FileMapDefContainer container) {
		if (container != null)
			fileChooser.setCurrentDirectory(new File(container.getDirectory()));

		mapNameField.setText("");

		setLoading(true);
	}

	public void setupLoad() {
		setupLoad(null);
	}

	/**
	 * Example: "Roads" gives field "Roads" and file "Roads.mdf"; "Roads.MDF" gives field "Roads"
	 * and keeps "Roads.MDF". The search is case-insensitive and finds the first ".mdf" anywhere,
	 * so "a.mdf.bak" gives base "a".
	 */
	public void setupSave(String proposedMapName, FileMapDefContainer container) {
		// Create alternative file name.
		String baseMapName = null;
		String modProposedMapName = null;
		if (proposedMapName != null) {
			int mdfIndex = proposedMapName.toLowerCase().indexOf(".mdf");
			if (mdfIndex == -1) {
				baseMapName = proposedMapName;
				modProposedMapName = proposedMapName + "." + MDF_EXTENSION;
			} else {
				modProposedMapName = proposedMapName;
				baseMapName = proposedMapName.substring(0, mdfIndex);
			}
		}

		if (baseMapName != null)
			mapNameField.setText(baseMapName);
		else
			mapNameField.setText("");

		if (container != null) {
			Object value = null;

			String dir = container.getDirectory();

			File selectedFile;
			// With no proposed name, the chooser is pointed at the container's directory itself.
			if (modProposedMapName == null)
				selectedFile = new File(dir);
			else
				selectedFile = new File(dir, modProposedMapName);

			fileChooser.setSelectedFile(selectedFile);
		}

		setLoading(false);
	}

	public void setupSave(String mapName) {
		setupSave(mapName, null);
	}

	/**
	 * Reconfigures both tabs together and also refreshes the saved connections; the map name field
	 * is editable only when saving.
	 */
	protected void setLoading(boolean loading) {
		this.loading = loading;

		fileChooser.setDialogType(loading ? JFileChooser.OPEN_DIALOG
				: JFileChooser.SAVE_DIALOG);

		fileChooser.setApproveButtonText(loading ? LOAD_BUTTON_CAPTION
				: SAVE_BUTTON_CAPTION);

		fileChooser
				.setApproveButtonMnemonic(loading ? LOAD_BUTTON_ACCELERATOR
						.charAt(0) : SAVE_BUTTON_ACCELERATOR.charAt(0));

		okButton.setText(loading ? LOAD_BUTTON_CAPTION : SAVE_BUTTON_CAPTION);

		connectionPanel.refreshConnections();

		listModel.removeAllElements();

		mapNameLabel.setEnabled(!loading);

		mapNameField.setEnabled(!loading);

		mapNameField.setEditable(!loading);
	}

	protected boolean isLoading() {
		return loading;
	}

	protected JTabbedPane getTabbedPane() {
		return tabbedPane;
	}

	/**
	 * Tells the connection panel whether this was a cancellation by passing true when not
	 * approved, then notifies listeners; result fields must already be set because listeners read
	 * them during the event.
	 */
	protected void dismiss(boolean approved) {
		connectionPanel.saveConnections(!approved);

		int retCode = approved ? PANEL_APPROVED : PANEL_CANCELLED;

		changeSupport.firePropertyChange(PANEL_DISMISSED, 0, retCode);
	}

	public MapDefParams getMapDefParams() {
		return mapDefParams;
	}

	public void setMapDefParams(MapDefParams mapDefParams) {
		this.mapDefParams = mapDefParams;
	}

	public MapDefContainer getMapDefContainer() {
		return mapDefContainer;
	}

	/**
	 * The previous container is disposed before being replaced, so a reference obtained earlier
	 * from getMapDefContainer must not be used after a later approval or a cancel.
	 */
	public void setMapDefContainer(MapDefContainer newContainer) {
		if (mapDefContainer != null)
			mapDefContainer.dispose();

		this.mapDefContainer = newContainer;
	}

	/** Gets the current map definition (or file) name. @return Map name. */
	public String getMapName() {
		return mapName;
	}

	/** Sets the current map definition (or file) name. @param mapName Map name. */
	public void setMapName(String mapName) {
		this.mapName = mapName;
	}

	/* @see javax.swing.event.ListSelectionListener#valueChanged(ListSelectionEvent) */
	public void valueChanged(ListSelectionEvent e) {
		// Only when saving does picking an existing name copy it into the name field; when
		// loading, resolveMapName reads the list selection directly. The value is null when the
		// selection is cleared, for example when the list is emptied.
		if (!loading) {
			String name = (String) mapDefList.getSelectedValue();

			if (name != null)
				mapNameField.setText(name);
		}
	}

	/**
	 * Interprets actions.
	 * 
	 * @param e
	 *            Event.
	 */
	public void actionPerformed(ActionEvent e) {
		// Dispatches on the event source, which can be the chooser, the OK, Cancel or Refresh
		// button, or one of the three source radios.
		Object target = e.getSource();

		if (target instanceof JFileChooser) {
			String command = e.getActionCommand();

			if (command.equals(JFileChooser.APPROVE_SELECTION)) {
				File selectedFile = fileChooser.getSelectedFile();

				String fileDir = selectedFile.getParent();

				// On the file tab the map name is the bare file name and the parent directory
				// becomes the container.
				mapName = selectedFile.getName();

				if (fileChooser.getFileFilter() == getMapDefFilter()) {
					// Checks the last four characters: "roads" gives "oads" and becomes
					// "roads.mdf", "x.MDF" gives ".mdf" and is kept, and "ab" starts at max(-2,
					// 0), so it becomes "ab.mdf".
					int mapNameLen = mapName.length();

					String extension = mapName.substring(
							Math.max(mapNameLen - 4, 0)).toLowerCase();

					String mdfExtension = "." + MDF_EXTENSION;

					if (!extension.equals(mdfExtension))
						mapName += mdfExtension;
				}

				// The container must be set before MapDefParams is built, because the constructor
				// call reads the mapDefContainer field.
				setMapDefContainer(createFileContainer(fileDir));

				mapDefParams = new MapDefParams(mapDefContainer, mapName);

				dismiss(true);
			} else if (command.equals(JFileChooser.CANCEL_SELECTION)) {
				setMapDefContainer(null);

				mapName = null;

				mapDefParams = null;

				dismiss(false);
			}
		} else if (target == okButton) {
			// Short-circuit evaluation opens a container only after validation passes; if either
			// step fails, the panel stays open with nothing dismissed.
			if (validateInputs() && openContainer()) {
				resolveMapName();

				mapDefParams = new MapDefParams(mapDefContainer, mapName);

				dismiss(true);
			}
		} else if (target == cancelButton) {
			// All three results are cleared before dismiss so listeners see nulls on cancel.
			setMapDefContainer(null);

			mapName = null;

			mapDefParams = null;

			dismiss(false);
		} else if (target == refreshButton) {
			refreshMapDefinitions();
		} else if (target == mapDefsRadio) {
			updateSourceControls(false, false);
		} else if (target == tableRadio) {
			updateSourceControls(true, false);

			// Focus moves to the first newly enabled field after the controls are switched.
			tableNameField.requestFocus();
		} else if (target == sqlRadio) {
			updateSourceControls(false, true);

			sqlField.requestFocus();
		}
	}

	private boolean openContainer() {
		// Builds the container class chosen for the connection URL, with its no-argument
		// constructor, and initialises it with the table, columns and SQL taken from the selected
		// source. Returns true only when init completed.
		ConnectionInfo dbConn = connectionPanel.getSelectedConnection();

		boolean foundGoodTable = false;

		JDBCMapDefContainer container = null;

		try {
			String databaseName = resolveContainerClass(dbConn.getURL());

			container = (JDBCMapDefContainer) Class.forName(databaseName)
					.newInstance();

			String loadSql = null;

			// Saving through SQL to the OraSoMapDefContainer class also needs a load statement; if
			// the user declines or cancels the prompt, the container stays null and the method
			// returns false without a further message.
			if (!loading && databaseName.indexOf("OraSoMapDefContainer") != -1) {
				// Saving through SQL to this container also needs a load statement.
				if (sqlRadio.isSelected()) {
					int returnVal = JOptionPane.showConfirmDialog(this,
							NEED_LOAD_SQL_MSG, NEED_LOAD_SQL_TITLE,
							JOptionPane.YES_NO_OPTION,
							JOptionPane.WARNING_MESSAGE);

					if (returnVal == JOptionPane.YES_OPTION) {
						loadSql = JOptionPane.showInputDialog(this,
								SPECIFY_LOAD_SQL_MSG, SPECIFY_LOAD_SQL_TITLE,
								JOptionPane.QUESTION_MESSAGE);

						if (loadSql == null) {
							container = null;
						}
					} else {
						container = null;
					}
				}
			}

			if (container != null) {
				// Default table and column names, kept when the map-definitions radio is selected.
				String tableName = "MAPINFO.MAPDEFINITIONS";

				String nameColumnName = "NAME";

				String mapDefColumnName = "MAPDEF";

				String saveSql = null;

				if (tableRadio.isSelected()) {
					tableName = tableNameField.getText();

					nameColumnName = nameColField.getText();

					mapDefColumnName = mapDefColField.getText();
				} else if (sqlRadio.isSelected()) {
					String sql = sqlField.getText();

					// User SQL fills the load slot when loading and the save slot when saving; in
					// the save case above, a prompted loadSql is passed along with it.
					if (loading)
						loadSql = sql;
					else
						saveSql = sql;
				}

				container.init(dbConn, tableName, nameColumnName,
						mapDefColumnName, loadSql, saveSql);

				foundGoodTable = true;
			}
		} catch (Exception e) {
			// Any exception from loading the class, instantiating it, casting it or calling init
			// is reported with its message, and no container is installed.
			JOptionPane.showMessageDialog(this, FAILED_TO_CONNECT_MSG
					+ e.getMessage(), CONNECTION_FAILED_TITLE,
					JOptionPane.WARNING_MESSAGE);

			container = null;
		} finally {
			// Runs on every path and installs either the new container or null, which disposes
			// whatever container was held before.
			setMapDefContainer(container);

			return foundGoodTable;
		}
	}

	/**
	 * Determines the class of container to use to access the database.
	 * 
	 * @param dbURL
	 *            Database URL.
	 * @return Name of returned JDBCMapDefContainer subclass.
	 */
	private String resolveContainerClass(String dbURL) {
		// Example: a URL containing the second key in any case maps to the second container class;
		// when several keys match, the earlier key wins, and no match gives the generic JDBC
		// container.
		String className = null;

		// Custom vendor MapDefContainer exists?
		for (int i = 0; i < DB_URL_KEYS.length; ++i) {
			if (dbURL.toLowerCase().indexOf(DB_URL_KEYS[i]) > -1) {
				className = CONTAINER_CLASSES[i];

				break;
			}
		}

		// If not, return default
		if (className == null) {
			className = "com.zalberio.mapdefcontainer.JDBCMapDefContainer";
		}

		return className;
	}

	/** Sets map name based on panel state. */
	private void resolveMapName() {
		// Loading takes the selected list entry; saving takes whatever text is in the name field,
		// which valueChanged may have filled from the list.
		if (loading)
			mapName = (String) mapDefList.getSelectedValue();
		else
			mapName = mapNameField.getText();
	}

	private boolean validateInputs() {
		// verifyTable runs first and shows its own message; only one further problem is reported,
		// in the order empty SQL, missing list selection when loading, then empty map name when
		// saving. When loading by SQL, no list selection is required.
		boolean valid = false;

		if (verifyTable()) {
			// Check for empty table/SQL field/map name.
			String title = null;

			String message = null;

			JComponent focusComponent = null;

			if (sqlRadio.isSelected()) {
				if (sqlField.getText().length() == 0) {
					title = NO_SQL_TITLE;

					message = (loading ? NO_LOAD_SQL_MSG : NO_SAVE_SQL_MSG);

					focusComponent = sqlField;
				}
			} else if (loading) {
				// If loading, ensure at least one map definition is selected.
				String selection = (String) mapDefList.getSelectedValue();

				if (selection == null) {
					title = NO_MAPDEF_TITLE;

					message = NO_MAPDEF_MSG;

					focusComponent = mapDefList;
				}
			}

			// Must have a map name entered prior to saving changes.
			if (message == null && !loading) {
				if (mapNameField.getText().length() == 0) {
					title = NO_MAP_NAME_TITLE;

					message = NO_MAP_NAME_MSG;

					focusComponent = mapNameField;
				}
			}

			if (message == null) {
				valid = true;
			} else {
				JOptionPane.showMessageDialog(this, message, title,
						JOptionPane.WARNING_MESSAGE);

				if (focusComponent != null)
					focusComponent.requestFocus();
			}
		}

		return valid;
	}

	private boolean verifyTable() {
		// Shows a wait cursor on the owner while the database is queried; it is reset before any
		// dialog appears.
		if (owner != null)
			owner.setCursor(new Cursor(Cursor.WAIT_CURSOR));

		String title = null;

		String message = null;

		boolean isValid = false;

		JComponent focusComponent = null;

		// Checks that a connection is selected and, for the table source, that the three fields
		// are non-empty; for any non-SQL source it then opens a temporary container to test the
		// table and columns. Returns true only when no message was produced.
		ConnectionInfo dbConn = connectionPanel.getSelectedConnection();

		String tableName = "MAPINFO.MAPDEFINITIONS";

		String nameColumnName = "NAME";

		String mapDefColumnName = "MAPDEF";

		// Have we selected a connection?
		if (dbConn == null) {
			title = NO_CONNECTION_TITLE;

			message = NO_CONNECTION_MSG;
		} else {
			// Is there any table/columnNames data, and if so, is it valid?
			if (tableRadio.isSelected()) {
				tableName = tableNameField.getText();

				nameColumnName = nameColField.getText();

				mapDefColumnName = mapDefColField.getText();

				if (tableName.length() == 0) {
					title = NO_TABLE_TITLE;

					message = NO_TABLE_MSG;

					focusComponent = tableNameField;
				} else if (nameColumnName.length() == 0) {
					title = NO_NAME_COL_TITLE;

					message = NO_NAME_COL_MSG;

					focusComponent = nameColField;
				} else if (mapDefColumnName.length() == 0) {
					title = NO_MAPDEF_COL_TITLE;

					message = NO_MAPDEF_COL_MSG;

					focusComponent = mapDefColField;
				}
			}
		}

		// Runs the database check only when no earlier message exists, so a missing connection
		// never reaches the container constructor; the SQL source is not checked against the
		// database.
		if (message == null && !sqlRadio.isSelected()) {
			JDBCMapDefContainer container = null;

			try {
				container = new JDBCMapDefContainer(dbConn, tableName,
						nameColumnName, mapDefColumnName);

				// Have to extract user/table name from raw table name.
				String torTableName = container.getTable();

				String user = container.getUser();

				// Example: "GIS.MAPS" gives user "GIS" and table "MAPS" for the messages; without
				// a dot, both come from the container.
				int diff = torTableName.indexOf(".");

				if (diff != -1) {
					user = torTableName.substring(0, diff);

					torTableName = torTableName.substring(diff + 1);
				}

				int retVal = container.verifyTableAndColumns();

				// Is the table name valid?
				if ((retVal & JDBCMapDefContainer.TABLE_MISSING) == JDBCMapDefContainer.TABLE_MISSING) {
					title = BAD_TABLE_TITLE;

					message = BAD_TABLE_MSG_1 + torTableName + BAD_TABLE_MSG_2
							+ user + END_MSG;

					focusComponent = tableNameField;
				} else if ((retVal & JDBCMapDefContainer.NAME_COLUMN_MISSING) == JDBCMapDefContainer.NAME_COLUMN_MISSING) {
					title = NAME_COL_NO_EXIST_TITLE;

					message = BAD_NAME_COL_MSG
							+ container.getNameColumn() + COL_NO_EXIST_MSG
							+ torTableName + END_MSG;

					focusComponent = nameColField;
				} else if ((retVal & JDBCMapDefContainer.NAME_COLUMN_BAD_TYPE) == JDBCMapDefContainer.NAME_COLUMN_BAD_TYPE) {
					title = NAME_COL_BAD_TYPE_TITLE;

					message = BAD_NAME_COL_MSG
							+ container.getNameColumn() + NAME_COL_BAD_TYPE_MSG;

					focusComponent = nameColField;
				} else if ((retVal & JDBCMapDefContainer.MAPDEF_COLUMN_MISSING) == JDBCMapDefContainer.MAPDEF_COLUMN_MISSING) {
					title = MAPDEF_COL_NO_EXIST_TITLE;

					message = BAD_MAPDEF_COL_MSG
							+ container.getMapDefColumn() + COL_NO_EXIST_MSG
							+ torTableName + END_MSG;

					focusComponent = mapDefColField;
				} else if ((retVal & JDBCMapDefContainer.MAPDEF_COLUMN_BAD_TYPE) == JDBCMapDefContainer.MAPDEF_COLUMN_BAD_TYPE) {
					title = MAPDEF_COL_BAD_TYPE_TITLE;

					message = BAD_MAPDEF_COL_MSG
							+ container.getMapDefColumn() + MAPDEF_COL_BAD_TYPE_MSG;

					focusComponent = mapDefColField;
				}
			} catch (SQLException e) {
			} finally {
				// The temporary container exists only for the check and is always disposed.
				if (container != null)
					container.dispose();
			}
		}

		if (owner != null)
			owner.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

		if (message == null) {
			isValid = true;
		} else {
			JOptionPane
					.showMessageDialog(this, message, title,
							JOptionPane.WARNING_MESSAGE);

			if (focusComponent != null) {
				focusComponent.requestFocus();
			}
		}

		return isValid;
	}

	private void refreshMapDefinitions() {
		// Refreshes only after verifyTable passes, then replaces the list contents with the names
		// the container returns; a null result leaves the list empty.
		if (verifyTable()) {
			setCursor(new Cursor(Cursor.WAIT_CURSOR));

			ConnectionInfo dbConn = connectionPanel.getSelectedConnection();

			JDBCMapDefContainer container = null;

			try {
				// The map-definitions source uses the single-argument constructor; any other
				// source reads the table fields.
				if (mapDefsRadio.isSelected()) {
					container = new JDBCMapDefContainer(dbConn);
				} else {
					String tableName = tableNameField.getText();

					String nameColumnName = nameColField.getText();

					String mapDefColumnName = mapDefColField.getText();

					container = new JDBCMapDefContainer(dbConn, tableName,
							nameColumnName, mapDefColumnName);
				}

				listModel.removeAllElements();

				Vector mapDefs = container.getMapDefinitions();

				if (mapDefs != null) {
					for (int i = 0; i < mapDefs.size(); ++i) {
						listModel.addElement((String) mapDefs.elementAt(i));
					}
				}
			} catch (SQLException e) {
				JOptionPane.showMessageDialog(this, FAILED_TO_CONNECT_MSG
						+ e.getMessage(), CONNECTION_FAILED_TITLE,
						JOptionPane.WARNING_MESSAGE);
			} finally {
				if (container != null)
					container.dispose();

				container = null;

				// The panel's own cursor is reset on every path, including after an SQL failure.
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		}
	}

	/**
	 * Table fields follow tableState and the SQL field follows sqlState; the existing-names list
	 * and Refresh are disabled only in SQL mode, which matches refreshMapDefinitions reading only
	 * the map-definitions or table source.
	 */
	private void updateSourceControls(boolean tableState, boolean sqlState) {
		tableNameField.setEnabled(tableState);

		tableNameField.setEditable(tableState);

		nameColLabel.setEnabled(tableState);

		nameColField.setEnabled(tableState);

		nameColField.setEditable(tableState);

		mapDefColLabel.setEnabled(tableState);

		mapDefColField.setEnabled(tableState);

		mapDefColField.setEditable(tableState);

		sqlField.setEnabled(sqlState);

		sqlField.setEditable(sqlState);

		existingLabel.setEnabled(!sqlState);

		refreshButton.setEnabled(!sqlState);

		mapDefList.setEnabled(!sqlState);
	}

	/**
	 * Registered listeners receive the PANEL_DISMISSED event fired by dismiss.
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		changeSupport.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		changeSupport.removePropertyChangeListener(listener);
	}

	/**
	 * A protected hook called from the constructor through createFileChooser, so an override runs
	 * before subclass fields are initialised.
	 */
	protected FileChooserFactory createChooserHelper() {
		return new FileChooserFactory();
	}

	protected JFileChooser createFileChooser() {
		JFileChooser fileChooser = createChooserHelper().createFileChooser();

		// Adding and selecting the map-definition filter makes the extension-appending in
		// actionPerformed active by default.
		fileChooser.addChoosableFileFilter(MAP_DEF_FILTER);

		fileChooser.setFileFilter(MAP_DEF_FILTER);

		return fileChooser;
	}

	/**
	 * Creates a file MapDefContainer.
	 * 
	 * @param directory
	 *            Directory file is in.
	 */
	protected FileMapDefContainer createFileContainer(String directory) {
		// Called with the chosen file's parent directory when the chooser is approved.
		return new FileMapDefContainer(directory);
	}

	/**
	 * Selecting any filter other than the one returned by getMapDefFilter turns off extension
	 * appending on approval.
	 */
	protected void setFileFilter(FileFilter fileFilter) {
		fileChooser.setFileFilter(fileFilter);
	}

	/**
	 * actionPerformed compares against this by identity, so an override changes which filter
	 * causes ".mdf" to be appended.
	 */
	protected FileFilter getMapDefFilter() {
		return MAP_DEF_FILTER;
	}
}
