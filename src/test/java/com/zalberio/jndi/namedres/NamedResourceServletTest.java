/*
 * Exercises a JNDI naming repository stored in a directory. Each test builds an InitialContext
 * through NamedResourceContextFactory, with either the directory's file URI or the URL of a
 * NamedResourceServlet that an embedded Jetty serves over that same directory. A new temporary
 * root and server are made before each test and stopped after it. The exercise helper runs one
 * create, bind, lookup, list, rename, unbind and destroy sequence, checking both the naming
 * results and the files on disk, and is run once per URL kind. Other tests cover refused binds and
 * renames, contexts carried by listed bindings, two separate folders, and raw fetch requests
 * posted straight to the servlet.
 */
package com.zalberio.jndi.namedres;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jdom.Element;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Binds, looks up, lists, renames and removes resources and contexts of a file repository
 * through the JNDI context factory: on the file URL, then through the NamedResourceServlet
 * serving the same directory from an embedded Jetty.
 */
public class NamedResourceServletTest {

    /**
     * Makes a fresh folder for each test and deletes it afterwards, so every test starts from an
     * empty repository root.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by startServer before each test; root is the directory that both the file-URI contexts
     * and the servlet read and write.
     */
    private Server server;
    private File root;
    private String servletUrl;

    /** Starts an embedded Jetty on 127.0.0.1 serving root through the NamedResourceServlet. */
    public static Server serve(File root) throws Exception {
        // Port 0 lets the system pick a free port; url reads the real port back from the connector
        // once the server has started.
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler handler = new ServletContextHandler();
        handler.setContextPath("/");
        ServletHolder holder = new ServletHolder(new NamedResourceServlet());
        // The servlet stores resources under this directory, so tests can check its effects by
        // looking at files under root.
        holder.setInitParameter("resourcesdir", root.getAbsolutePath());
        holder.setInitParameter("preferred-encoding", "UTF-8");
        // This mapping must match the path that url appends.
        handler.addServlet(holder, "/namedresource");
        server.setHandler(handler);
        server.start();
        return server;
    }

    /** The URL of the NamedResourceServlet that serve started. */
    public static String url(Server server) {
        // The server gets a single connector from the InetSocketAddress constructor; its local
        // port is only known after start.
        return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/namedresource";
    }

    @Before
    public void startServer() throws Exception {
        root = tmp.newFolder("resources");
        server = serve(root);
        servletUrl = url(server);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    private static Context initialContext(String providerUrl) throws Exception {
        // InitialContext takes a Hashtable, so the environment is built as one.
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, NamedResourceContextFactory.class.getName());
        env.put(Context.PROVIDER_URL, providerUrl);
        return new InitialContext(env);
    }

    private void exercise(Context ctx) throws Exception {
        Element map = new Element("MapDefinition").addContent(new Element("Name").addContent("World"));

        // The subcontext must exist before "Maps/World" can be bound, and the check shows that a
        // subcontext is a directory.
        ctx.createSubcontext("Maps");
        assertTrue(new File(root, "Maps").isDirectory());
        // The bound resource becomes a plain file named after the last component of the name.
        ctx.bind("Maps/World", new NamedResource(map, null, null));
        assertTrue(new File(root, "Maps/World").isFile());

        NamedResource found = (NamedResource) ctx.lookup("Maps/World");
        assertEquals("MapDefinition", found.getElement().getName());
        assertEquals("World", found.getElement().getChildText("Name"));

        // Listed names are relative to the listed context, so the single entry is "World", not
        // "Maps/World".
        List names = new ArrayList();
        NamingEnumeration list = ctx.list("Maps");
        while (list.hasMore())
            names.add(((NameClassPair) list.next()).getName());
        assertEquals(1, names.size());
        assertEquals("World", names.get(0));

        // A rename moves the file, so the old path must be gone and the new one a file.
        ctx.rename("Maps/World", "Maps/Earth");
        assertFalse(new File(root, "Maps/World").exists());
        assertTrue(new File(root, "Maps/Earth").isFile());

        ctx.unbind("Maps/Earth");
        assertFalse(new File(root, "Maps/Earth").exists());
        try {
            ctx.lookup("Maps/Earth");
            fail("removed resource still found");
        } catch (NameNotFoundException expected) {
        } catch (javax.naming.NamingException remote) {
            // the remote repository reports the server's fault as a plain NamingException
            assertTrue(remote.getMessage(), remote.getMessage().indexOf("not found") != -1);
        }

        // Removing the now empty Maps directory leaves root as it was. The second exercise call in
        // the same test relies on this, or its listing would not hold exactly one name.
        ctx.destroySubcontext("Maps");
        assertFalse(new File(root, "Maps").exists());
    }

    @Test
    public void fileRepositoryLocallyAndThroughServlet() throws Exception {
        // Both calls share one root: first the file URI, then the servlet over the same directory.
        exercise(initialContext(root.toURI().toString()));
        exercise(initialContext(servletUrl));
    }

    /**
     * Returns the text of the looked-up resource's root element.
     */
    private static String text(Context ctx, String name) throws Exception {
        return ((NamedResource) ctx.lookup(name)).getElement().getText();
    }

    @Test
    public void refusedBindsAndRenamesLeaveLookupsAsTheRepository() throws Exception {
        Context ctx = initialContext(servletUrl);
        ctx.bind("Atlas", new NamedResource(new Element("MapDefinition").addContent("old"), null, null));
        // A second bind of a bound name must throw and leave the first content, "old", in place.
        try {
            ctx.bind("Atlas", new NamedResource(new Element("MapDefinition").addContent("new"), null, null));
            fail("bound twice");
        } catch (NamingException expected) {
        }
        assertEquals("old", text(ctx, "Atlas"));

        ctx.bind("Globe", new NamedResource(new Element("MapDefinition").addContent("globe"), null, null));
        try {
            // Renaming onto a name that is already bound must throw, and neither resource may
            // change.
            ctx.rename("Atlas", "Globe");
            fail("renamed over a bound name");
        } catch (NamingException expected) {
        }
        assertEquals("globe", text(ctx, "Globe"));
        assertEquals("old", text(ctx, "Atlas"));

        // Once Globe is unbound the rename succeeds. The moved resource reports its new name
        // "Globe" and keeps the content "old".
        ctx.unbind("Globe");
        ctx.rename("Atlas", "Globe");
        NamedResource renamed = (NamedResource) ctx.lookup("Globe");
        assertEquals("Globe", renamed.getName());
        assertEquals("old", renamed.getElement().getText());
    }

    /** A resource listed with its bindings in a subcontext can look up its neighbours. */
    @Test
    public void resourcesListedWithBindingsKeepAUsableContext() throws Exception {
        Context ctx = initialContext(root.toURI().toString());
        ctx.createSubcontext("Maps");
        ctx.bind("Maps/World", new NamedResource(new Element("MapDefinition").addContent("world"), null, null));
        // A lookup of the bare name "World" only succeeds if the listed resource's context is the
        // Maps subcontext and not the root.
        NamingEnumeration bindings = ctx.listBindings("Maps");
        NamedResource world = (NamedResource) ((javax.naming.Binding) bindings.next()).getObject();
        assertEquals("world", text(world.getContext(), "World"));
    }

    /** Contexts on two folders each bind into and look up from their own folder. */
    @Test
    public void contextsOnTwoFoldersKeepToTheirOwn() throws Exception {
        // A second folder in the same temporary root, with its own context.
        File other = tmp.newFolder("other");
        Context first = initialContext(root.toURI().toString());
        Context second = initialContext(other.toURI().toString());
        first.bind("Atlas", new NamedResource(new Element("MapDefinition").addContent("first"), null, null));
        second.bind("Atlas", new NamedResource(new Element("MapDefinition").addContent("second"), null, null));
        // Only the first context's folder is checked on disk; the two lookups must then return
        // each folder's own content.
        assertTrue(new File(root, "Atlas").isFile());
        assertEquals("first", text(first, "Atlas"));
        assertEquals("second", text(second, "Atlas"));
    }

    /** Posts the request without the allow_fetch_subcontext header and returns the reply. */
    private String post(com.zalberio.jndi.namedres.io.NamedResourceFetchRequest request) throws Exception {
        // Wraps the request's XML in a RequestEnvelope root, writes it to the connection, then
        // parses the reply and turns it back into a string so tests can search it.
        Element e = request.toXML();
        com.zalberio.util.servlet.XmlProtocolConnection c =
                new com.zalberio.util.servlet.XmlProtocolConnection(servletUrl, e.getName(), "1", false);
        new org.jdom.output.XMLOutputter().output(new org.jdom.Document(new Element("RequestEnvelope").addContent(e)),
                c.getOutputStream());
        String reply = new org.jdom.output.XMLOutputter().outputString(
                com.zalberio.xmlprot.XMLUtils.createSAXBuilder(false).build(c.getInputStream()));
        // Closed only after the reply has been read in full.
        c.close();
        return reply;
    }

    /** A fetch sent without the allow_fetch_subcontext header leaves a later listing whole. */
    @Test
    public void listingAfterAFetchWithoutTheHeaderShowsSubcontexts() throws Exception {
        Context ctx = initialContext(servletUrl);
        // Maps holds both a subcontext, Europe, and a resource, World.
        ctx.createSubcontext("Maps");
        ctx.createSubcontext("Maps/Europe");
        ctx.bind("Maps/World", new NamedResource(new Element("MapDefinition").addContent("world"), null, null));
        // The reply is ignored; this fetch only has to run before the listing.
        post(new com.zalberio.jndi.namedres.io.NamedResourceFetchRequest("Maps", "World", false));
        String listing = post(new com.zalberio.jndi.namedres.io.ResourceContextFetchRequest("", "Maps", true));
        // The listing reply must still name the subcontext Maps/Europe after the earlier fetch.
        assertTrue(listing, listing.contains("Maps/Europe"));
    }
}
