package com.zalberio.mapj;

import com.zalberio.coordsys.AffineTransform;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.conn.ConnectionFactory;
import com.zalberio.dp.util.ConnectionPools;
import com.zalberio.dp.util.MIConnectionPoolManager;
import com.zalberio.graphics.Renderer;
import com.zalberio.mapdefcontainer.MapDefContainer;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.BuildNumber;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.MapXtremeRuntimeException;
import com.zalberio.util.RasterUtil;
import com.zalberio.xmlprot.composer.ImageRequestComposer;
import com.zalberio.xmlprot.composer.MapDefinitionLoader;
import com.zalberio.xmlprot.composer.MapDefinitionConverter;
import com.zalberio.xmlprot.composer.MapDefinitionWriter;

import java.awt.Color;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Properties;

import org.jdom.Document;

/**
 * A simple Map Model
 */
public class MapJ implements Serializable
{
    protected boolean ready = true;
    protected boolean dirty = false;

    private static final int VERSION = 400;
    private static final double ZOOM_EPSILON = 1.0E-10;
    private static final String DTD_NAME = "mapdefinition3_0.dtd";
    private static final String[] DTD_FILES = {DTD_NAME};

	/**
	 * This is static, so every MapJ shares one manager. setConnectionPoolManager replaces it for
	 * all instances, not only this one.
	 */
	private static MIConnectionPoolManager connectionPoolManager = ConnectionPools.createConnectionPoolManager();

    private DoubleRect numericBounds;
    private DoubleRect deviceBounds;
    private LinearUnit distanceUnits = LinearUnit.meter;
    private CoordSys numericCoordSys = CoordSys.longLatWGS84;
    private CoordSys displayCoordSys = CoordSys.longLatWGS84;

    private Layers layers;
    private FeatureFactory featureFactory;
    private Properties applicationProperties = null;
    
    /**
     * Transient because listeners are not serialized. readObject creates a fresh, empty support
     * object.
     */
    private transient PropertyChangeSupport propertyChangeSupport;

    transient LayersChangeSupport layersChangeSupport;


    // transient fields
    private transient CoordSys screenCoordSys = null;
    /**
     * These are lazily built caches. Null means "rebuild on next use", and every reset method only
     * nulls them.
     */
    private transient com.zalberio.coordsys.CoordTransform numericToDisplayTransform = null;
    private transient com.zalberio.coordsys.CoordTransform screenToNumericTransform = null;

    
    /**
     * Constructs a MapJ model with the following features:
     * <ul>
     *  <li> Center is at (0, 0). </li>
     *  <li> Distance units are meters. </li>
     *  <li> Numeric and display coordinate systems are both LongLat WGS84. </li>
     *  <li> Bounds are such that the map spans the range ((+/-180), (+/-90)). </li>
     * </ul>
     */
    public MapJ()
    {
        layers = new Layers(this);
        featureFactory = new FeatureFactory(this);

        propertyChangeSupport = new PropertyChangeSupport(this);
        layersChangeSupport = new LayersChangeSupport(this);

        // Despite its name, numericBounds holds the map rectangle in the display coordinate
        // system. setBounds and setZoomAndCenter both fill it from a numeric-to-display transform.
        numericBounds = new DoubleRect(-180.0, -90.0, 180.0, 90.0);
        // The default device rectangle is 640 x 480. The screen coordinate system maps
        // numericBounds onto it.
        deviceBounds  = new DoubleRect(0.0, 0.0, 640.0, 480.0);
    }

    /**
     * Returns a simple integer version of this  MapJ.
     *
     * @return the MapJ version
     */
    public static int getVersion()
    {
        return VERSION;
    }

    /**
     * Returns the build number.
     *
     * @return the build number
     * @see com.zalberio.util.BuildNumber
     */
    public static String getBuildNumber()
    {
        return BuildNumber.getBuildNumber();
    }


    /**
	 * Loads a MapJ MapDefinition from a file.
	 * <p/>
	 * This reads a MapDefinition from a MapInfo XML MapDefinition file.  The
	 * new content replaces all existing content of the MapJ.
	 *
	 * @param definitionFilePath a path specifying the definition file to load
	 */
	public void loadMapDefinition(String definitionFilePath) throws IOException
	{
		loadMapDefinition(new FileInputStream(definitionFilePath));
	}


    /**
     * Loads a MapJ MapDefinition from an InputStream.
     * <p/>
     * This reads a MapDefinition from an InputStream with format of an MapInfo XML
     * MapDefinition file.  The new content replaces all existing content of the MapJ.
     *
     * @param definitionStream a stream reading a MapDefinition
     */
    public void loadMapDefinition(InputStream definitionStream) throws IOException
    {
        parseMapDefinition(definitionStream, false);
    }

    /**
     * Loads a MapJ MapDefinition from an InputStream with
     * optional validation.
     * <p/>
     * This reads a MapDefinition from an InputStream with format of an MapInfo XML
     * MapDefinition file.  The new content replaces all existing content of the MapJ.
     *
     * @param definitionStream a stream reading a MapDefinition
     * @param validate         whether the input should be validated
     */
    protected void parseMapDefinition(InputStream definitionStream, boolean validate) throws IOException
    {
        MapDefinitionConverter parser = new MapDefinitionConverter();
        try
        {
	        // The document is parsed before the layers are cleared, so a parse failure leaves the
	        // existing layers untouched.
	        Document doc = parser.getDocument(definitionStream, validate);

            // This fires a "LayersRemoved" event when layers existed. A failure inside loadMapDef
            // after this point leaves the map partly loaded.
            getLayers().removeAll();

            MapDefinitionLoader.loadMapDef(this, doc.getRootElement());
        }
        catch (Exception e)
        {
            // Every failure is wrapped in an unchecked exception, so callers do not see it as an
            // IOException.
            throw new MapXtremeRuntimeException(e);
        }
        // Reached only on success. A failed load fires no "MapDefLoaded" event.
        layersChangeSupport.fireLayersChange("MapDefLoaded", null);
    }

    
    /**
     * Loads a map definition from a MapDefinitionContainer.
     * <p/>
     * This reads map definition from a MapDefinitionContainer.
     * The new content replaces all existing content of the MapJ.
     *
     * @param mdcContainer   a MapDefinitionContainer to be loaded.
     * @param definitionName a string specifying the definition to load
     */
    public void loadMapDefinition(MapDefContainer mdcContainer, String definitionName) 
    throws Exception
    {
        String mapDefString = mdcContainer.load(definitionName);
        // The string is encoded with mdcContainer's encoding before parsing.
        ByteArrayInputStream definitionInputStream = new ByteArrayInputStream(mapDefString.getBytes(mdcContainer.getEncoding()));
        // This clear fires its own "LayersRemoved" event. The parse then clears the already empty
        // list again without another event.
        this.getLayers().removeAll();
        this.loadMapDefinition(definitionInputStream);
        definitionInputStream.close();
    }
    

    /**
     * Loads a geoset to the MapJ.
     * <p/>
     * This reads a geoset from a file. Relative table paths are taken from the geoset's folder.
     *
     * @param geosetFile the file specification of the geoset file
     * @param a_force may be null, but when it is not it will be used as the name of the first layer
     * @param filter the list of files to load from the geoset
     */
    public void loadGeoset(String geosetFile, String a_force, String filter) throws IOException
    {
        loadGeoset(new FileInputStream(geosetFile), a_force, new java.io.File(geosetFile).getParent(), filter);
    }

    /**
     * Loads a geoset from an InputStream.
     * <p/>
     * This reads a geoset from an InputStream with format of an MapInfo geoset file.
     *
     * @param inStream a stream reading a geoset
     * @param a_force  may be null, but when it is not it will be used as the name of the first layer
     * @param filter the list of files to load from the geoset
     */
    public void loadGeoset(InputStream inStream, String a_force, String filter) throws IOException
    {
        loadGeoset(inStream, a_force, null, filter);
    }

    /** @param path the folder relative table paths are taken from, or null for the working one */
    private void loadGeoset(InputStream inStream, String a_force, String path, String filter) throws IOException
    {
        BufferedReader inRead = new BufferedReader(new InputStreamReader(inStream));
        try
        {
            // The last argument is true here but false in Layers.loadGeosetLayers.
            GeosetLoader.load(this, inRead, a_force, path, 0, filter, true);
        } catch (Exception e)
        {
            // Only the message of the original exception is kept in the IOException.
            throw new IOException(e.getMessage());
        }
        layersChangeSupport.fireLayersChange("MapDefLoaded", null);
    }

    /**
     * Saves the MapJ model as a MapDefinition.
     * <p/>
     * The MapJ map state is converted to a MapDefinition structure
     * which has the format of an MapInfo XML
     * MapDefinition file and written to a specified file.
     *
     * @param definitionFilePath a file name specifying where the definition
     * should be saved
     * @throws Exception passed through
     */
    public void saveMapDefinition(String definitionFilePath) throws Exception
    {
        OutputStream outFile = new FileOutputStream(definitionFilePath);
        saveMapDefinition(outFile);
        outFile.close();
    }

    /**
     * Saves the MapJ model as a MapDefinition.
     * <p/>
     * The MapJ map state is converted to a MapDefinition structure
     * which has the format of an MapInfo XML
     * MapDefinition file and written to the OutputStream supplied.
     *
     * @param outputStream an OutputStream to write the MapDefinition to.
     * @throws Exception passed through
     */
    public void saveMapDefinition(OutputStream outputStream)  throws Exception
    {
    	MapDefinitionWriter mapDefinitionWriter = new MapDefinitionWriter(this);
    	mapDefinitionWriter.toStream(outputStream);
    }
    
    
    /**
     * Saves the MapInfo model as a MapDefinition to a MapDefinitionContainer.
     * <p/>
     * The MapInfo map state is converted to a MapDefinition structure
     * which has the format of an MapInfo XML
     * MapDefinition file and written to the MapDefinitionContainer
     *
     * @param mdcContainer   a MapDefinitionContainer to save to.
     * @param definitionName a string specifying where to store the MapDefinition
     */
    public void saveMapDefinition(MapDefContainer mdcContainer, String definitionName)
    throws Exception
    {
        // A null or empty name is rejected before anything is written.
        if ((definitionName != null) && (!definitionName.equals("")))
        {
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            new MapDefinitionWriter(this).toStream(bOut, mdcContainer.getEncoding(),
                                            mdcContainer.isHumanReadable(),
                                            mdcContainer.isDoctypeIncluded());
            // The bytes are turned back into a String with mdcContainer's encoding.
            mdcContainer.save(definitionName, bOut.toString(mdcContainer.getEncoding()));
        }
        else
            throw new IllegalArgumentException("A MapDefinition requires a valid map name");
    }

    /**
     * Renders itself using Renderer
	 * @throws Exception passed through
     */
    public void render(Renderer renderer) throws Exception
    {
        renderer.render(ImageRequestComposer.create(this, 16777216, Color.white, renderer.getImageType()));
    }
    
    /**
     * Gets the LayersTable object
     *
     * @return the layer list for this map
     */
    public Layers getLayers()
    {
        return layers;
    }

    /**
     * Sets the zoom of MapJ model to a specified value.
     * <p/>
     * Zoom is specified in the units as reported by <code>getDistanceUnits()</code>.
     * This is the distance represented by the map. It is the distance from the
     * left to the right side the MapJ device bounds.
     * The center of the MapJ model is held fixed.
     *
     * @param newZoom the zoom value to be used when setting the zoom
     */
    public void setZoom(double newZoom)
            throws Exception
    {
        setZoomAndCenter(newZoom, getCenter());
    }


    /**
     * Gets the zoom of the MapJ model.
     * <p/>
     * The zoom of the MapJ model is the distance along a line from the
     * left to the right side the MapJ device bounds.
     * The distance is returned in the units as reported by <code>getDistanceUnits()</code>.
     *
     * @return the MapJ model zoom value
     */
    public double getZoom()
            throws Exception
    {
        // Zoom is the distance across the horizontal midline of the device rectangle, in
        // distanceUnits, measured in the screen coordinate system.
        double midDeviceY = deviceBounds.center().y;
        return getScreenCoordSys().cartesianDistance(deviceBounds.xmin, midDeviceY, deviceBounds.xmax, midDeviceY, distanceUnits);
    }


    /**
     * Sets the distance units of the MapJ model.
     * <p/>
     * This method sets distance unit of zoom and any other distances used by the model. This does not
     * change the control state of zoom, i.e. setting the distance units does not change the zoom
     * of the model. See setZoom().
     *
     * @param newDistanceUnits a new distance unit to use for zoom and other model distances
     * @see #setZoom(double)
     */
    public void setDistanceUnits(LinearUnit newDistanceUnits)
    {
        LinearUnit oldDistanceUnits = distanceUnits;
        // An event fires only when the unit actually changes, but the field is assigned either
        // way.
        boolean changed = (!oldDistanceUnits.equals(newDistanceUnits));

        distanceUnits = newDistanceUnits;

        if (changed)
        	propertyChangeSupport.firePropertyChange("Units", oldDistanceUnits, newDistanceUnits);
    }


    /**
     * Gets the distance units of the map.
     *
     * @return the MapJ model preferred distance units
     */
    public LinearUnit getDistanceUnits()
    {
        return distanceUnits;
    }


    /**
     * Sets the display coord sys of the map.
     *
     * @param displayCS the coord sys to use for display and view control
     */
    public void setDisplayCoordSys(CoordSys displayCS) throws Exception
    {
        if (displayCS != null)
	    {
	        // Check the display coordinate system to ensure it is valid
	        CoordSys fixedCoordSys = RasterUtil.fixCoordSys(displayCS);

	        // Ensure the state of the map is saved
	        // across the coordinate system change.
	        double savedZoom = getZoom();
	        // Zoom and center are captured in the old display system so the same view can be
	        // rebuilt in the new one.
	        DoublePoint savedCenter = getCenter();

	        displayCoordSys = fixedCoordSys;
	        // The cached numeric-to-display transform depends on the display coord sys and must
	        // not outlive it.
	        resetNumericToDisplayTransform();

	        // Rebuilds numericBounds in the new display system and invalidates the screen coord
	        // sys.
	        setZoomAndCenter(savedZoom, savedCenter);
	    }
        else
            throw new IllegalArgumentException();

    }

    /**
     * Gets the display coord sys of the map.
     *
     * @return the MapJ model preferred display coord sys
     */
    public CoordSys getDisplayCoordSys()
    {
        return displayCoordSys;
    }

    /**
     * Get the feature factory.
     *
     * @return a feature factory that can be used to make features for insertion into database tables.
     * @see com.zalberio.mapj.FeatureFactory
     */
    public FeatureFactory getFeatureFactory()
    {
        return featureFactory;
    }


    /**
     * Sets the numeric coord sys of the map.
     * <p/>
     * The numeric coord sys is the coordinate system used to specify
     * longitude/latitude values in the functions of longitude and latitude
     * setters and getters.
     *
     * @param newNumericCoordSys the coord sys to use for longitude and latitude functions
     */
    public void setNumericCoordSys(CoordSys newNumericCoordSys)
    {
        if (newNumericCoordSys == null)
            throw new IllegalArgumentException();

        CoordSys oldNumericCoordSys = numericCoordSys;
        numericCoordSys = newNumericCoordSys;

        // Both cached transforms use the numeric coord sys. The screen coord sys is kept because
        // it is built only from display-side values.
        resetNumericToDisplayTransform();
        resetScreenToNumericTransform();

        // The transforms are reset even when the new system equals the old one. The event fires
        // only on a real change.
        if (!newNumericCoordSys.equals(oldNumericCoordSys))
            propertyChangeSupport.firePropertyChange("CoordSys", oldNumericCoordSys, newNumericCoordSys);
    }




    /**
     * Gets the numeric coord sys of the map.
     *
     * @return the MapJ model preferred numeric coord sys
     */
    public CoordSys getNumericCoordSys()
    {
        return numericCoordSys;
    }




    /**
     * Sets the center of the map.
     * <p/>
     * This sets the center of the MapJ model to the indicated location. The
     * position is in the numeric coord sys.
     *
     * @param dpNewCenter the point to be used as the new center
     */
    public void setCenter(DoublePoint dpNewCenter)
            throws Exception
    {
        if (dpNewCenter == null)
            throw new IllegalArgumentException();

        setZoomAndCenter(getZoom(), dpNewCenter);
    }

    /**
     * Gets the center of the map.
     * <p/>
     * This retrieves the center of the MapJ model. The
     * position is in the numeric coord sys.
     *
     * @return The center point of the MapJ model.
     */
    public DoublePoint getCenter()
             throws Exception
    {
        // The center is the middle of the device rectangle mapped into numeric coordinates.
        return transformScreenToNumeric(deviceBounds.center());
    }






    /**
     * Sets the bounds of the MapJ.
     * <p/>
     * The the bounds are set by specifying two points to be the upper-left and lower-right
     * corners of the MapJ model. The points are always assumed to be in the numeric
     * coord sys.
     *
     * @param drNewBounds a rectangle representing the bounds of the MapJ
     */
    public void setBounds(DoubleRect drNewBounds)
    {
        if (drNewBounds == null)
            throw new IllegalArgumentException();

        // Old values stay null and 0 if reading them throws. The comparisons below then run
        // against those defaults.
        DoublePoint oldCenter = null;
        double oldZoom = 0;
        try
        {
            oldCenter = getCenter();
            oldZoom = getZoom();

        } catch (Exception e) { }

        // Writes the display-space equivalent of the numeric rectangle into numericBounds in
        // place.
        getNumericToDisplayTransform().forward(drNewBounds, numericBounds);
        // The screen coord sys is derived from numericBounds, so it must be rebuilt after any
        // change to them.
        resetScreenCoordSys();

        DoublePoint newCenter = null;
        double newZoom = 0;
        try
        {
            newCenter = getCenter();
            newZoom = getZoom();
        } catch (Exception e) { }

        boolean changedCenter = !oldCenter.equals(newCenter);
        // Differences of 1.0E-10 or less count as unchanged, which avoids events from rounding
        // noise.
        boolean changedZoom = isZoomChanged(oldZoom, newZoom, ZOOM_EPSILON);

        if (changedCenter)
            propertyChangeSupport.firePropertyChange("Center", oldCenter, newCenter);

        if (changedZoom)
            propertyChangeSupport.firePropertyChange("Zoom", new Double(oldZoom), new Double(newZoom));
    }


    /**
     * Retrieves the bounds of the MapJ.
     * <p/>
     * The bounds of a MapJ model is a bounding rectangle
     * containing the region of the current map in the current numeric coord sys.
     *
     * @return a DoubleRect containing the numericBounds of the MapJ
     */
    public DoubleRect getBounds()
            throws Exception
    {
        DoubleRect drBounds = new DoubleRect();
        // Maps the whole device rectangle back to numeric space. The result is a new object on
        // every call.
        getScreenToNumericTransform().forward(deviceBounds, drBounds);
        return drBounds;
    }

    /**
     * Sets the device bounds of the MapJ.
     * <p/>
     * This method sets the device bounds of the map -- the device rectangle over which the map
     * should be drawn. The zoom of the model is not changed by this method, even if the device
     * bounds are changed in a way that results in a change in the visible area of the display.
     *
     * @param drDeviceBounds the new device bounds of the map
     * @see #getDeviceBounds()
     */
    public void setDeviceBounds(DoubleRect drDeviceBounds)
    {
        // The existing rectangle is updated in place. numericBounds is unchanged, so the same
        // display area is stretched onto the new device rectangle.
        deviceBounds.set(drDeviceBounds);
        resetScreenCoordSys();
    }


    /**
     * Get the device bounds of the MapJ.
     * <p/>
     * The device bounds are the bounds of a rectangle inside which a MapJ
     * will be drawn.
     *
     * @return a rectangle representing the device bounds of the MapJ
     * @see #setDeviceBounds(com.zalberio.util.DoubleRect)
     */
    public DoubleRect getDeviceBounds()
    {
        // Returns a copy, so callers cannot alter the internal device bounds.
        return new DoubleRect(deviceBounds);
    }


    /**
     * Transforms a DoublePoint representation of a screen location to
     * a corresponding DoublePoint representation in the NUMERIC space of the model.
     *
     * @return the transformed DoublePoint object
     * @throws Exception passed through
     */
    public DoublePoint transformScreenToNumeric(DoublePoint dpIn)
            throws Exception
    {
        // Works on a copy so the caller's point is not changed. The same applies to the other
        // transform methods.
        DoublePoint dpOut = new DoublePoint(dpIn);
        getScreenToNumericTransform().forward(dpOut);
        return dpOut;
    }


    /**
     * Transforms a DoubleRect representation of a screen bounds to
     * a corresponding DoubleRect representation in the NUMERIC space of the model.
     *
     * @return the transformed DoubleRect object
     * @throws Exception passed through
     */
    public DoubleRect transformScreenToNumeric(DoubleRect drIn)
            throws Exception
    {
        DoubleRect drOut = new DoubleRect(drIn);
        getScreenToNumericTransform().forward(drOut);
        return drOut;
    }

    /**
     * Transforms a DoublePoint representation of a NUMERIC location to
     * a corresponding DoublePoint representation in the screen space of the model.
     *
     * @return the transformed DoublePoint object
     * @throws Exception passed through
     */
    public DoublePoint transformNumericToScreen(DoublePoint dpIn)
            throws Exception
    {
        DoublePoint dpOut = new DoublePoint(dpIn);
        // Numeric-to-screen uses the inverse of the cached screen-to-numeric transform, not a
        // separate transform.
        getScreenToNumericTransform().inverse(dpOut);
        return dpOut;
    }

    /**
     * Transforms a DoubleRect representation of NUMERIC bounds to
     * a corresponding DoubleRect representation in the screen space of the model.
     *
     * @return the transformed DoubleRect object
     * @throws Exception passed through
     */
    public DoubleRect transformNumericToScreen(DoubleRect drIn)
            throws Exception
    {
        DoubleRect drOut = new DoubleRect(drIn);
        getScreenToNumericTransform().inverse(drOut);
        return drOut;
    }


    /**
     * Sets the center point and zoom of the MapJ.
     * <p/>
     * This method performs position and scaling in a single operation.
     * The zoom of the MapJ is set by scaling the bounds of the MapJ.
     * This method does not perform pure offsetting, i.e. moving the center,
     * while preserving the zoom. To perform this type of offset, use offset(double,double).
     *
     * @param dZoom          the zoom to be applied to the MapJ
     * @param dpNewCenter    The point to be used as the new center
      */
    public void setZoomAndCenter(double dZoom, DoublePoint dpNewCenter)
    {
        // A zero or negative zoom is rejected before any state changes.
        if (dZoom <= 0.0)
            throw new IllegalArgumentException("Zoom must be greater than zero");

        DoublePoint oldCenter = null;
        double oldZoom = 0;
        try
        {
            oldCenter = getCenter();
            oldZoom = getZoom();

        } catch (Exception e) { }

        // Tranform center point from numeric to display space.
        DoublePoint dpLowerLeft = new DoublePoint(dpNewCenter);
        // The center is moved into display space first because adjustPointsUsingDistance works in
        // displayCoordSys.
        getNumericToDisplayTransform().forward(dpLowerLeft);
        DoublePoint dpUpperRight = new DoublePoint(dpLowerLeft);

        // Spread the points around the center by the zoom distance.
        // Note that this modifies the points.
        displayCoordSys.adjustPointsUsingDistance(dpLowerLeft, dpUpperRight, dZoom, distanceUnits, true, true);

        // Set the new bounds of the MapJ model.
        numericBounds.set(dpLowerLeft, dpUpperRight);

        // numericBounds changed, so the screen coord sys and its transform must be rebuilt on next
        // use.
        resetScreenCoordSys();

        // Compares the requested center, not one read back after the change, so a rounding drift
        // in the rebuilt view fires no event.
        boolean changedCenter = !dpNewCenter.equals(oldCenter);
        boolean changedZoom = isZoomChanged(dZoom, oldZoom, ZOOM_EPSILON);

        if (changedCenter)
            propertyChangeSupport.firePropertyChange("Center", oldCenter, dpNewCenter);

        if (changedZoom)
            propertyChangeSupport.firePropertyChange("Zoom", new Double(oldZoom), new Double(dZoom));
    }


    /**
     * Calculates the linear distance between two points using the numeric coord sys.
     *
     * @param p1 a DoublePoint containing the first location
     * @param p2 a DoublePoint containing the second location
     * @return the distance between p1 and p2 in the units as reported
     * by <code>getDistanceUnits()</code>
     */
    public double cartesianDistance(DoublePoint p1, DoublePoint p2)
    {
        return numericCoordSys.cartesianDistance(p1, p2, distanceUnits);
    }

    /**
     * Calculates the spherical distance between two points using the numeric coord sys.
     *
     * @param p1 a DoublePoint containing the first location
     * @param p2 a DoublePoint containing the second location
     * @return the distance between p1 and p2 in the units as reported
     * by <code>getDistanceUnits()</code>
     */
    public double sphericalDistance(DoublePoint p1, DoublePoint p2)
    {
        return numericCoordSys.sphericalDistance(p1, p2, distanceUnits);
    }

    /**
     * Internal method to retrieve the screenCoordSys object.
     *
     * @return the screenCoordSys object
     */
    protected final CoordSys getScreenCoordSys() throws Exception
    {
        if (screenCoordSys == null)
        {
            // Built from the display coord sys, numericBounds and deviceBounds. Any change to
            // those must null it via resetScreenCoordSys.
            screenCoordSys = new CoordSys(displayCoordSys, numericBounds, deviceBounds);
            // A new screen coord sys makes any cached screen-to-numeric transform stale.
            resetScreenToNumericTransform();
        }
        return screenCoordSys;
    }


    /**
     * Internal method to reset the screenCoordSys object. This method is
     * called whenever MapJ device bounds or numericBounds are changed.
     */
    private final void resetScreenCoordSys()
    {
        screenCoordSys = null;
        resetScreenToNumericTransform();
    }

    /**
     * Internal method to retrieve the NUMERIC to display transform.
     *
     * @return the requested transform
     */
    private final com.zalberio.coordsys.CoordTransform getNumericToDisplayTransform()
    {
        if (numericToDisplayTransform == null)
        {
            numericToDisplayTransform = new com.zalberio.coordsys.CoordTransform(numericCoordSys, displayCoordSys);
        }
        return numericToDisplayTransform;
    }

    /**
     * Internal method to reset the NUMERIC to display transform.
     * Should be called each time NUMERIC coord sys or display
     * coord sys changes.
     */
    private final void resetNumericToDisplayTransform()
    {
        numericToDisplayTransform = null;
    }


    /**
     * Internal method to retrieve the screen to NUMERIC transform.
     *
     * @return the requested transform
     */
    private final com.zalberio.coordsys.CoordTransform getScreenToNumericTransform() throws Exception
    {
        if (screenToNumericTransform == null)
        {
            // Calling getScreenCoordSys here can itself rebuild the screen coord sys first.
            screenToNumericTransform = new com.zalberio.coordsys.CoordTransform(getScreenCoordSys(), numericCoordSys);
        }
        return screenToNumericTransform;
    }


    /**
     * Internal method to reset the screen to NUMERIC transform.
     * Should be called each time screenCoordSys is reset.
     */
    private final void resetScreenToNumericTransform()
    {
        screenToNumericTransform = null;
    }


    /**
     * Offset map using screen coordinates without changing zoom.
     *
     * @param dx            delta x in screen coordinate values
     * @param dy            delta y in screen coordinate values
     */
    public void offset(double dx, double dy) throws Exception
    {
        DoublePoint oldCenter = null;
        double oldZoom = 0;
        try
        {
            oldCenter = getCenter();
            oldZoom = getZoom();

        } catch (Exception e) { }


        CoordSys coordSys = getScreenCoordSys();

        double[] coefficients = new double[6];
        // This code treats coefficients 2 and 5 as the x and y translation terms of the screen
        // transform.
        coordSys.getAffineTransform().getCoefficients(coefficients);

        coefficients[2] += dx;
        coefficients[5] += dy;

        // The shifted system is stored directly rather than reset, because numericBounds is
        // recomputed from it next.
        screenCoordSys = new CoordSys(coordSys.getReferenceSystem(),
                                      new AffineTransform(coefficients[0], coefficients[1],
                                                          coefficients[2], coefficients[3],
                                                          coefficients[4], coefficients[5]),
                                      coordSys.getQuadrant(),
                                      coordSys.getPrecision());

        resetScreenToNumericTransform();

        // Maps the unchanged device rectangle through the shifted system to get the new
        // display-space bounds.
        new CoordTransform(screenCoordSys, displayCoordSys).forward(deviceBounds, numericBounds);

        DoublePoint newCenter = null;
        double newZoom = 0;
        try
        {
            newCenter = getCenter();
            newZoom = getZoom();

        } catch (Exception e) { }

        if (oldCenter == null || !oldCenter.equals(newCenter))
            propertyChangeSupport.firePropertyChange("Center", oldCenter, newCenter);
        if (isZoomChanged(oldZoom, newZoom, ZOOM_EPSILON))
            propertyChangeSupport.firePropertyChange("Zoom", new Double(oldZoom), new Double(newZoom));
    }


    /**
     * Offsets and scales the MapJ model relative to the center of the device device bounds.
     * i.e. as if the pan and zoom were through the GUI.
     *
     * @param offsetX the screen x offset
     * @param offsetY the screen y offset
     * @param scale   the scale to applay as a relative quantity
     */
    public void offsetAndScale(double offsetX, double offsetY, double scale)
            throws Exception
    {
        if (scale <= 0.0)
            throw new IllegalArgumentException("scale must be greater than zero");

        DoublePoint oldCenter = null;
        double oldZoom = 0;
        try
        {
            oldCenter = getCenter();
            oldZoom = getZoom();

        } catch (Exception e) { }

        DoublePoint centerPoint = deviceBounds.center();
        CoordSys coordSys = getScreenCoordSys();

        double[] inCoffs = new double[6];
        coordSys.getAffineTransform().getCoefficients(inCoffs);

        // Scales about the device center after shifting by the offset: t' = s*(t - cx + ox) + cx.
        // Example: s=2, t=0, cx=320, ox=0 gives t' = -320.
        CoordSys newCoordSys = new CoordSys(coordSys.getReferenceSystem(),
                                            new AffineTransform(scale * inCoffs[0],
                                                                scale * inCoffs[1],
                                                                scale * (inCoffs[2] - centerPoint.x + offsetX) + centerPoint.x,
                                                                scale * inCoffs[3],
                                                                scale * inCoffs[4],
                                                                scale * (inCoffs[5] - centerPoint.y + offsetY) + centerPoint.y),
                                            coordSys.getQuadrant(),
                                            coordSys.getPrecision());

        com.zalberio.coordsys.CoordTransform newTransform = new com.zalberio.coordsys.CoordTransform(newCoordSys, displayCoordSys);
        // Only numericBounds are kept. The temporary coord sys is dropped and the screen system is
        // rebuilt below.
        newTransform.forward(deviceBounds, numericBounds);

        resetScreenCoordSys();

        DoublePoint newCenter = null;
        double newZoom = 0;
        try
        {
            newCenter = getCenter();
            newZoom = getZoom();

        } catch (Exception e) { }

        if (oldCenter == null || !oldCenter.equals(newCenter))
            propertyChangeSupport.firePropertyChange("Center", oldCenter, newCenter);
        if (isZoomChanged(oldZoom, newZoom, ZOOM_EPSILON))
            propertyChangeSupport.firePropertyChange("Zoom", new Double(oldZoom), new Double(newZoom));
    }


    /**
     * Scales the MapJ model relative to the given point.
     *
     * @param dx    the X point around which the zoom will be applied
     * @param dy    the Y point around which the zoom will be applied
     * @param scale the factor by which the zoom will be multiplied
     */
    public void scaleAtPoint(double dx, double dy, double scale)
            throws Exception
    {
        if (scale <= 0.0)
            throw new IllegalArgumentException("scale must be greater than zero");
        // A scale of 1 changes nothing, so the method returns without firing events.
        if (scale == 1.0)
            return;

        CoordSys oldCoordSys = getScreenCoordSys();

        DoublePoint oldCenter = null;
        double oldZoom = 0;
        try
        {
            oldCenter = getCenter();
            oldZoom = getZoom();

        } catch (Exception e) { }

        double[] inCoffs = new double[6];
        oldCoordSys.getAffineTransform().getCoefficients(inCoffs);

        // Scaling about (dx,dy) keeps that device point fixed. Example: s=2, t=10, dx=100 gives
        // 2*(10-100)+100 = -80.
        CoordSys newCoordSys = new CoordSys(oldCoordSys.getReferenceSystem(),
                                            new AffineTransform(scale * inCoffs[0],
                                                                scale * inCoffs[1],
                                                                scale * (inCoffs[2] - dx) + dx,
                                                                scale * inCoffs[3],
                                                                scale * inCoffs[4],
                                                                scale * (inCoffs[5] - dy) + dy),
                                            oldCoordSys.getQuadrant(),
                                            oldCoordSys.getPrecision());

        new CoordTransform(newCoordSys, displayCoordSys).forward(deviceBounds, numericBounds);

        resetScreenCoordSys();

        DoublePoint newCenter = null;
        double newZoom = 0;
        try
        {
            newCenter = getCenter();
            newZoom = getZoom();

        } catch (Exception e) { }

        if (oldCenter == null || !oldCenter.equals(newCenter))
            propertyChangeSupport.firePropertyChange("Center", oldCenter, newCenter);

        // the zoom change is always fired here
        propertyChangeSupport.firePropertyChange("Zoom", new Double(oldZoom), new Double(newZoom));
    }

    /**
     * Adds a property change listener to the MapJ.
     *
     * @param l the PropertyChangeListener to add
     */
    public void addPropertyChangeListener(PropertyChangeListener l)
    {
        propertyChangeSupport.addPropertyChangeListener(l);
    }

    /**
     * Removes a property change listener from the MapJ.
     *
     * @param l the PropertyChangeListener to remove
     */
    public void removePropertyChangeListener(PropertyChangeListener l)
    {
        propertyChangeSupport.removePropertyChangeListener(l);
    }

    /**
     * Adds a layers change listener to the MapJ.
     *
     * @param l the LayersChangeListener to add
     */
    public void addLayersChangeListener(LayersChangeListener l)
    {
        layersChangeSupport.addEventListener(l);
    }

    /**
     * Removes a layers change listenerfrom the MapJ.
     *
     * @param l the LayersChangeListener to remove
     */
    public void removeLayersChangeListener(LayersChangeListener l)
    {
        layersChangeSupport.removeEventListener(l);
    }
    
    /**
     * Returns the singleton connection pool manager
     *
     * @see com.zalberio.dp.util.MIConnectionPoolManager
     * @return the connection pool manager
     */
    public MIConnectionPoolManager getConnectionPoolManager()
    {
        return connectionPoolManager;
    }
    
    /**
     * Sets a set of properties to be used for the lifetime of this instance of MapJ
     *
     * @param props the Properties to be used
     */
    public void setApplicationProperties(Properties props)
    {
        applicationProperties = props;
    }
    
    /**
     * Returns a set of application properties set for this instance of MapJ
     *
     * @return the current application properties
     */
    public Properties getApplicationProperties()
    {
        return applicationProperties;
    }
    
    /**
     * Replaces the the connection pool manager
     *
     * @see com.zalberio.dp.util.MIConnectionPoolManager
     * @param manager the new connection pool manager
     */
    public void setConnectionPoolManager(MIConnectionPoolManager manager)
    {
        connectionPoolManager = manager;
        ConnectionFactory.setConnectionPoolManager(manager);
    }

    
    private static final boolean isZoomChanged(double zoom1, double zoom2, double epsilon)
    {
        // The comparison is strict: a difference exactly equal to epsilon counts as no change.
        return (Math.abs(zoom1 - zoom2) > epsilon);
    }

    private void writeObject(ObjectOutputStream oos) throws java.io.IOException
    {
        oos.defaultWriteObject();
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException,
                                                          IOException
    {
        ois.defaultReadObject();
        // Listeners are not restored, so a deserialized MapJ starts with none registered. The
        // transient coord-sys caches are null and rebuild on first use.
        propertyChangeSupport = new PropertyChangeSupport(this);
        layersChangeSupport = new LayersChangeSupport(this);
    }

}
