package com.zalberio.mapxtreme.client;

import static org.junit.Assert.assertEquals;

import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.tab.TABTableDescHelper;
import com.zalberio.mapxtreme.MapServers;
import com.zalberio.xmlprot.XMLUtils;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandlerRegistry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.jdom.Element;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The remote data provider asks the MapXtremeServlet, in an embedded Jetty, for the table
 * information and the column statistics of a TAB layer (metadata requests).
 */
public class MapXtremeDataProviderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MapServers servers;

    @Before
    public void start() throws Exception {
        servers = new MapServers();
    }

    @After
    public void stop() throws Exception {
        servers.stop();
    }

    @Test
    public void tableInfoAndStatisticsComeFromTheServlet() throws Exception {
        ByteArrayOutputStream def = new ByteArrayOutputStream();
        MapServers.tabMap(tmp.newFolder()).saveMapDefinition(def);
        Element layer = (Element) XMLUtils.createSAXBuilder(false).build(new ByteArrayInputStream(def.toByteArray()))
                .getRootElement().getChild("MapDefinitionLayerList").getChild("MapDefinitionLayer").clone();
        String url = layer.getChild("Connection").getChildText("Url");
        MapXtremeDataProvider dp = new MapXtremeDataProvider(layer, servers.url,
                LayerXMLHandlerRegistry.getLayerXMLHandler(url.substring(0, url.indexOf(':'))));
        TABTableDescHelper tdh = new TABTableDescHelper("mixed.tab");

        TableInfo info = dp.getTableInfo(tdh);
        assertEquals("NAME", info.getColumnName(0));
        assertEquals("VAL", info.getColumnName(1));

        ColumnStatistics stats = dp.queryForColumnStatistics(tdh, "VAL", QueryParams.m_defaultQP);
        // VAL holds 10, 20, 30, 40 and 50
        assertEquals(5, stats.getCount());
        assertEquals("10", stats.getMin().toString());
        assertEquals("50", stats.getMax().toString());
        assertEquals(30.0, stats.getMean(), 1e-9);
    }
}
