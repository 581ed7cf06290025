package com.zalberio.mapxtreme.client;

import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.xmlprot.composer.DataProviderFactory;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandlerRegistry;

import java.net.InetAddress;
import java.net.URL;

import org.jdom.Element;

/**
 * Reference to a MapXtreme servlet; data providers it locates share one cached layer request.
 */
public class MapXtremeDataProviderRef
	implements DataProviderRef
{
	private String urlString;
	private DataProviderHelper dataProviderHelper;
	private boolean initialized;
	private URL url;

	private static InetAddress localAddress;

	private Element layerRequest = null;

	/**
	 * Creates a new MapXtreme DataProviderRef.
	 * @param dataProviderHelper DataProviderHelper to use for this reference. Can be null if calling
	 * {@link #setDataProviderHelper(DataProviderHelper)}
	 * @param urlString MapXtreme base servlet URL.
	 * @throws Exception If urlString is null or not a valid URL.
	 */
	public MapXtremeDataProviderRef(DataProviderHelper dataProviderHelper, String urlString)
		throws Exception
	{
		if (urlString == null)
		{
			throw new IllegalArgumentException("Must specify URL");
		}
		this.urlString = urlString;
		// Parsing here makes a malformed URL fail at construction time instead of on first use.
		this.url = new URL(this.urlString);

		if (dataProviderHelper != null)
		{
			setDataProviderHelper(dataProviderHelper);
		}
	}

	/**
	 * Gets the MapXtreme base servlet URL.
	 * @return the MapXtreme base servlet URL.
	 */
	public String getURLString()
	{
		return this.urlString;
	}

	private boolean isLocalHost()
	{
		boolean retval = false;
		try
		{
			if (localAddress == null)
			{
				localAddress = InetAddress.getLocalHost();
			}
			// Resolves the URL host and compares it with the cached local address; any lookup
			// failure, including an unknown host, yields false rather than an exception.
			retval = (InetAddress.getByName(url.getHost()).equals(localAddress));
		}
		catch (Exception ex)
		{

		}
		return retval;
	}

	private boolean matchesUrl(String urlString)
	{
		try
		{
			if (urlString == null)
			{
				return false;
			}
			// Parsing both sides as URLs means equality follows java.net.URL rules rather than
			// plain string comparison; a malformed string yields false.
			URL url = new URL(urlString);
			return (this.url.equals(url));
		}
		catch (Exception ex)
		{

		}
		return false;
	}

	/**
	 * Gets the dataProviderHelper.
	 * @return DataProviderHelper that this reference locates data providers from.
	 */
	public DataProviderHelper getDataProviderHelper()
	{
		return dataProviderHelper;
	}

	/**
	 * Sets the dataProviderHelper that this reference will locate data providers from.
	 * @param dataProviderHelper DataProviderHelper to use for this reference.
	 */
	public void setDataProviderHelper(DataProviderHelper dataProviderHelper)
		throws Exception
	{
		this.dataProviderHelper = dataProviderHelper;
		layerRequest = null;
	}

	/**
	 * Locates a data provider instance from this reference.
	 * @param name name property of the data provider requested
	 * @return DataProvider instance created.
	 * @throws Exception If the connection with the data provider could not be created.
	 */
	public DataProvider locateDataProvider(String name)
		throws Exception
	{
		// The connection element is built once and cached; setting a helper clears it so it is
		// rebuilt.
		if (layerRequest == null)
		{
			// Create Connection Element;
			Element connection = LayerXMLHandlerRegistry.getLayerXMLHandler(dataProviderHelper).createConnectionElement(this, dataProviderHelper);
			layerRequest = new Element("MapVectorRequestLayer");
			layerRequest.addContent(connection);
		}
		return DataProviderFactory.create(layerRequest, name);
	}
}
