/*
 * Paints a preview: a translucent cross through the panel's centre with a small raised square
 * where the lines meet. The sample label is drawn against that centre according to the owner's
 * current alignment and offset. The text layout is rebuilt on every paint from attributes cached
 * on the first paint. alignedTransform turns the properties into a translation that applies only
 * while the text is drawn.
 */
package com.zalberio.beans.util;

import com.zalberio.mapj.LabelProperties;
import com.zalberio.util.DoublePoint;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.RectangularShape;
import java.util.Map;

import javax.swing.JPanel;

class LabelSamplePanel extends JPanel {

  /**
   * Null until the first paint; after that it holds the font attributes with a half-transparent
   * white background added.
   */
  private Map attributes;
  private FontRenderContext renderContext;

  private final LabelPositionPanel owner;

  LabelSamplePanel(LabelPositionPanel owner) {
    super();

    this.owner = owner;
    attributes = null;
    renderContext = null;
  }


  public void paintComponent(Graphics g) {
    super.paintComponent(g);
    Graphics2D g2 = (Graphics2D) g;
    Rectangle r = this.getBounds();
    g2.setColor(this.getBackground());
    g2.fillRect(0,0,r.width, r.height);
    Color c = Color.black;
    g2.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 127));

    g2.drawLine(r.width/2, 0, r.width/2, r.height);
    g2.drawLine(0, r.height/2, r.width, r.height/2);
    // The 8x8 square starts 4 pixels left of and above the centre, so it is centred where the
    // lines cross.
    g2.fill3DRect((r.width/2)-4,(r.height/2)-4,8,8,true);

    g2.setColor(Color.blue);

    if (attributes == null) {
      // on the first paint, set up the text attributes that don't change
      attributes = g2.getFont().getAttributes();
      renderContext = g2.getFontRenderContext();
      Color bg = Color.white;
      Color bg_trans = new Color(bg.getRed(), bg.getGreen(), bg.getBlue(), 127);
      attributes.put(TextAttribute.BACKGROUND, bg_trans);
    }
    TextLayout layout = new TextLayout(LabelPositionPanel.getSampleLabelText(), attributes, renderContext);
    AffineTransform at = this.alignedTransform(layout, r.width/2, r.height/2);

    AffineTransform origTransform = g2.getTransform();
    // The original transform is restored after drawing, so later painting on this Graphics is not
    // shifted.
    g2.setTransform(at);
    layout.draw(g2,0,0);
    g2.setTransform(origTransform);
  }


  private AffineTransform alignedTransform(TextLayout layout, double x, double y) {
    RectangularShape textBounds = layout.getBounds();
    Integer horizAlign = null;
    // A null horizontal alignment is previewed as left, which leaves x at the anchor.
    if (LabelPositionPanel.getLabelProperties(owner).getHorizontalAlignment() == null)
      horizAlign = LabelProperties.HORIZ_ALIGN_LEFT;
    else
      horizAlign = new Integer(LabelPositionPanel.getLabelProperties(owner).getHorizontalAlignment().intValue());

    // Example: in a 120x100 panel the anchor is (60,50); centred text 40 pixels wide starts at x =
    // 40, and right-aligned text starts at x = 20.
    if (horizAlign.equals(LabelProperties.HORIZ_ALIGN_CENTER))
      x -= textBounds.getWidth()/2;
    else if (horizAlign.equals(LabelProperties.HORIZ_ALIGN_RIGHT))
      x -= textBounds.getWidth();

    Integer vertAlign = null;
    // A null vertical alignment is previewed as baseline, so the text baseline lies on the
    // horizontal line.
    if (LabelPositionPanel.getLabelProperties(owner).getVerticalAlignment() == null)
      vertAlign = LabelProperties.VERT_ALIGN_BASELINE;
    else
      vertAlign = new Integer(LabelPositionPanel.getLabelProperties(owner).getVerticalAlignment().intValue());
    if (vertAlign.equals(LabelProperties.VERT_ALIGN_TOP))
      y += (layout.getAscent()-layout.getDescent());
    else if (vertAlign.equals(LabelProperties.VERT_ALIGN_CENTER))
      y += (textBounds.getHeight() - layout.getDescent())/2;
    else if (vertAlign.equals(LabelProperties.VERT_ALIGN_BOTTOM))
      y += (-layout.getDescent()) + layout.getAscent() - textBounds.getHeight();

    DoublePoint offset = LabelPositionPanel.getLabelProperties(owner).getOffset();
    // The offset is added in pixels after alignment; a null offset adds nothing.
    if (offset != null) {
      x += offset.x;
      y += offset.y;
    }
    AffineTransform at = new AffineTransform();
    at.translate(x,y);
    return at;
  }

}
