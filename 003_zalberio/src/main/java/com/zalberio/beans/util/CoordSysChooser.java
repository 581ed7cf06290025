/*
 * Displays the name of a coordinate system in a read-only field and opens a modal dialog where the
 * user picks a category and then a projection from the loader. The loader runs as a thread, so
 * setCoordSys and the button handler both wait for it to finish before asking it for names,
 * categories or projections. setCoordSys keeps the given system together with the matching listed
 * PrjCoordSys, and getCoordSys prefers the listed one. A choice made in the dialog goes back
 * through setCoordSys only when OK is pressed with a projection selected.
 */
package com.zalberio.beans.util;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.util.PrjCoordSys;
import com.zalberio.util.ProjectionLoader;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/**
 * Shows the name of a coordinate system and lets the user pick another one, by category, from the
 * projections of a ProjectionLoader.
 */
public class CoordSysChooser extends JPanel implements ActionListener {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.zalberio.beans.util.BeansUtilStrings");

    private Window owner;
    private ProjectionLoader loader;
    private CoordSys coordSys = null;
    private PrjCoordSys prjCoordSys = null;

    private JTextField nameField = new JTextField(25);
    private JButton chooseButton = new JButton(BUNDLE.getString("choose_button_caption"));

    /**
     * The owner becomes the parent of the chooser dialog, so it must be a Dialog, a Frame or null
     * for the cast in actionPerformed to succeed.
     */
    public CoordSysChooser(Window owner, ProjectionLoader loader) {
        super(new BorderLayout(5, 0));
        this.owner = owner;
        this.loader = loader;
        // Read-only, so the shown name changes only through setCoordSys.
        nameField.setEditable(false);
        add(nameField, BorderLayout.CENTER);
        add(chooseButton, BorderLayout.EAST);
        chooseButton.addActionListener(this);
    }

    /** Sets the owner, the coordinate system and the projections at once. */
    public void init(Window owner, CoordSys coordSys, ProjectionLoader loader) {
        this.owner = owner;
        this.loader = loader;
        setCoordSys(coordSys);
    }

    public void setCoordSys(CoordSys coordSys) {
        this.coordSys = coordSys;
        // Joins the loader thread first so the lookups below see its finished lists.
        waitForLoader();
        // A null system or a null loader clears both the listed match and the shown name.
        prjCoordSys = (coordSys == null || loader == null) ? null : loader.getPrjCoordSys(coordSys);
        nameField.setText(coordSys == null || loader == null ? "" : loader.getCoordSysName(coordSys));
        // Puts the caret at the start so a name longer than the 25 columns shows its beginning.
        nameField.setCaretPosition(0);
    }

    public CoordSys getCoordSys() {
        return prjCoordSys != null ? prjCoordSys : coordSys;
    }

    /** The chosen coordinate system as listed in the projections, or null if it is not listed. */
    public PrjCoordSys getPrjCoordSys() {
        return prjCoordSys;
    }

    /**
     * Blocks the calling thread until the loader thread has ended; an interrupt ends the wait
     * early and is not passed on.
     */
    private void waitForLoader() {
        if (loader != null && loader.isAlive()) {
            try {
                loader.join();
            }
            catch (InterruptedException e) {
            }
        }
    }

    public void actionPerformed(ActionEvent e) {
        waitForLoader();
        // Without a loader there are no categories to offer, so the button does nothing.
        if (loader == null) {
            return;
        }
        final JDialog dialog;
        if (owner instanceof Dialog) {
            dialog = new JDialog((Dialog) owner, BUNDLE.getString("choose_projection_title"), true);
        }
        else {
            dialog = new JDialog((Frame) owner, BUNDLE.getString("choose_projection_title"), true);
        }
        final Vector categories = loader.getCategories();
        final JComboBox categoryBox = new JComboBox(categories);
        final JList projectionList = new JList();
        projectionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        final OkCancelPanel buttons = new OkCancelPanel();
        // A one-element array lets the anonymous listener set a flag that this method reads after
        // the modal dialog returns.
        final boolean[] confirmed = new boolean[1];
        // Added before the start category is selected below, so that selection already fills the
        // projection list.
        categoryBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                int index = categoryBox.getSelectedIndex();
                if (index >= 0) {
                    projectionList.setModel(loader.getProjectionsForCategory(index));
                }
            }
        });
        // start in the category of the current coordinate system
        int startCategory = 0;
        // Runs only when there is a listed match; the first category containing it wins, so a
        // system listed in categories 1 and 3 opens in category 1.
        for (int i = 0; prjCoordSys != null && i < categories.size(); i++) {
            DefaultListModel model = loader.getProjectionsForCategory(i);
            if (model.contains(prjCoordSys)) {
                startCategory = i;
                break;
            }
        }
        // With no categories the list stays empty and OK cannot confirm anything.
        if (categories.size() > 0) {
            categoryBox.setSelectedIndex(startCategory);
            projectionList.setSelectedValue(prjCoordSys, true);
        }
        try {
            // The panel is new and has no listener yet, so the single-listener exception is not
            // raised here.
            buttons.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    // Only OK with a selected projection confirms; Cancel, or OK with nothing
                    // selected, leaves the flag false.
                    confirmed[0] = ev.getActionCommand().equals("ok") && projectionList.getSelectedValue() != null;
                    dialog.setVisible(false);
                }
            });
        }
        catch (java.util.TooManyListenersException tmle) {
        }
        dialog.getContentPane().setLayout(new BorderLayout(5, 5));
        dialog.getContentPane().add(categoryBox, BorderLayout.NORTH);
        dialog.getContentPane().add(new JScrollPane(projectionList), BorderLayout.CENTER);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        dialog.setSize(400, 350);
        dialog.setLocationRelativeTo(this);
        // The dialog is modal, so this call returns only after the listener hides it or the user
        // closes the window, which also leaves the flag false.
        dialog.setVisible(true);
        if (confirmed[0]) {
            // Going through setCoordSys looks up the listed match again and updates the shown
            // name.
            setCoordSys((CoordSys) projectionList.getSelectedValue());
        }
        // Disposed only after the selection has been read from its list.
        dialog.dispose();
    }
}
