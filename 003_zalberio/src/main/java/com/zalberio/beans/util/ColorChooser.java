/*
 * A button whose icon shows the current color. Pressing it opens a popup with sixteen palette
 * buttons and an entry that opens a JColorChooser dialog. Each choice hides the popup, sets the
 * color and sends a ColorChangeEvent to the registered listeners; setColor alone sends nothing.
 */
package com.zalberio.beans.util;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JColorChooser;

/**
 * A button showing a color. Pressing it opens a palette of colors (and an entry for any other
 * color); choosing one sets the color and tells the ColorChangeListeners.
 */
public class ColorChooser extends JButton {

  private static final ResourceBundle strings = ResourceBundle.getBundle("com.zalberio.beans.util.BeansUtilStrings");

  private static final int[] PALETTE = {
    0x000000, 0x808080, 0xc0c0c0, 0xffffff,
    0x800000, 0xff0000, 0x808000, 0xffff00,
    0x008000, 0x00ff00, 0x008080, 0x00ffff,
    0x000080, 0x0000ff, 0x800080, 0xff00ff
  };

  private Color color;
  private Vector listeners = new Vector();
  private PopupMenu popup = new PopupMenu(4);

  public ColorChooser(Color color) {
    super();
    ActionListener choose = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Fires even when the chosen color equals the current one.
        popup.setVisible(false);
        setColor(((ColorButton) e.getSource()).getColor());
        fireColorChange();
      }
    };
    for (int i = 0; i < PALETTE.length; i++) {
      ColorButton b = new ColorButton(this, PALETTE[i]);
      b.addActionListener(choose);
      popup.add(b);
    }
    JButton other = new JButton(strings.getString("other_color"));
    other.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        popup.setVisible(false);
        Color c = JColorChooser.showDialog(ColorChooser.this, strings.getString("other_color"), getColor());
        // A cancelled dialog returns null, which leaves the color unchanged and fires nothing.
        if (c != null) {
          setColor(c);
          fireColorChange();
        }
      }
    });
    popup.add(other);
    addActionListener(new ColorPopupListener(this, popup, this));
    // setColor runs last, after the popup is built, and does not notify listeners.
    setColor(color);
  }

  /** The color shown, or null for none. */
  public Color getColor() {
    return color;
  }

  public void setColor(Color color) {
    this.color = color;
    // Null clears the icon, leaving the button without a color swatch.
    setIcon(color == null ? null : new ColorIcon(color, null, 40, 15));
  }

  public void addColorChangeListener(ColorChangeListener l) {
    listeners.addElement(l);
  }

  public void removeColorChangeListener(ColorChangeListener l) {
    listeners.removeElement(l);
  }

  protected void fireColorChange() {
    ColorChangeEvent e = new ColorChangeEvent(this, color);
    // Works on a copy, so a listener can add or remove listeners while the event is being
    // delivered without disturbing the loop.
    Vector l = (Vector) listeners.clone();
    for (int i = 0; i < l.size(); i++) {
      ((ColorChangeListener) l.elementAt(i)).colorChange(e);
    }
  }
}
