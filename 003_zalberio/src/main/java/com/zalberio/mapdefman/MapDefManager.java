/*
 * Runs a Swing frame for building map definitions and geosets around a VisualMapJ view: settings
 * are read first, then actions and tools are built and placed in the menu bar, toolbar and
 * right-click menu, and a load dialog is shown at startup. Loads and saves go through MapJ, with
 * the chosen container and map name kept in a MapDefDialog that serves as the session. After each
 * load, save or layers change, the code sets the int state bit mask and calls updateMenuState,
 * which turns the actions and tools on or off from those bits. Preferences and recent files go to
 * and from a properties file found at startup.
 */
package com.zalberio.mapdefman;

import com.zalberio.beans.theme.AddTheme;
import com.zalberio.beans.tools.BoundarySelectionMapTool;
import com.zalberio.beans.tools.InfoMapTool;
import com.zalberio.beans.tools.MapToolBar;
import com.zalberio.beans.tools.ObjectSelectionMapTool;
import com.zalberio.beans.tools.PanMapTool;
import com.zalberio.beans.tools.PolygonSelectionMapTool;
import com.zalberio.beans.tools.RadiusSelectionMapTool;
import com.zalberio.beans.tools.RectangleSelectionMapTool;
import com.zalberio.beans.tools.RulerMapTool;
import com.zalberio.beans.tools.ZoomInMapTool2;
import com.zalberio.beans.tools.ZoomOutMapTool;
import com.zalberio.beans.util.MapDefDialog;
import com.zalberio.beans.util.ExtensionFilter;
import com.zalberio.beans.vmapj.MapPrinter;
import com.zalberio.beans.vmapj.VisualMapJ;
import com.zalberio.coordsys.Nadcon;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.mapdefcontainer.FileMapDefContainer;
import com.zalberio.mapdefcontainer.MapDefContainer;
import com.zalberio.mapj.Layer;
import com.zalberio.mapj.Layers;
import com.zalberio.mapj.LayersChangeEvent;
import com.zalberio.mapj.LayersChangeListener;
import com.zalberio.mapj.MapJ;
import com.zalberio.mapj.GeosetWriter;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.FileUtilities;
import com.zalberio.util.Logger;
import com.zalberio.util.PrjFileFactory;
import com.zalberio.xmlprot.XMLUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;

public class MapDefManager extends JFrame  {

    /**
     * Every user-visible string, including the menu shortcut characters, comes from this bundle,
     * so a missing key fails while the class is being initialized.
     */
    private static final ResourceBundle strings = ResourceBundle.getBundle("com.zalberio.mapdefman.MapDefManagerStrings");
    private static final String NEWLINE = "\n";
    private static final String HUMAN_READABLE_MAPS_KEY = "HumanReadableMaps";

    protected static final String MAP_DEF_EXTENSION = "mdf";
    private static final String cantLoadTitle =
            strings.getString("Cant_Load");
    protected static final String cantLoadMapDefMessage =
            strings.getString("Cant_load_map_def");
    private static final String cantSaveTitle =
            strings.getString("Cant_Save");
    /**
     * The two trailing newlines leave a blank line before the map name or file name that the save
     * methods add to this message.
     */
    private static final String unableToSaveMapDefMessage =
            strings.getString("Unable_to_save_map_def") + NEWLINE + NEWLINE;

    protected static final String GEOSET_EXTENSION = "gst";
    protected static final String geosetFilesDescription = strings.getString("Geoset_files");
    /**
     * Geoset files are told apart from map definitions by their extension; the same file chooser
     * is shared by the geoset load and save actions.
     */
    protected static final ExtensionFilter geosetFileFilter = new ExtensionFilter(GEOSET_EXTENSION, geosetFilesDescription);

    protected static final String cantLoadGeosetMessage =
            strings.getString("Cant_load_geoset");
    private static final String unableToSaveGeosetMessage =
            strings.getString("Unable_to_save_geoset") + NEWLINE + NEWLINE;
    protected static final String invalidGeosetMessage =
            strings.getString("Invalid_geoset") + NEWLINE +
            strings.getString("try_different_file");
    private static final String mapDefManagerTitle = strings.getString("Map_Definition_Manager");
    private static final String titleSeparator = " " + strings.getString("dash") + " ";

    /**
     * Looked up with FileUtilities.findRootFile, and its parent directory also counts as the
     * install directory.
     */
    private static final String SETTINGS_FILE_NAME = "mapdefmanager.properties";

    private File settingsFile = null;

    // state flags evaluated by updateMenuState()
    protected static final int STATE_NEW_MAP_DEF = 0x00000001; // map definition saved
    protected static final int STATE_NEW_GEOSET = 0x00000002; // geoset saved
    protected static final int STATE_MAP_LOADED = 0x00000004;
    protected static final int STATE_NO_MAP = 0x00000008; // No map open; not Saveable
    protected static final int STATE_TOOLS_ENABLED = 0x00000010;
    /**
     * The bits are tested one at a time in updateMenuState, so a composite such as this one turns
     * on both the map-loaded and tools-enabled branches in a single call.
     */
    protected static final int STATE_LAYERS_CHANGED = STATE_MAP_LOADED | STATE_TOOLS_ENABLED;
    /**
     * With all three bits set, updateMenuState ends with the four save actions and every tool
     * disabled: the first two branches enable the Save As actions, and then the no-map branch
     * disables them again.
     */
    protected static final int STATE_INITIAL = STATE_NO_MAP | STATE_NEW_GEOSET | STATE_NEW_MAP_DEF;
    /**
     * Holds exactly the last value given to setManagerState; bits are replaced, not OR-ed in, so
     * each update fully decides which branches of updateMenuState run.
     */
    int state;

    /**
     * Makes addNotify grow the frame only once, even if the frame's peer is created again.
     */
    boolean sizeAdjusted = false;
    /**
     * Becomes true after the first layers change, so the automatic zoom to the last layer happens
     * at most once per frame.
     */
    boolean layersLoaded = false;

    VisualMapJ mapView = new VisualMapJ();
    MapPrinter mapPrinter;

    /**
     * Built as the save action for the current map definition and passed to ExitAction;
     * updateMenuState enables and disables it apart from the Save As action.
     */
    SaveMapDefinitionAction openMapDefAction;
    SaveMapDefinitionAsAction saveMapDefAction;
    /**
     * Built as the plain geoset save action, wrapping the Save As action it is given.
     */
    SaveGeosetAction openGeosetAction;
    SaveGeosetAsAction saveGeosetAction;
    ExitAction exitAction;

    ZoomInMapTool2 zoomInTool;
    ZoomOutMapTool zoomOutTool;

    BoundarySelectionMapTool boundarySelectionTool;
    ObjectSelectionMapTool objectSelectionTool;
    PolygonSelectionMapTool polygonSelectionTool;
    RadiusSelectionMapTool radiusSelectionTool;
    RectangleSelectionMapTool rectangleSelectionTool;
    PanMapTool panTool;
    RulerMapTool rulerTool;
    InfoMapTool infoTool;

    FullExtentAction fullExtentAction;
    LayerControlAction layerInfoAction;
    ActionPopupMenu contextMenu = new ActionPopupMenu();

    boolean initialized = false;
    MapStatusPanel statusBar = null;

    /**
     * Acts as the session: it holds both the map definition chosen in the load dialog and the
     * container and name currently managed.
     */
    MapDefDialog mapDefSession = null;

    /**
     * Shared by the geoset actions and read back through getSelectedFilePath, so its selection
     * carries over from one dialog to the next until clearSelectedFile resets it.
     */
    JFileChooser fileChooser = new JFileChooser();

    Properties settings = new Properties();
    String installDirectory = null;
    String defaultMapsDirectory = null;
    /**
     * Defaults to the platform encoding in MIME form when the settings file does not give one, so
     * it is never null once the constructor has run loadSettings.
     */
    String preferredEncoding = null;
    boolean humanReadableMaps = false;
    String nadconDirectory = null;

    RecentFilesMenu fileMenu = null;


    /**
     * Creates and shows a new MapDefinition Manager. Screen location is set to (50, 50).
     *
     */
    public MapDefManager() {
        // create the MIPRJ file so that coordinate systems will be read correctly
        PrjFileFactory.createMIPrjFile(false);

        Container mainPanel = getContentPane();
        mainPanel.setLayout(new BorderLayout(2, 2));
        setSize(640,480);

        mapView.setBorder(BorderFactory.createEtchedBorder());
        mapView.setBackground(Color.white);
        mainPanel.add(mapView, BorderLayout.CENTER);

        statusBar = new MapStatusPanel(mapView);
        mapView.addPropertyChangeListener(statusBar);

        mainPanel.add(statusBar, BorderLayout.SOUTH);

        // Must come before the Nadcon setup and the MapDefDialog, which read nadconDirectory and
        // installDirectory from these settings.
        loadSettings();
        // initialize the nadcon coordinate transform system, if a nadcon directory is configured
        if (nadconDirectory!=null) {
            // A directory that is missing only logs a warning, and a failed init is logged as an
            // error, so the frame still opens without Nadcon.
            File nadconFile = new File(nadconDirectory);
            if (nadconFile.exists()) {
                try {
                    Nadcon.init(nadconFile);
                } catch (Exception e) {
                    Logger.log(e, Logger.LOG_LEVEL_ERROR);
                }
            } else {
                Logger.log("Nadcon directory does not exist: " + nadconFile, Logger.LOG_LEVEL_WARN);
            }
        }

        mapDefSession = new MapDefDialog(this, this.installDirectory);

        //
        // Create actions that depend on state and (or) critical UI references.
        fullExtentAction = new FullExtentAction(mainPanel);
        // The layer control finds the map view in this frame's content pane.
        layerInfoAction = new LayerControlAction(this);
        // The new-map action gets the layer control action too, so it can work with it while
        // resetting the map view.
        NewMapDefinitionAction newMapDefAction = new NewMapDefinitionAction(this, mapView, layerInfoAction);
        LoadMapDefinitionAction loadMapDefAction = new LoadMapDefinitionAction(this, mapDefSession);
        saveMapDefAction = new SaveMapDefinitionAsAction(this, mapDefSession);
        // Depends on the Save As action built just before, which it receives as an argument, so
        // these two lines must stay in this order; the same holds for the geoset pair below.
        openMapDefAction = new SaveMapDefinitionAction(this, mapDefSession, saveMapDefAction);
        saveGeosetAction = new SaveGeosetAsAction(this, fileChooser);
        openGeosetAction = new SaveGeosetAction(this, fileChooser, saveGeosetAction);
        mapPrinter = new MapPrinter(this, mapView);
        LoadGeosetAction loadGeosetAction = new LoadGeosetAction(this, fileChooser);
        // The exit action receives the map-definition save action; the window listener below sends
        // window closing through it as well.
        exitAction = new ExitAction(this, openMapDefAction);
        zoomInTool = new ZoomInMapTool2();
        zoomOutTool = new ZoomOutMapTool();

        rectangleSelectionTool = new RectangleSelectionMapTool();
        radiusSelectionTool = new RadiusSelectionMapTool();
        polygonSelectionTool = new PolygonSelectionMapTool();
        boundarySelectionTool = new BoundarySelectionMapTool();
        objectSelectionTool = new ObjectSelectionMapTool();

        panTool = new PanMapTool();
        rulerTool = new RulerMapTool();
        infoTool = new InfoMapTool();

        PreferencesAction preferencesAction = new PreferencesAction(this, this.settings);
        AboutAction aboutAction = new AboutAction(this);

        //
        // Setup menu and toolbar for frame
        //
        JMenuBar menuBar =  new JMenuBar();
        // The shortcut is only the first character of the localized string.
        fileMenu = new RecentFilesMenu(strings.getString("File"), strings.getString("File_menu_shortcut_character").charAt(0), this);
        fileMenu.add(newMapDefAction);
        fileMenu.add(loadMapDefAction);
        fileMenu.add(openMapDefAction);
        fileMenu.add(saveMapDefAction);
        fileMenu.addSeparator();

        fileMenu.add(mapPrinter);
        fileMenu.addSeparator();

        fileMenu.add(loadGeosetAction);
        fileMenu.add(openGeosetAction);
        fileMenu.add(saveGeosetAction);
        fileMenu.addSeparator();

        // Recent-file entries are read from the settings at this point, so they sit between the
        // geoset actions and Exit, which is added after them.
        fileMenu.loadRecentFiles(this.settings);

        fileMenu.add(exitAction);

        menuBar.add(fileMenu);

        ActionMenu mapMenu = new ActionMenu(strings.getString("Map"), strings.getString("Map_menu_shortcut_character").charAt(0));

        mapMenu.add(zoomInTool);
        mapMenu.add(zoomOutTool);

        mapMenu.add(panTool);
        mapMenu.add(rulerTool);
        mapMenu.add(infoTool);


        mapMenu.add(objectSelectionTool);
        mapMenu.add(rectangleSelectionTool);
        mapMenu.add(radiusSelectionTool);
        mapMenu.add(polygonSelectionTool);
        mapMenu.add(boundarySelectionTool);

        mapMenu.addSeparator();

        mapMenu.add(fullExtentAction);
        mapMenu.add(layerInfoAction);
        mapMenu.add(new MapOptionsAction(this, mapView));

        menuBar.add(mapMenu);

        ActionMenu optionsMenu = new ActionMenu(strings.getString("Options"), strings.getString("Options_menu_shortcut_character").charAt(0));
        optionsMenu.add(preferencesAction);
        menuBar.add(optionsMenu);

        ActionMenu helpMenu = new ActionMenu(strings.getString("Help"), strings.getString("Help_menu_shortcut_character").charAt(0));
        helpMenu.add(aboutAction);
        menuBar.add(helpMenu);

        setJMenuBar(menuBar);

        MapToolBar toolBar = new MapToolBar(null);

        toolBar.setFloatable(false);
        toolBar.add(newMapDefAction);
        toolBar.add(loadMapDefAction);
        toolBar.add(openMapDefAction);
        toolBar.addSeparator();
        toolBar.add(zoomInTool);
        toolBar.add(zoomOutTool);

        toolBar.add(panTool);
        toolBar.add(rulerTool);
        toolBar.add(infoTool);

        toolBar.add(objectSelectionTool);
        toolBar.add(rectangleSelectionTool);
        toolBar.add(radiusSelectionTool);
        toolBar.add(polygonSelectionTool);
        toolBar.add(boundarySelectionTool);

        toolBar.addSeparator();
        toolBar.add(fullExtentAction);
        // AddTheme is only on the toolbar, not in any menu.
        toolBar.add(new AddTheme(this));
        mainPanel.add(toolBar, BorderLayout.NORTH);

        //
        // Setup context (right click) menu for map
        //
        contextMenu.add(zoomInTool);
        contextMenu.add(zoomOutTool);

        contextMenu.add(panTool);
        contextMenu.add(rulerTool);
        contextMenu.add(infoTool);
        contextMenu.add(objectSelectionTool);
        contextMenu.add(rectangleSelectionTool);
        contextMenu.add(radiusSelectionTool);
        contextMenu.add(polygonSelectionTool);
        contextMenu.add(boundarySelectionTool);

        contextMenu.addSeparator();
        contextMenu.add(fullExtentAction);
        contextMenu.add(layerInfoAction);

        // All three mouse events are checked because platforms differ in which one reports the
        // popup trigger.
        mapView.addMouseListener(new MouseAdapter(){
            public void mousePressed(MouseEvent e){
                showPopupIfTriggered(mapView, e);
            }
            public void mouseClicked(MouseEvent e){
                showPopupIfTriggered(mapView, e);
            }
            public void mouseReleased(MouseEvent e){
                showPopupIfTriggered(mapView, e);
            }
        });



        //
        // Setup state management for the frame
        //
        mapView.addPropertyChangeListener(new PropertyChangeListener() {
                // Any property change on the view, not only map loads, sets the map-loaded bit
                // alone; this enables the four save actions and leaves the tools as they were.
                public void propertyChange(PropertyChangeEvent e){
                    setManagerState(STATE_MAP_LOADED);
                    updateMenuState();
                }
        });
        mapView.getMapJ().addLayersChangeListener(new LayersChangeListener() {
                public void layersChange(LayersChangeEvent e){
                    String eventName = e.getEventName();
                    // Each layers change first enables the save actions and all tools; the zoom
                    // logic below runs after that.
                    setManagerState(STATE_LAYERS_CHANGED);
                    updateMenuState();

                    // on the first layers added outside of a map definition load, zoom to the last layer
                    if (eventName.equals("MapDefAdded") || eventName.equals("MapDefLoaded")){
                        layersLoaded = true;
                    } else if (!layersLoaded) {
                        // Example: opening a geoset at startup fires a layers change with layers
                        // present, so the view zooms to the extent of the last layer. Later
                        // additions never zoom again, and a change that leaves no layers waits for
                        // the next one.
                        if (mapView.getMapJ().getLayers().size() > 0) {
                            if (zoomToLastLayer()) {
                                mapView.repaint();
                            }
                            layersLoaded = true;
                        }
                    }
                }
        });

        addWindowListener(new WindowAdapter(){
            public void windowClosing(WindowEvent e){
                // A null event is passed; the exit action decides whether and how the application
                // ends.
                exitAction.actionPerformed(null);
            }
        });

        updateTitle();
        // Shown before the load dialog so that the dialog has a visible parent frame.
        setVisible(true);

        String mapDefSearchHint = this.getDefaultMapsDirectory();
        // With a default maps directory set, the dialog starts on a file container for that
        // directory; otherwise it gets null. The boolean result tells whether a map definition was
        // chosen.
        boolean showReturn = mapDefSearchHint == null ? mapDefSession.showLoad(null) : mapDefSession.showLoad(new FileMapDefContainer(mapDefSearchHint));
        this.repaint();
        // Set after the dialog closes and before any load, so a cancelled dialog ends up in the
        // initial state, while a successful load moves on to the layers-changed state through
        // finishLoad.
        setManagerState(STATE_INITIAL);
        if (showReturn) {
            loadCurrentMapDef();
        }
        updateMenuState();

        // Closing the window therefore does nothing by itself; only the window listener's call to
        // the exit action can end the session.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    }

    public void setVisible(boolean show) {
        if (show) {
            // The location is reset every time the frame is shown, not only the first time.
            setLocation(50, 50);
        }
        super.setVisible(show);
    }

    void showPopupIfTriggered(Component origin, MouseEvent e){
        if (e.isPopupTrigger()){
            contextMenu.show(origin, e.getX(), e.getY());
        }
    }


    /**
     * Makes a new MapDefManager and shows it. Screen location is set to (50, 50).
     */
    public static void main(String [] args){
        new MapDefManager();
    }

    public void addNotify() {
        // the frame size is adjusted once, after the peer exists, to make room for the insets
        // and the preferred height of the JMenuBar.

        Dimension size = getSize();

        // The size has to be read before super.addNotify, while it is still the plain 640x480
        // content size, and the insets only mean something once the peer exists.
        super.addNotify();
        if (sizeAdjusted) {
            return;
        }
        sizeAdjusted = true;
        Insets i = getInsets();
        JComponent menu = getRootPane().getJMenuBar();
        int menuSize = menu != null ? menu.getPreferredSize().height : 0;
        // Example: 640x480 with insets of 4 on left, right and bottom, 30 on top, and a 20-pixel
        // menu bar gives 648 by 534.
        setSize(i.left + i.right + size.width,
                i.top + i.bottom + size.height + menuSize);
    }

    //
    // Utility methods
    //
    protected void updateTitle(){
        // The session's map name is null after a geoset load or before any load, and then the
        // title shows only the application name.
        String currentMapName = this.getMapName();
        if (currentMapName == null) {
            setTitle(mapDefManagerTitle);
        } else {
            setTitle(currentMapName + titleSeparator + mapDefManagerTitle);
        }
    }

    protected MapJ getMapJ() {
        return this.mapView.getMapJ();
    }

    protected int getManagerState(){
        return this.state;
    }

    protected void setManagerState(int state){
        this.state = state;
    }

    /**
     * Returns null when nothing is selected, for example after clearSelectedFile.
     */
    protected String getSelectedFilePath(){
        File selectedFile = fileChooser.getSelectedFile();
        String filePath = null;
        if (selectedFile != null) filePath = selectedFile.getPath();
        return filePath;
    }

    /**
     * Since swing components save state based on selection, this is a convenience
     * method for forcing the selection to null.
     */
    protected void clearSelectedFile() {
        fileChooser.setSelectedFile(null);
    }

    /**
     * Gets the name of the map that is managed by this.
     * @return String; name of the map that is managed by this, as held by the MapDefSession.
     * @see #getMapDefContainer()
     */
    protected String getMapName() {
        return this.mapDefSession.getMapName();
    }

    /**
     * Gets the container that stores the named map managed by this.
     * @return MapDefContainer; the map def container, as held by the MapDefSession.
     * @see #getMapName()
     */
    protected MapDefContainer getMapDefContainer() {
        return this.mapDefSession.getMapDefContainer();
    }

    /**
     * Done after a geoset load, so afterwards the session names no map definition container.
     */
    protected void clearMapDefContainer() {
        this.mapDefSession.setMapDefContainer(null);
        this.mapDefSession.setMapName(null);
    }

    /**
     * Sets the map definition file to manage.
     * @param filename path of the map definition file
     * @see #clearMapDefContainer()
     */
    protected void setMapDefFile(String filename) {
        // Splits the path into its parent directory, which backs a new file container, and its
        // file name, which becomes the map name; for example /maps/world.mdf gives the directory
        // /maps and the name world.mdf.
        File mapDefFile = new File(filename);
        MapDefContainer container = new FileMapDefContainer(mapDefFile.getParent());
        this.mapDefSession.setMapDefContainer(container);
        this.mapDefSession.setMapName(mapDefFile.getName());
    }

    /**
     * Loads the map definition last chosen in the load dialog, which then is the managed one.
     * @see #getMapName()
     * @see #getMapDefContainer()
     */
    protected void loadCurrentMapDef() {
        setCursor(new Cursor(Cursor.WAIT_CURSOR));
        try {
            // Uses the map chosen in the dialog, not the current one; the session's current
            // container and name change only after loadMapDefinition returns without an exception,
            // so a failed load leaves the previous map definition managed.
            MapDefContainer container = this.mapDefSession.getChosenMapDefContainer();
            String name = this.mapDefSession.getChosenMapName();
            this.getMapJ().loadMapDefinition(container, name);
            this.mapDefSession.setMapDefContainer(container);
            this.mapDefSession.setMapName(name);

            String nameInFileForm = null;
            
            // Only file containers produce a path; for any other container nameInFileForm stays
            // null, so finishLoad keeps the container set above and adds no recent file.
            if (container instanceof FileMapDefContainer) {
                FileMapDefContainer fmdc = (FileMapDefContainer) container;
                nameInFileForm = new File(fmdc.getDirectory(), name).getPath();
            }
            // For a file container, finishLoad rebuilds the session container from this joined
            // path through setMapDefFile.
            finishLoad(nameInFileForm, true); //just finish it up
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this,
                    cantLoadMapDefMessage,
                    cantLoadTitle,
                    JOptionPane.WARNING_MESSAGE);
            return;
        } finally {
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
    }

    protected void saveCurrentMapDef(){
        setCursor(new Cursor(Cursor.WAIT_CURSOR));

        String name = this.getMapName();

        try {
            // The encoding and human-readable preferences are applied to the container on every
            // save, so a preference change counts from the next save on. A null container, as
            // after a geoset load, throws inside this try and ends in the same warning dialog.
            MapDefContainer container = this.getMapDefContainer();
            container.setEncoding(this.preferredEncoding);//set the encoding to what we want it to be
            container.setHumanReadable(this.humanReadableMaps);

            Logger.log("Container is using the encoding: " + container.getEncoding(), Logger.LOG_LEVEL_DEBUG);

            this.getMapJ().saveMapDefinition(container, name);
            // Sets only the map-definition bit, so updateMenuState disables the plain save action
            // and leaves the other actions and tools as they were.
            setStateAndRefresh(STATE_NEW_MAP_DEF);
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this,
                    unableToSaveMapDefMessage + name,
                    cantSaveTitle,
                    JOptionPane.WARNING_MESSAGE);
            return;
        } finally {
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
    }

    /** Loads a map definition (.mdf) or a geoset file; geosets are resolved
     * relative to the directory of the file.
     */
    protected void loadFile(String filePath){
        setCursor(new Cursor(Cursor.WAIT_CURSOR));

        boolean mapDef = false;
        // The lower-cased path is checked for ending in mdf, without a dot, so WORLD.MDF counts as
        // a map definition and every other path is loaded as a geoset.
        if (filePath.toLowerCase().endsWith(MAP_DEF_EXTENSION)) {
        	mapDef = true;
        }
        String message = mapDef ? cantLoadMapDefMessage : cantLoadGeosetMessage;

        try {
            if (mapDef){
                this.getMapJ().loadMapDefinition(filePath);
            } else {
            	// The geoset is loaded from the path alone, with null for the other two arguments.
            	this.getMapJ().loadGeoset(filePath, null, null);
            }
            finishLoad(filePath, mapDef);
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this,
                    message,
                    cantLoadTitle,
                    JOptionPane.WARNING_MESSAGE);
            return;
        } finally {
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
    }


    /**
     * Opening a file is the same as loading it.
     */
    protected void openFile(String filePath){
        this.loadFile(filePath);
    }

    protected void saveGeoset(String fileName){
        setCursor(new Cursor(Cursor.WAIT_CURSOR));
        OutputStream out = null;
        try {
            out = new FileOutputStream(new File(fileName));
            // The writer serializes the current MapJ's layers straight to the file stream; the
            // finally block closes the stream even when writing fails, and ignores any error while
            // closing.
            new GeosetWriter (this.getMapJ(), out).writeGeoset();
            // Sets only the geoset bit, which disables the plain geoset save action and enables
            // Save Geoset As.
            setStateAndRefresh(STATE_NEW_GEOSET);
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this,
                    unableToSaveGeosetMessage + fileName,
                    cantSaveTitle,
                    JOptionPane.WARNING_MESSAGE);
            return;
        } finally {
            try {
                if (out != null) out.close();
            } catch (IOException e){}
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
    }

    private void finishLoad(String filePath, boolean mapDef){
        //adjust local state if necessary
        if (mapDef){
            if (filePath != null) this.setMapDefFile(filePath);
            this.clearSelectedFile();
        } else {
            this.clearMapDefContainer();
        }

        //do the usual post file open stuff.
        mapView.repaint();
        updateTitle();
        // The bits set here enable every save action and tool, whatever the state was before.
        setManagerState(STATE_LAYERS_CHANGED);
        updateMenuState();
        // Only loads that have a real file path go into the recent-files list.
        if (filePath != null) this.addRecentFile(filePath);
    }

    private void setStateAndRefresh(int newState){
        // The title is updated before the state, so a save made under a new name shows at once.
        updateTitle();
        setManagerState(newState);
        updateMenuState();
    }

    /**
     * Branches are applied in a fixed order and later branches win. Example: the initial state
     * first enables the Save As actions and then the no-map branch disables them. An action no
     * branch touches keeps its previous enabled setting.
     */
    protected void updateMenuState(){
        if ((state & STATE_NEW_MAP_DEF) == STATE_NEW_MAP_DEF){
            this.openMapDefAction.setEnabled(false);
            this.saveMapDefAction.setEnabled(true);
        }

        if ((state & STATE_NEW_GEOSET) == STATE_NEW_GEOSET){
            this.openGeosetAction.setEnabled(false);
            this.saveGeosetAction.setEnabled(true);
        }

        if ((state & STATE_MAP_LOADED) == STATE_MAP_LOADED){
            this.openMapDefAction.setEnabled(true);
            this.saveMapDefAction.setEnabled(true);
            this.openGeosetAction.setEnabled(true);
            this.saveGeosetAction.setEnabled(true);
        }

        if ((state & STATE_NO_MAP) == STATE_NO_MAP){
            this.saveMapDefAction.setEnabled(false);
            this.saveGeosetAction.setEnabled(false);
            zoomInTool.setEnabled(false);
            zoomOutTool.setEnabled(false);
            panTool.setEnabled(false);
            rulerTool.setEnabled(false);
            infoTool.setEnabled(false);
            objectSelectionTool.setEnabled(false);
            rectangleSelectionTool.setEnabled(false);
            radiusSelectionTool.setEnabled(false);
            polygonSelectionTool.setEnabled(false);
            boundarySelectionTool.setEnabled(false);
            layerInfoAction.setEnabled(false);
            // Clears the status bar only when no map is loaded.
            statusBar.clearDisplay();
        }

        if ((state & STATE_TOOLS_ENABLED) == STATE_TOOLS_ENABLED){
            zoomInTool.setEnabled(true);
            zoomOutTool.setEnabled(true);

            panTool.setEnabled(true);
            rulerTool.setEnabled(true);
            infoTool.setEnabled(true);
            layerInfoAction.setEnabled(true);

            objectSelectionTool.setEnabled(true);
            rectangleSelectionTool.setEnabled(true);
            radiusSelectionTool.setEnabled(true);
            polygonSelectionTool.setEnabled(true);
            boundarySelectionTool.setEnabled(true);
        }
    }

    /**
     * Zooms to the last layer of the MapJ's Layers list.
     * @return true if the process succeeded.
     */
    private boolean zoomToLastLayer() {
        boolean ok = false;

        // sets the map bounds to the merged bounds of all features of the last layer
        MapJ mapJ = mapView.getMapJ();
        Layers layers = mapJ.getLayers();
        // The caller checks that at least one layer exists; with none this index would be -1.
        Layer lastLayer = layers.elementAt(layers.size()-1);
        QueryParams qp = new QueryParams(true, false, false, false, false, SearchType.entire);
        FeatureSet fs = null;

        try {
            fs = lastLayer.searchAll(null, qp);
        } catch (Exception e) {
            // A layer that cannot be searched returns false, and the map bounds stay as they were.
            return ok;
        }

        DoubleRect layerBounds = new DoubleRect();
        layerBounds.initBounds();

        try {
            Feature f = fs.getNextFeature();
            while (f != null) {
                Geometry gm = f.getGeometry();

                if (gm != null) {
                    DoubleRect geometryBounds = gm.getBounds();

                    if (geometryBounds != null) {
                        layerBounds.merge(geometryBounds);
                        // ok becomes true only once a feature with non-null geometry bounds has
                        // been merged, so a layer with no such features leaves the view as it was.
                        ok = true;
                    }
                }

                f = fs.getNextFeature();
            }
        } catch (Exception e) {
            // An error while reading the features throws away the partly merged bounds, so only a
            // complete scan changes the view.
            ok = false;
        } finally {
            if (fs != null) {
                // The feature set is disposed whatever the outcome of the loop, and errors from
                // dispose are ignored.
                try {fs.dispose();} catch (Exception e) {}
            }
        }

        if (ok){
            mapJ.setBounds(layerBounds);
        }

        return ok;
    }


    //
    // user preference management methods
    //
    private void loadSettings() {

        // Set before the file is read, so a FileCount in the file replaces it, and without a
        // settings file it stays at 0.
        settings.put("FileCount","0");


        settingsFile = FileUtilities.findRootFile(SETTINGS_FILE_NAME);
        if (settingsFile == null) {
            System.out.println(strings.getString("Unable_to_locate_installation_files"));
        } else {
           // The install directory is where the settings file was found, even if the file itself
           // turns out not to exist in the check below.
           installDirectory = settingsFile.getParent();
        }

        if (settingsFile != null && settingsFile.exists()) {
            FileInputStream in = null;
            try {
                in = new FileInputStream(settingsFile);
                settings.load(in);

                // These run only after the file has been read; an exception anywhere in this block
                // skips the remaining ones, leaving their fields as they were.
                loadDefaultMapsDirectory();
                loadPreferredEncoding();
                loadNadconDirectory();
                loadHumanReadableMaps();
            } catch (Exception e) {
                // settings that could not be read are left unset
            } finally {
                try {
                    if (in != null) in.close();
                } catch (IOException e) {}
            }
        }

        // if no preferred encoding was set, fall back to the platform default

        if (this.preferredEncoding == null) {
            //set the preferred encoding to the platform default in MIME form.
            this.preferredEncoding = XMLUtils.getPlatformDefaultEncodingAsMIME();
        }
    }

    protected void saveSettings() {
        // Without a located settings file nothing is written, so preferences last only for this
        // session.
        if (settingsFile != null) {
            // Null values are not written, so the key already in settings, loaded from the file or
            // set earlier, stays as it was.
            if (defaultMapsDirectory != null) {
               settings.put("DefaultMapsDirectory", defaultMapsDirectory);
            }
            if (preferredEncoding != null) {
               settings.put("PreferredEncoding", preferredEncoding);
            }
            if (nadconDirectory != null) {
               settings.put("NadconDirectory", nadconDirectory);
            }

            // Always written, as the string true or false.
            settings.put(HUMAN_READABLE_MAPS_KEY, new Boolean(humanReadableMaps).toString());

            // The recent-files list is written into the same properties, so it is saved only along
            // with them.
            fileMenu.saveRecentFiles(settings);
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(settingsFile);
                // A failed write is printed to the console and does not reach the caller.
                settings.store(out, "MapDefManager Settings");
            } catch (Exception e) {
                System.out.println(strings.getString("Unable_to_save_properties")+ settingsFile);
                e.printStackTrace();
            } finally {
                try {
                    if (out != null) out.close();
                } catch (IOException e) {}
            }
        }
    }

    protected void addRecentFile(String fileName) {
        // The new entry goes at the front of the recent-files list.
        fileMenu.prependMRU(new RecentFileAction(fileName, this));
    }


    protected void loadDefaultMapsDirectory() {
        // A missing key gives null, which replaces any earlier value; the startup dialog then
        // opens without a maps directory.
        String mapDirectory = settings.getProperty("DefaultMapsDirectory");
        this.defaultMapsDirectory = mapDirectory;
    }

    protected String getDefaultMapsDirectory() {
        return this.defaultMapsDirectory;
    }

    protected void loadPreferredEncoding(){
        // A missing key gives null here, which loadSettings later replaces with the platform
        // default encoding.
        String prefEnc = settings.getProperty("PreferredEncoding");
        this.preferredEncoding = prefEnc;
    }

    protected String getPreferredEncoding(){
        return this.preferredEncoding;
    }

    protected void loadNadconDirectory() {
        // With a missing key the field is set to null, and the constructor skips Nadcon setup.
        String mapDirectory = settings.getProperty("NadconDirectory");
        this.nadconDirectory  = mapDirectory;
    }

    protected String getNadconDirectory() {
        return this.nadconDirectory;
    }
    
    protected void loadHumanReadableMaps(){
        String humanReadableString = settings.getProperty(HUMAN_READABLE_MAPS_KEY);
        // Only a case-insensitive true turns it on; a missing or any other value gives false.
        this.humanReadableMaps = (humanReadableString != null && Boolean.valueOf(humanReadableString).booleanValue());
    }

}
