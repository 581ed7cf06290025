package com.zalberio.xmlprot.composer;

import com.zalberio.dp.DataProvider;
import com.zalberio.dp.theme.ThemeDataProvider;
import com.zalberio.mapxtreme.client.MapXtremeDataProvider;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandler;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandlerImpl;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandlerRegistry;

import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;

import org.jdom.Element;

/**
 *     @mapx.undocumented
 *
 */
public final class DataProviderFactory {
    
    private static final String REMOTE_PREFIX = "remote=";
    private static final char SCHEME_SEPARATOR = ':';
    private static final char PARAM_SEPARATOR = '&';
    private static final int REMOTE_PREFIX_LENGTH = REMOTE_PREFIX.length();
    /**
     * Resolved host addresses are compared against this loopback address and the local host.
     */
    private static final String LOCALHOST_ADDRESS = "127.0.0.1";
    private static boolean initialized = false;
    private static InetAddress localHost = null;
    private static InetAddress loopbackAddress = null;
    
    /** 
     * Must be called before <code>create()</code> is called or else the factory 
     * will not be able to determine whether the data is remote or not.  You can 
     * get the correct algorithm for your container to initialize the data provider 
     * factory.  In most cases the following code snippet can be used:
     * <pre>
     *  DataProviderFactory.init();
     * </pre>
     * @return <code>true</code> if successfully initialized.
     */
    public static final boolean init() {
        try {
            localHost = InetAddress.getLocalHost();
            initialized = true;
            loopbackAddress = InetAddress.getByName(LOCALHOST_ADDRESS);
        }
        catch (UnknownHostException unhex) {
            // local addresses unavailable
        }
        // Returns false when the local host cannot be resolved, and create() then treats every
        // remote= URL as remote.
        return initialized;
    }
    
    /**
     * Create a <code>DataProvider</code> from the given layer XML.
     * @param layerXML The given layer XML.
     * @param name The layer name passed on to annotation layers.
     * @return a <code>DataProvider</code>
     * @throws Exception
     */
    public static final DataProvider create(
            Element layerXML,
            String name
            ) throws Exception {
        
        DataProvider dataProvider = null;
        
        //get named map definition if it exists
        Element namedResourceIdElement = layerXML.getChild("NamedMapLayer");
        
        if(namedResourceIdElement!=null){
          // A NamedMapLayer is swapped for the resolved layer XML, and all steps below read that
          // instead.
          layerXML = LabelXMLHelper.resolveNamedResource(namedResourceIdElement.getChild("ResourceID"));  
        }

        boolean isRemote = false;
        //check for annotation first
        if (layerXML.getChild("AnnLayer") != null) {
            // Annotation layers skip the Connection and remote checks; a non-annotation layer must
            // have a Connection with a Url.
            dataProvider = FeatureXMLReader.createProvider(layerXML, name);
            return applyThemes(dataProvider, layerXML);
        }
        
        Element module = layerXML.getChild("Connection");
        String remoteUrl = getRemoteUrl(module);
        isRemote = remoteUrl != null;
        try {
            // Without init(), a remote URL is never compared with local addresses and always stays
            // remote.
            if (remoteUrl != null && initialized) {
                
                URL url = new URL(remoteUrl);
                String host = url.getHost();
                
                InetAddress[] addresses = InetAddress.getAllByName(host);

                for(int i = 0; i < addresses.length; i++) {
                    // If any address of the host is this machine or loopback, the remote parameter
                    // is stripped and the data is opened locally.
                    if(localHost.equals(addresses[i])|| loopbackAddress.equals(addresses[i])) {
                        isRemote = false;
                        LayerXMLHandlerImpl.stripOffRemoteUrl(module);
                        break;
                    }
                }
            }
        }
        catch (Throwable jhe) {
            // Any failure here, such as a malformed URL or an unknown host, keeps the layer
            // remote.
            isRemote = true;
        }
        
        String protocolName = getProtocolName(module);
        if(isRemote) {               
            // On the remote path the layer XML is passed to MapXtremeDataProvider without
            // applyThemes.
            LayerXMLHandler lxh = LayerXMLHandlerRegistry.getLayerXMLHandler(protocolName);
            dataProvider = 
                new MapXtremeDataProvider(
                  layerXML,
                  remoteUrl,
                  lxh
                );
        }else{
            // look for the handler using the protocol name
            dataProvider = applyThemes(createLocalDataProvider(protocolName, module), layerXML);
        }        
        return dataProvider;        
    }


  public static final LayerXMLHandler getHandler(Element moduleElement) throws Exception{
    return LayerXMLHandlerRegistry.getLayerXMLHandler(getProtocolName(moduleElement));
  }
    
    /**
     * Create a data provider from the given protocol name and module.
     * @param protocolName The protocol to use.
     * @param module The XML connection element.
     * @return a new data provider.
     */
    private static final DataProvider createLocalDataProvider(String protocolName, Element module) throws Exception{
        LayerXMLHandler lxh = LayerXMLHandlerRegistry.getLayerXMLHandler(protocolName);
        return lxh.createDataProvider(module);
    }
    /**
     * Get the protocol name from the module Url attribute.
     * @param module the XML element for which the protocol name needs to be  extracted
     * @return the protocol name.
     */
    private static final String getProtocolName(Element module) {
        String url = module.getChildText("Url");
        // The protocol is the text before the first ':', e.g. "geotiff" for "geotiff:...". A Url
        // without ':' makes substring throw.
        return url.substring(0, url.indexOf(SCHEME_SEPARATOR));
    }
    
    /**
     * Get the remote Url from the module remote parameter.
     * @param module the XML element for which the remote url needs to be extracted
     * @return the remote Url, or null if not found.
     */
    private static final String getRemoteUrl(Element module) {
        
        String url = module.getChildText("Url");
        String remoteUrl = null;
        int start = url.indexOf(REMOTE_PREFIX);
        if (start != -1) {
            // The remote value ends at the next '&' after it, or at the end of the Url.
            int end = url.indexOf(PARAM_SEPARATOR, start);
            if (end == -1) {
                remoteUrl = url.substring(start + REMOTE_PREFIX_LENGTH);
            }
            else {
                remoteUrl = url.substring(start + REMOTE_PREFIX_LENGTH, end);
            }
        }
        return remoteUrl;    
    }
    
    /**
     * Apply themes to the given data provider from the layer XML.
     * @param dataProvider The given data provider to apply themes to.
     * @param layerXML The layer XML.
     * @return a provider with any themes applied.
     */
    private static final DataProvider applyThemes(DataProvider dataProvider, Element layerXML) {
        
        DataProvider themeProvider = dataProvider;
        
        Element featureStyle = layerXML.getChild("FeatureStyle");
        if (featureStyle != null) {
            Element ftl = featureStyle.getChild("FeatureThemeList");
            // A missing or empty FeatureThemeList leaves the provider unwrapped.
            int size = ftl == null ? 0 : ftl.getChildren().size();
            if (size != 0) {
                themeProvider = new ThemeDataProvider(dataProvider, ftl);
            }
        }        
        return themeProvider;
    }
      
}
