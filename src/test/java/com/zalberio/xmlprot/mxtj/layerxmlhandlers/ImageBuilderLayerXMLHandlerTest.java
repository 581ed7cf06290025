/*
 * Runs an ImageBuilder layer against a local HTTP server and checks both the request parameters
 * the layer sends and the pixels it draws from the answers. It then saves and reloads a map
 * definition to check that the servers and query settings survive. Each handler records the parsed
 * query in requests, so a test can check their number and order after rendering.
 */
package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordSysFactory;
import com.zalberio.dp.globexplorer.imagebuilder.ImageBuilderDataProviderHelper;
import com.zalberio.dp.globexplorer.imagebuilder.ImageBuilderTableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.graphics.LocalRenderer;
import com.zalberio.mapj.Layer;
import com.zalberio.mapj.LayersEditor;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoubleRect;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * An ImageBuilder layer as the Add Layer wizard makes it, served by a local HTTP server: the
 * metadata server answers the extent it serves (the bounds asked for), the image server an image
 * of the asked size whose left half is red and right half blue.
 */
public class ImageBuilderLayerXMLHandlerTest {

    private HttpServer server;
    /**
     * JUnit builds a new test instance for each test method, so this list starts empty for each
     * test.
     */
    private final List<Map<String, String>> requests = new ArrayList<>();
    private URL imageUrl, metadataUrl;

    /**
     * Splits a raw query on & and each pair at its first =. Values stay undecoded, a repeated name
     * keeps its last value, and a pair without = throws.
     */
    private static Map<String, String> params(String query) {
        Map<String, String> m = new HashMap<>();
        for (String p : query.split("&")) {
            m.put(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
        }
        return m;
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the real port is read back when the URLs are
        // built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/meta", ex -> {
            Map<String, String> p = params(ex.getRequestURI().getRawQuery());
            requests.add(p);
            // Echoes back the bounds it was asked for, so the extent served equals the extent
            // requested.
            byte[] body = ("xul=" + p.get("xul") + ", yul=" + p.get("yul") + ", xlr=" + p.get("xlr")
                    + ", ylr=" + p.get("ylr")).getBytes(StandardCharsets.US_ASCII);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(body); }
        });
        server.createContext("/image", ex -> {
            Map<String, String> p = params(ex.getRequestURI().getRawQuery());
            requests.add(p);
            int w = Integer.parseInt(p.get("iw")), h = Integer.parseInt(p.get("ih"));
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.red);
            // The blue part starts at w / 2 and is w - w / 2 wide, so odd widths are fully
            // covered. For 200 pixels, red covers 0..99 and blue 100..199.
            g.fillRect(0, 0, w / 2, h);
            g.setColor(Color.blue);
            g.fillRect(w / 2, 0, w - w / 2, h);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            ex.sendResponseHeaders(200, png.size());
            try (OutputStream o = ex.getResponseBody()) { png.writeTo(o); }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        imageUrl = new URL(base + "/image");
        metadataUrl = new URL(base + "/meta");
    }

    @After
    public void stopServer() {
        // Stops at once, without waiting for exchanges to finish.
        server.stop(0);
    }

    private Layer addLayer(MapJ map, String userId) throws Exception {
        // Table world, client id client7, app id app3, the given user id, layer stack 2 and
        // EPSG:4326. The first test expects these back as the id, appid, uid, ls and projid
        // parameters.
        ImageBuilderTableDescHelper tdh = new ImageBuilderTableDescHelper("world", "client7", "app3", userId, 2,
                CoordSysFactory.createCoordSys("EPSG:4326"));
        // The layer is inserted at position 0 under the name gex.
        return new LayersEditor(map.getLayers()).insert(
                new LocalDataProviderRef(new ImageBuilderDataProviderHelper(imageUrl, metadataUrl)), tdh, 0, "gex", true);
    }

    @Test
    public void imageBuilderLayerIsDrawnFromTheServersAnswers() throws Exception {
        MapJ map = new MapJ();
        map.setDisplayCoordSys(CoordSys.longLatWGS84);
        addLayer(map, "u1");
        map.setDeviceBounds(new DoubleRect(0, 0, 200, 100));
        // 20 by 10 degrees on 200 by 100 pixels is 10 pixels per degree. Pixel x 50 therefore
        // lands in the image's red half and 150 in its blue half.
        map.setBounds(new DoubleRect(0, 0, 20, 10));
        BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        map.render(new LocalRenderer(image));

        assertEquals(0xFF0000, image.getRGB(50, 50) & 0xFFFFFF);
        assertEquals(0x0000FF, image.getRGB(150, 50) & 0xFFFFFF);
        // the extent request, then the image request for the extent served
        assertEquals(2, requests.size());
        Map<String, String> extent = requests.get(0), img = requests.get(1);
        assertEquals("extent", extent.get("cmd"));
        assertEquals("image", img.get("cmd"));
        // Both requests carry the same query: the device size and the bounds with y flipped, so
        // the upper-left corner is (0, 10) and the lower-right (20, 0).
        for (Map<String, String> p : requests) {
            assertEquals("client7", p.get("id"));
            assertEquals("u1", p.get("uid"));
            assertEquals("app3", p.get("appid"));
            assertEquals("2", p.get("ls"));
            assertEquals("4326", p.get("projid"));
            assertEquals("200", p.get("iw"));
            assertEquals("100", p.get("ih"));
            assertEquals(0, Double.parseDouble(p.get("xul")), 1e-6);
            assertEquals(10, Double.parseDouble(p.get("yul")), 1e-6);
            assertEquals(20, Double.parseDouble(p.get("xlr")), 1e-6);
            assertEquals(0, Double.parseDouble(p.get("ylr")), 1e-6);
        }
    }

    @Test
    public void mapDefinitionKeepsTheServersAndTheQuery() throws Exception {
        MapJ map = new MapJ();
        map.setDisplayCoordSys(CoordSys.longLatWGS84);
        // A null user id must come back null after the round trip.
        addLayer(map, null);
        ByteArrayOutputStream def = new ByteArrayOutputStream();
        map.saveMapDefinition(def);
        MapJ loaded = new MapJ();
        loaded.loadMapDefinition(new ByteArrayInputStream(def.toByteArray()));

        Layer layer = loaded.getLayers().elementAt(0);
        ImageBuilderDataProviderHelper dph = (ImageBuilderDataProviderHelper) layer.getDataProviderRef().getDataProviderHelper();
        ImageBuilderTableDescHelper tdh = (ImageBuilderTableDescHelper) layer.getTableDescHelper();
        assertEquals(imageUrl, dph.getImageUrl());
        assertEquals(metadataUrl, dph.getMetadataUrl());
        assertEquals("world", tdh.getTableName());
        assertEquals("client7", tdh.getClientId());
        assertEquals("app3", tdh.getAppId());
        assertNull(tdh.getUserId());
        assertEquals(2, tdh.getLayerStack());
        assertEquals("EPSG:4326", tdh.getCoordSys().getSrsName());
    }
}
