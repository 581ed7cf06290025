/*
 * Collects column names. The text field and the Add button append the trimmed text to a list
 * model, the Remove button deletes the selected entry, and getColumns copies the model out as an
 * array. The panel is its own listener for all three controls.
 */
package com.zalberio.beans.util;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * A titled list of column names the user types in, in order.
 */
public class ColumnListPanel extends JPanel implements ActionListener {

  private static final ResourceBundle strings = ResourceBundle.getBundle("com.zalberio.beans.util.BeansUtilStrings");

  private DefaultListModel model = new DefaultListModel();
  private JList list = new JList(model);
  private JTextField columnField = new JTextField(12);
  private JButton addButton = new JButton(strings.getString("add_button_caption"));
  private JButton removeButton = new JButton(strings.getString("remove_button_caption"));

  public ColumnListPanel(String title) {
    super(new BorderLayout(5, 5));
    setBorder(BorderFactory.createTitledBorder(title));
    list.setVisibleRowCount(5);
    JPanel entry = new JPanel(new BorderLayout(5, 5));
    entry.add(columnField, BorderLayout.CENTER);
    entry.add(addButton, BorderLayout.EAST);
    add(entry, BorderLayout.NORTH);
    add(new JScrollPane(list), BorderLayout.CENTER);
    add(removeButton, BorderLayout.SOUTH);
    addButton.addActionListener(this);
    // Pressing Enter in the field takes the same path as the Add button.
    columnField.addActionListener(this);
    removeButton.addActionListener(this);
  }

  /** The column names, in the order they were added. */
  public String[] getColumns() {
    String[] columns = new String[model.size()];
    // A fresh array is returned on each call, so changing it does not change the list.
    model.copyInto(columns);
    return columns;
  }

  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == removeButton) {
      // With no selection the index is -1 and nothing is removed.
      int index = list.getSelectedIndex();
      if (index >= 0) {
        model.removeElementAt(index);
      }
    }
    else {
      String column = columnField.getText().trim();
      // Blank or whitespace-only text is ignored and stays in the field; duplicates are added
      // again.
      if (column.length() > 0) {
        model.addElement(column);
        columnField.setText("");
      }
    }
  }
}
