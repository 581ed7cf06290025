/*
 * Runs a standalone window for managing connections, with a connections panel rooted at the
 * application's root directory placed above a button panel. Button actions and the window's close
 * box both go through closeAndExit. That method saves the panel's connections, hides and disposes
 * the frame, then ends the process. Only an action whose command is "ok" counts as confirmed,
 * while any other command and the close box count as not confirmed.
 */
package com.zalberio.dp.util;

import com.zalberio.beans.util.ButtonPanel;
import com.zalberio.beans.util.ConnectionsPanel;
import com.zalberio.util.ComponentUtil;
import com.zalberio.util.FileUtilities;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;
import java.util.TooManyListenersException;

import javax.swing.JFrame;

/**
 * This is the standalone connections manager application.
 *
 */
public class ConnectionsManager extends JFrame implements ActionListener
{
	//Resource bundle
	private static final ResourceBundle bundle =
		ResourceBundle.getBundle("com.zalberio.beans.util.BeansUtilStrings");

	//String ID's
	private static final String managerCaption = bundle.getString("connections_manager_caption");
	private static final String connectionFailedTitle = bundle.getString("connection_failed_title");
	private static final String failedToConnectMessage = bundle.getString("failed_to_connect_msg_1");

	String rootDirectory;
	ConnectionsPanel connectionsPanel = null;
	ButtonPanel buttonPanel = new ButtonPanel();
	boolean confirmed = false;

	public ConnectionsManager()
	{
		super(managerCaption);
		//Get ContentPane
		Container container = getContentPane();

	      //BorderLayout
		container.setLayout(new BorderLayout());
		//Get root directory
		rootDirectory = FileUtilities.findRootDirectory();
		//ConnectionsPanel
		connectionsPanel = new ConnectionsPanel(this, rootDirectory, true, true);
		connectionsPanel.refreshConnections();
		//Construct
		container.add(connectionsPanel, BorderLayout.CENTER);

		try
		{
			buttonPanel.addActionListener(this);
		}
		catch (TooManyListenersException tme)
		{
		}
		//ButtonPanel
		container.add(buttonPanel, BorderLayout.SOUTH);


		// The frame is packed to its panels' preferred sizes before it is centered, so it is
		// placed at its final size.
		pack();
		setResizable(false);

		// center on screen.
		ComponentUtil.centerComponentOnScreen(this);

		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				closeAndExit(false);
			}
		});
	}
	protected void closeAndExit(boolean okPressed)
	{
		// The flag passed is the inverse of okPressed, so the close box or any button other than
		// "ok" passes true.
		connectionsPanel.saveConnections(!okPressed);

		confirmed = okPressed;
		setVisible(false);
		dispose();
		// System.exit ends the JVM, so no caller code after closeAndExit ever runs.
		System.exit(0);

	}
	public void actionPerformed(ActionEvent e)
	{
		// For example, command "ok" gives closeAndExit(true), and any other command gives false.
		closeAndExit(e.getActionCommand().equals("ok"));
	}

	public static void main(String[] args)
	{

		(new ConnectionsManager()).setVisible(true);
	}

}
