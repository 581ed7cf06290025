/*
 * A text area made to look like a label that can be written to a ParamList and rebuilt from one.
 * getParamList stores text, font name, style and size, and the four insets under the keys below;
 * the ParamList constructor reads them back and falls back to defaults for missing values.
 */
package com.zalberio.beans.util;

import com.zalberio.util.ParamList;

import java.awt.Font;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * A read-only text area that looks like a label and wraps its text at word boundaries. Its text,
 * font and insets can be kept in a ParamList.
 */
public class LabelTextArea extends JTextArea {

  /**
   * Keys shared by getParamList and the ParamList constructor, so both must agree.
   */
  private static final String TEXT_KEY = "Text";
  private static final String FONT_NAME_KEY = "FontName";
  private static final String FONT_STYLE_KEY = "FontStyle";
  private static final String FONT_SIZE_KEY = "FontSize";
  private static final String INSETS_KEY = "Insets";

  public LabelTextArea(String text) {
    super(text);
    setLabelLook();
  }

  /** Creates the area from the values written by getParamList. */
  public LabelTextArea(ParamList p) throws Exception {
    // A missing text entry gives an empty area.
    super(p.getString(TEXT_KEY, ""));
    setLabelLook();
    // A font is rebuilt only when a name was stored; style then defaults to plain and size to 12.
    if (p.containsKey(FONT_NAME_KEY)) {
      setFont(new Font(p.getString(FONT_NAME_KEY), p.getInt(FONT_STYLE_KEY, Font.PLAIN), p.getInt(FONT_SIZE_KEY, 12)));
    }
    // Stored insets come back as an empty border, replacing any border the area had; a missing
    // side counts as 0.
    ParamList insets = p.getParamList(INSETS_KEY, null);
    if (insets != null) {
      setBorder(BorderFactory.createEmptyBorder(insets.getInt("Top", 0), insets.getInt("Left", 0),
          insets.getInt("Bottom", 0), insets.getInt("Right", 0)));
    }
  }

  private void setLabelLook() {
    setEditable(false);
    setFocusable(false);
    setLineWrap(true);
    setWrapStyleWord(true);
    setOpaque(false);
    Font f = UIManager.getFont("Label.font");
    if (f != null) {
      setFont(f);
    }
  }

  public ParamList getParamList() {
    ParamList p = new ParamList();
    p.put(TEXT_KEY, getText());
    Font f = getFont();
    if (f != null) {
      p.put(FONT_NAME_KEY, f.getName());
      p.put(FONT_STYLE_KEY, f.getStyle());
      p.put(FONT_SIZE_KEY, f.getSize());
    }
    // getInsets reports the border's insets, which the constructor reapplies as an empty border.
    Insets i = getInsets();
    ParamList insets = new ParamList();
    insets.put("Top", i.top);
    insets.put("Left", i.left);
    insets.put("Bottom", i.bottom);
    insets.put("Right", i.right);
    p.put(INSETS_KEY, insets);
    return p;
  }
}
