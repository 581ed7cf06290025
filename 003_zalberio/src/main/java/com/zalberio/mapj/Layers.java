package com.zalberio.mapj;

import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.util.TableDescHelperImpl;
import com.zalberio.util.ParamList;
import com.zalberio.xmlprot.composer.MapDefinitionXML;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.Vector;

import javax.naming.Context;

import org.jdom.Element;

/**
 * Holds the layers of a map and provides manipulation methods.
 * <p/>
 * <p>This class holds a list of layers and provides methods for their
 * creation, removal and manipulation.  It also provides convenience
 * methods for loading geosets using a stream.
 */
public class Layers implements Serializable 
{
	protected MapJ map;
    protected Vector layerList;

    Layers(MapJ mapj)
    {
        map = mapj;
        layerList = new Vector();
    }

    /**
     * Loads a geoset or MapDefinition layers into MapJ<b>--for internal use by MapJ</b>
     *
     * @param r      an InputStream containing a geoset or MapDefinition layers
     * @param a_force may be null, but when it is not it will be used as the name of the first layer
     * @param path   a path to base relative path layers on
     * @param fp     must be specified if loading the Geoset as having a single file pointer
     * @param filter comma separated list of filenemes
     * @throws Exception passed through
     */
    protected void loadStream(InputStream r, String a_force, String path, int fp, String filter, boolean notify) throws Exception
    {
        // The wrapper gives the mark/reset support needed below, whatever kind of stream the
        // caller passed in.
        BufferedInputStream in = new BufferedInputStream(r);

        // The mark limit equals the 20-byte probe. Reading more than 20 bytes before reset() may
        // invalidate the mark.
        in.mark(20);
        byte buffer[] = new byte[20];
        // A single read may return fewer than 20 bytes. Unfilled slots stay zero, so only the
        // prefix actually read decides the branch.
        in.read(buffer);

        // The header test ignores case and decodes the probe with the platform default charset.
        // This branch also rewinds, so addGeoset reads the stream from its first byte.
        if ((new String(buffer).toUpperCase()).startsWith("!GEOSET"))
        {
            //try geoset
            in.reset();
            addGeoset(in, a_force, filter);
        }
        else	//Map Definition
        {
        	// Rewinds to the mark so the MapDefinition parser sees the document from its first
        	// byte.
        	in.reset();
        	this.addMapDefinition(in);
        }
    }
    
    /**
     * Adds an XML MapDefinition document to the layer list.
     * @param file the file specification of the MapDefinition file
     */
    public void addMapDefinition(String file) throws Exception
    {
        FileInputStream inStream = new FileInputStream(file);
        addMapDefinition(inStream);
        inStream.close();
    }
    
    /**
     * Adds a MapDefinition document to the layer list.
     * @param inStream a stream reading a MapDefinition document
     */
    public void addMapDefinition(InputStream inStream) throws Exception
    {
        loadMapDefinitionLayers(inStream, true);
    }
    /**
     * Loads into a separate, temporary MapJ because loading a MapDefinition clears the layers of
     * the map it loads into. This keeps the existing layers of this map and appends the new ones
     * after them.
     */
    protected void loadMapDefinitionLayers(InputStream inStream, boolean doNotify) throws Exception
    {
        MapJ mapDefinition = new MapJ();
        mapDefinition.loadMapDefinition(inStream);
        Layers mdLayers = mapDefinition.getLayers();
        int size = mdLayers.size();
        for (int i=0; i<size; i++)
        {
            // Layers are appended in document order with no per-layer events. Listeners get at
            // most the one summary event below.
            addLayer(mdLayers.elementAt(i), false);
        }
        if (doNotify)
        {
            // Geoset loads fire this same "MapDefAdded" event name, so a listener cannot tell the
            // two sources apart.
            map.layersChangeSupport.fireLayersChange("MapDefAdded", null);
        }
    }
    

    /**
     * Adds a geoset to the layer list.
     *
     * @param geosetFile the file specification of the geoset file
     * @param a_force may be null, but when it is not it will be used as the name of the first layer
     * @param filter comma separated list of filenemes
     */
    public void addGeoset(String geosetFile, String a_force, String filter) throws Exception
    {
        FileInputStream inStream = new FileInputStream(geosetFile);
        addGeoset(inStream, a_force, filter);
        inStream.close();
    }

    /**
     * Adds a geoset to the layer list.
     *
     * @param inStream a stream reading a geoset
     * @param a_force  may be null, but when it is not it will be used as the name of the first layer
     * @param filter   comma separated list of filenemes
     */
    public void addGeoset(InputStream inStream, String a_force, String filter) throws Exception
    {
        loadGeosetLayers(inStream, a_force, filter, true);
    }

    
    protected void loadGeosetLayers(InputStream inStream, String a_force, String filter, boolean doNotify) throws Exception
    {
        // The geoset text is decoded with the platform default charset.
        BufferedReader inRead = new BufferedReader(new InputStreamReader(new BufferedInputStream(inStream)));
        // MapJ.loadGeoset passes true as the last argument where this passes false.
        GeosetLoader.load(map, inRead, a_force, null, 0, filter, false);
        if (doNotify)
        {
            map.layersChangeSupport.fireLayersChange("MapDefAdded", null);
        }
    }
    
    /**
     * Adds a layer constructed from a DataProviderRef and a TableDescHelper.
     *
     * @param dataProviderRef the DataProviderRef that will provide the descriptor
     *                        to use when creating the layer
     * @param name            the name to be used for the layer or null if
     *                        one is to be created from the DataProviderRef
     * @return the layer created.
     */
    public Layer add(DataProviderRef dataProviderRef, TableDescHelper helper, String name) throws Exception
    {
        return createLayer(dataProviderRef, helper, name, true);
    }
    
    /**
     * Add a layer from an Element.
     * @param e the Element that will describe the layer.
     * @param index the index to insert the layer at, or -1
     * @param fireEvent whether the event should be fired out for all listeners
     * @return The Layer created.
     */
    protected Layer addLayerFromElement(Element e, int index, boolean fireEvent) throws Exception
    {
        // Wraps the single layer element in a MapDefinitionLayer element before handing it to
        // MapDefinitionXML.addLayer.
        Element layerElement = new Element("MapDefinitionLayer").addContent(e);
        return MapDefinitionXML.addLayer(this, layerElement, index, fireEvent);
    }

    
    /**
     * Adds a new named layer looked up in a naming context.
     *
     * @param context     the naming context to look the layer up in
     * @param layName     the name of the layer to load
     * @return the layer added to the list
     */
    public Layer add(javax.naming.Context context, String layName) throws Exception
    {
        // Index -1 is the append position, as documented on addLayerFromElement.
        return addLayerFromElement(MapDefinitionXML.createNamedLayer(context, layName), -1, true);
    }

    /**
     * Adds a new named layer described by a context class and sub context.
     */
    public Layer add(String contextClass, String subContext, String layName) throws Exception
    {
        return addLayerFromElement(MapDefinitionXML.createNamedLayer(contextClass, subContext, layName), -1, true);
    }

    /**
     * @return a Layers object clone
     */
    public Object clone()
    {
        // The clone shares the same MapJ and copies each layer with the Layer copy constructor. A
        // layer whose copy throws is printed and skipped, so the clone can hold fewer layers. No
        // layer events are fired.
        Layers newLayers = new Layers(map);
        for (int i = 0; i < layerList.size(); i++)
        {
            try
            {
                Layer l = (Layer) layerList.elementAt(i);
                newLayers.addLayer(new Layer(l),false);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return newLayers;
    }

    /**
     * Insert a Layer constructed from an DpReference and a TableDescHelper into the layers list
     *
     * @param dataProviderRef the DataProviderRef that will provide the descriptor
     *                        to use when creating the layer
     * @param index           the index to insert the layer
     * @param name            the name to be used for the layer or null if
     *                        one is to be created from the DataProviderRef
     * @return the layer created.
     * @see #add(DataProviderRef, TableDescHelper, String)
     */
    public Layer insert(DataProviderRef dataProviderRef, TableDescHelper helper, int index, String name) throws Exception
    {
        return insertLayer(dataProviderRef, helper, index, name, true);
    }

    /**
     * Inserts a new named layer looked up in a naming context.
     *
     * @param context     the naming context to look the layer up in
     * @param layName     the name of the layer to load
     * @param index       the index to insert the layer
     * @return the Layer added to the list
     */
    public Layer insert(Context context, String layName, int index) throws Exception
    {
        return addLayerFromElement(MapDefinitionXML.createNamedLayer(context, layName), index, true );
    }

    /**
     * Inserts a new named layer described by a context class and sub context.
     */
    public Layer insert(String contextClass, String subContext, String layName, int index) throws Exception
    {
        return addLayerFromElement(MapDefinitionXML.createNamedLayer(contextClass, subContext, layName), index, true );
    }

    /**
     * Removes a layer from the layer list.
     *
     * @param index the index of the layer to remove
     * @see #remove(String)
     */
    public void remove(int index)
    {
        removeLayerAt(index, true);
    }

    /**
     * Removes a layer from the layer list.
     *
     * @param name the name of the layer to remove
     * @see #remove(int)
     */
    public void remove(String name)
    {
        removeLayerNamed(name, true);
    }

    /**
     * Clears the layer list.
     */
    public void removeAll()
    {
        removeAllLayers(true);
    }

    /**
     * Moves the layer at a specified index to another position in the
     * layer list.
     *
     * @param fromIndex the index to move the layer from
     * @param toIndex   the index to move the layer to
     */
    public void move(int fromIndex, int toIndex)
    {
        moveLayer(fromIndex, toIndex, true);
    }

    /**
     * @return the number of layers currently in the Map
     */
    public int size()
    {
        return layerList.size();
    }

    /**
     * @param i the index of the layer required
     * @return the Layer
     */
    public Layer elementAt(int i)
    {
        return (Layer) layerList.elementAt(i);
    }

    /**
     * @param name the name of the layer to return the index of
     * @return i the index of the layer
     */
    public int indexOf(String name)
    {
        // Matching ignores case and returns the first hit. A null name throws
        // NullPointerException, and layers with a null name never match.
        Layer l = null;
        for (int i = 0; i < layerList.size(); i++)
        {
            l = (Layer) layerList.elementAt(i);
            if (name.equalsIgnoreCase(l.getName()))
                return i;
        }
        return -1;
    }

    /**
     * Searches the list of layers to find a layer with a given name.
     *
     * @param name the name of the layer to find
     * @return the layer or null if no layer exists with this name
     */
    public Layer getLayer(String name)
    {
        return getLayer(name, 0);
    }

    /**
     * Searches the list of layers to find a layer with the given name,
     * starting at the specified index.
     *
     * @param name      the name of the layer to find
     * @param fromIndex the index to start the search from
     * @return the layer or null if no layer exists with this name
     */
    public Layer getLayer(String name, int fromIndex)
    {
        Layer l;
        // A negative fromIndex makes elementAt throw. A fromIndex at or past size() returns null.
        for (int i = fromIndex; i < layerList.size(); i++)
        {
            l = (Layer) layerList.elementAt(i);
            if (name.equalsIgnoreCase(l.getName()))
                return l;
        }
        return null;
    }

    /**
     * @see #add(DataProviderRef, TableDescHelper, String)
     */
    protected Layer createLayer(DataProviderRef dataProviderRef,
                                TableDescHelper helper, String name, boolean doNotify) throws Exception
    {
        // The layer is built before the name checks so that resolveLayerName can read its
        // TableInfo. If a name is rejected, the layer is never added.
        Layer l = new Layer(map, dataProviderRef, helper);

        if (name == null)
        {
            if (helper instanceof TableDescHelperImpl)
            {
                // A query-defined layer gets no derived name, so the caller must supply one.
                if (((TableDescHelperImpl) helper).getParamList().containsKey("query"))
                {
                    throw new IllegalArgumentException("A layer name must be provided for layers defined by a query.");
                }
                else    // calculate a name
                {
                    // This can still yield null when neither the table info nor the "tablename"
                    // parameter gives a name. The layer is then added with a null name.
                    name = resolveLayerName(l, ((TableDescHelperImpl) helper).getParamList());
                }
            }
            else
                throw new IllegalArgumentException("A layer name must be provided when using a user defined DataProvider.");
        }
        l.setName(name);
        addLayer(l, doNotify);
        return l;
    }

    protected void addLayer(Layer l, boolean doNotify)
    {
        this.layerList.addElement(l);
        if (doNotify)
        {
            map.layersChangeSupport.fireLayersChange("LayerAdded", l);
        }
    }

    protected Layer insertLayer(DataProviderRef dataProviderRef,
                                TableDescHelper helper,
                                int index,
                                String name, boolean doNotify) throws Exception
    {
        // Same naming rules as createLayer. The layer is created first so its TableInfo can be
        // read.
        Layer l = new Layer(map, dataProviderRef, helper);

        if (name == null)
        {
            if (helper instanceof TableDescHelperImpl)
            {
                if (((TableDescHelperImpl) helper).getParamList().containsKey("query"))
                {
                    throw new IllegalArgumentException("A layer name must be provided for layers defined by a query.");
                }
                else    // calculate a name
                {
                    name = resolveLayerName(l, ((TableDescHelperImpl) helper).getParamList());
                }
            }
            else
                throw new IllegalArgumentException("A layer name must be provided when using a user defined DataProvider.");
        }
        l.setName(name);
        // Index must be between 0 and size() inclusive; size() appends. Anything else throws
        // before any event is fired.
        layerList.insertElementAt(l, index);

        if (doNotify)
        {
            map.layersChangeSupport.fireLayersChange("LayerAdded", l);
        }

        return l;
    }

    protected void moveLayer(int fromIndex, int toIndex, boolean doNotify)
    {
        // This is the last valid index, so both indexes must name existing positions. Moving a
        // layer to its own index is allowed and still fires an event.
        int numLayers = layerList.size()-1;
        if ((fromIndex < 0) || (toIndex < 0) || (fromIndex > numLayers) || (toIndex > numLayers))
            throw new IllegalArgumentException();

        Layer l = elementAt(fromIndex);
        // The layer is removed before it is inserted, so toIndex is its position in the final
        // list. Example: for [A,B,C], move(0,2) gives [B,C,A].
        layerList.removeElementAt(fromIndex);
        layerList.insertElementAt(l, toIndex);

        if (doNotify)
        {
            map.layersChangeSupport.fireLayersChange("LayerMoved", l);
        }
    }

    protected void removeLayerAt(int index, boolean doNotify)
    {
        // An out-of-range index throws before the list changes or any event fires.
        Layer l = (Layer)layerList.elementAt(index);
        layerList.removeElementAt(index);

        if (doNotify)
        {
            map.layersChangeSupport.fireLayersChange("LayerRemoved", l);
        }
    }

    protected void removeLayerNamed(String name, boolean doNotify)
    {
        // Only the first case-insensitive match is removed. Other layers with the same name stay
        // in the list.
        Layer l = getLayer(name);
        boolean bRemoved = layerList.removeElement(l);

        // No event is fired when no layer had that name.
        if (doNotify && bRemoved)
        {
            map.layersChangeSupport.fireLayersChange("LayerRemoved", l);
        }
    }

    protected void removeAllLayers(boolean doNotify)
    {
        // An already empty list fires no "LayersRemoved" event.
        if (!layerList.isEmpty())
        {
            layerList.removeAllElements();

            if (doNotify)
            {
                map.layersChangeSupport.fireLayersChange("LayersRemoved", null);
            }
        }
    }


    /**
     * The TableInfo name takes precedence over the "tablename" parameter. The result is null when
     * both are absent.
     */
    protected String resolveLayerName(Layer l, ParamList params) throws Exception
    {
        String name = null;
        TableInfo ti = l.getTableInfo();
        if (ti != null)
        {
            name = ti.getName();
        }
        if (name == null)
        {
            name = params.getString("tablename", null);
        }
        return name;
    }
}// end Layers
