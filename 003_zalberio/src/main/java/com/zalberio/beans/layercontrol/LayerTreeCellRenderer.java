package com.zalberio.beans.layercontrol;

import com.zalberio.beans.tools.IconLoader;
import com.zalberio.mapj.Layer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.border.Border;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * This class is responsible for rendering the tree objects in the layer
 * control tree. The rendering is different for children and parent nodes.
 * Also, the parent nodes may be themes, label themes or top-level layers,
 * so they are rendered differently.
 */
class LayerTreeCellRenderer extends DefaultTreeCellRenderer
{
    protected static final Font boldFont = new Font("SansSerif", Font.BOLD, 12);
    protected static final Font plainFont = new Font("SansSerif", Font.PLAIN, 12);
    private static final int PANEL_WIDTH = 220;
    private static final int ICON_INDENT = 20;

    /**
     * A two-pixel empty border, kept for the cell's padding; it is not applied to any component in
     * this class.
     */
    private Border emptyBorder = BorderFactory.createEmptyBorder(2, 2, 2, 2);
    private JLabel label = new JLabel();
    private JCheckBox layerVisibleBox = new JCheckBox();
    private JCheckBox editableBox = new JCheckBox();
    private JCheckBox autoLabelBox = new JCheckBox();
    private JCheckBox selectableBox = new JCheckBox();
    private JPanel panel = new JPanel();
    /**
     * Never assigned, so top-level layers are drawn with no icon.
     */
    private Icon layerIcon = null;
    private Icon featureThemeIcon = null;
    private Icon labelThemeIcon = null;


    /**
     * Constructor.
     */
    public LayerTreeCellRenderer()
    {
        // Icons are loaded once per renderer; the same instances are reused for every row.
        featureThemeIcon = IconLoader.create("/images/featuretheme.gif", getClass());
        labelThemeIcon = IconLoader.create("/images/labeltheme.gif", getClass());
        
        // Horizontal gap 4 and vertical gap 5 between the label and the checkboxes.
        panel.setLayout(new FlowLayout(FlowLayout.LEFT, 4, 5));
        
        layerVisibleBox.setMargin(new Insets(0, 0, 0, 0));
        editableBox.setMargin(new Insets(0, 0, 0, 0));
        autoLabelBox.setMargin(new Insets(0, 0, 0, 0));
        selectableBox.setMargin(new Insets(0, 0, 0, 0));

        layerVisibleBox.setContentAreaFilled(false);
        editableBox.setContentAreaFilled(false);
        autoLabelBox.setContentAreaFilled(false);
        selectableBox.setContentAreaFilled(false);        
    
        // Fixes the label width at PANEL_WIDTH so checkbox columns line up across rows.
        label.setPreferredSize(getDefaultSize());
    
        // The order here fixes the left-to-right order of the controls. editableBox is never
        // added, so its bounds stay at zero size.
        panel.add(label);
        panel.add(layerVisibleBox);
        panel.add(selectableBox);
        panel.add(autoLabelBox);    	        
    }
    
    
    /**
     * Return the component to render.
     * @param tree the tree being rendered
     * @param value the tree node being rendered
     * @param sel true if selected
     * @param expanded true if expanded
     * @param leaf true if leaf
     * @param row the row being rendered
     * @param hasFocus true if focus
     */
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
    {
    	// Every value passed in must be a LayerTreeNode, or this cast throws ClassCastException
    	// even for nodes the default branch would handle.
    	LayerTreeNode node = (LayerTreeNode) value;
        boolean rightChild = false;
    	

       	// layers
        if (node instanceof LayerNode)
        {
        	// rightChild marks a top-level layer row; it enables the per-layer boxes and selects
        	// the bold font.
        	rightChild = true;
            LayerNode layerNode = (LayerNode) value;
            Layer layer = layerNode.getLayer();
            layerVisibleBox.setSelected(layer.isVisible());
            autoLabelBox.setSelected(layer.isAutoLabel());
            selectableBox.setSelected(layer.isSelectable());
            // Renderer bounds are copied into the node so that later mouse clicks can be
            // hit-tested against the checkboxes. They reflect the panel's last layout, not this
            // row's layout.
            layerNode.setEditableBounds(editableBox.getBounds());
            layerNode.setAutoLabelBounds(autoLabelBox.getBounds());
            layerNode.setSelectableBounds(selectableBox.getBounds());

            label.setIcon(layerIcon);
            // Reset on every call because the same label is shared with theme rows, which narrow
            // it.
            label.setPreferredSize(getDefaultSize());
        }
        
        // themes
        else if (value instanceof ThemeNode)
        {
            ThemeNode themeNode = (ThemeNode) value;
            layerVisibleBox.setSelected(themeNode.getTheme().isEnabled());
            // Theme rows have no auto-label or selectable state, so the boxes are cleared and
            // later disabled.
            autoLabelBox.setSelected(false);
            selectableBox.setSelected(false);

            label.setIcon(featureThemeIcon);
            // Narrowed by ICON_INDENT, for example 220 - 20 = 200 pixels, so theme rows end flush
            // with layer rows despite the deeper tree indent.
            label.setPreferredSize(getIndentedSize(ICON_INDENT));
        }

        // label themes
        else if (value instanceof LabelThemeNode)
        {
            LabelThemeNode labelThemeNode = (LabelThemeNode) value;
            layerVisibleBox.setSelected(labelThemeNode.getLabelTheme().isEnabled());
            autoLabelBox.setSelected(false);
            selectableBox.setSelected(false);

            label.setIcon(labelThemeIcon);
            label.setPreferredSize(getIndentedSize(ICON_INDENT));
        }
        
        // default
        else
        {
            // Any other node type gets the plain default tree rendering and skips the panel.
            return super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        }   
        
        autoLabelBox.setEnabled(rightChild);
        selectableBox.setEnabled(rightChild);
 
        // Recorded for all three node kinds so a click on the visibility box can be detected.
        node.setVisibleBounds(layerVisibleBox.getBounds());
 
        label.setText(node.getName());
        label.setFont(rightChild ? boldFont : plainFont);

        // The panel is a single shared component, so both branches must set colours or a previous
        // row's selection colours would leak.
        if (sel)
        {
            panel.setForeground(textSelectionColor);
            panel.setBackground(backgroundSelectionColor);
        }
        else 
        {
            panel.setForeground(textNonSelectionColor);
            panel.setBackground(backgroundNonSelectionColor);
        }

        return panel;
    }
    
    
    /**
     * Create a size object that will be used to set the preferred size
     * of label component.
     */
    private Dimension getIndentedSize(int indent)
    {
        JLabel l = new JLabel("X");
        Dimension d = l.getPreferredSize();
        d.width = PANEL_WIDTH - indent;
        return d;
    }
    

    /**
     * Return default size.
     */
    private Dimension getDefaultSize()
    {
        return getIndentedSize(0);
    }


    /**
     * Return the panel's preferred size.
     */
    protected Dimension getPanelPreferredSize()
    {
        return panel.getPreferredSize();
    }
}
