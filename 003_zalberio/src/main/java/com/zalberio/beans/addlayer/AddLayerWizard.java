package com.zalberio.beans.addlayer;

import com.zalberio.beans.wizard.Wizard;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.util.RasterTabDetector;
import com.zalberio.jndi.namedres.NamedResource;
import com.zalberio.util.FileUtilities;
import com.zalberio.util.FileChooserFactory;
import com.zalberio.util.PrjFileFactory;
import com.zalberio.util.ProjectionLoader;
import com.zalberio.util.RuntimeCapabilities;

import java.awt.Cursor;
import java.awt.Window;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TooManyListenersException;
import java.util.Vector;

import javax.swing.JFileChooser;

/**
 * A wizard dialog whose pages come from properties that list data sources as DataSource1,
 * DataSource2, and so on, each with its own pages.
 */
public class AddLayerWizard
extends Wizard
{
  /**
   * The bundle is loaded when the class initializes; every getString call needs its key to exist,
   * or it throws MissingResourceException.
   */
  private static final ResourceBundle strings =
  ResourceBundle.getBundle( "com.zalberio.beans.addlayer.AddLayerWizardStrings" );

  private static final String DEFAULT_BASE_NAME = "addlayerwizard";

  private static final String PROPERTIES_EXTENSION = ".properties";

  private static final String DIALOG_TITLE = strings.getString( "dialog_title" );

  /**
   * This substring is searched for in a data source's "_Page1" value.
   */
  private static final String NAMED_CONNECTION = "NamedConnection";

  private static final String NAMED_LAYER = "NamedLayer";

  DataProviderRef dataProviderRef = null;
  PartialTableDescHelper partialTableDescHelper = null;
  TableDescHelper tableDescHelper = null;
  DataProviderHelper dataProviderHelper = null;
  DataProviderHelper geoDataProviderHelper = null;
  TableDescHelper geoTableDescHelper = null;
  DataProviderHelper joinDataProviderHelper = null;
  TableDescHelper joinTableDescHelper = null;

  String layerName = null;
  String providerURL;
  NamedResource namedResource;

  DataSourcePropertiesWriter properties = null;
  File propertiesFile = null;
  int buttonFlags;
  /**
   * Defaults to true; changing it through setUseMRUValues notifies every registered page.
   */
  boolean useMRUValues = true;
  PropertyChangeSupport changeSupport;



  Vector dataSources = null;
  DataSourceWithConnections namedConnectionDataSource = null;

  ProjectionLoader miPrjFile = null;
  CoordSys preferedCoordSys = null;

  boolean savePasswords = false;
  boolean layerNameRequired = false;
  boolean rasterReference = false;

  /**
   * Set only by openPropertiesStream, so it stays null when the caller supplies the properties.
   */
  private String propertiesFileName = null;

  /**
   * Constructs an AddLayerWizard dialog as a child of the parent Window passed in, using the given title.
   * <P>
   * The parent window argument may be null.
   * <P>
   * The contents of the wizard is described by the properties read from the <tt>propertyFile</tt> stream.
   * If both the stream and the Properties argument are null, the default properties file is read instead.
   *
   * @param parent the parent Window of this dialog
   * @param title the title to supply for this dialog
   * @param modal true if modal, false for non-modal
   * @param propertyFile the stream from which the wizard should read its properties
   * @param otherProperties the initial properties of the wizard, a DataSourcePropertiesWriter or null
   * @param beginOnDataAccessPage true if the data access page, which is used for choosing between
   *  local and remote data sources, should follow the data source pages
   * @param firstPageName the name of the page that should follow the last page of each data source
   *  (ignored if beginOnDataAccessPage is true)
   * @exception IllegalArgumentException if the properties list no usable data sources
   */
  public AddLayerWizard( Window parent,
      String title,
      boolean   modal,
      InputStream propertyFile,
      Properties otherProperties,
      boolean beginOnDataAccessPage,
      String firstPageName )
  throws Exception
  {
    super( parent );
    initialize( parent, 
        title,
        modal,
        propertyFile,
        otherProperties,
        beginOnDataAccessPage,
        firstPageName );
  }//end of ctr


  /**
   * Constructs a modal AddLayerWizard dialog as a child of the parent Window passed in, with the default title.
   * The data access page follows the data source pages.
   * <P>
   * The parent window argument may be null.
   *
   * @param parent the parent Window of this dialog
   * @param propertyFile the stream from which the wizard should read its properties
   * @param otherProperties the initial properties of the wizard, a DataSourcePropertiesWriter or null
   * @exception IllegalArgumentException if the properties list no usable data sources
   */
  public AddLayerWizard( Window parent,
      InputStream propertyFile,
      Properties otherProperties )
  throws Exception
  {
    super( parent );
    initialize( parent, 
        DIALOG_TITLE,
        true,
        propertyFile,
        otherProperties,
        true, //data access page follows the data source pages
        null
        );
  }


  /**
   * Constructs an AddLayerWizard dialog as a child of the parent Window passed in, using the given title.
   * <P>
   * The parent window argument may be null.
   * <P>
   * The contents of the wizard is described by the properties found in the default properties file.
   *
   * @param parent the parent Window of this dialog
   * @param title the title to supply for this dialog
   * @param modal whether or not the dialog should be modal
   * @param beginOnDataAccessPage true if the data access page, which is used for choosing between
   *  local and remote data sources, should follow the data source pages
   * @param firstPageName the name of the page that should follow the last page of each data source
   *  (ignored if beginOnDataAccessPage is true)
   * @exception IllegalArgumentException if the properties list no usable data sources
   */
  public AddLayerWizard( Window parent,
      String title,
      boolean   modal,
      boolean beginOnDataAccessPage,
      String firstPageName )
  throws Exception
  {
    super( parent );
    initialize( parent, 
        title,
        modal,
        null, //use default properties file
        null,
        beginOnDataAccessPage,
        firstPageName );
  }//end of ctr


  /**
   * Constructs a modal AddLayerWizard dialog with the default title as a child of the parent Window passed in.
   * The data access page follows the data source pages.
   * <P>
   * The parent window argument may be null.
   * <P>
   * The contents of the wizard is described by the properties found in the default properties file.
   *
   * @param parent the parent Window of this dialog
   * @exception IllegalArgumentException if the properties list no usable data sources
   */
  public AddLayerWizard( Window parent )
  throws Exception
  {
    super( parent );
    initialize( parent, 
        DIALOG_TITLE,
        true,
        null,
        null,
        true,
        null );
  }//end of ctr


  /**
   * Constructs a modal AddLayerWizard dialog with the default title and no parent window.
   * The data access page follows the data source pages.
   * <P>
   * The contents of the wizard is described by the properties found in the default properties file.
   *
   * @exception IllegalArgumentException if the properties list no usable data sources
   */
  public AddLayerWizard()
  throws Exception
  {
    super( null );
    initialize( null, 
        DIALOG_TITLE,
        true,
        null,
        null,
        true,
        null );
  }//end of ctr

  private void initialize( Window parent,
      String  title,
      boolean   modal,
      InputStream propertyFile,
      Properties otherProperties,
      boolean beginOnDataAccessPage,
      String firstPageName )
  throws Exception
  {
    try
    {
      // The wait cursor is restored in the finally block below, including when construction
      // throws.
      if ( parent != null )
      {
        parent.setCursor( new Cursor( Cursor.WAIT_CURSOR ) );
      }
      setTitle( title );
      setModal( modal );
      // Any non-null argument must be a DataSourcePropertiesWriter, or this cast throws
      // ClassCastException.
      properties = ( DataSourcePropertiesWriter )otherProperties;

      changeSupport = new PropertyChangeSupport( this );

      try
      {
        // If a listener is already registered, construction goes on without this one.
        addWizardListener( new AddLayerWizardListener() );
      }
      catch ( TooManyListenersException tme )
      {}

      // The default file is searched for only when the caller gives neither a stream nor
      // properties.
      if ( ( properties == null ) &&
          ( propertyFile == null ) )
      {
        propertyFile = openPropertiesStream();
      }//end of if no properties given

      if ( ( propertyFile != null ) || ( properties != null ) )
      {
        // A stream always replaces any properties passed in, and the stream is closed after
        // loading.
        if ( propertyFile != null )
        {
          properties = new DataSourcePropertiesWriter();
          properties.load( propertyFile );
          propertyFile.close();
        }

        String savePasswordString = properties.getProperty( "Save_Passwords" , "false");
        // Only a case-insensitive "true" enables saving passwords; a missing key means false.
        savePasswords = savePasswordString.equalsIgnoreCase( "true" );

        miPrjFile = PrjFileFactory.createMIPrjFile( false );

        // makes sure only the first page's controls are initialized from the properties
        // when there is no data source selection page
        boolean firstPageDefaultInitialized = false;
        /**
         * We are to present the data sources that have an entry in this property file
         */
        dataSources = new Vector();

        // Numbering starts at 1, and the first missing DataSourceN ends the scan. With
        // DataSource1, DataSource2 and DataSource4 defined, DataSource4 is never read.
        int descriptorIndex = 1;
        boolean useNamedConnections = false;
        boolean useNamedLayers = false;

        while ( true )
        {
          String descriptorKey = "DataSource" + descriptorIndex;
          String descriptorDescription = properties.getProperty( descriptorKey );
          String descriptorPage1 = properties.getProperty( descriptorKey + "_Page1" );

          if ( descriptorDescription == null )
          {
            // Thrown when none were listed, or when every listed source was skipped.
            if ( dataSources.size() == 0 )
            {
              throw new IllegalArgumentException( strings.getString( "no_valid_data_sources_in_properties_file" ) );
            }
            // The selection page is added only when two or more data sources are usable.
            boolean usePageDataSource = dataSources.size() > 1;
            if ( usePageDataSource )
            {
              PageDataSource pg = new PageDataSource( "DataSourcePage",
                  strings.getString( "select_datasource_page" ),
                  2,
                  null,
                  null );
              pg.finishInitializing( this );
              pg.setControlsFromProperties( this );
              addPage( pg );
            }
            // the last page of each data source links to the data access page
            // or to the given page name, if there is one
            boolean dpLink = beginOnDataAccessPage || ( firstPageName != null );
            String finalPageName = firstPageName;
            if ( beginOnDataAccessPage )
            {
              finalPageName = "DataAccessPage";
            }
            for ( int j = 1;
                  j <= dataSources.size(); j++ )
            {
              // This runs after the whole scan, because usePageDataSource depends on the final
              // count.
              Vector pages = ( ( DataSourceDescriptor )dataSources.elementAt( j-1 ) ).getPages();
              int PageCount1 = pages.size();
              for ( int i = 1; i <= PageCount1; i++ )
              {
                AddLayerPage pg = ( AddLayerPage )pages.elementAt( i-1 );
                if ( i == 1 )
                {
                  if ( usePageDataSource )
                  {
                    pg.setPreviousPageName( "DataSourcePage" );
                  }
                  else
                  {
                    // With a single data source, its first page is the starting page, so its
                    // controls are loaded here.
                    pg.setButtonFlags( 2 );
                    if ( !firstPageDefaultInitialized )
                    {
                      pg.setControlsFromProperties( this );
                      firstPageDefaultInitialized = true;
                    }
                  }
                }
                if ( i == PageCount1 )
                {
                  if ( dpLink )
                  {
                    pg.setNextPageName( finalPageName );
                  }
                  else
                  {
                    // With no link to follow, the last page gets flags 5 instead.
                    pg.setButtonFlags( 5 );
                  }
                }
                if ( ( i == 1 ) && ( i == PageCount1 ) && !usePageDataSource && !dpLink )
                {
                  // A lone page, with no selection page before it and no link after it, gets flags
                  // 1; this overrides the 2 and 5 set just above.
                  pg.setButtonFlags( 1 );
                }
                addPage( pg );
                // This lets setUseMRUValues force each page to reload its controls.
                addPropertyChangeListener( pg );
              }
            }
            if ( beginOnDataAccessPage )
            {
              PageDataAccess pda = new PageDataAccess( "DataAccessPage",
                  strings.getString( "specify_data_access" ),
                  5,
                  null,
                  null );
              addPage( pda );
            }
            // all done, successfully
            return;
          }//end of if no data source description defined

          // only the first data source whose first page is a NamedConnection page
          // becomes the named-connection data source
          boolean isNamedConnection = false;
          // Only the first source whose Page1 names a NamedConnection page becomes the
          // named-connection source. If its constructor throws, later ones are still treated as
          // plain descriptors.
          if ( ( !useNamedConnections )&&
              ( descriptorPage1.indexOf( NAMED_CONNECTION ) != -1 ) )
          {
            isNamedConnection = true;
            useNamedConnections = true;
          }
          // The provider URL is looked up again for each NamedLayer source until one succeeds;
          // sources seen before that are skipped.
          if ( ( !useNamedLayers )&&
              ( descriptorPage1.indexOf( NAMED_LAYER ) != -1 ) )
          {
            //look up the provider URL until one is found
            String url = FileUtilities.getNamedResourcesProviderURL();
            if ( url == null )
            {
              // cannot show the NamedLayer data source without a valid URL
              descriptorIndex++;
              continue;
            }
            setProviderURL( url );
            useNamedLayers = true;
          }

          DataSourceDescriptor dsd = null;

          try
          {
            if ( !isNamedConnection )
            {
              dsd = new DataSourceDescriptor( properties, descriptorKey );
            }
            else
            {
              namedConnectionDataSource =
                new DataSourceWithConnections( properties, descriptorKey );
              dsd = namedConnectionDataSource;
            }
            dataSources.addElement( dsd );
          }
          catch ( RuntimeException rte )
          {
            // the data source is skipped; its message is reported
            String msg = rte.getMessage();
            if ( msg != null )
            {
              System.out.println( msg );
            }
          }
          finally
          {
            // The index always advances, so a failing entry cannot make the loop repeat forever.
            descriptorIndex++;
          }

        }//end of while ( true )
      }//end of if we got a property stream
      else
      {
        // Reached when no stream was passed and none of the default file names could be opened.
        throw new FileNotFoundException( "Unable to locate a properties file for the Add Layer Wizard" );
      }

    }//end of try for cleanup
    finally
    {
      if ( parent != null )
      {
        parent.setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
      }
    }
  }//end of initialize()

  /**
   * Locates the properties file that was read relative to the root of the installation.
   * If the file exists but is read-only, this method sets propertiesFile null.
   */
  private void resolvePropertiesFile()
  {
    // When the caller supplied the properties, no name is known, and propertiesFile keeps its
    // earlier value.
    if ( propertiesFileName != null )
    {
      propertiesFile = FileUtilities.findRootFile( propertiesFileName );
    }
    if ( propertiesFile != null )
    {
      // A file that does not exist yet is allowed; FileOutputStream creates it.
      if ( propertiesFile.exists() && !propertiesFile.canWrite() )
      {
        System.out.println( strings.getString( "Unable_to_save_properties" ) +
            propertiesFile +
            strings.getString( "file_is_readonly" ) );
        propertiesFile = null;
      }
    }
    else
    {
      System.out.println( strings.getString( "unable_to_locate_installation_files" ) );
    }
  }//end of resolvePropertiesFile()

  /**
   * Saves the properties to the properties file that was read, unless running inside an applet.
   */
  protected void saveProperties()
  {
    // Inside an applet, the properties are not written back.
    if ( !RuntimeCapabilities.isInsideApplet() )
    {
      resolvePropertiesFile();
      if ( propertiesFile != null )
      {
        FileOutputStream fo = null;
        try
        {
          fo = new FileOutputStream( propertiesFile );
          properties.store( fo, "MapXtreme Java Data Sources" );
        }
        catch ( Exception ex )
        {
          System.out.println( strings.getString( "Unable_to_save_properties" ) +
              propertiesFile );
          ex.printStackTrace();
        }
        finally
        {
          try
          {
            if ( fo != null )
            {
              // Errors on close are ignored; the store has already either succeeded or been
              // reported.
              fo.close();
            }
          }
          catch ( IOException ioe )
          {}
        }
      }//end of if we found the file
    } //end of if we're running out of an applet
    //else cannot write back to the file
  }//end of saveProperties()


  /**
   * Returns the properties of this wizard.
   */
  public Properties getProperties()
  {
    return properties;
  }

  /**
   * Returns the data source descriptors read from the properties.
   */
  public Vector getDataSources()
  {
    return dataSources;
  }

  /**
   * Returns the named-connection data source, or null if there is none.
   */
  public DataSourceWithConnections getNamedConnectionDataSource()
  {
    return namedConnectionDataSource;
  }

  protected int getButtonFlags()
  {
    return buttonFlags;
  }


  protected void setButtonFlags( int buttonFlags )
  {
    this.buttonFlags = buttonFlags;
  }

  protected boolean isUseMRUValues()
  {
    return useMRUValues;
  }


  protected void setUseMRUValues( boolean useMRUValues )
  {
    boolean oldVal = this.useMRUValues;
    this.useMRUValues = useMRUValues;
    // PropertyChangeSupport fires only when the old and new values differ, so setting the same
    // value does not reset the pages. This must not be called before initialize has created
    // changeSupport.
    changeSupport.firePropertyChange( "usemruvalues" , new Boolean( oldVal ) , new Boolean( useMRUValues ) );
  }

  protected boolean isSavePasswords()
  {
    return savePasswords;
  }


  /**
   * The coordinate system new layers should preferably use, such as the map's, or null.
   */
  public CoordSys getPreferedCoordSys()
  {
    return preferedCoordSys;
  }


  public void setPreferedCoordSys( CoordSys preferedCoordSys )
  {
    this.preferedCoordSys = preferedCoordSys;
  }


  public DataProviderRef getDataProviderRef()
  {
    return dataProviderRef;
  }


  public void setDataProviderRef( DataProviderRef dataProviderRef )
  {
    this.dataProviderRef = dataProviderRef;
  }


  public DataProviderHelper getDataProviderHelper()
  {
    return dataProviderHelper;
  }


  public void setDataProviderHelper( DataProviderHelper dataProviderHelper )
  {
    this.dataProviderHelper = dataProviderHelper;
  }


  public PartialTableDescHelper getPartialTableDescHelper()
  {
    return partialTableDescHelper;
  }


  public void setPartialTableDescHelper( PartialTableDescHelper partialTableDescHelper )
  {
    this.partialTableDescHelper = partialTableDescHelper;
  }


  public TableDescHelper getTableDescHelper()
  {
    return tableDescHelper;
  }


  public void setTableDescHelper( TableDescHelper tableDescHelper )
  {
    this.tableDescHelper = tableDescHelper;
  }


  public String getLayerName()
  {
    return layerName;
  }


  public void setLayerName( String layerName )
  {
    this.layerName = layerName;
  }


  public String getProviderURL()
  {
    return providerURL;
  }


  public void setProviderURL( String providerURL )
  {
    this.providerURL = providerURL;
  }


  public NamedResource getNamedResource()
  {
    return namedResource;
  }


  public void setNamedResource( NamedResource namedResource )
  {
    this.namedResource = namedResource;
  }

  public ProjectionLoader getMIPrjFile()
  {
    return miPrjFile;
  }


  public void addPropertyChangeListener( PropertyChangeListener pcl )
  {
    changeSupport.addPropertyChangeListener( pcl );
  }


  public void removePropertyChangeListener( PropertyChangeListener pcl )
  {
    changeSupport.removePropertyChangeListener( pcl );
  }


  protected FileChooserFactory createFileUtilities()
  {
    return new FileChooserFactory();
  }


  protected JFileChooser createFileChooser3( String[] filenameFilterSpecs , String displayName )
  {
    return createFileUtilities().createFileChooser( filenameFilterSpecs , displayName );
  }


  protected File toFile( String name )
  {
    return new File( name );
  }//end of toFile()

  public void setJoinDataProviderHelper( DataProviderHelper djoinDataProviderHelper )
  {
    joinDataProviderHelper = djoinDataProviderHelper;
  }


  public void setJoinTableDescHelper( TableDescHelper djoinTableDescHelper )
  {
    joinTableDescHelper = djoinTableDescHelper;
  }


  public DataProviderHelper getJoinDataProviderHelper()
  {
    return joinDataProviderHelper;
  }


  public TableDescHelper getJoinTableDescHelper()
  {
    return joinTableDescHelper;
  }

  public void setGeoDataProviderHelper( DataProviderHelper dgeoDataProviderHelper )
  {
    geoDataProviderHelper = dgeoDataProviderHelper;
  }


  public void setGeoTableDescHelper( TableDescHelper dgeoTableDescHelper )
  {
    geoTableDescHelper = dgeoTableDescHelper;
  }


  public DataProviderHelper getGeoDataProviderHelper()
  {
    return geoDataProviderHelper;
  }


  public TableDescHelper getGeoTableDescHelper()
  {
    return geoTableDescHelper;
  }


  public boolean isLayerNameRequired()
  {
    return layerNameRequired;
  }

  public void setLayerNameRequired( boolean layerNameRequired )
  {
    this.layerNameRequired = layerNameRequired;
  }

  public boolean isRasterReference()
  {
    return rasterReference;
  }

  public void setRasterReference( boolean hasRasterReferences )
  {
    this.rasterReference = hasRasterReferences;
  }

  public void checkRasterReference( String fullPath )
  {
    // The result replaces the previous flag, so each call reflects only the latest path.
    boolean hasRasterReferences = RasterTabDetector.tabReferencesRaster ( fullPath);
    setRasterReference( hasRasterReferences );
  }

  private InputStream openPropertiesStream()
  {
    // Candidate names go from most to least specific; for en_US:
    // "addlayerwizard_en_US.properties", then "addlayerwizard_en.properties", then
    // "addlayerwizard.properties". An empty country gives "addlayerwizard_en_.properties" as the
    // first try.
    Locale loc = Locale.getDefault();
    String currentLanguage = loc.getLanguage();
    String currentCountryCode = loc.getCountry();
    String filename = DEFAULT_BASE_NAME + '_' + currentLanguage + '_' + currentCountryCode + PROPERTIES_EXTENSION;
    InputStream is = FileUtilities.getFileAsStream( filename );
    if ( is == null )
    {
      filename = DEFAULT_BASE_NAME + '_' + currentLanguage + PROPERTIES_EXTENSION;
      is = FileUtilities.getFileAsStream( filename );
    }
    if ( is == null )
    {
      filename = DEFAULT_BASE_NAME + PROPERTIES_EXTENSION;
      is = FileUtilities.getFileAsStream( filename );
    }

    // This records the last name tried even when no stream was found, so resolvePropertiesFile
    // saves to that name.
    propertiesFileName = filename;
    return is;
  }//end of openPropertiesStream()


}
