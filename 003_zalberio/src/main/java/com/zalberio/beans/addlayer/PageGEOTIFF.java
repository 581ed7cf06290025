package com.zalberio.beans.addlayer;

import com.zalberio.beans.util.ExtensionFilter;
import com.zalberio.dp.geotiff.GeoTIFFDataProviderHelper;
import com.zalberio.dp.geotiff.GeoTIFFTableDescHelper;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * A panel for input of pathname of a GEOTIFF image.
 */
public class PageGEOTIFF extends AddLayerPage implements ActionListener
{
  private final static ResourceBundle bundle =
    ResourceBundle.getBundle("com.zalberio.beans.addlayer.AddLayerWizardStrings");

  static final String missingFileTitle =
    bundle.getString("No") + " " + bundle.getString("GeoTIFF_File");
  static final String missingFileMessage =
    bundle.getString("Please_specify_an_existing") + " " +
    bundle.getString("single_quote") +
    bundle.getString("GeoTIFF_File") +
    bundle.getString("single_quote") +
    bundle.getString("period");

  JLabel fileLabel =
    new JLabel(bundle.getString("GeoTIFF_File") +
	       bundle.getString("colon"));
  JTextField filePathField = new JTextField(20);
  JButton browseButton = new JButton(bundle.getString("..."));

  JFileChooser fileChooser = null;
  ExtensionFilter dataHelper = null;

  static final String filePrefix = "file:///";

  /**
   * Constructs a panel for input of pathname of a GEOTIFF image.
   */
  public PageGEOTIFF()
  {
    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    Dimension prefHeightSize = new Dimension( 0, 24 );
    Insets noRightInsets = new Insets( 3, 5, 3, 0 );
    Insets noLeftInsets = new Insets( 3, 0, 3, 5 );

    setLayout( new GridBagLayout() );

    // filename
    gridBagConstraints.anchor = GridBagConstraints.WEST;

    gridBagConstraints.gridwidth = 1;
    gridBagConstraints.insets = noRightInsets;
    add( fileLabel, gridBagConstraints );

    // The strut is added without constraints, so it takes the layout's default constraints and
    // sits between the label and the field on the same row.
    add( Box.createHorizontalStrut(10) );

    gridBagConstraints.insets = new Insets( 3, 0, 3, 0 );
    filePathField.setPreferredSize( prefHeightSize );
    add( filePathField, gridBagConstraints );

    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.insets = noLeftInsets;
    browseButton.setActionCommand( "browse" );
    browseButton.addActionListener( this );
    browseButton.setPreferredSize( new Dimension( 24, 24 ) );
    add( browseButton, gridBagConstraints );

    filePathField.setName( "file" );
  }

  /**
   * Responds when the "Browse..." button is pushed to create a
   * JFileChooser component for input of a GEOTIFF image file.
   *
   * @param e Event associated with pressing the Browse... button.
   */
  public void actionPerformed( ActionEvent e )
  {
    if ( e.getActionCommand().equals( "browse" ) )
    {
      // The chooser is created on the first browse and reused afterwards, so later dialogs start
      // in the last directory used.
      if ( fileChooser == null )
      {
        fileChooser = getWizard().createFileChooser3(new String[] { "tif" }, bundle.getString("GeoTIFF_files"));
        fileChooser.setFileSelectionMode( JFileChooser.FILES_ONLY );
        fileChooser.setDialogTitle( bundle.getString("Locate_GeoTIFF_File") );
      }

      if ( fileChooser.showOpenDialog( this ) == JFileChooser.APPROVE_OPTION )
        filePathField.setText( fileChooser.getSelectedFile().getPath() );
    }
  }

  /**
   * Validates GEOTIFF page input and sets dataProvider and tableDesc
   * helpers in wizard if the input is valid.
   * <br>Note that the file must exist and the filename extension must
   * be ".tif" in order for the input to be considered valid.
   * <br>Also sets the AddLayerWizard instance's rasterRef attribute.
   *
   * @param wizard The AddLayerWizard instance.
   * @return TRUE if input is valid, FALSE if not.
   */
  public boolean validatePage( AddLayerWizard wizard )
  {
    String errorMessage = null;
    String errorTitle = null;

    File file = wizard.toFile( filePathField.getText() );

    // Only the last four characters of the name are checked. "a.tif" gives ".tif", while a name of
    // four characters or fewer (such as ".tif") leaves extension empty and is rejected; ".tiff"
    // is rejected as well.
    String name = file.getName();
    String extension = "";
    int len = name.length();
    if (len > 4) {
      extension = name.substring(len - 4).toLowerCase();
    }

    // A missing file and a wrong extension produce the same title and message.
    if ( file.exists() == false || extension.equalsIgnoreCase(".tif") == false)
    {
      errorTitle = missingFileTitle;
      errorMessage = missingFileMessage;
    }

    if ( errorMessage == null )
    {
      // The helpers are set only after validation passes, so a rejected page leaves the wizard's
      // previous helpers in place.
      wizard.setDataProviderHelper(new GeoTIFFDataProviderHelper());
      String rasterUrl = filePrefix + file.getPath();
      wizard.setTableDescHelper(new
        GeoTIFFTableDescHelper(rasterUrl));
      wizard.setRasterReference( true );
      return true;
    }
    else
    {
      JOptionPane.showMessageDialog( this, errorMessage, errorTitle, JOptionPane.WARNING_MESSAGE );
      return false;
    }
  }
}
