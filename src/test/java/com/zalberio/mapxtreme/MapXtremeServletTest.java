package com.zalberio.mapxtreme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zalberio.jndi.namedres.NamedResource;
import com.zalberio.jndi.namedres.NamedResourceContextFactory;
import com.zalberio.mapj.MapJ;
import com.zalberio.mapxtreme.client.ServerCapability;
import com.zalberio.util.servlet.XmlProtocolConnection;
import com.zalberio.xmlprot.XMLUtils;
import com.zalberio.xmlprot.composer.ImageRequestComposer;
import com.zalberio.xmlprot.composer.MapCommonElements;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * XML protocol requests sent over HTTP to the MapXtremeServlet in an embedded Jetty.
 */
public class MapXtremeServletTest {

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

    /** Posts the envelope as the given request type; returns the connection, response pending. */
    private XmlProtocolConnection post(String type, Element envelope) throws Exception {
        XmlProtocolConnection c = new XmlProtocolConnection(servers.url, type, "MI_XML_Protocol_" + type + "_4_0");
        OutputStream out = c.getOutputStream();
        new XMLOutputter().output(new Document(envelope), out);
        out.close();
        return c;
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            b.write(buf, 0, n);
        }
        return b.toByteArray();
    }

    @Test
    public void serverCapabilitiesAnswerInXml() throws Exception {
        assertEquals("ISO-8859-1", ServerCapability.getXMLEncoding(servers.url));
    }

    @Test
    public void tableInfoRequestAnswersInXml() throws Exception {
        MapJ map = MapServers.tabMap(tmp.newFolder());
        ByteArrayOutputStream def = new ByteArrayOutputStream();
        map.saveMapDefinition(def);
        Element layer = (Element) XMLUtils.createSAXBuilder(false).build(new ByteArrayInputStream(def.toByteArray()))
                .getRootElement().getChild("MapDefinitionLayerList").getChild("MapDefinitionLayer").clone();
        Element request = new Element("TableInfoRequest").addContent(layer);
        XmlProtocolConnection c = post("TableInfoRequest", new Element("RequestEnvelope").addContent(request));
        assertTrue(c.getContentType(), c.getContentType().startsWith("text/xml"));
        Element response = XMLUtils.createSAXBuilder(false).build(c.getInputStream()).getRootElement();
        c.close();
        Element info = response.getChild("TableInfoResponse");
        assertNotNull(new XMLOutputter().outputString(response), info);
        // mixed.tab has the columns NAME and VAL
        Element table = info.getChild("TableInfo");
        assertEquals("mixed", table.getChildText("TableName"));
        java.util.List columns = table.getChild("AttNameTypedTuple").getChildren("AttNameTyped");
        assertEquals("NAME", ((Element) columns.get(0)).getText());
        assertEquals("VAL", ((Element) columns.get(1)).getText());
    }

    /** Requests the TAB map as an image of the given type and returns the response body. */
    private byte[] image(String type) throws Exception {
        MapJ map = MapServers.tabMap(tmp.newFolder());
        Element envelope = ImageRequestComposer.create(map, 16777216, Color.white, type).build();
        XmlProtocolConnection c = post("MapImageRequest", envelope);
        byte[] body = read(c.getInputStream());
        assertEquals(type, c.getContentType());
        c.close();
        return body;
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

    @Test
    public void mapImageRequestAnswersWithTheMap() throws Exception {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(image("image/png")));
        assertEquals(300, image.getWidth());
        // the square at 10..12 lies at pixels 100..120, 180..200; the corner stays white
        assertTrue(drawn(image, 103, 183, 117, 197) > 100);
        assertEquals(0, drawn(image, 250, 20, 280, 50));
    }

    @Test
    public void namedMapImageRequestAnswersWithTheMap() throws Exception {
        MapJ map = MapServers.tabMap(tmp.newFolder());
        ByteArrayOutputStream def = new ByteArrayOutputStream();
        map.saveMapDefinition(def);
        Element definition = XMLUtils.createSAXBuilder(false).build(new ByteArrayInputStream(def.toByteArray())).getRootElement();
        String repository = tmp.newFolder("resources").toURI().toString();
        NamedResourceContextFactory.createInitialContext(repository).bind("world", new NamedResource(definition, null, null));

        Element envelope = ImageRequestComposer.create(map, 16777216, Color.white, "image/png").build();
        Element request = envelope.getChild("MapImageRequest");
        request.removeChild("MapImageRequestLayerList");
        request.addContent(MapCommonElements.createNamedMap(repository, "world"));
        XmlProtocolConnection c = post("MapImageRequest", envelope);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(read(c.getInputStream())));
        c.close();
        assertTrue(drawn(image, 103, 183, 117, 197) > 100);
        assertEquals(0, drawn(image, 250, 20, 280, 50));
    }

    @Test
    public void imageHandlerServesEachEncoding() throws Exception {
        for (String type : new String[] {"image/gif", "image/jpeg", "image/png", "image/wbmp"}) {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(image(type)));
            assertNotNull(type, image);
            assertEquals(type, 300, image.getWidth());
            assertEquals(type, 300, image.getHeight());
        }
    }
}
