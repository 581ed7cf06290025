/*
 * A data provider that fetches raster images from a remote image server. queryInRect is the only
 * query that contacts the server. It converts the requested bounds into the table's coordinate
 * system and asks the metadata URL for the extent the server will serve. It then requests an image
 * for that extent from the image URL and wraps it with the extent converted back into the map's
 * coordinate system. Both requests build a query string from the table description helper's ids,
 * layer stack, image size and bounds. That string is appended with a cmd parameter to a base URL,
 * and the full URL is encrypted before connecting. The other queries return only table info, and
 * statistics are null.
 */
package com.zalberio.dp.globexplorer.imagebuilder;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.jai.MiJaiRaster;
import com.zalberio.dp.util.FeatureImpl;
import com.zalberio.dp.util.RasterFeatureSet;
import com.zalberio.graphics.image.ImageUtilities;
import com.zalberio.util.Logger;
import com.zalberio.unit.Unit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.xmlprot.ConnectionProtocolUtil;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;

/**
 * <p>A GEX VIS data provider.  Currently this class only supports
 * QueryInRect and <code>getTableInfo</code>.</p>
 */
public class ImageBuilderDataProvider implements DataProvider
{
    /**
     * Runs once when the class loads, so the "gex" protocol is registered before any instance
     * exists.
     */
    static
    {
        // turn off floating standard parallels for the gex protocol
        ConnectionProtocolUtil.registerFloatingStandardParallelOff("gex");
    }
    
    private static final Log LOG = Logger.getLog("com.zalberio.dp.globexplorer.imagebuilder.ImageBuilderDataProvider");
    /**
     * Every table info gets these whole longitude/latitude bounds; they are not read from the
     * server.
     */
    private static final DoubleRect DEFAULT_BOUNDS = new DoubleRect(-180, -90, 180, 90);
    
    /**
     * Both URLs are set only in the constructor and are shared by every query on this instance.
     */
    private URL m_imageUrl;
    private URL m_metadataUrl;
    
    public ImageBuilderDataProvider(URL imageUrl, URL metadataUrl)
    {
        m_imageUrl = imageUrl;
        m_metadataUrl = metadataUrl;        
    }
    
    /**
     * <p>Queries the raster server and returns a feature set that contains the image.</p>
     */
    public FeatureSet queryInRect(TableDescHelper tdh, String[] columnNames, CoordSys coordSys,
                                  DoubleRect worldBounds, QueryParams queryParams) throws Exception
    {        
        // The width and height of worldBounds are cast to int and used as the image size in
        // pixels; the fraction is dropped, so 800.7 becomes 800.
        int imageWidth = (int) worldBounds.width();
        int imageHeight = (int) worldBounds.height();
        
        ImageBuilderTableDescHelper tdhEx = (ImageBuilderTableDescHelper) tdh;
        // The table info comes from the descriptor and supplies the coordinate system, ids and
        // layer stack for the request strings.
        ImageBuilderTableInfo imgBuilderTableInfo = getTableInfo(tdhEx, true);
        
        // Convert the query bounds to the coordinate system of the table.
        DoubleRect gexBound = new DoubleRect(worldBounds);        
        // forward() converts gexBound in place, so it works on a copy and worldBounds keeps the
        // map's coordinates.
        new CoordTransform(coordSys, imgBuilderTableInfo.getCoordSys()).forward(gexBound);
        
        if (LOG.isDebugEnabled())
        {
            LOG.debug("The specified query bound is: " + gexBound.toString());
        }
        
        // The first request string carries the query bounds, already converted into the table's
        // coordinate system.
        String partialUrl = createPartialUrl(imgBuilderTableInfo, imageWidth, imageHeight, gexBound);
        
        // ask the metadata server for the extent it will actually serve for these bounds
        DoubleRect metaData = gexExtent(partialUrl);

        if (LOG.isDebugEnabled())
        {
            LOG.debug("The bound sent to image server is: " + metaData.toString());
        }
        
        // The string is rebuilt with the extent the metadata server returned, so the image request
        // and the raster's placement use the same rectangle.
        partialUrl = createPartialUrl(imgBuilderTableInfo, imageWidth, imageHeight, metaData);        
        BufferedImage bufImg = gexImage(partialUrl);       
        
        // place the image at the extent the server served, converted back to the map's coordinates
        DoubleRect rasterBounds = new DoubleRect(metaData);
        // The rectangle is converted back into the caller's coordinate system so the raster lines
        // up with the map.
        new CoordTransform(imgBuilderTableInfo.getCoordSys(), coordSys).forward(rasterBounds);
        
        // create the raster help object.
        MiJaiRaster raster = new MiJaiRaster(bufImg, new DoubleRect(0, 0, imageWidth, imageHeight), rasterBounds, null);
        // The feature carries only the raster; every other part is null.
        FeatureImpl lFeatImp = new FeatureImpl(null, null, null, null, null, raster);
        
        return new RasterFeatureSet(imgBuilderTableInfo, null, lFeatImp);
    }

    /**
     * <p>Pulls an image down from the url.</p>
     */
    private BufferedImage gexImage(String partialUrl) throws Exception
    {
        // Uses the image base URL with the command "image".
        String encryptedUrl = createEncryptedUrl(m_imageUrl, "image", partialUrl);
        
        if (LOG.isDebugEnabled())
        {
            LOG.debug("Encrypted image url: " + encryptedUrl);
        }
        
        URL finalUrl = new URL(encryptedUrl);
        // The cast requires an HTTP or HTTPS URL.
        HttpURLConnection con = (HttpURLConnection) finalUrl.openConnection();
        
        // The nested finally blocks close the stream and then disconnect, even if decoding throws.
        // If getInputStream itself throws, only the disconnect runs.
        try
        {
            InputStream stream = con.getInputStream();
            try
            {
                 return ImageUtilities.getImage(stream);
            }
            finally
            {
                stream.close();
            }
        }
        finally
        {
            con.disconnect();
        }
    }

    /**
     * <p>Returns the extent of the image.</p>
     */
    private DoubleRect gexExtent(String partialUrl) throws MalformedURLException, IOException
    {
        // Uses the metadata base URL with the command "extent".
        String encryptedUrl = createEncryptedUrl(m_metadataUrl, "extent", partialUrl);
        
        if (LOG.isDebugEnabled())
        {
            LOG.debug("Encrypted metadata url: " + encryptedUrl);
        }
        
        URL finalUrl = new URL(encryptedUrl);
        HttpURLConnection con = (HttpURLConnection) finalUrl.openConnection();
        // Starts from a default rectangle; any corner missing from the reply keeps its default
        // value.
        DoubleRect metaData = new DoubleRect();
        try
        {
            InputStream stream = con.getInputStream();
            try
            {
                String minMaxData = constructStringFromInputStream(stream);
                
                if (LOG.isDebugEnabled())
                {
                    LOG.debug("Returned bound string from metadata url: " + minMaxData);
                }
                
                String delims = "=";
                // The reply is split on commas, and each token is read as name=value. For "
                // yul=49.1", the text after '=' is "49.1", which parseDouble accepts despite the
                // leading space, and it is stored as ymax. A token without '=' gives indexOf -1
                // plus 1, which is 0, so the whole token is parsed. Text that is not a number
                // throws NumberFormatException out of this method.
                StringTokenizer st = new StringTokenizer(minMaxData, ",");
                while (st.hasMoreTokens())
                {
                    // The pattern would be something like this, 
                    // "xul=-65.30000000000000, yul=49.10000000000000, xlr=-11.10000000000000, ylr=8.31000000000000"
                    String s = st.nextToken();
                    String numericPortion = s.substring(s.indexOf(delims)+1);
                    double value = Double.parseDouble(numericPortion);
                    
                    // The upper-left x becomes xmin, the upper-left y becomes ymax and the
                    // lower-right x becomes xmax; any other token is stored as ymin.
                    if (s.indexOf("xul") != -1)
                        metaData.xmin = value;
                    else if (s.indexOf("yul") != -1)
                        metaData.ymax = value;
                    else if (s.indexOf("xlr") != -1)
                    {
                        metaData.xmax = value;
                    }
                    else
                    {
                        // ylr, so obviously must be the minimum value.
                        metaData.ymin = value;
                    }
                }
            }
            finally
            {
                stream.close();
            }
        }
        finally
        {
            con.disconnect();
        }
        
        return metaData;
    }
    
    private String constructStringFromInputStream(InputStream is) throws IOException
    {
        // Reads a single chunk of at most 1024 bytes; returns null if the stream is empty.
        String buffer = null;
        byte[] bufferArray = new byte[1024];
        // The bytes read are decoded with the platform default charset.
        int nchar = is.read(bufferArray);
         
        if (nchar != -1)
        	buffer = new String(bufferArray, 0, nchar);
        
        return buffer;
    }

    /**
     * <p>Creates an encrypted url from the base url, the command and the rest of the query string.</p>
     * 
     * @param baseUrl URL
     * @param command String
     * @param restOfUrl String
     * @return String
     */
    private String createEncryptedUrl(URL baseUrl, String command, String restOfUrl)
    {
        // Start a query string, or extend the one the baseUrl already has.
        String finalUrl = baseUrl.toString();
        StringBuffer buffer = new StringBuffer(finalUrl);
        // For a base URL without '?', the result is "base?cmd=image&..."; for one that already has
        // a query, it is "base?x=1&cmd=image&...". The complete URL is then encrypted, and that
        // encrypted string is what gexImage and gexExtent open.
        if (finalUrl.indexOf('?') == -1)
        {
            buffer.append('?');
        }
        else
        {
            buffer.append('&');
        }
        buffer.append("cmd=");
        buffer.append(command);
        buffer.append("&");
        buffer.append(restOfUrl);
        
        return GexEncryptorEx.encrypt(buffer.toString());
    }
    
    /**
     * Creates the bulk of the url, to which the "command", "id", "uid", etc, parameters are attached
     * before the query string is encrypted.
     * @param timc ImageBuilderTableInfo
     * @param imageWidth int
     * @param imageHeight int
     * @param metaData DoubleRect
     * @return String
     */
    private String createPartialUrl(ImageBuilderTableInfo timc, int imageWidth, int imageHeight, DoubleRect metaData)
    {
        CoordSys coordSys = null;
        try
        {
            coordSys = timc.getCoordSys();
        }
        catch (Exception ce)
        {
            ce.printStackTrace();
        }
        
        // Only the EPSG codespace is accepted. The code becomes the projid parameter, so
        // "EPSG:4326" from the wizard page produces projid=4326.
        if (!"EPSG".equalsIgnoreCase(coordSys.getCodeSpace()))
        {
            throw new IllegalArgumentException("Only coordinate systems from the EPSG codespace may be used " +
                                               "with ImageBuilder servers.");
        }
        
        // form the query string
        StringBuffer queryString = new StringBuffer();
        // Parameters go in this order: id, uid (only when the user id is non-null), appid, ls, iw,
        // ih, the corners and projid. The upper-left corner is (xmin, ymax) and the lower-right is
        // (xmax, ymin), which is the same mapping gexExtent uses to read the reply. Values are
        // appended as they are, with no URL encoding.
        queryString.append("id=").append(timc.getClientId());
        if (timc.getUserId() != null) {
        	queryString.append("&uid=").append(timc.getUserId());
        }
        queryString.append("&appid=").append(timc.getAppId());
        queryString.append("&ls=").append(timc.getLayerStack());
        queryString.append("&iw=").append(imageWidth);
        queryString.append("&ih=").append(imageHeight);
        queryString.append("&xul=").append(metaData.xmin);
        queryString.append("&yul=").append(metaData.ymax);
        queryString.append("&xlr=").append(metaData.xmax);
        queryString.append("&ylr=").append(metaData.ymin);
        queryString.append("&projid=").append(coordSys.getCode());
        
        return queryString.toString();
    }

    /**
     * <p>Not supported.</p>
     */
    public FeatureSet queryAll(TableDescHelper tdh, String[] columnNames, CoordSys cs, QueryParams queryParams) throws Exception
    {
    	// Every query other than queryInRect returns a feature set with table info built with
    	// rasterReference false and no feature.
    	return new RasterFeatureSet(this.getTableInfo((ImageBuilderTableDescHelper)tdh, false), null, null);
    }
    
    /**
     * <p>Not supported.</p>
     */
    public FeatureSet queryInRadius(TableDescHelper tdh, String[] columnNames, CoordSys coordSys,
                                    DoublePoint center, double radius, Unit unit,
                                    QueryParams queryParams) throws Exception
    {
    	return new RasterFeatureSet(this.getTableInfo((ImageBuilderTableDescHelper)tdh, false), null, null);
    }
    
    /**
     * <p>Not supported.</p>
     */
    public FeatureSet queryInRegion(TableDescHelper tdh, String[] columnNames, CoordSys coordSys,
                                    Geometry region, QueryParams queryParams) throws Exception
    {
    	return new RasterFeatureSet(this.getTableInfo((ImageBuilderTableDescHelper)tdh, false), null, null);
    }
    
    /**
     * <p>Not supported.</p>
     */
    public FeatureSet queryAtPoint(TableDescHelper tdh, String[] columnNames, CoordSys coordSys,
                                   DoublePoint point, CoordSys pointCoordSys,
                                   QueryParams queryParams) throws Exception
    {
    	return new RasterFeatureSet(this.getTableInfo((ImageBuilderTableDescHelper)tdh, false), null, null);
    }
    
    /**
     * <p>Not supported.</p>
     */
    public FeatureSet queryByPrimaryKey(TableDescHelper tdh, String[] columnNames, CoordSys coordSys,
                                        PrimaryKey[] primaryKeys, QueryParams queryParams) throws Exception
    {
    	return new RasterFeatureSet(this.getTableInfo((ImageBuilderTableDescHelper)tdh, false), null, null);
    }
    
    /**
     * <p>Not supported.</p>
     */
    public FeatureSet queryByAttribute(TableDescHelper tdh, String[] columnNames, CoordSys coordSys,
                                       Attribute c, String value, QueryParams queryParams)
                                       throws Exception
    {
    	return new RasterFeatureSet(this.getTableInfo((ImageBuilderTableDescHelper)tdh, false), null, null);
    }
    
    /**
     * <p>Not supported.</p>
     */
    public FeatureSet queryByAttributes(TableDescHelper tdh, CoordSys coordSys,
                                        List columnNames, List searchValues, List operators,
                                        List logicalOperators, QueryParams queryParams)
                                        throws Exception
    {
    	return new RasterFeatureSet(this.getTableInfo((ImageBuilderTableDescHelper)tdh, false), null, null);
    }
    
    /**
     * <p>Not supported.</p>
     */
    public ColumnStatistics queryForColumnStatistics(TableDescHelper tdh, String columnName, QueryParams queryParams) throws Exception
    {
        // No statistics are computed for this provider.
        return null;
    }
    
    /* (non-Javadoc)
     * @see com.zalberio.dp.DataProvider#getTableInfo(com.zalberio.dp.TableDescHelper)
     */
    public TableInfo getTableInfo(TableDescHelper tdh) throws Exception
    {
        // The public entry point builds the info with rasterReference true, as queryInRect does.
        return getTableInfo((ImageBuilderTableDescHelper)tdh, true);
    }
    
    /**
     * <p>Returns a copy of the table info.</p>
     * @param tdh ImageBuilderTableDescHelper
     * @return ImageBuilderTableInfo
     */
    private ImageBuilderTableInfo getTableInfo(ImageBuilderTableDescHelper tdh, boolean rasterReference)
    {
        // A new info is built on every call from the descriptor and this provider's two URLs.
        return new ImageBuilderTableInfo(tdh.getTableName(), 
                                         tdh.getCoordSys(), 
                                         rasterReference,
                                         new DoubleRect(DEFAULT_BOUNDS), 
                                         m_imageUrl, 
                                         m_metadataUrl, 
                                         tdh.getClientId(), 
                                         tdh.getAppId(), 
                                         tdh.getUserId(),
                                         tdh.getLayerStack()
                                         );
    }

    /**
     * Nothing is held between calls, because each request opens and closes its own connection.
     */
    public void dispose() throws Exception
    {        
    }
}
