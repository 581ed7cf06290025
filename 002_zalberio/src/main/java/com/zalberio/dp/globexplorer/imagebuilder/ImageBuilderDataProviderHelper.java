package com.zalberio.dp.globexplorer.imagebuilder;

import com.zalberio.dp.DataProviderHelper;
import com.zalberio.util.Verify;

import java.net.URL;

/**
 * <p>Helps the ImageBuilderDataProvider save itself.</p>
 */
public class ImageBuilderDataProviderHelper implements DataProviderHelper
{
    private URL m_imageUrl;
    
    private URL m_metadataUrl;

    /**
     * <p>Creates a new instance of this class using the given urls.</p>
     * @param imageUrl URL
     * @param metadataUrl URL
     */
    public ImageBuilderDataProviderHelper(URL imageUrl, URL metadataUrl)
    {
        // Both URLs are required because the provider contacts the metadata server first and then
        // the image server, and each request is built from its URL.
        Verify.notNull(imageUrl, "imageUrl");
        Verify.notNull(metadataUrl, "metadataUrl");
        m_imageUrl = imageUrl;
        m_metadataUrl = metadataUrl;
    }

    /**
     * <p>Returns the image url.</p>
     * @return URL
     */
    public URL getImageUrl()
    {
        return m_imageUrl;
    }
    
    /**
     * <p>Returns the metadata url.</p>
     * @return URL
     */
    public URL getMetadataUrl()
    {
        return m_metadataUrl;
    }
}
