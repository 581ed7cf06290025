/*
 * Moves saved values between a Properties table and the named Swing controls placed directly on
 * this wizard page. setControlsFromProperties walks getComponents(), builds a key from the page
 * key, an infix and the control name, and fills each control according to its type.
 * setMRUValuesFromControls walks the same children and writes their values back under the MRU key.
 * The controlsInitialized flag makes filling happen once; propertyChange clears it, and
 * AddLayerWizard registers each data source page as a listener and fires a change from
 * setUseMRUValues, so the next fill rereads the other set of keys.
 */
package com.zalberio.beans.addlayer;

import com.zalberio.beans.util.CoordSysChooser;
import com.zalberio.beans.util.PropertyValueControl;
import com.zalberio.beans.wizard.WizardPage;
import com.zalberio.coordsys.CoordSys;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.text.JTextComponent;

public class AddLayerPage
    extends WizardPage implements PageHost, PropertyChangeListener
{

  /**
   * Appended to the page prefix to find the caption in initFromProperties; for prefix "P" the
   * caption is read from "P_Description".
   */
  private static final String DESCRIPTION_SUFFIX = "_Description";

  /**
   * Default and MRU keys are built as page key + infix + control name; for page key "P" and a
   * control named "Host" they are "P_default_Host" and "P_mru_Host".
   */
  private static final String DEFAULT_INFIX = "_default_";

  private static final String MRU_INFIX = "_mru_";

  /**
   * Used when a stored MapBasic string cannot be turned into a CoordSys, so that a CoordSysChooser
   * is still initialized with a system.
   */
  private static final CoordSys defaultCoordSys =
      CoordSys.longLatDatumless;

  /**
   * True once the controls have been filled. Until propertyChange clears it, further
   * setControlsFromProperties calls do nothing, so repeated calls keep whatever the user has
   * entered since.
   */
  boolean controlsInitialized = false;

  public AddLayerPage( String pageKey,
                       String pageCaption,
                       int buttonFlags,
                       String nextPageKey,
                       String previousPageKey )
  {
    super( pageKey, pageCaption, buttonFlags );
    setNextPageName( nextPageKey );
    setPreviousPageName( previousPageKey );
  }//end of ctr

  public AddLayerPage()
  //for use as component on form
  {}

  public void initFromProperties( Properties p,
                                  String prefix )
  {
    // The prefix itself becomes the page key, so every default and MRU key built later from
    // getKey() starts with it.
    setKey( prefix );
    setCaption( p.getProperty( prefix + DESCRIPTION_SUFFIX ) );
    setButtonFlags( 6 );
  }//end of initFromProperties()

  public boolean validatePage( AddLayerWizard wiz )
  {
    // Returns true whatever the controls hold, so every page state is reported as valid.
    return true;
  }//end of validatePage()

  public void setPageLinks( AddLayerWizard wiz )
  {
  }//end of setPageLinks()

  public void finishInitializing( AddLayerWizard wiz )
  {

  }//end of finishInitializing()

  public void propertyChange( PropertyChangeEvent evt )
  {
    // Any property change, whatever its name or values, marks the controls stale so that the next
    // setControlsFromProperties call refills them.
    controlsInitialized = false;
  }

  public void setControlsFromProperties( AddLayerWizard wiz )
  {
    if ( !controlsInitialized )
    {
      boolean useMRUValues = wiz.isUseMRUValues();
      boolean savePasswords = wiz.isSavePasswords();
      Properties props = wiz.getProperties();
      // Only direct children are visited, with one level of JScrollPane unwrapped to its view;
      // controls nested inside other panels are never filled.
      Component[] children = getComponents();
      String defaultPropertyKey, mruPropertyKey, propertyKey, propertyVal;
      for ( int n = 0; n < children.length; n++ )
      {
        Component ctrl = children[n];
        if ( ctrl instanceof JScrollPane )
        {
          ctrl = ( ( JScrollPane ) ctrl ).getViewport().getView();
        }
        String ctrlName = ctrl.getName();
        // A control without a name has no key and is skipped.
        if ( ctrlName == null )
        {
          continue;
        }
        defaultPropertyKey = getKey() + DEFAULT_INFIX + ctrlName;
        mruPropertyKey = getKey() + MRU_INFIX + ctrlName;
        // if we are using the MRU values, first check for the MRU value, then check for the default value
        propertyKey = useMRUValues ? mruPropertyKey : defaultPropertyKey;
        propertyVal = props.getProperty( propertyKey );
        // With MRU values on, a missing MRU entry falls back to the default key; propertyKey is
        // updated as well because readValues below receives the key that actually matched.
        if ( ( propertyVal == null ) && useMRUValues )
        {
          propertyKey = defaultPropertyKey;
          propertyVal = props.getProperty( propertyKey );
        }
        // Controls with no stored value keep their current state.
        if ( propertyVal == null )
        {
          continue;
        }
        // The order of these tests matters: a control that matches several types is handled only
        // by the first branch it meets.
        if ( ctrl instanceof PropertyValueControl )
        {
          ( ( PropertyValueControl ) ctrl ).readValues( props,
              propertyKey );
        }
        else if ( ctrl instanceof JTextComponent )
        {
          boolean setValue = true;
          // Password fields are filled only when the wizard's Save_Passwords setting is "true";
          // otherwise their text is left unchanged.
          if ( ctrl instanceof JPasswordField )
          {
            setValue = savePasswords;
          }
          if ( setValue )
          {
            ( ( JTextComponent ) ctrl ).setText( propertyVal );
          }
        }
        else if ( ctrl instanceof CoordSysChooser )
        {
          CoordSys crdsys = null;
          try
          {
            // On any parse failure the fallback system is used and the problem is printed; either
            // way the chooser is then given the wizard and its projection loader.
            crdsys = CoordSys.createFromMapBasic( propertyVal );
          }
          catch ( Exception anException )
          {
            System.out.println( "Unable to create a CoordSys for the given MapBasic string: " + propertyVal);
            System.out.println( "Longitude/Latitude (datumless) will be used instead." );
            crdsys = defaultCoordSys;
          }

          ( ( CoordSysChooser ) ctrl ).init(
              wiz,
              crdsys,
              wiz.getMIPrjFile() );
        }
        else if ( ctrl instanceof AbstractButton )
        {
          // Anything other than "true", in any letter case, counts as false.
          boolean setVal = propertyVal.equalsIgnoreCase( "true" );
          if ( ctrl instanceof JCheckBox )
          {
            ( ( AbstractButton ) ctrl ).setSelected( setVal );
          }
          else if ( ctrl instanceof JRadioButton )
          {
            // A radio button is only ever clicked on here, never cleared, and doClick also fires
            // its action listeners.
            if ( setVal )
            {
              ( ( AbstractButton ) ctrl ).doClick();
            }
          }
        }
        else if ( ctrl instanceof JComboBox )
        {
          JComboBox cb = ( JComboBox ) ctrl;
          // Items are matched by their toString text and the first match wins; when nothing
          // matches, the current selection stays.
          for ( int i = 0; i < cb.getItemCount(); i++ )
          {
            if ( cb.getItemAt( i ).toString().equals( propertyVal ) )
            {
              cb.setSelectedIndex( i );
              break;
            }
          }
        }
        else if ( ctrl instanceof JList )
        {
          JList list = ( JList ) ctrl;
          ListModel lm = list.getModel();
          // The same first-match rule by toString text applies to list entries.
          for ( int i = 0; i < lm.getSize(); i++ )
          {
            if ( lm.getElementAt( i ).toString().equals( propertyVal ) )
            {
              list.setSelectedIndex( i );
              break;
            }
          }
        }
      }
      // Set even when no control was filled, so nothing is reread until propertyChange clears the
      // flag.
      controlsInitialized = true;
    }//end of if (!controlsInitialized)
  }//end of setControlsFromProperties()

  /**
   * Stores the current values of the named controls as MRU properties of the wizard.
   */
  public void setMRUValuesFromControls( AddLayerWizard wiz )
  {
    Properties props = wiz.getProperties();
    boolean savePasswords = wiz.isSavePasswords();
    Component[] children = getComponents();
    String propertyKey, propertyVal;

    for ( int n = 0; n < children.length; n++ )
    {
      Component ctrl = children[n];
      if ( ctrl instanceof JScrollPane )
      {
        ctrl = ( ( JScrollPane ) ctrl ).getViewport().getView();
      }
      String ctrlName = ctrl.getName();
      if ( ctrlName == null )
      {
        continue;
      }

      propertyVal = null;

      if ( ctrl instanceof PropertyValueControl )
      {
        ( ( PropertyValueControl ) ctrl ).writeValues( props,
            getKey() + MRU_INFIX + ctrlName );
        // After writeValues, the base MRU key is set to the control name, which gives
        // setControlsFromProperties a non-null value at that key so it goes on to call readValues.
        propertyVal = ctrlName;
      }
      else if ( ctrl instanceof JTextComponent )
      {
        if ( ctrl instanceof JPasswordField )
        {
          // Without Save_Passwords the value stays null, so nothing is written and any earlier MRU
          // password entry is left in props.
          propertyVal = savePasswords ?
              new String( ( ( JPasswordField ) ctrl ).getPassword() ) :
              null;
        }
        else
        {
          propertyVal = ( ( JTextComponent ) ctrl ).getText();
        }
      }
      else if ( ctrl instanceof CoordSysChooser )
      {
        // Stored in the same MapBasic form that setControlsFromProperties parses back.
        propertyVal = ( ( CoordSysChooser ) ctrl ).getPrjCoordSys().toMapBasicString();
      }
      else if ( ctrl instanceof AbstractButton )
      {
        // Writes "true" or "false", which the reading side compares case-insensitively; an
        // unselected radio button is stored as "false" and is therefore left unclicked on reload.
        propertyVal = String.valueOf( ( ( AbstractButton ) ctrl ).isSelected() );
      }
      else if ( ctrl instanceof JComboBox )
      {
        JComboBox cb = ( JComboBox ) ctrl;
        Object selected = cb.getSelectedItem();
        propertyVal = ( selected != null ) ? selected.toString() : null;
      }
      else if ( ctrl instanceof JList )
      {
        Object selected = ( ( JList ) ctrl ).getSelectedValue();
        propertyVal = ( selected != null ) ? selected.toString() : null;
      }
      // A null value skips the write, which keeps any previous entry under that key.
      if ( propertyVal != null )
      {
        propertyKey = getKey() + MRU_INFIX + ctrlName;
        props.put( propertyKey,
            propertyVal );
      }
    }//end of for
  }//end of setMRUValuesFromControls()


  public AddLayerWizard getWizard()
  {
    // Returns null while the page is not inside a window, and the cast requires that window to be
    // an AddLayerWizard.
    return ( AddLayerWizard ) getTopLevelAncestor();
  }


}//end of AddLayerPage
