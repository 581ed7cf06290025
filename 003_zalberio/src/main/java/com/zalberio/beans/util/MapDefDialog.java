package com.zalberio.beans.util;

import com.zalberio.mapdefcontainer.FileMapDefContainer;
import com.zalberio.mapdefcontainer.MapDefContainer;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ResourceBundle;

import javax.swing.JDialog;

/**
 * Modal dialog in which the user picks where a map definition is loaded from or saved to, in a
 * directory or in a database table (see MapDefSelectionPanel). It keeps the container and the name
 * of the map definition the application manages: the one last chosen for saving, or last loaded.
 */
public class MapDefDialog extends JDialog implements PropertyChangeListener {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.zalberio.beans.util.BeansUtilStrings");

    private MapDefSelectionPanel panel;
    private String installDirectory;
    private MapDefContainer mapDefContainer = null;
    private String mapName = null;
    private boolean approved = false;

    /**
     * @param owner the frame the dialog is centred on
     * @param installDirectory the installation directory, or null when it is not known
     */
    public MapDefDialog(Frame owner, String installDirectory) {
        super(owner, true);
        this.installDirectory = installDirectory;
        // The panel reports its close as PANEL_DISMISSED, which propertyChange turns into approved
        // and then hides the dialog.
        panel = new MapDefSelectionPanel(this, "");
        panel.addPropertyChangeListener(this);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(panel, BorderLayout.CENTER);
        // Closing the window only hides it and leaves approved false, so the show methods return
        // false.
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        pack();
    }

    public String getInstallDirectory() {
        return installDirectory;
    }

    /**
     * Shows the dialog for loading, starting in the directory of the given container (or where it
     * was last). Blocks until it is closed.
     * @return true if the user chose a map definition (see getChosenMapDefContainer and
     * getChosenMapName), which becomes the current one once it has loaded
     */
    public boolean showLoad(FileMapDefContainer container) {
        setTitle(BUNDLE.getString("load_title"));
        panel.setupLoad(container);
        return showPanel();
    }

    /**
     * Shows the dialog for saving, proposing the given name in the directory of the given
     * container. Blocks until it is closed.
     * @return true if the user chose where to save, which is then the current map definition
     */
    public boolean showSave(String proposedMapName, FileMapDefContainer container) {
        setTitle(BUNDLE.getString("save_title"));
        panel.setupSave(proposedMapName, container);
        return showPanel();
    }

    private boolean showPanel() {
        // Reset so a close without the panel's buttons counts as not approved.
        approved = false;
        setLocationRelativeTo(getOwner());
        // Blocks, since the dialog is modal, until propertyChange or the close box hides it.
        setVisible(true);
        // a map definition chosen for loading becomes the current one only once it has loaded
        if (approved && !panel.isLoading()) {
            mapDefContainer = panel.getMapDefContainer();
            mapName = panel.getMapName();
        }
        return approved;
    }

    /** The container last chosen in the dialog, for saving or loading. */
    public MapDefContainer getChosenMapDefContainer() {
        // Unlike getMapDefContainer, this gives the last choice even for a load that has not
        // become current.
        return panel.getMapDefContainer();
    }

    /** The name of the map definition last chosen in the dialog, for saving or loading. */
    public String getChosenMapName() {
        return panel.getMapName();
    }

    public void propertyChange(PropertyChangeEvent e) {
        if (MapDefSelectionPanel.PANEL_DISMISSED.equals(e.getPropertyName())) {
            // Any dismissal value other than PANEL_APPROVED counts as cancelled; the value must be
            // an Integer.
            approved = ((Integer) e.getNewValue()).intValue() == MapDefSelectionPanel.PANEL_APPROVED;
            setVisible(false);
        }
    }

    public MapDefContainer getMapDefContainer() {
        return mapDefContainer;
    }

    /**
     * Sets the current container, as after a load chosen here has completed; setMapName sets the
     * matching name.
     */
    public void setMapDefContainer(MapDefContainer container) {
        this.mapDefContainer = container;
    }

    public String getMapName() {
        return mapName;
    }

    public void setMapName(String mapName) {
        this.mapName = mapName;
    }
}
