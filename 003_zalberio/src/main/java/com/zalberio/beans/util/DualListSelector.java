/*
 * Lets the user split values between an available list on the left and an included list on the
 * right. All four buttons share one handler, which picks the direction and whether to move every
 * value or only the selected ones. Callers fill and read the two models through the getters, and
 * moved values are appended at the end of the target list.
 */
package com.zalberio.beans.util;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Two lists side by side, available values and included values, with buttons that move the
 * selected values (or all of them) from one to the other.
 */
public class DualListSelector extends JPanel implements ActionListener {

  private static final ResourceBundle strings = ResourceBundle.getBundle("com.zalberio.beans.util.BeansUtilStrings");

  private DefaultListModel availableModel = new DefaultListModel();
  private DefaultListModel includeModel = new DefaultListModel();
  private JList availableList = new JList(availableModel);
  private JList includeList = new JList(includeModel);
  private JButton includeButton = new JButton(">");
  private JButton includeAllButton = new JButton(">>");
  private JButton excludeButton = new JButton("<");
  private JButton excludeAllButton = new JButton("<<");

  public DualListSelector(String availableTitle, String includeTitle) {
    super(new BorderLayout(5, 5));
    JScrollPane left = new JScrollPane(availableList);
    left.setBorder(BorderFactory.createTitledBorder(availableTitle));
    JScrollPane right = new JScrollPane(includeList);
    right.setBorder(BorderFactory.createTitledBorder(includeTitle));
    JPanel buttons = new JPanel(new GridLayout(4, 1, 5, 5));
    buttons.add(includeButton);
    buttons.add(includeAllButton);
    buttons.add(excludeButton);
    buttons.add(excludeAllButton);
    includeButton.setToolTipText(strings.getString("include_selected"));
    includeAllButton.setToolTipText(strings.getString("include_all"));
    excludeButton.setToolTipText(strings.getString("exclude_selected"));
    excludeAllButton.setToolTipText(strings.getString("exclude_all"));
    includeButton.addActionListener(this);
    includeAllButton.addActionListener(this);
    excludeButton.addActionListener(this);
    excludeAllButton.addActionListener(this);
    JPanel center = new JPanel(new BorderLayout());
    center.add(buttons, BorderLayout.NORTH);
    add(left, BorderLayout.WEST);
    add(center, BorderLayout.CENTER);
    add(right, BorderLayout.EAST);
  }

  /**
   * The live model behind the left list, so values added or removed by a caller show at once.
   */
  public DefaultListModel getAvailableModel() {
    return availableModel;
  }

  /**
   * The live model behind the right list; read it to get the included values.
   */
  public DefaultListModel getIncludeModel() {
    return includeModel;
  }

  /**
   * Buttons are told apart by object identity, not by their captions.
   */
  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    if (source == includeButton) {
      move(availableList, availableModel, includeModel, false);
    }
    else if (source == includeAllButton) {
      move(availableList, availableModel, includeModel, true);
    }
    else if (source == excludeButton) {
      move(includeList, includeModel, availableModel, false);
    }
    else if (source == excludeAllButton) {
      move(includeList, includeModel, availableModel, true);
    }
  }

  /**
   * Walks from the last index down so removing entry i does not shift the indexes still to visit.
   * With a, b, c and a and c selected, c moves first, then a, so the target receives c then a, in
   * reverse order.
   */
  private void move(JList fromList, DefaultListModel from, DefaultListModel to, boolean all) {
    for (int i = from.size() - 1; i >= 0; i--) {
      // The selection is checked on the list showing the source model, since indexes refer to that
      // model.
      if (all || fromList.isSelectedIndex(i)) {
        Object value = from.elementAt(i);
        from.removeElementAt(i);
        to.addElement(value);
      }
    }
  }
}
