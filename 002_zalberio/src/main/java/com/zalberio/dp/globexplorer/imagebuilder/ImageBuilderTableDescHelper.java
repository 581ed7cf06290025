/*
 * Holds the settings that identify one layer on the image server: a table name, client, app and
 * user ids, a layer stack number and a coordinate system. The constructor checks every value
 * except the user id with Verify.notNull, and no method changes a field afterwards. The data
 * provider reads these values to build each request's query string. The spatial, rendition and
 * primary-key methods report no columns, since the table is a single raster. The class also
 * implements ITurnOffFloatingStandardParallel.
 */
package com.zalberio.dp.globexplorer.imagebuilder;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.ITurnOffFloatingStandardParallel;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.util.Verify;

/**
 * <p>Describes a table from a GlobeXplorer ImageBuilder server.</p>
 */
public final class ImageBuilderTableDescHelper implements TableDescHelper, ITurnOffFloatingStandardParallel
{
    private String m_tableName;

    /**
     * Sent as the id parameter of every request.
     */
    private String m_clientId;

    /**
     * May be null; the data provider then omits the uid parameter.
     */
    private String m_userId;

    private String m_appId;

    /**
     * Sent as the ls parameter; the wizard page parses it from text as an int.
     */
    private int m_layerStack;
    
    /**
     * Must belong to the EPSG codespace; otherwise building a request throws
     * IllegalArgumentException.
     */
    private CoordSys m_coordSys;    
    
    public ImageBuilderTableDescHelper(String tableName,
            						   String clientId,
                                       String appId,
                                       String userId,
                                       int layerStack,
                                       CoordSys coordSys)
    {
        Verify.notNull(tableName, "tableName");
        Verify.notNull(clientId, "clientId");
        Verify.notNull(appId, "appId");
        Verify.notNull(coordSys, "coordSys");

        m_tableName = tableName;
        m_clientId = clientId;
        m_appId = appId;
        m_userId = userId;
        m_layerStack = layerStack;
        m_coordSys = coordSys;
    }

    /**
     * @return the client identification
     */
    public String getClientId()
    {
        return m_clientId;
    }

    /**
     * @return the user identification
     */
    public String getUserId()
    {
        return m_userId;
    }

    /**
     * @return the application identification
     */
    public String getAppId()
    {
        return m_appId;
    }

    /**
     * @return the layer stack
     */
    public int getLayerStack()
    {
        return m_layerStack;
    }

    /**
     * The table has no spatial column, so this returns null.
     */
    public String getSpatialColumn()
    {
        return null;
    }

    public String getRenditionColumn()
    {
        return null;
    }

    /**
     * No rendition is stored per row, so both rendition types are none.
     */
    public RenditionType getRenditionType()
    {
        return RenditionType.none;
    }

    public String getLabelRenditionColumn()
    {
        return null;
    }

    public RenditionType getLabelRenditionColumnType()
    {
        return RenditionType.none;
    }

    public String getTableName()
    {
       return m_tableName;
    }

    public CoordSys getCoordSys()
    {
        return m_coordSys;
    }

    /**
     * Returns null rather than an empty array, because the table has no key columns.
     */
    public String[] getPrimaryKeyColumns()
    {
        return null;
    }
}
