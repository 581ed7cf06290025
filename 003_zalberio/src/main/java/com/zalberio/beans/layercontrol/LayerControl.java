package com.zalberio.beans.layercontrol;

import com.zalberio.beans.addlayer.AddLayerWizard;
import com.zalberio.beans.tools.IconLoader;
import com.zalberio.beans.vmapj.VisualMapJ;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;
import com.zalberio.jndi.namedres.NamedResource;
import com.zalberio.labeltheme.LabelTheme;
import com.zalberio.labeltheme.LabelThemeList;
import com.zalberio.mapj.BaseLabelProperties;
import com.zalberio.mapj.LabelProperties;
import com.zalberio.mapj.Layer;
import com.zalberio.mapj.Layers;
import com.zalberio.mapj.LayersEditor;
import com.zalberio.mapj.MapJ;
import com.zalberio.theme.OverrideTheme;
import com.zalberio.theme.Theme;
import com.zalberio.theme.ThemeList;
import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.AddLayerWizardFactory;
import com.zalberio.util.ComponentUtil;
import com.zalberio.util.PrjCoordSys;
import com.zalberio.util.ProjectionLoader;
import com.zalberio.util.PrjFileFactory;
import com.zalberio.util.RasterUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.Serializable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.naming.Context;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.RootPaneContainer;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Dialog-backed action that edits a cloned snapshot of a MapJ's layers, themes and label themes.
 * Nothing reaches the MapJ until Apply or OK runs applyChanges(); closing or cancelling simply
 * drops the snapshot, because the next setVisible(true) captures a fresh one.
 */
public class LayerControl extends AbstractAction implements Serializable, LayerControlListener {
  //The MapJ that contains the layers this component displays.
  private MapJ map = null;
  //If this MapJ was obtained from a VisualMapJ, that VisualMapJ.
  private VisualMapJ visualMapJ = null;

  /**
   * Working copy of the MapJ's layers, taken by captureLayers(). All moves, adds and removes in
   * the dialog touch only this copy until applyChanges() runs.
   */
  private Layers layers = null;
  //The dialog containing this component.
  private JFrame frame = null;
  //The tree of layers, themes, label themes.
  private JTree layerTree = null;
  //The OK button.
  private JButton okButton = new JButton();
  //The Cancel button.
  private JButton cancelButton = new JButton();
  //The Apply button.
  private JButton applyButton = new JButton();
  //The Label button.
  private JButton labelButton = new JButton();
  //The Display button.
  private JButton displayButton = new JButton();
  //The Add button.
  private JButton addButton = new JButton();
  //The Remove button.
  private JButton removeButton = new JButton();
  //The Up button.
  private JButton upButton = new JButton();
  //The Down button.
  private JButton downButton = new JButton();
  //The Theme button.
  private JButton themeButton = new JButton();

  private JPanel buttonPanel = new JPanel();

  private Container parent = null;

  private String title = "";
  private boolean visible = false;

  private Point location = new Point(0, 0);

  /**
   * Index of the selected layer among the root's children, or -1 when nothing is selected. Add,
   * Remove, Up, Down, Label, Display and Theme all read it.
   */
  private int selectedLayerIndex = -1;
  /**
   * Index of the selected node under its layer node, or -1 when a layer itself is selected. Theme
   * nodes come first and label-theme nodes follow them, so for a label theme this is not its index
   * in the LabelThemeList.
   */
  private int selectedThemeIndex = -1;

  private LayerControlBean listener = null;

  //A PRJ file object for determining whether the coordinate system
  //of a newly added raster layer is compatible with the one
  //currently being used by the MapJ.  It is created lazily.
  private ProjectionLoader prjFile = null;

  //If we detect that the coordinate system of a new raster layer
  //doesn't match the MapJ's coordinate system, and if the user elects to
  //set the MapJ's coordinate system to the raster's, this is where we hold it
  //until the changes are applied.
  private CoordSys pendingCoordSys = null;

  private AddLayerWizard addLayerWizard = null;

  private boolean showThemes = true;

  private AddLayerWizardFactory wizardFactory = new AddLayerWizardFactory();

  //Resources
  private static final ResourceBundle resources = ResourceBundle.getBundle("com.zalberio.beans.layercontrol.LayerControlResources");

  protected static boolean hasProtectionDomain;

  private static final String rasterCoordSysTitle;
  private static final String rasterCoordSysMsg1;
  private static final String rasterCoordSysMsg2;
  private static final String rasterCoordSysMsg3;
  private static final String rasterCoordSysMsg4;
  private static final String cantChangeCoordSysTitle;
  private static final String cantChangeCoordSysMsg;

  private static final String displayStyleName;

  /**
   * These values line up with JOptionPane's YES, NO and CANCEL results (0, 1, 2).
   * checkCoordSysCompatible() compares a showConfirmDialog result against them directly.
   */
  private static final int OK_OPTION = 0;
  /**
   * Returned by the add-layer helpers when nothing was added: missing input or an exception. The
   * Add handler treats it as failure and shows an error.
   */
  private static final int DEFAULT_SELECTION  = 1;
  private static final int CANCEL_OPTION      = 2;

  private static final int VISIBLE_ROW_COUNT = 7;
  private static final int SCROLL_PADDING = 20;
  private static final int MIN_COUNT = 1;

  //Cached class object for java.lang.Class.
  static Class objectClass;

  //Determines whether Class.getProtectionDomain() is available.
  static {
    // Assume the method exists, and clear the flag only if the reflective lookup below proves it
    // is missing.
    hasProtectionDomain = true;

    try {
      Class c = LayerControl.objectClass;
      if (c == null) {
        LayerControl.objectClass = c = classForName("java.lang.Class");
      }//end if
      hasProtectionDomain = (c.getMethod("getProtectionDomain", null) != null);
    }
    catch (NoSuchMethodException e) {
      hasProtectionDomain = false;
    }//end catch
  }//end static initialization

  static {
    rasterCoordSysTitle = resources.getString("title_raster_coordsys_different");
    rasterCoordSysMsg1 = resources.getString("msg_raster_coordsys_different_1");
    rasterCoordSysMsg2 = resources.getString("msg_raster_coordsys_different_2");
    rasterCoordSysMsg3 = resources.getString("msg_raster_coordsys_different_3");
    rasterCoordSysMsg4 = resources.getString("msg_raster_coordsys_different_4");
    cantChangeCoordSysTitle = resources.getString("title_cant_change_coordsys");
    // The two parts are joined by a blank line so they show as separate paragraphs in the error
    // dialog.
    cantChangeCoordSysMsg = (
        new StringBuffer()
        .append(resources.getString("msg_cant_change_coordsys_1"))
        .append("\n\n")
        .append(resources.getString("msg_cant_change_coordsys_2"))
        ).toString();
  }//end static initialization

  static {
    displayStyleName = resources.getString("displayopts_style_override");
  }//end static initialization


  /** Constructs a LayerControl for a MapJ */
  public LayerControl() {
    super();

    title = resources.getString("text_default_title");

    //Use the layer icon by default.
    putValue(SMALL_ICON, IconLoader.create("/images/layer.gif", getClass()));
    //Provide some text for any tool tips that may be turned on for this action.
    putValue(SHORT_DESCRIPTION, resources.getString("text_default_title"));

    // The bean relays button, tree, theme-list and layers-change events. This object registers on
    // it, so every one of them arrives in onLayerControlChange().
    listener = new LayerControlBean(this);
    listener.addLayerControlListener(this);
  }//end LayerControl() constructor


  /** Constructs a Layer Control object from a Container with a VisualMapJ inside it. */
  public LayerControl(Container parent) {
    this();
    this.parent = parent;
    // Only the direct children of the parent, or of its content pane, are searched. If several
    // VisualMapJs are found, only the first is accepted, because setVisualMapJ throws once one is
    // set and that exception is swallowed.
    findVisualMapJ();
  }//end LayerControl() constructor


  /** Causes this LayerControl to operate on a VisualMapJ's MapJ. */
  public void setVisualMapJ(VisualMapJ vmj) throws Exception {
    // A LayerControl binds to at most one VisualMapJ. To switch to another, call
    // removeVisualMapJ() first.
    if (visualMapJ != null) throw new Exception(resources.getString("except_override_vmj"));
    visualMapJ = vmj;
    setMapJ(visualMapJ.getMapJ());
    // A parent that was already set, for example by the Container constructor, is kept.
    if (parent == null) setParent(visualMapJ);
  }//end setVisualMapJ()


  /** Disconnects this LayerControl from the currently associated VisualMapJ. */
  public void removeVisualMapJ() {
    map = null;
    visualMapJ = null;
  }//end removeVisualMapJ()


  /** Causes this LayerControl to operate on a MapJ. */
  public void setMapJ(MapJ mapj) throws Exception {
    //If this MapJ was obtained from a VisualMapJ, check that
    //it matches the VisualMapJ's MapJ.
    if ((visualMapJ != null) && (!mapj.equals(visualMapJ.getMapJ())))
      throw new Exception(resources.getString("except_invalid_mapj"));
    // Each call registers the listener again on the new MapJ. No listener is removed from a MapJ
    // that was replaced.
    map = mapj;
    //Add a LayersChangeListener to detect when the MapJ's layer array changes.
    map.addLayersChangeListener(listener);
  }//end setMapJ()


  /** Displays the LayerControl Dialog. */
  public void setVisible(boolean flag) {
    if (flag) {
      //If we're already visible, just bring ourselves to the top.
      if (isVisible()) {
        // Returning here skips the recapture below, so edits in progress in an open dialog are
        // kept.
        frame.toFront();
        return;
      }//end if

      // The dialog is built lazily on first show, and the same frame is reused on later shows.
      if (frame == null) buildDialog();
      // Each show takes a fresh snapshot, which throws away any changes that were never applied.
      captureLayers();
      pendingCoordSys = null;
      rebuildTree(layers);

      frame.pack();

      //Place ourselves in the center of our owner window, as long as we
      //know what that window is.
      if (parent != null) centerOnOwner();
    }//end if

    //Reset any node selections.
    selectedLayerIndex = -1;
    // Indexes are reset on hide as well as on show, so a stale selection can never drive the next
    // action.
    selectedThemeIndex = -1;
    //Scroll the selection up top and disable some buttons.
    DefaultMutableTreeNode node = getRootNode();
    if (node.getChildCount() > 0) scrollToNode((LayerTreeNode)node.getFirstChild());
    upButton.setEnabled(false);
    downButton.setEnabled(false);
    // A fresh snapshot matches the MapJ, so there is nothing to apply until an edit enables this
    // button.
    applyButton.setEnabled(false);
    //Nothing is selected yet, so disable the selection-dependent buttons.
    updateButtons(false, getRootNode());

    visible = flag;
    frame.setVisible(visible);
  }//end setVisible()


  /** Returns <code>true</code> if this LayerControl is currently displayed.  The
   *  LayerControl is made visible by <code>setVisible(true)</code>.
   */
  public boolean isVisible() {
    return visible;
  }//end isVisible()


  /** Sets this LayerControl's title bar text. */
  public void setTitle(String title) {
    this.title = title;
    if (frame != null) frame.setTitle(title);
  }//end setTitle()


  /** Returns this LayerControl's title bar text. */
  public String getTitle() {
    return title;
  }//end getTitle()


  /** Sets this LayerControl's location on the screen. */
  public void setLocation(Point p) {
    if (p == null) p = new Point(0, 0);
    location = p;
    if (frame != null) frame.setLocation(location);
  }//end setLocation()


  /** Gets this LayerControl's location on the screen. */
  public Point getLocation() {
    return location;
  }//end getLocation()


  /** Sets the parent over which this LayerControl should center itself.  */
  public void setParent(Container c) {
    parent = c;
  }//end setParent()


  /** Sets whether or not Themes will be shown in the LayerControl dialog. */
  public void setShowThemes(boolean flag) {
    showThemes = flag;
  }//end setShowThemes()


  /** Returns <code>true</code> if theme stuff is shown in LayerControl */
  public boolean isShowThemes() {
    return showThemes;
  }//end isShowThemes()



  /** Allows another object to register a LayerControlListener. */
  public void addLayerControlListener(LayerControlListener l) {
    listener.addLayerControlListener(l);
  }//end addLayerControlListener()


  /** Allows another object to remove a registered LayerControlListener. */
  public void removeLayerControlListener(LayerControlListener l) {
    listener.removeLayerControlListener(l);
  }//end removeLayerControlListener()


  /** Captures a snapshot of the MapJ's Layers. */
  private void captureLayers() {
    // Without a MapJ, layers keeps its previous value (null on first use). rebuildTree then
    // returns early after clearing the tree.
    if (map == null) return;
    Layers realLayers = map.getLayers();
    // The clone is what the dialog edits. The listeners below go on the live MapJ's theme lists,
    // so that changes made outside the dialog are still reported.
    layers = (Layers)realLayers.clone();
    //Attach listeners to listen on any themes attached to the layers we're capturing.
    for (int i = 0; i < realLayers.size(); i++) {
      realLayers.elementAt(i).getThemeList().addThemeListListener(listener);
      realLayers.elementAt(i).getLabelThemeList().addThemeListListener(listener);
    }//end for
  }//end captureLayers()


  /** Populates the Layer Control's Tree with the given Layers. */
  private void rebuildTree(Layers layers) {
    //Clear the root node.
    LayerTreeNode root = getRootNode();
    root.removeAllChildren();
    nodeChanged(root);
    // The tree has already been emptied, so with no MapJ the dialog shows an empty tree instead of
    // stale nodes.
    if (map == null) return;

    for (int i = 0; i < layers.size(); i++)
      appendLayerNode(layers.elementAt(i));
    // The root is only a container for layer nodes. Handles are shown so that layers with themes
    // can be expanded.
    layerTree.setRootVisible(false);
    layerTree.setShowsRootHandles(true);

    if (layers.size() > 0) expandLayerRows();
  }//end rebuildTree()


  /** Applies the changes made in the dialog to the MapJ's Layers. */
  private void applyChanges() {
    //Get the MapJ's Layers editor and remove all of its layers.
    LayersEditor layersEditor = new LayersEditor(map.getLayers());
    // Rebuilding the layer list from scratch carries over reorders, removals and additions in one
    // pass, with no need to diff against the old list.
    layersEditor.removeAll(false);
    //Re-add all the layers from our snapshot, to propagate any position, theme, or zoom changes.
    for (int i = 0; i < layers.size(); i++)
      layersEditor.add(layers.elementAt(i), false);

    //If the user has agreed to and/or authored a coordinate system change, apply it.
    if (pendingCoordSys != null) {
      try {
        // On success the pending change is cleared so it is not applied twice. If it throws, the
        // value stays pending and the next Apply retries it.
        pendingCoordSys = RasterUtil.convertCoordSys(pendingCoordSys);
        map.setDisplayCoordSys(pendingCoordSys);
        pendingCoordSys = null;
      }//end try
      catch (Exception e) {
        //The coordinate system could not be applied; tell the user.
        JOptionPane.showMessageDialog(frame, cantChangeCoordSysMsg, cantChangeCoordSysTitle, JOptionPane.ERROR_MESSAGE);
      }//end catch
    }//end if

    //Repaint any attached VisualMapJ, if we have one.
    if (visualMapJ != null) visualMapJ.repaint();

    //If we have a listener, notify its listeners of the applied changes.
    if (listener != null) {
      // LAYERCONTROL_CHANGES_APPLY tells external listeners that the dialog's changes have been
      // applied to the MapJ.
      LayerControlEvent e = new LayerControlEvent(this, LayerControlEvent.LAYERCONTROL_CHANGES_APPLY);
      listener.fireLayerControlChange(e);
    }//end if

    // A single event is fired here, after both the layer list and the coordinate system have been
    // updated.
    layersEditor.fireUnspecifiedEvent();
    applyButton.setEnabled(false);
  }//end applyChanges()


  /** Constructs a dialog in which Layers are manipulated. */
  protected void buildDialog() {
    JPanel contentPanel = new JPanel();
    JPanel headerPanel = new JPanel();
    JPanel controlPanel = new JPanel();
    JPanel layerPanel = new JPanel();
    JPanel orderPanel = new JPanel();

    EmptyBorder emptyBorder = new EmptyBorder(0, 0, 0, 0);

    //The Layer Text Label
    JLabel layerLabel = new JLabel();
    //The Theme Text Label
    JLabel themeLabel = new JLabel();

    //Insets for bordering objects.
    Insets border5 = new Insets(5, 5, 5, 5);
    Insets border2 = new Insets(2, 5, 2, 5);

    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0; gbc.gridy = 0;
    gbc.gridwidth = 1; gbc.gridheight = 1;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.fill = GridBagConstraints.NONE;
    gbc.insets = new Insets(0, 5, 0, 0);
    GridBagConstraints gbc2 = new GridBagConstraints();
    gbc2.gridx = 1; gbc2.gridy = 0;
    gbc2.gridwidth = 1; gbc2.gridheight = 1;
    gbc2.anchor = GridBagConstraints.WEST;
    gbc2.fill = GridBagConstraints.NONE;
    gbc2.insets = new Insets(0, 5, 0, 20);
    gbc2.weightx = 100;
    GridBagConstraints gbc3 = new GridBagConstraints();
    gbc3.gridx = 2; gbc3.gridy = 0;
    gbc3.gridwidth = 1; gbc3.gridheight = 1;
    gbc3.anchor = GridBagConstraints.WEST;
    gbc3.fill = GridBagConstraints.NONE;
    gbc3.insets = new Insets(0, 0, 0, 6);
    GridBagConstraints gbc4 = new GridBagConstraints();
    gbc4.gridx = 3; gbc4.gridy = 0;
    gbc4.gridwidth = 1; gbc4.gridheight = 1;
    gbc4.anchor = GridBagConstraints.WEST;
    gbc4.fill = GridBagConstraints.NONE;
    gbc4.insets = new Insets(0, 0, 0, 6);
    GridBagConstraints gbc5 = new GridBagConstraints();
    gbc5.gridx = 4; gbc5.gridy = 0;
    gbc5.gridwidth = 1; gbc5.gridheight = 1;
    gbc5.anchor = GridBagConstraints.WEST;
    gbc5.fill = GridBagConstraints.NONE;
    gbc5.insets = new Insets(0, 0, 0, 6);

    GridBagConstraints gbc6 = new GridBagConstraints();
    gbc6.gridx = 0; gbc6.gridy = 0;
    gbc6.gridwidth = 1; gbc6.gridheight = 1;
    gbc6.anchor = GridBagConstraints.WEST;
    gbc6.fill = GridBagConstraints.BOTH;
    gbc6.insets = border5;
    GridBagConstraints gbc7 = new GridBagConstraints();
    gbc7.gridx = 0; gbc7.gridy = 1;
    gbc7.gridwidth = 1; gbc7.gridheight = 1;
    gbc7.anchor = GridBagConstraints.WEST;
    gbc7.fill = GridBagConstraints.BOTH;
    gbc7.insets = border5;
    GridBagConstraints gbc8 = new GridBagConstraints();
    gbc8.gridx = 0; gbc8.gridy = 2;
    gbc8.gridwidth = 1; gbc8.gridheight = 1;
    gbc8.anchor = GridBagConstraints.WEST;
    gbc8.fill = GridBagConstraints.BOTH;
    gbc8.insets = border5;
    GridBagConstraints gbc9 = new GridBagConstraints();
    gbc9.gridx = 0; gbc9.gridy = 3;
    gbc9.gridwidth = 1; gbc9.gridheight = 1;
    gbc9.anchor = GridBagConstraints.WEST;
    gbc9.fill = GridBagConstraints.BOTH;
    gbc9.insets = border5;
    GridBagConstraints gbc10 = new GridBagConstraints();
    gbc10.gridx = 0; gbc10.gridy = 4;
    gbc10.gridwidth = 1; gbc10.gridheight = 1;
    gbc10.anchor = GridBagConstraints.WEST;
    gbc10.fill = GridBagConstraints.BOTH;
    gbc10.insets = border5;
    GridBagConstraints gbc11 = new GridBagConstraints();
    gbc11.gridx = 0; gbc11.gridy = 5;
    gbc11.gridwidth = 1; gbc11.gridheight = 1;
    gbc11.anchor = GridBagConstraints.WEST;
    gbc11.fill = GridBagConstraints.BOTH;
    gbc11.insets = border5;
    GridBagConstraints gbc12 = new GridBagConstraints();
    gbc12.gridx = 0; gbc12.gridy = 0;
    gbc12.gridwidth = 1; gbc12.gridheight = 1;
    gbc12.anchor = GridBagConstraints.WEST;
    gbc12.fill = GridBagConstraints.BOTH;
    gbc12.insets = border2;
    GridBagConstraints gbc13 = new GridBagConstraints();
    gbc13.gridx = 1; gbc13.gridy = 0;
    gbc13.gridwidth = 1; gbc13.gridheight = 1;
    gbc13.anchor = GridBagConstraints.WEST;
    gbc13.fill = GridBagConstraints.BOTH;
    gbc13.insets = border2;
    GridBagConstraints gbc14 = new GridBagConstraints();
    gbc14.gridx = 0; gbc14.gridy = 0;
    gbc14.gridwidth = 1; gbc14.gridheight = 1;
    gbc14.anchor = GridBagConstraints.WEST;
    gbc14.fill = GridBagConstraints.BOTH;
    gbc14.insets = border2;
    GridBagConstraints gbc15 = new GridBagConstraints();
    gbc15.gridx = 1; gbc15.gridy = 0;
    gbc15.gridwidth = 1; gbc15.gridheight = 1;
    gbc15.anchor = GridBagConstraints.WEST;
    gbc15.fill = GridBagConstraints.BOTH;
    gbc15.insets = border2;
    GridBagConstraints gbc16 = new GridBagConstraints();
    gbc16.gridx = 0; gbc16.gridy = 0;
    gbc16.gridwidth = 1; gbc16.gridheight = 1;
    gbc16.anchor = GridBagConstraints.WEST;
    gbc16.fill = GridBagConstraints.BOTH;
    gbc16.insets = border2;
    GridBagConstraints gbc17 = new GridBagConstraints();
    gbc17.gridx = 1; gbc17.gridy = 0;
    gbc17.gridwidth = 1; gbc17.gridheight = 1;
    gbc17.anchor = GridBagConstraints.WEST;
    gbc17.fill = GridBagConstraints.BOTH;
    gbc17.insets = border2;

    //Add the listener bean as a listener for each button.
    okButton.addActionListener(listener);
    cancelButton.addActionListener(listener);
    applyButton.addActionListener(listener);
    upButton.addActionListener(listener);
    downButton.addActionListener(listener);
    removeButton.addActionListener(listener);
    addButton.addActionListener(listener);
    displayButton.addActionListener(listener);
    labelButton.addActionListener(listener);
    themeButton.addActionListener(listener);

    frame = new JFrame(title) {
      // The size is adjusted only on the first addNotify. A later removeNotify/addNotify cycle
      // would otherwise grow the frame again each time.
      private boolean sizeAdjusted = false;

      public void addNotify() {
        // The size is read before the native peer exists, while the insets are still zero. Those
        // insets are then added on top, so the content keeps the packed size. For example, 300x200
        // with insets left 4, right 4, top 23, bottom 4 becomes 308x227.
        Dimension d = getSize();
        super.addNotify();
        //We only adjust the size upon the first addition of our frame to its native counterpart,
        //growing it by the frame's insets.
        if (sizeAdjusted) return;
        sizeAdjusted = true;
        Insets is = getInsets();
        setSize(is.left + is.right + d.width, is.top + is.bottom + d.height);
      }//end addNotify()
    };
    frame.addWindowListener(new WindowListener() {
      public void windowOpened(WindowEvent e) {}
      public void windowClosed(WindowEvent e) {}
      public void windowClosing(WindowEvent e) {
        // Closing the window behaves like Cancel: the frame is hidden and unapplied edits are
        // lost.
        setVisible(false);
      }//end windowClosing()
      public void windowIconified(WindowEvent e) {}
      public void windowDeiconified(WindowEvent e) {}
      public void windowActivated(WindowEvent e) {}
      public void windowDeactivated(WindowEvent e) {}
    });
    frame.setResizable(false);
    layerTree = new JTree(new LayerTreeNode());
    layerTree.setCellRenderer(new LayerTreeCellRenderer());
    // Single selection keeps selectedLayerIndex and selectedThemeIndex pointing at exactly one
    // node.
    layerTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    layerTree.setVisibleRowCount(getVisibleRowCount());
    layerTree.addMouseListener(listener);
    layerTree.addTreeSelectionListener(listener);
    JScrollPane layerTreeScrollPane = new JScrollPane(layerTree);
    layerTreeScrollPane.setVerticalScrollBarPolicy (ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
    layerTreeScrollPane.setOpaque(true);
    //Build the column header, then size the tree pane from it and from the node size.
    headerPanel.setLayout(new GridBagLayout());
    headerPanel.add(layerLabel, gbc);
    headerPanel.add(themeLabel, gbc2);
    // The label is hidden by painting it in the background colour rather than removing it. That
    // way the header columns stay aligned with the cells drawn by the renderer.
    if (!isShowThemes()) themeLabel.setForeground(themeLabel.getBackground());
    headerPanel.add(new JLabel(IconLoader.create("/images/visible.gif", getClass())), gbc3);
    headerPanel.add(new JLabel(IconLoader.create("/images/selectable.gif", getClass())), gbc4);
    headerPanel.add(new JLabel(IconLoader.create("/images/autolabel.gif", getClass())), gbc5);
    layerTreeScrollPane.setColumnHeaderView(headerPanel);
    // This must run after the column header view is set, because sizeTreePane reads that header's
    // preferred height.
    sizeTreePane(layerTreeScrollPane);

    contentPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
    contentPanel.setBorder(emptyBorder);
    contentPanel.add(layerTreeScrollPane);
    frame.getContentPane().setLayout(new BorderLayout(5, 5));
    layerLabel.setText(resources.getString("text_layer"));
    layerLabel.setFont(LayerTreeCellRenderer.boldFont);
    layerLabel.setHorizontalAlignment(SwingConstants.LEFT);
    themeLabel.setText(resources.getString("text_theme"));
    themeLabel.setFont(LayerTreeCellRenderer.plainFont);
    themeLabel.setHorizontalAlignment(SwingConstants.LEFT);

    buttonPanel.setBorder(emptyBorder);
    buttonPanel.setLayout(new GridBagLayout());
    okButton.setText(resources.getString("common_ok"));
    cancelButton.setText(resources.getString("common_cancel"));
    applyButton.setText(resources.getString("text_apply"));
    applyButton.setEnabled(false);
    labelButton.setText(resources.getString("text_label"));
    labelButton.setEnabled(false);
    displayButton.setText(resources.getString("text_display"));
    displayButton.setEnabled(false);
    themeButton.setText(resources.getString("text_theme"));
    themeButton.setEnabled(false);
    controlPanel.setBorder(emptyBorder);
    controlPanel.setLayout(new GridBagLayout());

    layerPanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(),
        resources.getString("text_layers"), TitledBorder.LEFT, TitledBorder.TOP));
    layerPanel.setLayout(new GridBagLayout());
    addButton.setText(resources.getString("text_add"));
    // Adding a layer needs a MapJ. Without one, the Add button stays disabled.
    addButton.setEnabled(map != null);
    removeButton.setText(resources.getString("text_remove"));
    removeButton.setEnabled(false);
    orderPanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(),
        resources.getString("text_reorder"), TitledBorder.LEFT, TitledBorder.TOP));
    orderPanel.setLayout(new GridBagLayout());
    upButton.setText(resources.getString("text_up"));
    upButton.setEnabled(false);
    downButton.setText(resources.getString("text_down"));
    downButton.setEnabled(false);

    buttonPanel.add(okButton, gbc6);
    buttonPanel.add(applyButton, gbc7);
    buttonPanel.add(cancelButton, gbc8);
    buttonPanel.add(labelButton, gbc9);
    buttonPanel.add(displayButton, gbc10);
    buttonPanel.add(themeButton, gbc11);
    layerPanel.add(addButton, gbc12);
    layerPanel.add(removeButton, gbc13);
    orderPanel.add(upButton, gbc14);
    orderPanel.add(downButton, gbc15);
    controlPanel.add(layerPanel, gbc16);
    controlPanel.add(orderPanel, gbc17);

    frame.getContentPane().add("Center", contentPanel);
    frame.getContentPane().add("East", buttonPanel);
    frame.getContentPane().add("South", controlPanel);
  }//end buildDialog()


  /** Moves the layer at a specified index within the layers array
   *  to another specified index within that array.
   */
  private void moveLayer(int oldIndex, int newIndex) {
    // Both indexes must name existing layer nodes. For example, with 3 layers, 0 to 2 are valid,
    // and moving the top layer up (-1) throws.
    int lastIndex = getRootNode().getChildCount() - 1;
    if ((oldIndex < 0) || (newIndex < 0) || (oldIndex > lastIndex) || (newIndex > lastIndex))
      throw new IllegalArgumentException();

    //Update the tree; select the moved node.
    LayerNode node = getLayerNode(oldIndex);
    LayerTreeNode root = getRootNode();
    // DefaultMutableTreeNode.insert detaches the node from its current position first, so this is
    // a move and not a copy.
    root.insert(node, newIndex);
    nodeChanged(root);
    selectNode(node);
    scrollToNode(node);
    //Move the layer within the Layers array.
    new LayersEditor(layers).move(oldIndex, newIndex, false);
    applyButton.setEnabled(true);
  }//end moveLayer()


  /** Moves the theme at a specified layer index and theme index within the layers array
   *  to another specified theme index within that array.
   */
  private void moveTheme(int layerIndex, int oldThemeIndex, int newThemeIndex) {
    //Old and new indexes must lie between the top and bottom index of the layer's children.
    LayerNode layerNode = getLayerNode(layerIndex);
    int lastIndex = layerNode.getChildCount() - 1;
    if ((oldThemeIndex < 0) || (newThemeIndex < 0) || (oldThemeIndex > lastIndex) || (newThemeIndex > lastIndex))
      throw new IllegalArgumentException();

    //Update the tree; select the moved node.
    LayerTreeNode node = getThemeNode(layerIndex, oldThemeIndex);
    layerNode.insert(node, newThemeIndex);
    nodeChanged(layerNode);
    selectNode(node);
    scrollToNode(node);

    // Only the sublist that owns the node is reordered. The selection handler keeps Up and Down
    // from crossing the border between themes and label themes, so both indexes fall in the same
    // sublist.
    if (node instanceof ThemeNode)
      getLayerNode(layerIndex).getLayer().getThemeList().move(oldThemeIndex, newThemeIndex);
    else if (node instanceof LabelThemeNode) {
      LabelThemeList labelThemes = getLayerNode(layerIndex).getLayer().getLabelThemeList();
      // Label-theme nodes come after all theme nodes. Their list index is therefore the tree index
      // minus the theme count: with 2 themes, tree index 3 is label theme 1.
      int labelIndexBase = getLayerNode(layerIndex).getLayer().getThemeList().size();
      labelThemes.move(oldThemeIndex - labelIndexBase, newThemeIndex - labelIndexBase);
    }//end else
    applyButton.setEnabled(true);
  }//end moveTheme()


  /** Removes the layer at the specified index from the Layer Tree and the Layers array. */
  private void removeLayer(int oldIndex) {
    int lastIndex = getRootNode().getChildCount() - 1;
    if ((oldIndex < 0) || (oldIndex > lastIndex)) throw new IllegalArgumentException();

    //Update the tree; select the next largest index.
    LayerTreeNode root = getRootNode();
    root.remove(oldIndex);
    nodeChanged(root);
    //Remove the layer from the layers array.
    LayersEditor lew = new LayersEditor(layers);
    lew.remove(oldIndex, false);

    // lastIndex now counts the layers that remain. For example, removing index 2 of 3 gives
    // lastIndex 1, so layer 1 is selected; removing index 0 selects the layer that moved into slot
    // 0. When none remain, the selection buttons are turned off.
    if (--lastIndex < 0)
      updateButtons(false, root);
    else if (oldIndex < lastIndex)
      selectNode(getLayerNode(oldIndex));
    else
      selectNode(getLayerNode(lastIndex));
    applyButton.setEnabled(true);
  }//end removeLayer()


  /** Removes the theme at the specified layer index and theme index from the Layer Tree and the Layers array. */
  private void removeTheme(int layerIndex, int themeIndex) {
    //Old index must lie between the top and bottom index of the layer's children.
    LayerNode layerNode = getLayerNode(layerIndex);
    int lastIndex = layerNode.getChildCount() - 1;
    if ((themeIndex < 0) || (themeIndex > lastIndex)) throw new IllegalArgumentException();

    //Update the tree; select the next largest index.
    LayerTreeNode node = getThemeNode(layerIndex, themeIndex);
    // The node was fetched before this removal so that its type can choose the list below, and its
    // theme or label theme can be removed by value.
    layerNode.remove(themeIndex);
    nodeChanged(layerNode);

    if (node instanceof ThemeNode)
      layerNode.getLayer().getThemeList().remove(((ThemeNode)node).getTheme(), false);
    else if (node instanceof LabelThemeNode)
      layerNode.getLayer().getLabelThemeList().remove(((LabelThemeNode)node).getLabelTheme(), false);

    //With no themes left, select the layer itself.
    if (--lastIndex < 0)
      selectNode(layerNode);
    else if (themeIndex < lastIndex)
      selectNode(getThemeNode(layerIndex, themeIndex));
    else
      selectNode(getThemeNode(layerIndex, lastIndex));
    applyButton.setEnabled(true);
  }//end removeTheme()


  /** Adds a layer given a table description helper at a location in the Layers array indicated
   *  by index.
   */
  private int addLayerFromTable(DataProviderRef dpRef, TableDescHelper tdHelper, int index, String layerName) {
    int retValue = DEFAULT_SELECTION;

    // A missing snapshot or missing wizard output counts as an ordinary failure, reported as
    // DEFAULT_SELECTION, and does not throw.
    if ((layers == null) || (dpRef == null) || (tdHelper == null)) return retValue;

    try {
      //Get a layer editor for our Layers snapshot.
      LayersEditor lew = new LayersEditor(layers);
      //Insert the layer at the specified index.
      Layer addedLayer = lew.insert(dpRef, tdHelper, index, layerName, false);
      // The layer is already in the snapshot at this point. insertLayerChecked adds the tree node,
      // or takes the layer back out if the user cancels.
      retValue = insertLayerChecked(lew, addedLayer, index);
    }//end try
    catch (Exception e) {
      e.printStackTrace();
    }//end catch
    return retValue;
  }//end addLayerFromTable()


  /** Adds a layer given a named resource at a location in the Layers array
   *  indicated by index.
   */
  private int addLayerFromResource(Context ctx, String resourceName, int index) {
    int retValue = DEFAULT_SELECTION;

    if ((layers == null) || (ctx == null) || (resourceName == null)) return retValue;

    try {
      //Get a layer editor for our Layers snapshot.
      LayersEditor lew = new LayersEditor(layers);
      //Insert the layer at the specified index.
      Layer addedLayer = lew.insert(ctx, resourceName, index, false);
      retValue = insertLayerChecked(lew, addedLayer, index);
    }//end try
    catch (Exception e) {
      e.printStackTrace();
    }//end catch
    return retValue;
  }//end addLayerFromResource()


  /** Inserts a layer into the layers and the tree, notifying
   *  the user if the layer's coordinate system doesn't match
   *  the map's
   */
  private int insertLayerChecked(LayersEditor lew, Layer la, int index) {
    // Returns OK_OPTION when the layer is kept and shown. Returns CANCEL_OPTION when the user
    // rejected it, in which case the snapshot and tree are left as they were before the insert.
    int retValue = DEFAULT_SELECTION;

    //If the layer's coordinate system means it can be viewed with this map, add it.
    if (checkCoordSysCompatible(la)) {
      // The node goes at the same index used in the snapshot, which keeps the tree and layers
      // aligned.
      insertLayerNode(la, index);
      selectedLayerIndex = index;
      LayerNode layerNodeValue = getLayerNode(selectedLayerIndex);
      selectNode(layerNodeValue);
      scrollToNode(layerNodeValue);
      retValue = OK_OPTION;
    }//end if

    else {
      //The layer was added, but now we haven't decided whether we want it.
      //So remove it.  This will not affect the pending coordinate system that may have
      //been set if the user wanted to make the MapJ's coordinate system match the raster's.
      lew.remove(index, false);
      retValue = CANCEL_OPTION;
    }//end else

    return retValue;
  }//end insertLayerChecked()


  /** Checks to make sure that a raster layer's coordinate system is compatible with the map's */
  private boolean checkCoordSysCompatible(Layer la) {
    //Any failure reading the table information is treated as a non-raster layer.
    boolean hasRaster = true;
    boolean sameInAllRespects = true;
    CoordSys laCs = null;

    try {
      TableInfo ti = la.getTableInfo();
      hasRaster = ti.hasRaster();
      laCs = ti.getCoordSys();
    } catch (Exception e) {
      hasRaster = false;
    }//end catch


    if (hasRaster == true) {
      // The PRJ helper is created on first need and then reused. If the factory yields null, the
      // comparison falls back to MapBasic strings below.
      if (prjFile == null) prjFile = PrjFileFactory.createMIPrjFile(true);

      //Get the map's display coordinate system.
      CoordSys geoSetCoordSys = map.getDisplayCoordSys();
      //Names of the layer's and the map's coordinate systems, shown if they differ.
      String layerCoordSysName = null;
      String mapCoordSysName = null;
      int counter = 0;
      //If a PRJ file is available, compare through it.
      if (prjFile != null) {
        PrjCoordSys geoSetPrjCoordSys = prjFile.getPrjCoordSys(geoSetCoordSys);
        // The layer is compared with the map's display coordinate system, not with the coordinate
        // systems of other layers.
        sameInAllRespects = geoSetPrjCoordSys.equals(laCs, true);
        if (sameInAllRespects == false) {
          layerCoordSysName = prjFile.getCoordSysName(laCs);
          mapCoordSysName = geoSetPrjCoordSys.toString();
        }//end if
      }//end if
      //Otherwise compare the MapBasic coordinate system strings.
      else {
        sameInAllRespects = laCs.createMapBasicString().equals(geoSetCoordSys.createMapBasicString());
        if (sameInAllRespects == false) {
          layerCoordSysName = laCs.toMapBasicString();
          mapCoordSysName = geoSetCoordSys.toMapBasicString();
        }//end if
      }//end else

      if (sameInAllRespects == false) {
        //If the coordinate systems don't match exactly, set up a quick little prompter.
        StringBuffer buf = new StringBuffer(rasterCoordSysMsg1);
        buf.append("\n").append(rasterCoordSysMsg2).append("\n\n");
        buf.append(mapCoordSysName).append("\n\n").append(rasterCoordSysMsg3).append("\n\n");
        buf.append(layerCoordSysName).append("\n\n").append(rasterCoordSysMsg4).append("\n");
        String msg = buf.toString();

        //Find out whether the user wants to use the raster's projection.
        int choice = JOptionPane.showConfirmDialog(frame, msg, rasterCoordSysTitle,
            JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);

        //If he says yes, stash the change, we're ready to apply it from the apply button.
        if (choice == OK_OPTION)
          pendingCoordSys = laCs;
        else
          pendingCoordSys = null;

        //If he says cancel, reject the layer.
        if (choice == CANCEL_OPTION) return false;
      }//end if
    }//end if
    //Otherwise, keep the layer.
    return true;
  }//end checkCoordSysCompatible()


  /** Inserts a new layer node with the given layer at the given index. */
  private void insertLayerNode(Layer layer, int index) {
    // A null layer would leave the tree and snapshot out of step, so it fails here before any node
    // is inserted.
    if (layer == null) throw new IllegalArgumentException(resources.getString("msg_insertlyr_fail"));

    LayerNode layerNode = new LayerNode(layer);
    LayerTreeNode root = getRootNode();
    root.insert(layerNode, index);
    nodeChanged(root);
  }//end insertLayerNode()


  /** Adds a layer given a Data Provider Reference and a Table Description Helper. */
  private boolean addLayer(DataProviderRef dpRef, TableDescHelper tdHelper) {
    if ((layers == null) || (dpRef == null) || (tdHelper == null)) return false;

    try {
      //Get a layer editor for our Layers snapshot.
      LayersEditor lew = new LayersEditor(layers);
      Layer addedLayer = lew.add(dpRef, tdHelper, false);
      appendLayerNode(addedLayer);
      return true;
    }//end try
    catch (Exception e) {
      return false;
    }//end catch
  }//end addLayer()


  /** Appends a layer node with the given layer
   *  to the end of the layers.
   */
  private void appendLayerNode(Layer layer) {
    if (layer == null) throw new IllegalArgumentException();
    LayerNode layerNode = new LayerNode(layer);
    // When themes are hidden, layer nodes cannot hold children, so no theme rows appear.
    layerNode.setAllowsChildren(showThemes);
    LayerTreeNode root = getRootNode();
    root.add(layerNode);
    // explore() fills the layer node with its theme and label-theme children. It must run before
    // nodeChanged so the refresh includes them.
    layerNode.explore();
    nodeChanged(root);
  }//end appendLayerNode()


  /** Makes sure we have a label column if we're using automatic labeling. */
  private void setDefaultLabelColumn() {
    //If we're not doing auto labeling, forget it.
    // Expects a valid selectedLayerIndex. It runs on LAYER_AUTOLABEL_EVENT, which follows a change
    // to a selected layer.
    Layer activeLayer = layers.elementAt(selectedLayerIndex);
    if (activeLayer.isAutoLabel() == false) return;

    //If we already have one, forget it.
    LabelProperties labelProps = activeLayer.getLabelProperties();
    // An existing label column or label expression is never overwritten. A default is supplied
    // only when both are missing.
    if ((labelProps.getLabelColumn() != null) || (labelProps.getLabelExpression() != null)) return;

    //Use the name of the table's first column, if there is one.
    try {
      TableInfo ti = activeLayer.getTableInfo();
      // Tables with no columns are left without a label column.
      if ((ti != null) && (ti.getColumnCount() > 0))
        labelProps.setLabelColumn(ti.getColumnName(0));
    }
    catch (Exception e) {}
  }//end setDefaultLabelColumn()


  /** Enables or disables buttons depending on whether a layer is selected. */
  protected void updateButtons(boolean layerSelected, LayerTreeNode newSelNode) {
    removeButton.setEnabled(layerSelected);
    //If we have a layer node, enable/disable the pertinent buttons.
    if (newSelNode instanceof LayerNode) {
      //Labels need at least one column and a non-raster table.
      boolean hasLabels = false;
      try {
        Layer layer = ((LayerNode)newSelNode).getLayer();
        TableInfo ti = layer.getTableInfo();
        // Raster tables and tables with no columns cannot be labelled. If the table info throws,
        // the button stays disabled.
        hasLabels = (layerSelected && (ti.getColumnCount() > 0) && !ti.hasRaster());
      } catch (Exception e) {}

      labelButton.setEnabled(hasLabels);
      displayButton.setEnabled(layerSelected);
      themeButton.setEnabled(false);
    }//end if

    //Otherwise, we have a theme node or the root.
    else {
      //Disable the label and display buttons; enable the theme button for theme nodes.
      labelButton.setEnabled(false);
      displayButton.setEnabled(false);
      // The theme button is only ever enabled here. The LayerNode branch above disables it, and it
      // is disabled for the root.
      themeButton.setEnabled((newSelNode instanceof ThemeNode) || (newSelNode instanceof LabelThemeNode));
    }//end else
  }//end updateButtons()


  /** Centers this dialog on its owner. */
  private void centerOnOwner() {
    ComponentUtil.centerComponentOnOwner(parent, frame);
  }//end centerOnOwner()


  /** Finds a VisualMapJ in the LayerControl's owning Container. */
  private void findVisualMapJ() {
    //Look for a VisualMapJ in the parent container, and if we find one get its MapJ.
    Container searchContainer = parent;
    // Frames and similar containers hold their children in the content pane, not directly.
    if (parent instanceof RootPaneContainer)
      searchContainer = ((RootPaneContainer)parent).getContentPane();
    Component siblings[] = searchContainer.getComponents();
    for (int i = 0, count = siblings.length; i < count; i++) {
      if (siblings[i] instanceof VisualMapJ)
        try { setVisualMapJ((VisualMapJ)siblings[i]); }
        catch (Exception e) {}
    }//end for
  }//end findVisualMapJ()


  /** Shows the dialog.
   *  This implementation of the java.awt.event.ActionListener method lets you instantiate this class as an <code>Action</code>.
   */
  public void actionPerformed(ActionEvent e) {
    setVisible(true);
  }//end actionPerformed()


  /** Handles the events raised by the dialog's buttons, tree and the MapJ. */
  public void onLayerControlChange(LayerControlEvent e) {
    switch (e.getID()) {
      //Move up.
      case LayerControlEvent.LAYER_MOVE_UP_EVENT:
        // selectedThemeIndex -1 means a layer is selected, so the layer moves. Otherwise the theme
        // moves within its layer. Bounds are checked by moveLayer and moveTheme.
        if (selectedThemeIndex == -1)
          moveLayer(selectedLayerIndex, selectedLayerIndex - 1);
        else
          moveTheme(selectedLayerIndex, selectedThemeIndex, selectedThemeIndex - 1);
        break;

      //Move down.
      case LayerControlEvent.LAYER_MOVE_DOWN_EVENT:
        if (selectedThemeIndex == -1)
          moveLayer(selectedLayerIndex, selectedLayerIndex + 1);
        else
          moveTheme(selectedLayerIndex, selectedThemeIndex, selectedThemeIndex + 1);
        break;

      //Remove.
      case LayerControlEvent.LAYER_REMOVE_EVENT:
        if (selectedThemeIndex == -1)
          removeLayer(selectedLayerIndex);
        else
          removeTheme(selectedLayerIndex, selectedThemeIndex);
        break;

      //Add.
      case LayerControlEvent.LAYER_ADD_EVENT:
        try {
          //If there's no add layer wizard constructed, do so.
          if (addLayerWizard == null)
            addLayerWizard = getWizardFactory().createAddLayerWizard(frame);
          //New layers should preferably use the map's coordinate system.
          addLayerWizard.setPreferedCoordSys(map.getDisplayCoordSys());
          //If we successfully show the wizard, go ahead and actually add a layer.
          if (addLayerWizard.showWizard()) {
            //Things can get kind of slow; provide the user with a clue that something's happening.
            frame.setCursor(new Cursor(Cursor.WAIT_CURSOR));
            //Let extending classes act on the wizard before we actually add the layer.
            beforeAddLayer(addLayerWizard, visualMapJ);
            //Actually add the layer.
            int addLayerValue;
            //If we don't have a selectedLayerIndex indicating which layer we want to add right above
            //(as happens when there aren't any layers) then do so right at the top.
            int mSelectedLayerIndex = (selectedLayerIndex >= 0 ? selectedLayerIndex : 0);
            // A named (JNDI) resource takes precedence. The table-based inputs are used only when
            // the wizard returns none.
            NamedResource jndiSource = addLayerWizard.getNamedResource();
            //Without a named resource, go with a conventional data source.
            if (jndiSource == null)
              addLayerValue = addLayerFromTable(addLayerWizard.getDataProviderRef(), addLayerWizard.getTableDescHelper(),
                  mSelectedLayerIndex, addLayerWizard.getLayerName());
            //Otherwise use the named resource.
            else addLayerValue = addLayerFromResource(jndiSource.getContext(), jndiSource.getName(), mSelectedLayerIndex);

            //Tell the user if the layer could not be added.
            if (addLayerValue == DEFAULT_SELECTION) {
              try {
                Toolkit.getDefaultToolkit().beep();
                JOptionPane.showMessageDialog(frame, resources.getString("msg_addlyr_fail"),
                    resources.getString("msg_title"), JOptionPane.ERROR_MESSAGE);
              }//end try
              catch (Exception ex) {}
            }//end if
            // CANCEL_OPTION means the user rejected the layer, so there is nothing to apply and no
            // error is shown.
            if (addLayerValue == OK_OPTION) applyButton.setEnabled(true);
            //Done changing the tree, restore the normal cursor.
            frame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
          }//end if
        }//end try
        catch (Exception excp) {
          excp.printStackTrace();
        }//end catch
        break;

      //Selection changed.
      case LayerControlEvent.LAYER_SELECTED:
        selectedLayerIndex = ((LayerSelectedEvent)e).getLayerIndex();
        selectedThemeIndex = ((LayerSelectedEvent)e).getThemeIndex();
        LayerTreeNode selectedNode = (LayerTreeNode)e.getSource();
        // The root is the first thing to the tree, so the first layer has no previous sibling and
        // Up is disabled for it.
        upButton.setEnabled(selectedNode.getPreviousSibling() != null);
        //A label theme's previous sibling may be a regular theme; don't move across that border.
        if (selectedNode instanceof LabelThemeNode)
          upButton.setEnabled(selectedNode.getPreviousSibling() instanceof LabelThemeNode);
        downButton.setEnabled(selectedNode.getNextSibling() != null);
        //A theme's next sibling may be a label theme; don't move across that border.
        if (selectedNode instanceof ThemeNode)
          downButton.setEnabled(selectedNode.getNextSibling() instanceof ThemeNode);
        updateButtons(true, selectedNode);
        scrollToNode(selectedNode);
        break;

      case LayerControlEvent.LAYER_AUTOLABEL_EVENT:
        applyButton.setEnabled(true);
        setDefaultLabelColumn();
        break;

      case LayerControlEvent.LAYER_VISIBLE_EVENT:
        applyButton.setEnabled(true);
        break;

      //Label options requested.
      case LayerControlEvent.LAYER_LABEL_EVENT:
        Layer activeLayer = layers.elementAt(selectedLayerIndex);
        BaseLabelProperties layerProps = activeLayer.getLabelProperties();
        LabelOptionsDialog labelDialog = new LabelOptionsDialog(frame,
            activeLayer.getName() + " " + resources.getString("text_label_options"),
            true, activeLayer.getZoomDistanceUnits());

        try {
          TableInfo ti = activeLayer.getTableInfo();
          Vector colStrings = new Vector();
          int colCount = ti.getColumnCount();
          for (int i = 0; i < colCount; i++)
            colStrings.addElement(ti.getColumnName(i));
          labelDialog.init(layerProps, colStrings);
          if (labelDialog.showLabelOptions()) {
            activeLayer.setLabelProperties(labelDialog.getLabelProperties());
            applyButton.setEnabled(true);
          }//end if
        }//end try
        catch (Exception excp) {
          excp.printStackTrace();
        }//end catch
        break;

      //Theme options requested.
      case LayerControlEvent.LAYER_THEME_EVENT:
        LayerNode ln = (LayerNode)getRootNode().getChildAt(selectedLayerIndex);
        LayerTreeNode theme = (LayerTreeNode)ln.getChildAt(selectedThemeIndex);
        //Find out whether we're modifying a Theme (not a LabelTheme)
        if (theme instanceof ThemeNode) {
          // For a ThemeNode the tree index equals the ThemeList index, because themes come first
          // among the layer's children.
          Theme thm = layers.elementAt(selectedLayerIndex).getThemeList().elementAt(selectedThemeIndex);
          ThemeOptionsDialog mdf = new ThemeOptionsDialog(frame, thm.getName() + " " + resources.getString("thmopts_title"));

          // Unset zoom limits are shown as 0 miles, and whatever the dialog returns is written
          // back.
          mdf.init(thm.isZoom(), ((thm.getZoomMin() != null) ? thm.getZoomMin() : new Distance(0.0, LinearUnit.mile)),
              ((thm.getZoomMax() != null) ? thm.getZoomMax() : new Distance(0.0, LinearUnit.mile)));
          if (mdf.showThemeOptions()) {
            thm.setZoom(mdf.isZoomLayer());
            thm.setZoomMin(mdf.getZoomMin());
            thm.setZoomMax(mdf.getZoomMax());
            applyButton.setEnabled(true);
          }//end if
          //If we're actually dealing with a LabelTheme, take appropriate action.
        }//end if
        else if (theme instanceof LabelThemeNode) {
          // Same offset as in moveTheme: the tree index minus the theme count gives the index in
          // the LabelThemeList.
          int index = selectedThemeIndex - layers.elementAt(selectedLayerIndex).getThemeList().size();
          LabelTheme thm = layers.elementAt(selectedLayerIndex).getLabelThemeList().elementAt(index);
          ThemeOptionsDialog mdf = new ThemeOptionsDialog(frame, thm.getName() + " " + resources.getString("thmopts_title"));

          mdf.init(thm.isZoom(), ((thm.getZoomMin() != null) ? thm.getZoomMin() : new Distance(0.0, LinearUnit.mile)),
              ((thm.getZoomMax() != null) ? thm.getZoomMax() : new Distance(0.0, LinearUnit.mile)));
          if (mdf.showThemeOptions()) {
            thm.setZoom(mdf.isZoomLayer());
            thm.setZoomMin(mdf.getZoomMin());
            thm.setZoomMax(mdf.getZoomMax());
            applyButton.setEnabled(true);
          }//end if
        }//end if
        break;

      case LayerControlEvent.LAYER_SELECTABLE_EVENT:
        applyButton.setEnabled(true);
        break;

      //Display options requested.
      case LayerControlEvent.LAYER_DISPLAY_EVENT:
        Layer activeDOLayer = layers.elementAt(selectedLayerIndex);
        DisplayOptionsDialog dodlg = new DisplayOptionsDialog(frame,
            activeDOLayer.getName() + " " + resources.getString("text_display_options"),
            true);

        // the display options dialogue takes the current override style, if any.
        // look for the OverrideTheme with the display style name and pull its common rendition
        Rendition overrideRendition = null;
        ThemeList themeList = layers.elementAt(selectedLayerIndex).getThemeList();
        Theme curTheme = null;
        if (themeList != null) {
          Iterator tl = themeList.iterator();
          while (tl.hasNext()) {
            curTheme = (Theme) tl.next();
            // Only an OverrideTheme carrying the display-style name counts. Any other override
            // theme is left alone.
            if (curTheme instanceof OverrideTheme && curTheme.getName().equals(displayStyleName))  {
              overrideRendition = ((OverrideTheme)curTheme).getCommonRendition();
              break;
            }
            // Cleared on every iteration that does not match, so after the loop curTheme is
            // non-null only when the display-style theme was found.
            curTheme = null;
          }
        }

        dodlg.init(layers.elementAt(selectedLayerIndex).isZoomLayer(), layers.elementAt(selectedLayerIndex).getZoomMin(),
            layers.elementAt(selectedLayerIndex).getZoomMax(), layers.elementAt(selectedLayerIndex).getZoomDistanceUnits(),  overrideRendition);

        if (dodlg.showDisplayOptions()) {
           layers.elementAt(selectedLayerIndex).setZoomLayer(dodlg.isZoomLayer());
           layers.elementAt(selectedLayerIndex).setZoomMin(dodlg.getZoomMin());
           layers.elementAt(selectedLayerIndex).setZoomMax(dodlg.getZoomMax());

           // a style has been created, check for an existing style override theme, if exists remove it. Add the new theme and make nodes match.
           Rendition newOverrideStyle = dodlg.getNewOverrideStyle();
           if (newOverrideStyle != null)  {
             OverrideTheme newTheme = new OverrideTheme(newOverrideStyle, displayStyleName);

             // At most one display-style override is kept per layer: the old one is replaced, not
             // stacked.
             if (curTheme != null)
               layers.elementAt(selectedLayerIndex).getThemeList().remove(curTheme);

             layers.elementAt(selectedLayerIndex).getThemeList().add(newTheme);
             LayerNode layerNode = getLayerNode(selectedLayerIndex);
             // The layer's children are rebuilt from its theme lists so that the tree shows the
             // swapped override theme.
             layerNode.removeAllChildren();
             layerNode.explore(true);
             nodeChanged(layerNode);
          }
          applyButton.setEnabled(true);
        }//end if

        break;

      //Apply.
      case LayerControlEvent.LAYER_APPLY_EVENT:
        applyChanges();
        break;

      //OK.
      case LayerControlEvent.LAYER_OK_EVENT:
        //If apply is enabled, first apply the changes.
        if (applyButton.isEnabled()) applyChanges();
        setVisible(false);
        break;

      //Cancel.
      case LayerControlEvent.LAYER_CANCEL_EVENT:
        setVisible(false);
        break;

      //The MapJ changed outside this dialog.
      case LayerControlEvent.LAYERS_CHANGED_EXTERNAL:
        // only respond to this event if we are visible
        if (isVisible() == false) break;

        try {
          Toolkit.getDefaultToolkit().beep();
          int resolution = JOptionPane.showConfirmDialog(frame, resources.getString("msg_state_chg"),
              resources.getString("msg_state_chg_title"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
          // Yes discards the dialog's unapplied edits and reloads from the MapJ. No keeps editing
          // the old snapshot.
          if (resolution == JOptionPane.YES_OPTION) {
            // recapture the layer information
            captureLayers();
            rebuildTree(layers);
          }
        } catch (Exception ex) {}
        break;

    }//end switch
  }//end onLayerControlChange()


  /** Loops through all layers, expanding layer nodes that have themes or label themes. */
  private void expandLayerRows() {
    // Rows are expanded from the last layer to the first. Expanding a row adds rows below it, so
    // going bottom-up leaves the row index of each layer still to be visited unchanged.
    int index = getRootNode().getChildCount() - 1;
    while (index >= 0) {
      Layer layer = ((LayerNode)getRootNode().getChildAt(index)).getLayer();
      if ((layer.getThemeList().size() > 0) || (layer.getLabelThemeList().size() > 0))
        layerTree.expandRow(index);
      --index;
    }//end while
  }//end expandLayerRows()


  /** Returns the common root node as a convenience. */
  private LayerTreeNode getRootNode() {
    return (LayerTreeNode)(layerTree.getModel().getRoot());
  }//end getRootNode()


  /** Scrolls to a given node in the tree. */
  private void scrollToNode(LayerTreeNode node) {
    TreePath path = new TreePath(node.getPath());
    layerTree.scrollPathToVisible(path);
  }//end scrollToNode()


  /** Returns a layer node given a layer index as a convenience. */
  private LayerNode getLayerNode(int layerIndex) {
    return (LayerNode)getRootNode().getChildAt(layerIndex);
  }//end getLayerNode()


  /** Returns a theme node given a layer index and a theme index as a convenience. */
  private LayerTreeNode getThemeNode(int layerIndex, int themeIndex) {
    // For a valid index the child is always a theme or label-theme node, since layer nodes exist
    // only as children of the root.
    return (LayerTreeNode)getRootNode().getChildAt(layerIndex).getChildAt(themeIndex);
  }//end getThemeNode()


  /** Selects a given node in the tree. */
  private void selectNode(LayerTreeNode node) {
    TreePath path = new TreePath(node.getPath());
    layerTree.setSelectionPath(path);
  }//end selectNode()


  /** Alerts the DefaultTreeModel that a node has changed structurally, such that
   *  the changed node and its children should appropriately repaint.
   */
  private void nodeChanged(LayerTreeNode node) {
    DefaultTreeModel modl = (DefaultTreeModel)layerTree.getModel();
    // A structure change also drops the expansion state below the node. Callers rebuild or
    // reselect afterwards as needed.
    modl.nodeStructureChanged(node);
  }//end nodeChanged()


  /** Sizes the pane with our tree in it based on the sizes of the nodes in the tree. */
  private void sizeTreePane(JScrollPane pane) {
    Dimension nodeDimens = ((LayerTreeCellRenderer)layerTree.getCellRenderer()).getPanelPreferredSize();
    Dimension colHeaderDimens = pane.getColumnHeader().getView().getPreferredSize();
    Dimension vertSBDimens = pane.getVerticalScrollBar().getPreferredSize();
    Insets paneInsets = pane.getInsets();
    final int width = nodeDimens.width + vertSBDimens.width + paneInsets.left + paneInsets.right + SCROLL_PADDING;
    // The height is one node height per visible row, plus the header and the pane's insets, plus
    // 1. For example, 20 × 7 + 18 + 1 + 1 + 1 = 161.
    final int height = (nodeDimens.height * getVisibleRowCount()) + colHeaderDimens.height + paneInsets.top + paneInsets.bottom + 1;
    // A fixed row height makes every row match the height used in the calculation above.
    layerTree.setRowHeight(nodeDimens.height);
    pane.setPreferredSize(new Dimension(width, height));
  }//end sizeTreePane()


  /** Adds the listener bean as a ThemeListListener to every theme list possessed by the MapJ's layers. */
  private void attachThemeListeners() {
    Layers mapLayers = map.getLayers();
    for (int i = 0, count = mapLayers.size(); i < count; i++){
      mapLayers.elementAt(i).getThemeList().addThemeListListener(listener);
      mapLayers.elementAt(i).getLabelThemeList().addThemeListListener(listener);
    }//end for
  }//end attachThemeListeners()


  protected AddLayerWizardFactory getWizardFactory() {
    return wizardFactory;
  }//end getWizardFactory()


  protected JPanel getButtonPanel() {
    return buttonPanel;
  }//end getButtonPanel()


  protected int getVisibleRowCount() {
    return VISIBLE_ROW_COUNT;
  }//end getVisibleRowCount()


  protected Layers getLayers() {
    return layers;
  }//end getLayers();


  protected int getSelectedLayerIndex() {
    return selectedLayerIndex;
  }//end getSelectedLayerIndex()


  protected Frame getFrame() {
    return frame;
  }//end getFrame()


  /** Allows extending classes to set up listeners on a newly constructed add layer wizard. */
  protected void beforeAddLayer(AddLayerWizard wiz, VisualMapJ visualMap) {}


  /** Loads a class by name, rethrowing a missing class as a NoClassDefFoundError. */
  static Class classForName( final String className )
  {
    try    {  return( Class.forName( className ) ); }
    catch( ClassNotFoundException  ex )
    {
      // A missing class is turned into an Error, so the static initializer only has to catch
      // NoSuchMethodException.
      NoClassDefFoundError  error = new NoClassDefFoundError( ex.getMessage() );
      throw( error );
    }
  }

}//end LayerControl class
