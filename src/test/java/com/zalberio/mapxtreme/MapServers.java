package com.zalberio.mapxtreme;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.tab.TABDataProviderHelper;
import com.zalberio.dp.tab.TABTableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoubleRect;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Test fixture: the map servlets in an embedded Jetty on 127.0.0.1, wired as in web.xml
 * (MapXtremeServlet at /mapxtreme dispatching to the servlets named mxtj_image, mxtj_vector and
 * mxtj_metadata), and a MapJ with the TAB layer mixed.tab (a filled square at 10..12).
 */
public class MapServers {

    public final Server server;
    public final String url;

    public MapServers() throws Exception {
        this(null, null);
    }

    /** Also serves the given servlet at the given path, when not null. */
    public MapServers(String path, javax.servlet.http.HttpServlet servlet) throws Exception {
        // Port 0 lets the system pick a free port. The actual port is read from the connector
        // after start.
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler handler = new ServletContextHandler();
        handler.setContextPath("/");
        ServletHolder main = new ServletHolder("mapxtreme", MapXtremeServlet.class);
        // ServerCapability reports this encoding back; serverCapabilitiesAnswerInXml expects
        // ISO-8859-1.
        main.setInitParameter("preferred-encoding", "ISO-8859-1");
        // Init order 1 starts the dispatcher before the three handlers at order 2.
        main.setInitOrder(1);
        handler.addServlet(main, "/mapxtreme");
        ServletHolder image = new ServletHolder("mxtj_image", ImageHandlerServlet.class);
        image.setInitOrder(2);
        // Added with no path mapping, so the handler is reachable only by its name, as
        // MapXtremeServlet dispatches.
        handler.getServletHandler().addServlet(image);
        ServletHolder vector = new ServletHolder("mxtj_vector", VectorHandlerServlet.class);
        vector.setInitOrder(2);
        handler.getServletHandler().addServlet(vector);
        ServletHolder metadata = new ServletHolder("mxtj_metadata", MetadataHandlerServlet.class);
        metadata.setInitOrder(2);
        handler.getServletHandler().addServlet(metadata);
        if (servlet != null) {
            // The extra servlet is mapped only when one is given. With the no-argument
            // constructor, only the map servlets run.
            handler.addServlet(new ServletHolder(servlet), path);
        }
        server.setHandler(handler);
        server.start();
        // The url points at the dispatcher's /mapxtreme mapping on the port actually bound.
        url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/mapxtreme";
    }

    public void stop() throws Exception {
        server.stop();
    }

    /** A 300x300 pixel MapJ of 0..30 degrees holding the TAB layer mixed.tab, copied into dir. */
    public static MapJ tabMap(File dir) throws Exception {
        // dir must not already hold these files, because Files.copy throws on an existing target.
        for (String n : new String[] {"mixed.tab", "mixed.map", "mixed.dat", "mixed.id"}) {
            try (InputStream in = TABTableDescHelper.class.getResourceAsStream(n)) {
                Files.copy(in, new File(dir, n).toPath());
            }
        }
        MapJ map = new MapJ();
        map.setDisplayCoordSys(CoordSys.longLatWGS84);
        map.getLayers().add(new LocalDataProviderRef(new TABDataProviderHelper(dir.getPath())),
                new TABTableDescHelper("mixed.tab"), "mixed");
        // 300 pixels over 30 degrees gives 10 pixels per degree, so the square at 10..12 covers
        // pixels 100..120 across.
        map.setDeviceBounds(new DoubleRect(0, 0, 300, 300));
        map.setBounds(new DoubleRect(0, 0, 30, 30));
        return map;
    }
}
