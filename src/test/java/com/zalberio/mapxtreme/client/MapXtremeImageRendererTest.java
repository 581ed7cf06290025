/*
 * Renders the TAB map from MapServers through the client renderers against a server started for
 * each test. In these tests the server also serves MapPageServlet at /map, and decoded images are
 * checked with the same pixel boxes as the servlet tests. MapPageServlet renders inside the
 * container through the servlet named mapxtreme and writes to its own response. The other tests
 * post from the test itself, through either MapXtremeImageRenderer or CompositeRenderer, fed a
 * MapJ or a composed request.
 */
package com.zalberio.mapxtreme.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalberio.mapj.MapJ;
import com.zalberio.mapxtreme.MapServers;
import com.zalberio.xmlprot.composer.ImageRequestComposer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The client renderers draw a MapJ holding a TAB layer through the MapXtremeServlet in an
 * embedded Jetty.
 */
public class MapXtremeImageRendererTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MapServers servers;

    /**
     * Set in start before the server is built. MapPageServlet copies the table files into it on
     * each GET, and only one test issues a GET.
     */
    private File mapDir;

    /** Renders the TAB map into its own response, through the mapxtreme servlet. */
    private class MapPageServlet extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            try {
                // The renderer gets this servlet's context, request and response, so the map is
                // produced within the container under the name "mapxtreme".
                MapServers.tabMap(mapDir).render(new IntraServletContainerRenderer(getServletContext(), "mapxtreme", req, resp));
            } catch (Exception e) {
                // Checked exceptions from tabMap and render are wrapped to fit doGet's signature.
                throw new ServletException(e);
            }
        }
    }

    @Before
    public void start() throws Exception {
        mapDir = tmp.newFolder();
        // The intra-container test reaches this servlet by replacing /mapxtreme with /map in
        // servers.url.
        servers = new MapServers("/map", new MapPageServlet());
    }

    @After
    public void stop() throws Exception {
        servers.stop();
    }

    /** Counts the pixels that are not white in the box. */
    private static int drawn(BufferedImage image, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                if ((image.getRGB(x, y) & 0xffffff) != 0xffffff)
                    n++;
        return n;
    }

    /** The square at 10..12 of the 0..30 map lies at pixels 100..120, 180..200. */
    private static void assertMap(ByteArrayOutputStream png) throws Exception {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png.toByteArray()));
        assertEquals(300, image.getWidth());
        // More than 100 of the 225 pixels in the box inside the square must be drawn, and none in
        // the far corner.
        assertTrue(drawn(image, 103, 183, 117, 197) > 100);
        assertEquals(0, drawn(image, 250, 20, 280, 50));
    }

    @Test
    public void imageRendererRendersMapJ() throws Exception {
        MapJ map = MapServers.tabMap(tmp.newFolder());
        MapXtremeImageRenderer renderer = new MapXtremeImageRenderer(servers.url, "image/png");
        map.render(renderer);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        renderer.toStream(png);
        renderer.dispose();
        assertMap(png);
    }

    @Test
    public void imageRendererReadsMultipartImages() throws Exception {
        MapJ map = MapServers.tabMap(tmp.newFolder());
        // an image/png asked for with validateMIME becomes a multipart/x-mixed-replace request
        MapXtremeImageRenderer renderer = new MapXtremeImageRenderer(servers.url, "image/png", true, 100);
        assertTrue(renderer.getImageType().startsWith("multipart/x-mixed-replace"));
        map.render(renderer);
        // each section is one image; the last one is the whole map
        ByteArrayOutputStream png = null;
        // Each pass gets a fresh stream, so when isDone is true png holds only the last section.
        while (!renderer.isDone()) {
            png = new ByteArrayOutputStream();
            renderer.toStream(png);
        }
        renderer.dispose();
        assertMap(png);
    }

    @Test
    public void intraServletContainerRendererRendersMapJ() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(servers.url.replace("/mapxtreme", "/map")).openConnection();
        // The /map response carries the image the intra-container renderer wrote, expected as GIF.
        assertEquals("image/gif", c.getContentType());
        BufferedImage image = ImageIO.read(c.getInputStream());
        c.disconnect();
        assertEquals(300, image.getWidth());
        assertTrue(drawn(image, 103, 183, 117, 197) > 100);
        assertEquals(0, drawn(image, 250, 20, 280, 50));
    }

    @Test
    public void compositeRendererRendersMapJ() throws Exception {
        MapJ map = MapServers.tabMap(tmp.newFolder());
        CompositeRenderer renderer = new CompositeRenderer(servers.url, 0);
        // Renders a composed image request; mapJRendersThroughCompositeRenderer covers the
        // MapJ.render path.
        renderer.render(ImageRequestComposer.create(map, 16777216, Color.white, "image/png"));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        renderer.toStream(png);
        assertMap(png);
    }

    @Test
    public void imageRendererReportsTheServersFault() throws Exception {
        // an image type that the server has no writer for: it answers with an XML fault
        MapXtremeImageRenderer renderer = new MapXtremeImageRenderer(servers.url, "image/x-none");
        MapServers.tabMap(tmp.newFolder()).render(renderer);
        try {
            // The fault only surfaces when the image is fetched, as a RuntimeException carrying
            // the server's message.
            renderer.toImage();
            fail("no fault");
        } catch (RuntimeException e) {
            assertEquals("Error rendering: Message=No writer for image/x-none", e.getMessage());
        }
    }

    @Test
    public void mapJRendersThroughCompositeRenderer() throws Exception {
        CompositeRenderer renderer = new CompositeRenderer(servers.url, 0);
        MapServers.tabMap(tmp.newFolder()).render(renderer);
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        renderer.toStream(image);
        assertMap(image);
    }
}
