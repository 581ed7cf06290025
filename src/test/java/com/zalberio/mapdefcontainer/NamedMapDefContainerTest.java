/*
 * Checks that a map definition can be saved through a NamedMapDefContainer and read back by new
 * MapJ objects in the same run. The container sits on a naming context whose URL points at a Jetty
 * server that NamedResourceServletTest serves from a temporary folder. A map built by
 * MapServers.tabMap is saved under "mixedmap", then loaded twice, and the server is stopped in
 * finally.
 */
package com.zalberio.mapdefcontainer;

import static org.junit.Assert.assertEquals;

import com.zalberio.jndi.namedres.NamedResourceContextFactory;
import com.zalberio.jndi.namedres.NamedResourceServletTest;
import com.zalberio.mapj.MapJ;
import com.zalberio.mapxtreme.MapServers;

import org.eclipse.jetty.server.Server;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Map definitions saved and loaded through a NamedMapDefContainer on the NamedResourceServlet.
 */
public class NamedMapDefContainerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void savedMapLoadsInTheSameRun() throws Exception {
        Server server = NamedResourceServletTest.serve(tmp.newFolder("resources"));
        try {
            MapDefContainer container = new NamedMapDefContainer(
                    NamedResourceContextFactory.createInitialContext(NamedResourceServletTest.url(server)));
            MapServers.tabMap(tmp.newFolder()).saveMapDefinition(container, "mixedmap");
            // Loading twice, each time into a new MapJ, shows that a first read leaves the stored
            // definition usable.
            for (int i = 0; i < 2; i++) {
                MapJ map = new MapJ();
                map.loadMapDefinition(container, "mixedmap");
                assertEquals(1, map.getLayers().size());
                assertEquals("mixed", map.getLayers().elementAt(0).getName());
            }
        } finally {
            server.stop();
        }
    }
}
