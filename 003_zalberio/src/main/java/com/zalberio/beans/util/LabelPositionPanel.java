/*
 * Assembles the label position editor: an offset row on top, a preview that fills the middle, and
 * the alignment controls plus a geometry calculation mode box at the bottom. All of them edit one
 * shared LabelProperties object. The child panels and listeners hold a reference to this panel and
 * reach its private state through the package static accessors at the end, such as
 * getLabelProperties and getSamplePanel. Each listener writes a change into the properties and
 * asks the sample panel to repaint, and the sample panel reads the properties back when it paints.
 * The converters turn localized captions into LabelProperties alignment constants and back.
 */
package com.zalberio.beans.util;

import com.zalberio.mapj.LabelProperties;
import com.zalberio.mapj.MapJ;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * This class is a GUI component that defines a set of properties for label
 * placement. A preview area shows a typical label in a cross of view.
 * <P>
 * The properties for control over label position are:
 * <UL>
 * <LI><B>HorizontalAlignment</B> - the horizontal alignment (left, center or right)
 * <LI><B>VerticalAlignment</B> - the vertical alignment (baseline, top, bottom or center)
 * <LI><B>Offset</B> - offsets in the <I>x</I> and <I>y</I> direction
 * <LI><B>LineLabelHorizontal</B> -  a flag (boolean) that indicates if line labels
 * are horizontal or at their natural angle
 * </UL>
 */
public class LabelPositionPanel extends JPanel {

  /**
   * Every caption is read from this bundle when the class is initialized; a missing key makes
   * getString throw, and class initialization fails.
   */
  private static final ResourceBundle strings =
      ResourceBundle.getBundle("com.zalberio.beans.util.BeansUtilStrings");

  // components:
  private LabelSamplePanel samplePanel;
  private OffsetPanel offsetPanel;
  private AlignmentPanel alignmentPanel;

  private LabelProperties labelProperties;

  ///// strings:
  private static final String defaultText = strings.getString("default_text");
  private static final String baselineText = strings.getString("baseline_text");
  private static final String topText = strings.getString("top_text");
  private static final String bottomText = strings.getString("bottom_text");
  private static final String centerText = strings.getString("center_text");
  private static final String leftText = strings.getString("left_text");
  private static final String rightText = strings.getString("right_text");

  /**
   * defaultText comes first in both lists and stands for a null alignment; centerText is shared by
   * both lists.
   */
  private static final String[] verticalItems = new String[]{
    defaultText,
    baselineText,
    topText,
    bottomText,
    centerText,
  };

  private static final String[] horizontalItems = new String[]{
    defaultText,
    leftText,
    centerText,
    rightText
  };

  private static final String sampleLabelText = strings.getString("sample_label_text");


  /**
   * Nine-point plain Dialog font applied to the controls of this editor and its child panels.
   */
  private static final Font smallFont = new Font("Dialog", Font.PLAIN, 9);


  // geometry calculation mode box
  private static final String positionDefaultText = strings.getString("lblpos_default");
  private static final String positionComputedText = strings.getString("lblpos_computed");
  private static final String positionStaticText = strings.getString("lblpos_static");
  private static final String[] geometryModes = new String[]{
    positionDefaultText,
    positionComputedText,
    positionStaticText,
  };

  /**
   * Create a LabelPositionPanel for the supplied LabelProperties object,
   * which should not be null.
   * @param labelProperties the label properties edited by this panel
   */
  public LabelPositionPanel(LabelProperties labelProperties) {
    super();
    // The properties are stored before any child panel is built, because the AlignmentPanel and
    // OffsetPanel constructors read them through getLabelProperties to fill in their starting
    // values.
    this.labelProperties = labelProperties;
    this.setLayout(new GridBagLayout());
    this.setBorder(
        new TitledBorder(BorderFactory.createEtchedBorder(),
                         strings.getString("position_panel_caption"),
                         TitledBorder.LEFT, TitledBorder.TOP));
    this.setName(strings.getString("position_panel_caption"));

    // The sample panel is created first; listeners in the other panels repaint it through
    // getSamplePanel.
    samplePanel = new LabelSamplePanel(this);
    samplePanel.setPreferredSize(new Dimension(120,100));
    offsetPanel = new OffsetPanel(this);
    alignmentPanel = new AlignmentPanel(this);

    FormPanel geometryModePanel = new FormPanel(1,2,8);
    JLabel geometryModeLabel = new JLabel(strings.getString("geometry_calc_mode"));
    JComboBox geometryModeBox = new JComboBox();
    geometryModeBox.setFont(smallFont);
    // Adding to an empty JComboBox selects the first item, so the default caption shows unless a
    // mode below replaces it. A stored mode that matches none of the three constants keeps that
    // selection.
    for (int i = 0; i < geometryModes.length; i++) {
      geometryModeBox.addItem(geometryModes[i]);
    }

    Integer calculationMode = labelProperties.getGeometryCalculationMode();
    if (calculationMode != null) {
      if (calculationMode.equals(LabelProperties.GEOMETRY_DEFAULT))
        geometryModeBox.setSelectedItem(positionDefaultText);
      else if (calculationMode.equals(LabelProperties.GEOMETRY_COMPUTED))
        geometryModeBox.setSelectedItem(positionComputedText);
      else if (calculationMode.equals(LabelProperties.GEOMETRY_STATIC))
        geometryModeBox.setSelectedItem(positionStaticText);
    }
    else {
      geometryModeBox.setSelectedItem(positionDefaultText);
    }
    // The listener is attached after the initial selection, so showing the current mode does not
    // write it back.
    geometryModeBox.addActionListener(new GeometryModeListener(this));

    geometryModePanel.addRow(geometryModeLabel, geometryModeBox);

    JPanel southPanel = new JPanel();
    southPanel.setLayout(new BorderLayout());
    southPanel.add(alignmentPanel, BorderLayout.CENTER);
    southPanel.add(geometryModePanel, BorderLayout.SOUTH);

    // Each child ends its row (REMAINDER), so offsets, preview and the bottom panel stack
    // vertically.
    this.add(offsetPanel, offsetConstraints());
    this.add(samplePanel, sampleConstraints());
    this.add(southPanel, containerConstraints());

  }

  // get a horizontal alignment from a text value
  private Integer horizontalAlignFromText(String value) {
    // Returns null for the default caption or any unrecognized text, and callers store that as no
    // horizontal alignment. Example: leftText gives HORIZ_ALIGN_LEFT.
    Integer hAlign = null;
    if (value.equals(leftText)) hAlign = LabelProperties.HORIZ_ALIGN_LEFT;
    else if (value.equals(centerText)) hAlign = LabelProperties.HORIZ_ALIGN_CENTER;
    else if (value.equals(rightText)) hAlign = LabelProperties.HORIZ_ALIGN_RIGHT;
    return hAlign;
  }

  // get a vertical alignment from a text value
  private Integer verticalAlignFromText(String value) {
    // Same scheme for vertical: the baseline, top, center and bottom captions map to their
    // constants, and anything else, including defaultText, gives null.
    Integer vAlign = null;
    if (value.equals(baselineText)) vAlign = LabelProperties.VERT_ALIGN_BASELINE;
    else if (value.equals(topText)) vAlign = LabelProperties.VERT_ALIGN_TOP;
    else if (value.equals(centerText)) vAlign = LabelProperties.VERT_ALIGN_CENTER;
    else if (value.equals(bottomText)) vAlign = LabelProperties.VERT_ALIGN_BOTTOM;
    return vAlign;
  }

  // get a text description from a horizontal alignment value
  private String horizontalAlignText(Integer align) {
    // A null alignment gives defaultText; a non-null value that matches none of the three
    // constants gives null.
    String hAlign = null;
    if (align != null) {
      if (align.equals(LabelProperties.HORIZ_ALIGN_CENTER)) hAlign = centerText;
      else if (align.equals(LabelProperties.HORIZ_ALIGN_LEFT)) hAlign = leftText;
      else if (align.equals(LabelProperties.HORIZ_ALIGN_RIGHT)) hAlign = rightText;
    }
    else
      hAlign = defaultText;
    return hAlign;
  }

  // get a text description from a vertical alignment value
  private String verticalAlignText(Integer align) {
    // Inverse of verticalAlignFromText: null becomes defaultText, and an unknown non-null value
    // becomes null.
    String vAlign = null;
    if (align != null) {
      if (align.equals(LabelProperties.VERT_ALIGN_BASELINE)) vAlign = baselineText;
      else if (align.equals(LabelProperties.VERT_ALIGN_TOP)) vAlign = topText;
      else if (align.equals(LabelProperties.VERT_ALIGN_BOTTOM)) vAlign = bottomText;
      else if (align.equals(LabelProperties.VERT_ALIGN_CENTER)) vAlign = centerText;
    }
    else
      vAlign = defaultText;
    return vAlign;
  }

  /**
   * Utility for simple tests.
   */
  public final static void main(String[] args) {
    MapJ mapj = new MapJ();

    // Shows the editor for a fresh LabelProperties in a 250x150 frame for manual checking.
    LabelPositionPanel lpp = new LabelPositionPanel(new LabelProperties());
    JFrame frame = new JFrame();
    frame.getContentPane().add(lpp);
    frame.setSize(new Dimension(250,150));
    frame.setVisible(true);
  }


  //////// Constraints ///////////

  protected GridBagConstraints offsetConstraints() {
    GridBagConstraints cons = new GridBagConstraints();
    cons.fill = GridBagConstraints.NONE;
    cons.anchor = GridBagConstraints.NORTH;
    cons.gridwidth = GridBagConstraints.REMAINDER;
    return cons;
  }

  protected GridBagConstraints sampleConstraints() {
    GridBagConstraints cons = new GridBagConstraints();
    // BOTH lets the preview stretch to fill its cell, so the painted cross and sample are centred
    // on whatever size it gets.
    cons.fill = GridBagConstraints.BOTH;
    cons.anchor = GridBagConstraints.CENTER;
    cons.gridwidth = GridBagConstraints.REMAINDER;
    return cons;
  }

  protected GridBagConstraints containerConstraints() {
    GridBagConstraints cons = new GridBagConstraints();
    cons.fill = GridBagConstraints.NONE;
    // REMAINDER in both directions gives the bottom panel the last row, anchored to the bottom at
    // its preferred size.
    cons.anchor = GridBagConstraints.SOUTH;
    cons.gridwidth = GridBagConstraints.REMAINDER;
    cons.gridheight = GridBagConstraints.REMAINDER;
    return cons;
  }

  /**
   * These static accessors give the listener and child panel classes access to this panel's
   * private fields and helpers without making them public members.
   */
  static String getPositionDefaultText() {
    return positionDefaultText;
  }

  static LabelProperties getLabelProperties(LabelPositionPanel panel) {
    return panel.labelProperties;
  }

  static String getPositionComputedText() {
    return positionComputedText;
  }

  static String getPositionStaticText() {
    return positionStaticText;
  }

  static String getSampleLabelText() {
    return sampleLabelText;
  }

  static Font getSmallFont() {
    return smallFont;
  }

  static String[] getVerticalItems() {
    return verticalItems;
  }

  static String[] getHorizontalItems() {
    return horizontalItems;
  }

  static ResourceBundle getStrings() {
    return strings;
  }

  /**
   * These four forward to the private converters; the panel argument is used only to reach them.
   */
  static String verticalTextOf(LabelPositionPanel panel, Integer align) {
    return panel.verticalAlignText(align);
  }

  static String horizontalTextOf(LabelPositionPanel panel, Integer align) {
    return panel.horizontalAlignText(align);
  }

  static LabelSamplePanel getSamplePanel(LabelPositionPanel panel) {
    return panel.samplePanel;
  }

  static Integer verticalAlignOf(LabelPositionPanel panel, String s) {
    return panel.verticalAlignFromText(s);
  }

  static Integer horizontalAlignOf(LabelPositionPanel panel, String s) {
    return panel.horizontalAlignFromText(s);
  }

}
