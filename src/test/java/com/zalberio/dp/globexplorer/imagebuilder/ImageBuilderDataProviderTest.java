/*
 * Runs a loopback HTTP server whose one context answers an extent command with a fixed 10E..14E,
 * 47N..50N extent. Any other request gets a PNG of the requested size, red in its left half and
 * blue in its right. An image builder layer on that server is added to a MapJ and rendered over a
 * wider view. The sampled pixels check that the image covers only the served extent, split at 12E.
 */
package com.zalberio.dp.globexplorer.imagebuilder;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordSysFactory;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.graphics.LocalRendererTest;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoubleRect;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * An image builder layer on a local HTTP server that serves 10E..14E, 47N..50N for every request:
 * its images are red west of 12E and blue east of it.
 */
public class ImageBuilderDataProviderTest {

    @Test
    public void imageIsDrawnOverTheExtentTheServerServed() throws Exception {
        // Port 0 lets the system pick a free port, read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/gex", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String query = exchange.getRequestURI().getQuery();
                byte[] reply;
                // Extent requests are told apart only by a cmd=extent query parameter.
                if (query.contains("cmd=extent")) {
                    reply = "xul=10.0, yul=50.0, xlr=14.0, ylr=47.0".getBytes("US-ASCII");
                } else {
                    // The regex keeps the digits after iw= or ih=; parseInt throws if the
                    // parameter is absent.
                    int w = Integer.parseInt(query.replaceAll(".*[?&]iw=(\\d+).*", "$1"));
                    int h = Integer.parseInt(query.replaceAll(".*[?&]ih=(\\d+).*", "$1"));
                    BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                    for (int y = 0; y < h; y++)
                        for (int x = 0; x < w; x++)
                            image.setRGB(x, y, 2 * x < w ? 0xFF0000 : 0x0000FF);
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    ImageIO.write(image, "png", png);
                    reply = png.toByteArray();
                }
                // The declared length equals the reply, and close ends the exchange.
                exchange.sendResponseHeaders(200, reply.length);
                exchange.getResponseBody().write(reply);
                exchange.close();
            }
        });
        server.start();
        try {
            URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/gex");
            MapJ map = new MapJ();
            map.setDisplayCoordSys(CoordSys.longLatWGS84);
            map.getLayers().add(new LocalDataProviderRef(new ImageBuilderDataProviderHelper(url, url)),
                    new ImageBuilderTableDescHelper("gex", "client", "app", null, 1, CoordSysFactory.createCoordSys("4326", "EPSG")), "gex");
            // 9E..15E, 46N..50N at 100 screen pixels per degree
            BufferedImage drawn = LocalRendererTest.draw(map, new DoubleRect(9, 46, 15, 50), 600, 400);
            // Pixel x is (lon - 9) * 100 and y is (50 - lat) * 100, so (50, 150) is 9.5E 48.5N,
            // west of the extent.
            assertEquals(0xFFFFFF, drawn.getRGB(50, 150) & 0xFFFFFF);
            // 10.5E, west of 12E: red.
            assertEquals(0xFF0000, drawn.getRGB(150, 150) & 0xFFFFFF);
            // 13.5E, east of 12E: blue.
            assertEquals(0x0000FF, drawn.getRGB(450, 150) & 0xFFFFFF);
            // 14.5E, east of the extent.
            assertEquals(0xFFFFFF, drawn.getRGB(550, 150) & 0xFFFFFF);
            // 12E 46.5N, south of 47N.
            assertEquals(0xFFFFFF, drawn.getRGB(300, 350) & 0xFFFFFF);
        } finally {
            // In finally, so the server stops even when an assertion fails.
            server.stop(0);
        }
    }
}
