/*
 * Two buttons report their clicks to the panel itself, which forwards each one to its single
 * registered listener as a new event with the panel as source and the button's command. Listeners
 * must therefore check for "ok" or "cancel" rather than the event source.
 */
package com.zalberio.beans.util;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;
import java.util.TooManyListenersException;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * An OK and a Cancel button, right aligned. Their action commands are "ok" and "cancel"; both go
 * to the one listener the panel accepts.
 */
public class OkCancelPanel extends JPanel implements ActionListener {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.zalberio.beans.util.BeansUtilStrings");

    protected JButton okButton = new JButton(BUNDLE.getString("ok_button_caption"));
    protected JButton cancelButton = new JButton(BUNDLE.getString("cancel_button_caption"));
    /**
     * The panel forwards to at most one listener; null means clicks are dropped.
     */
    private ActionListener listener = null;

    public OkCancelPanel() {
        super(new FlowLayout(FlowLayout.RIGHT, 5, 5));
        JPanel buttons = new JPanel(new GridLayout(1, 2, 5, 0));
        okButton.setActionCommand("ok");
        cancelButton.setActionCommand("cancel");
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        buttons.add(okButton);
        buttons.add(cancelButton);
        add(buttons);
    }

    public JButton getOkButton() {
        return okButton;
    }

    public JButton getCancelButton() {
        return cancelButton;
    }

    /**
     * @exception TooManyListenersException if a listener is already registered
     */
    public void addActionListener(ActionListener l) throws TooManyListenersException {
        // A second registration is rejected rather than replacing the first listener.
        if (listener != null) {
            throw new TooManyListenersException();
        }
        listener = l;
    }

    public void removeActionListener(ActionListener l) {
        // Only the registered listener is removed; passing any other one leaves it in place.
        if (listener == l) {
            listener = null;
        }
    }

    public void actionPerformed(ActionEvent e) {
        if (listener != null) {
            // The source is the panel, so the command is the only way to tell which button was
            // pressed.
            listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, e.getActionCommand()));
        }
    }
}
