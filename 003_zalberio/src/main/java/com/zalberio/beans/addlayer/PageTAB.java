package com.zalberio.beans.addlayer;

import com.zalberio.dp.tab.TABDataProviderHelper;
import com.zalberio.dp.tab.TABTableDescHelper;

import java.io.File;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * A panel for input of pathname of a TAB table, vector or raster. The table is also the
 * geographic table that a data binding layer joins to.
 */
public class PageTAB extends PageGEOTIFF
{
  private final static ResourceBundle bundle =
    ResourceBundle.getBundle("com.zalberio.beans.addlayer.AddLayerWizardStrings");

  static final String missingTableTitle =
    bundle.getString("No") + " " + bundle.getString("MapInfo_Table");
  static final String missingTableMessage =
    bundle.getString("Please_specify_an_existing") + " " +
    bundle.getString("single_quote") +
    bundle.getString("MapInfo_Table") +
    bundle.getString("single_quote") +
    bundle.getString("period");

  public PageTAB()
  {
    fileLabel.setText(bundle.getString("MapInfo_Table") + bundle.getString("colon"));
  }

  /**
   * Makes the Browse... button's chooser one for TAB files.
   */
  public void finishInitializing( AddLayerWizard wizard )
  {
    if ( fileChooser == null )
    {
      fileChooser = wizard.createFileChooser3(new String[] { "tab" }, bundle.getString("MapInfo_TAB_files"));
      fileChooser.setFileSelectionMode( JFileChooser.FILES_ONLY );
      fileChooser.setDialogTitle( bundle.getString("Locate_MapInfo_TAB_File") );
    }
  }

  /**
   * The file must exist and end in ".tab". Sets the wizard's helpers, and its geographic helpers
   * for a data binding layer, and whether the table references a raster image.
   */
  public boolean validatePage( AddLayerWizard wizard )
  {
    // Made absolute so that getParent() below gives a directory even when the user typed a bare
    // file name like "roads.tab".
    File file = wizard.toFile( filePathField.getText() ).getAbsoluteFile();
    // The extension check ignores case, so "ROADS.TAB" passes. A missing file or any other
    // extension shows the warning and returns false without touching the wizard.
    if ( !file.exists() || !file.getName().toLowerCase().endsWith(".tab") )
    {
      JOptionPane.showMessageDialog( this, missingTableMessage, missingTableTitle, JOptionPane.WARNING_MESSAGE );
      return false;
    }
    // The provider helper gets the directory and the table helper only the file name, e.g.
    // /data/roads.tab gives "/data" and "roads.tab".
    TABDataProviderHelper dph = new TABDataProviderHelper(file.getParent());
    TABTableDescHelper tdh = new TABTableDescHelper(file.getName());
    wizard.setDataProviderHelper(dph);
    wizard.setTableDescHelper(tdh);
    // The same two helpers also serve as the geographic ones, so the layer joins to this very
    // table.
    wizard.setGeoDataProviderHelper(dph);
    wizard.setGeoTableDescHelper(tdh);
    wizard.checkRasterReference(file.getPath());
    return true;
  }
}
