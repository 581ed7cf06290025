package com.zalberio.dp.tab;

import com.zalberio.concurrent.ReadWriteLock;
import com.zalberio.concurrent.Sync;
import com.zalberio.concurrent.TimeoutException;
import com.zalberio.concurrent.WriterPreferenceReadWriteLock;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.UpdateableDataProvider;
import com.zalberio.tab.dp.TABDataProvider;
import com.zalberio.unit.Unit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.SystemUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;
import java.util.List;

/**
 * Composite read/write TAB data provider. The read class and write class are dynamically 
 * accessed in order to allow for two different implementations of read and write to be 
 * used together.
 * <pre>
 *
 * Property selection :
 * 
 *     The read and write classes may be overridden using the following system properties :
 * 
 *     com.zalberio.tab.read.classname (read)
 *     com.zalberio.tab.write.classname (write)
 * 
 *     System read and write classes must implement a constructor taking a String as an argument.
 * 
 *     System read class must implement the DataProvider interface.
 *     System write class must implement the UpdateableDataProvider interface.
 * </pre>
 */
public class CompositeTABDataProvider implements UpdateableDataProvider
{

	// The system property names used for specifying class overrides.
	private static final String SYSTEM_PROP_READ_NAME = "com.zalberio.tab.read.classname";
	/**
	 * The same lookup in each static block is repeated by setReadWriteClass and setReadOnlyClass,
	 * which also recompute the shared flag.
	 */
	private static final String SYSTEM_PROP_WRITE_NAME = "com.zalberio.tab.write.classname";

    // Default read and write class names.
    private static final String DEFAULT_READ_CLASS_NAME =
            ReadOnlyTABDataProvider.class.getName();
    private static final String DEFAULT_WRITE_CLASS_NAME =
            TABDataProvider.class.getName();

    // Class used for writing to TAB files.
    private static Class TAB_READ_WRITE_CLASS;
    static
    {
    	Class writeClass = null;
    	try
    	{
    		// Any failure to load the class leaves the field null; the error only appears later,
    		// when a writer is first created.
    		writeClass = Class.forName( System.getProperty( SYSTEM_PROP_WRITE_NAME, DEFAULT_WRITE_CLASS_NAME ) );
    	}
    	catch (Exception e)
    	{
    	}
    	TAB_READ_WRITE_CLASS = writeClass;
    }

    // Class used for reading from TAB files.
    private static Class TAB_READ_ONLY_CLASS;
    static
    {
    	Class readClass = null;
    	try
    	{
    		// A failure here leaves the field null, and both constructors then throw
    		// NullPointerException.
    		readClass = Class.forName( System.getProperty( SYSTEM_PROP_READ_NAME, DEFAULT_READ_CLASS_NAME ) );
    	}
    	catch (Exception e)
    	{
    	}
		TAB_READ_ONLY_CLASS = readClass;
    }
    
    // True when the same class is used for both read and write.
    private static boolean READ_EQUAL_WRITE_CLASS;
    static
    {
		// Computed after both classes load, because static initializers run in textual order. When
		// true, one instance serves both reads and writes.
		READ_EQUAL_WRITE_CLASS = (TAB_READ_ONLY_CLASS != null) && (TAB_READ_ONLY_CLASS.equals( TAB_READ_WRITE_CLASS ));
    }

    /**
     * Sets the read only class.
     * @param c 	the class implementing read (must extend DataProvider).
     */
    public static void setReadOnlyClass( Class c )
    {
    	TAB_READ_ONLY_CLASS = c;
		// The flag must be recomputed whenever either class changes, since constructors and
		// dispose rely on it. Changes apply only to instances created afterwards.
		READ_EQUAL_WRITE_CLASS = (TAB_READ_ONLY_CLASS != null) && (TAB_READ_ONLY_CLASS.equals( TAB_READ_WRITE_CLASS ));
	}
    
	/**
	 * Sets the read-write class.
	 * @param c 	the class implementing read and write (must extend UpdateableDataProvider).
	 */
	public static void setReadWriteClass( Class c )
	{
		TAB_READ_WRITE_CLASS = c;
		READ_EQUAL_WRITE_CLASS = (TAB_READ_ONLY_CLASS != null) && (TAB_READ_ONLY_CLASS.equals( TAB_READ_WRITE_CLASS ));
	}
    
    // Empty parameters array used for loading default classes.
    private static final Class[] NO_ARGS = new Class[]{};

    // String parameter array used for optimal loading of class readers and writers.
    private static final Class[] ONE_ARG = new Class[]{new String().getClass()}; 

    //
    //==== Read locking. ================================================================
    //

    // Map keeps track of the locks on files.
    private static final Hashtable FILE_LOCKS = new Hashtable();
   
    // Time out period for obtaining the lock.
    private static final long DEFAULT_TIMEOUT_PERIOD = 1000;

    // System property for overriding the default timeout period.
    private static final String SYSTEM_PROP_TIMEOUT_PERIOD = "com.zalberio.tab.timeout";
    
    // Timeout period, taken from the system property or the default.
    private static final long TIMEOUT_PERIOD = SystemUtil.getSystemProperty( SYSTEM_PROP_TIMEOUT_PERIOD, DEFAULT_TIMEOUT_PERIOD );

    // Exception message fragments.
    private static final String WRITE_TIMEOUT_MSG = "File cannot be modified while there are active readers";
    private static final String READ_TIMEOUT_MSG = "File cannot be accessed, it has been locked for modification";

    // A data provider for performing reads.
    private DataProvider m_readDP = null;

    // A data provider for performing writes.
    private UpdateableDataProvider m_writeDP = null;

    // The absolute directory name specified when the instance was constructed.
    private String m_dirName = null;

    /**
     * Constructs an instance with an unspecified root directory. All table information will be specified to calls with
     * the base directory fully specified.
     * @throws Exception if the read or write class need to be initialized and the initialization fails.
     */
    public CompositeTABDataProvider() throws Exception
    {
        // Obtain the read data provider using reflection.
        this.m_readDP =
                (DataProvider)TAB_READ_ONLY_CLASS.
                        getConstructor( NO_ARGS ).
                        newInstance( null );
                       
        // With a shared class, the read instance also becomes the writer, so no second provider is
        // constructed later.
        if ( this.READ_EQUAL_WRITE_CLASS )
        {
            this.m_writeDP = (UpdateableDataProvider)this.m_readDP;
        }
    }

    /**
     * Constructs an instance for a given root directory.
     * @param dirName the root or base directory where all tables will be found.
     * @throws Exception if the read or write class need to be initialized and the initialization fails.
     */
    public CompositeTABDataProvider( String dirName ) throws Exception
    {
        // Open the read data provider using reflection.
	    this.m_dirName = new File( dirName ).getAbsolutePath();
        // The provider receives the absolute path, which is also the base used to key the file
        // locks.
        this.m_readDP =
                (DataProvider)TAB_READ_ONLY_CLASS.
                        getConstructor( ONE_ARG ).
                        newInstance( this.m_dirName );
        
        if ( this.READ_EQUAL_WRITE_CLASS )
        {
            this.m_writeDP = (UpdateableDataProvider)this.m_readDP;
        }
    }

    //
    //==== Read methods ======================================================
    //

    /**
     * Implements the DataProvider.queryAll() method with a client read lock placed on the file.
     *
     * @see DataProvider#queryAll( TableDescHelper , String[] , CoordSys,  QueryParams  )
     */
    public FeatureSet queryAll(
            TableDescHelper relation,
            String[] names,
            CoordSys dstCS,
            QueryParams params )  throws Exception 
    {
        // Grab the read lock.
        Sync lock = this.obtainReadFileLock( relation );
        
        // Create new thread safe featureset.
        FeatureSet compositeFS;
        
        // On success, the lock stays held and ownership passes to the returned feature set, which
        // is expected to release it. Only failure releases it here.
        try
        {
            // Perform the query.
            FeatureSet fs =
                    this.m_readDP.
                            queryAll(
                                    relation,
                                    names,
                                    dstCS,
                                    params );
                                   
            // Wrap in read lock featureset.
            compositeFS = new ReadLockFeatureSet( lock, fs );
        }
        catch ( Exception e )
        {
            // Release the lock.
            lock.release();
            // Without the release above, a failed query would leave a read lock held and block
            // writers until they time out.
            throw e;
        }
                
        // Return the wrapped featureset.
        return compositeFS;
    }


    /**
     * Implements the DataProvider.queryInRect() method with a client read lock placed on the file.
     *
     * @see DataProvider#queryInRect( TableDescHelper , String[] , CoordSys,  DoubleRect , QueryParams )
     */
    public FeatureSet queryInRect(
            TableDescHelper relation,
            String[] names,
            CoordSys dstCS,
            DoubleRect rect,
            QueryParams params ) throws Exception  
    {
        // Grab the read lock.
        Sync lock = this.obtainReadFileLock( relation );
        
        // Create new thread safe featureset.
        FeatureSet compositeFS;
        
        try
        {
            // Perform the query.
            FeatureSet fs =
                    this.m_readDP.
                            queryInRect(
                                    relation,
                                    names,
                                    dstCS,
                                    rect,
                                    params );
                                   
            // Wrap in read lock featureset.
            compositeFS = new ReadLockFeatureSet( lock, fs );
        }
        catch ( Exception e )
        {
            // Release the lock.
            lock.release();
            throw e;
        }
        
        // Return the wrapped featureset.
        return compositeFS;
    }


    /**
     * Implements the DataProvider.queryInRadius() method with a client read lock placed on the file.
     *
     * @see DataProvider#queryInRadius( TableDescHelper, String[], CoordSys, DoublePoint, double, Unit, QueryParams )
     */
    public FeatureSet queryInRadius(
            TableDescHelper relation,
            String[] names,
            CoordSys dstCS,
            DoublePoint centre,
            double radius,
            Unit radUnit,
            QueryParams params ) throws Exception  
    {
        // Grab the read lock.
        Sync lock = this.obtainReadFileLock( relation );
        
        // Create new thread safe featureset.
        FeatureSet compositeFS;
        
        try
        {
            // Perform the query.
            FeatureSet fs =
                    this.m_readDP.
                            queryInRadius(
                                    relation,
                                    names,
                                    dstCS,
                                    centre,
                                    radius,
                                    radUnit,
                                    params );
                                   
            // Wrap in read lock featureset.
            compositeFS = new ReadLockFeatureSet( lock, fs );
        }
        catch ( Exception e )
        {
            // Release the lock.
            lock.release();
            throw e;
        }
        
        // Return the wrapped featureset.
        return compositeFS;
    }


    /**
     * Implements the DataProvider.queryInRegion() method with a client read lock placed on the file.
     *
     * @see DataProvider#queryInRegion( TableDescHelper , String[], CoordSys , Geometry , QueryParams )
     */
    public FeatureSet queryInRegion(
            TableDescHelper relation,
            String[] names,
            CoordSys dstCS,
            Geometry region,
            QueryParams params ) throws Exception  
    {
        // Grab the read lock.
        Sync lock = this.obtainReadFileLock( relation );
        
        // Create new thread safe featureset.
        FeatureSet compositeFS;
        
        try
        {
            // Perform the query.
            FeatureSet fs =
                    this.m_readDP.
                            queryInRegion(
                                    relation,
                                    names,
                                    dstCS,
                                    region,
                                    params );
                                   
            // Wrap in read lock featureset.
            compositeFS = new ReadLockFeatureSet( lock, fs );
        }
        catch ( Exception e )
        {
            // Release the lock.
            lock.release();
            throw e;
        }
        
        // Return the wrapped featureset.
        return compositeFS;
    }


    /**
     * Implements the DataProvider.queryAtPoint() method with a client read lock placed on the file.
     *
     * @see DataProvider#queryAtPoint( TableDescHelper , String[] , CoordSys , DoublePoint , CoordSys, QueryParams )
     */
    public FeatureSet queryAtPoint(
            TableDescHelper rel,
            String[] columns,
            CoordSys cs,
            DoublePoint pt,
            CoordSys ptCS,
            QueryParams params) throws Exception  
    {
        // Grab the read lock.
        Sync lock = this.obtainReadFileLock( rel );
        
        // Create new thread safe featureset.
        FeatureSet compositeFS;
        
        try
        {
            // Perform the query.
            FeatureSet fs =
                    this.m_readDP.
                            queryAtPoint(
                                    rel,
                                    columns,
                                    cs,
                                    pt,
                                    ptCS,
                                    params );
                                   
            // Wrap in read lock featureset.
            compositeFS = new ReadLockFeatureSet( lock, fs );
        }
        catch ( Exception e )
        {
            // Release the lock.
            lock.release();
            throw e;
        }
        
        // Return the wrapped featureset.
        return compositeFS;
    }


    /**
     * Implements the DataProvider.queryByPrimaryKey() method with a client read lock placed on the file.
     *
     * @see DataProvider#queryByPrimaryKey( TableDescHelper , String[] , CoordSys , PrimaryKey [] , QueryParams )
     */
    public FeatureSet queryByPrimaryKey(
            TableDescHelper rel,
            String[] columns,
            CoordSys cs,
            PrimaryKey[] pk,
            QueryParams params ) throws Exception  
    {
        // Grab the read lock.
        Sync lock = this.obtainReadFileLock( rel );
        
        // Create new thread safe featureset.
        FeatureSet compositeFS;
        
        try
        {
            // Perform the query.
            FeatureSet fs =
                    this.m_readDP.
                            queryByPrimaryKey(
                                    rel,
                                    columns,
                                    cs,
                                    pk,
                                    params );
                                   
            // Wrap in read lock featureset.
            compositeFS = new ReadLockFeatureSet( lock, fs );
        }
        catch ( Exception e )
        {
            // Release the lock.
            lock.release();
            throw e;
        }
        
        // Return the wrapped featureset.
        return compositeFS;
    }
    
    
    /**
     * Implements the DataProvider.queryByAttribute() method with a client read lock placed on the file.
     *
     * @see DataProvider#queryByAttribute( TableDescHelper, String[], CoordSys, Attribute, String , QueryParams )
     */
    public FeatureSet queryByAttribute(
            TableDescHelper rel,
            String[] columns,
            CoordSys cs,
            Attribute attr,
            String val,
            QueryParams params) throws Exception 
    {
        // Grab the read lock.
        Sync lock = this.obtainReadFileLock( rel );
        
        // Create new thread safe featureset.
        FeatureSet compositeFS;
        
        try
        {
            // Perform the query.
            FeatureSet fs =
                    this.m_readDP.
                            queryByAttribute(
                                    rel,
                                    columns,
                                    cs,
                                    attr,
                                    val,
                                    params );
                                   
            // Wrap in read lock featureset.
            compositeFS = new ReadLockFeatureSet( lock, fs );
        }
        catch ( Exception e )
        {
            // Release the lock.
            lock.release();
            throw e;
        }
        
        // Return the wrapped featureset.
        return compositeFS;
    }
    
    
    /**
     * Implements the DataProvider.queryByAttributes() method with a client read lock placed on the file.
     *
     * @see DataProvider#queryByAttributes( TableDescHelper , CoordSys , List , List , List , List , QueryParams )
     */
    public FeatureSet queryByAttributes(
            TableDescHelper rel,
            CoordSys cs,
            List attributes,
            List operators,
            List values,
            List connectors,
            QueryParams params) throws Exception 
    {
        // Grab the read lock.
        Sync lock = this.obtainReadFileLock( rel );
        
        // Create new thread safe featureset.
        FeatureSet compositeFS;
        
        try
        {
            // Perform the query.
            FeatureSet fs =
                    this.m_readDP.
                            queryByAttributes(
                                    rel,
                                    cs,
                                    attributes,
                                    operators,
                                    values,
                                    connectors,
                                    params );
                                   
            // Wrap in read lock featureset.
            compositeFS = new ReadLockFeatureSet( lock, fs );
        }
        catch ( Exception e )
        {
            // Release the lock.
            lock.release();
            throw e;
        }
        
        // Return the wrapped featureset.
        return compositeFS;
    }
    
    
    /**
     * Implements the DataProvider.queryForColumnStatistics() method with a client read lock placed on the file.
     *
     * @see DataProvider#queryForColumnStatistics( TableDescHelper , String , QueryParams )
     */
    public ColumnStatistics queryForColumnStatistics(
            TableDescHelper rel, 
			String column, 
			QueryParams params
            ) throws Exception
    {
        // Grab the read lock.
        Sync lock = this.obtainReadFileLock( rel );
        
        // Statistics are returned fully computed, so the lock is released before returning instead
        // of being handed to a feature set.
        try
        {
            // Get the column statistics and free read lock.
            return this.m_readDP.queryForColumnStatistics( rel, column, params );
        }
        finally
        {
            // Release the read lock.
            lock.release();
        } // end-try
    } // end-method queryForColumnStatistics()
    
    
    /**
     * Implements the DataProvider.getTableInfo() method with a client read lock placed on the file.
     *
     * @see com.zalberio.dp.DataProvider#getTableInfo( TableDescHelper )
     */
    public TableInfo getTableInfo( TableDescHelper rel ) throws Exception
    {
        // Grab the read lock.
        Sync lock = this.obtainReadFileLock( rel );
        
        try
        {
            // Get the table info and free read lock.
            return this.m_readDP.getTableInfo( rel );
        }
        finally
        {
            // Release the read lock.
            lock.release();
        } // end-try
    } // end-method getTableInfo()


    //
    //==== Write methods =====================================================
    //

    public void createTable( TableInfo tableInfo ) throws Exception
    {
        // Creating a table takes no file lock.
        this.obtainWriteDataProvider().createTable( tableInfo );
    }


    /**
     * The writer is obtained before the lock, so a construction failure never leaves a write lock
     * held.
     */
    public PrimaryKey addFeature( TableDescHelper rel, Feature feature) throws Exception
    {
        // Safely get instance of write data provider.
        UpdateableDataProvider writeDP = this.obtainWriteDataProvider();
        
        // Obtain write lock for the file.
        Sync lock = this.obtainWriteFileLock( rel );

        try
        {
            // Add the feature and return the primary key.
            return writeDP.addFeature( rel, feature );
        }
        finally
        {
            // Release the write lock.
            lock.release();
        } // end-try
    } // end-method addFeature()


    /**
     * Same order as the other write methods: writer first, then lock, then a release in finally.
     */
    public PrimaryKey addFeature( TableDescHelper rel,
        							     Feature feature,
        						    	 boolean buildSpatialIndex ) throws Exception
    {
        // Safely get instance of write data provider.
        UpdateableDataProvider writeDP = this.obtainWriteDataProvider();
        
        // Obtain write lock for the file.
        Sync lock = this.obtainWriteFileLock( rel );

        try
        {
            // Add the feature and return the primary key.
            return writeDP.addFeature( rel, feature, buildSpatialIndex );
        }
        finally
        {
            // Release the write lock.
            lock.release();
        } // end-try
    } // end-method addFeature()


    /**
     * Blocks while readers hold the lock, including unclosed feature sets from earlier queries,
     * and throws TimeoutException after TIMEOUT_PERIOD.
     */
    public PrimaryKey updateFeature(
            TableDescHelper rel,
            PrimaryKey pk,
            Feature feature) throws Exception
    {
        // Safely get instance of write data provider.
        UpdateableDataProvider writeDP = this.obtainWriteDataProvider();
        
        // Obtain write lock for the file.
        Sync lock = this.obtainWriteFileLock( rel );

        try
        {
            // Update the feature and return the primary key.
            return writeDP.updateFeature( rel, pk, feature );
        }
        finally
        {
            // Release the write lock.
            lock.release();
        } // end-try
    } // end-method updateFeature()


    /**
     * Obtains the writer before the lock, like the other write methods.
     */
    public void deleteFeature( TableDescHelper rel, PrimaryKey pk) throws Exception
    {
        // Safely get instance of write data provider.
        UpdateableDataProvider writeDP = this.obtainWriteDataProvider();
        
        // Obtain write lock for the file.
        Sync lock = this.obtainWriteFileLock( rel );

        try
        {
            // Delete the feature.
            writeDP.deleteFeature( rel, pk );
        }
        finally
        {
            // Release the write lock.
            lock.release();
        } // end-try
    } // end-method deleteFeature()


    /**
     * Holds the file's write lock during destroy, so no reader can read the table while it is
     * being removed.
     */
    public void destroyTable( TableDescHelper rel ) throws Exception
    {
        // Safely get instance of write data provider.
        UpdateableDataProvider writeDP = this.obtainWriteDataProvider();
        
        // Obtain write lock for the file.
        Sync lock = this.obtainWriteFileLock( rel );

        try
        {
            // Destroy the table.
            writeDP.destroyTable( rel );
        }
        finally
        {
            // Release the write lock.
            lock.release();
        } // end-try
    } // end-method destroyTable()


    /**
     * Calls dispose() on the contained read only and read write providers. The read write provider will only be called if its
     * class differs from the read only class. Exceptions thrown by the providers are ignored.
     */
    public void dispose() throws Exception
    {
        // Each provider is disposed in its own try block, so a failure in one still lets the other
        // be released.
        try
        {
            // Null any reference this data provider has.
            if (this.m_readDP != null)
            {
                this.m_readDP.dispose();
                this.m_readDP = null;
            } // end-if
        }
        catch ( Exception e )
        {
        }

        try
        {
            // Null any reference this data provider has.
            if (this.m_writeDP != null)
            {
            	// A shared instance was already disposed as the reader, so disposing it again is
            	// skipped.
            	if (! this.READ_EQUAL_WRITE_CLASS)
            	{
            		this.m_writeDP.dispose();
            	} // end-if
                this.m_writeDP = null;
            } // end-if
        }
        catch ( Exception e )
        {
        }    	
    }


    //
    //==== Non public methods. ======================================================
    //

    /**
     * Obtains the file lock for a given file.
     * @param rel the table to be locked.
     * @return the read write lock instance for the given file.
     */
    private ReadWriteLock obtainFileLock( TABTableDescHelper rel )
    {
        // Get the file for the relation.
        File f = new File( this.m_dirName, rel.getNameWithExtension() );

        // Obtain the read write lock for the given file.
        ReadWriteLock lock = (ReadWriteLock)FILE_LOCKS.get( f );

        // Create read write lock for given file (synchronized).
        if (lock == null)
        {
            // The unsynchronized get above is only a fast path. The synchronized create rechecks
            // the map, so the first lock stored for a file is the one every caller uses.
            lock = this.createReadWriteLock( f );
        } // end-if

        // Return the lock instance.
        return lock;
    }


    /**
     * Obtains a read lock for the specified table from the provided database.
     *
     * @param rel is the relation whose file is to be obtained.
     * @return the lock.
     */
    private Sync obtainReadFileLock( TableDescHelper rel ) throws InterruptedException
    {
        // Lock the file.
        Sync lock  = this.obtainFileLock( (TABTableDescHelper)rel ).readLock();

        // Try to effect the read lock.
        if (! lock.attempt( TIMEOUT_PERIOD ))
        {
            // Fails rather than waiting indefinitely while a writer holds or is waiting for the
            // lock.
            throw new TimeoutException( TIMEOUT_PERIOD, READ_TIMEOUT_MSG );
        } // end-if

        // Return the read lock.
        return lock;
    } // end-method obtainReadFileLock()


    /**
     * Obtains a write lock for the specifed table from the provided database.
     *
     * @param rel is the relation whose file is to be obtained.
     * @return the lock.
     */
    private Sync obtainWriteFileLock( TableDescHelper rel ) throws InterruptedException
    {
        // Lock the file..
        Sync lock = this.obtainFileLock( (TABTableDescHelper)rel ).writeLock();

        // Try to effect the write lock.
        if (! lock.attempt( TIMEOUT_PERIOD ))
        {
            // Writer preference means that while this waits, new readers queue behind it.
            throw new TimeoutException( TIMEOUT_PERIOD, WRITE_TIMEOUT_MSG );
        } // end-if

        // Return the write lock.
        return lock;
    }


    /**
     * Obtains a read write lock for the given file.
     * @param file the file to obtain a lock for.
     * @return the lock.
     */
    private synchronized ReadWriteLock createReadWriteLock( File file )
    {
      synchronized ( FILE_LOCKS )
      {
        // Ensure that lock has not already been written into global lock map.
        Object lock = FILE_LOCKS.get( file );

        // If null then lock new lock.
        if (lock == null)
        {
            // Create new lock.
            lock = new WriterPreferenceReadWriteLock();

            // Put in global map of file locks keyed by file.
            FILE_LOCKS.put( file, lock );
        } // end-if

        // Return the created lock.
        return (ReadWriteLock)lock;
      }

    } // end-method createReadWriteLock()

    
    /**
     * Obtains a data provider for performing write methods in a thread safe manner. This instance will
     * be used to call all the write operations in this class.
     * @return the write data provider.
     */
    private UpdateableDataProvider obtainWriteDataProvider() throws Exception
    {
        // Test to determine whether write data provider has been initialized yet, creation is synchronized in order to avoid
        // multiple creations by threads completing this bit of code at the same time.
        if (this.m_writeDP == null)
        {
            // Every write method funnels through here, so all writers share one lazily created
            // instance. This runs only when the constructors did not already set a shared
            // instance.
            this.obtainWriteDataProvider( this.m_dirName );
        } // end-if

        // Return the created instance.
        return this.m_writeDP;
    } // end-method obtainWriteDataProvider()


    /**
     * Creates the write data provider that will be used to perform writes, if it has not been created yet.
     * All write operations should use the same write data provider instance for thread safety.
     * @param dirName the directory name passed to the write data provider constructor.
     * @throws IllegalAccessException if the method is not accessible.
     * @throws InstantiationException if the instance cannot be created.
     * @throws InvocationTargetException if the method throws an exception when called.
     * @throws NoSuchMethodException if the method can't be found.
     */
    private synchronized void obtainWriteDataProvider( String dirName) throws
            InstantiationException,
            IllegalAccessException,
            InvocationTargetException,
            NoSuchMethodException
    {
        // Check that we have not created the instance in the time between returning from method and
        // getting synchronized thread.
        if (this.m_writeDP == null )
        {
            // The write class always gets the String constructor, even when this instance was
            // built without a directory and dirName is null.
            this.m_writeDP =
                    (UpdateableDataProvider)TAB_READ_WRITE_CLASS.
                            getConstructor( ONE_ARG ).
                            newInstance( dirName );
        } // end-if
    }


} // end-class CompositeTABDataProvider
