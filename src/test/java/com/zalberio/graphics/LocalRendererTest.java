package com.zalberio.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.annotation.AnnotationDataProviderHelper;
import com.zalberio.dp.annotation.AnnotationTableDescHelper;
import com.zalberio.dp.shape.ShapeDataProviderHelper;
import com.zalberio.dp.shape.ShapeTableDescHelper;
import com.zalberio.dp.tab.TABDataProviderHelper;
import com.zalberio.dp.tab.TABTableDescHelper;
import com.zalberio.dp.util.FeatureImpl;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.dp.util.PointListImpl;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.graphics.image.GifEncoder;
import com.zalberio.graphics.image.JpegImageEncoder;
import com.zalberio.graphics.image.PngImageEncoder;
import com.zalberio.mapj.Layer;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoubleRect;
import com.zalberio.xmlprot.composer.ImageRequestComposer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.jdom.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A map with one annotation layer holding a red square and a blue line, each with its own
 * rendition, is rendered through LocalRenderer into an image, which is then written as PNG, GIF
 * and JPEG through the encoders and read back.
 */
public class LocalRendererTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static RenditionImpl rendition(Color fill, Color stroke, float width)
  {
    RenditionImpl r = new RenditionImpl();
    r.setValue(Rendition.FILL, fill);
    r.setValue(Rendition.STROKE, stroke);
    r.setValue(Rendition.STROKE_WIDTH, width);
    return r;
  }

  private static BufferedImage read(ByteArrayOutputStream out) throws Exception
  {
    return ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
  }

  /** The map saved as a map definition and loaded into a new MapJ. */
  public static MapJ reload(MapJ map) throws Exception
  {
    ByteArrayOutputStream definition = new ByteArrayOutputStream();
    map.saveMapDefinition(definition);
    MapJ loaded = new MapJ();
    loaded.loadMapDefinition(new ByteArrayInputStream(definition.toByteArray()));
    return loaded;
  }

  /** The map drawn over bounds through LocalRenderer on width x height white pixels. */
  public static BufferedImage draw(MapJ map, DoubleRect bounds, int width, int height) throws Exception
  {
    map.setDeviceBounds(new DoubleRect(0, 0, width, height));
    map.setBounds(bounds);
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(Color.white);
    g.fillRect(0, 0, width, height);
    g.dispose();
    map.render(new LocalRenderer(image));
    return image;
  }

  /** The map with one layer, saved as a map definition, loaded into a new MapJ and drawn on 100 x 100 pixels. */
  private static BufferedImage drawLoaded(LocalDataProviderRef ref, com.zalberio.dp.TableDescHelper table, DoubleRect bounds)
    throws Exception
  {
    MapJ map = new MapJ();
    map.setDisplayCoordSys(CoordSys.longLatWGS84);
    map.getLayers().add(ref, table, "layer");
    return draw(reload(map), bounds, 100, 100);
  }

  /** dated.shp (made with ogr2ogr) holds the points (1,2) and (3,4), with no style of their own. */
  @Test
  public void pointsWithoutStyleGetTheDefaultSymbol() throws Exception
  {
    File dir = tmp.newFolder();
    for (String n : new String[] {"dated.shp", "dated.shx", "dated.dbf"})
    {
      InputStream in = ShapeTableDescHelper.class.getResourceAsStream(n);
      Files.copy(in, new File(dir, n).toPath());
      in.close();
    }
    BufferedImage image = drawLoaded(new LocalDataProviderRef(new ShapeDataProviderHelper(dir.getPath())),
      new ShapeTableDescHelper("dated.shp", CoordSys.longLatWGS84, null), new DoubleRect(0, 0, 5, 5));
    // map (x, y) lies at pixel (20x, 100 - 20y)
    assertEquals(Color.black.getRGB(), image.getRGB(20, 60));
    assertEquals(Color.black.getRGB(), image.getRGB(60, 20));
    assertEquals(Color.white.getRGB(), image.getRGB(40, 40));
  }

  private static int drawn(BufferedImage image, int x0, int y0, int x1, int y1)
  {
    int n = 0;
    for (int x = x0; x < x1; x++)
      for (int y = y0; y < y1; y++)
        if (image.getRGB(x, y) != Color.white.getRGB())
          n++;
    return n;
  }

  /** The text object of mixed.tab (made with ogr2ogr): "Hello", its bounds (20,20) to (23,21). */
  @Test
  public void textObjectIsDrawnInItsBounds() throws Exception
  {
    File dir = tmp.newFolder();
    for (String n : new String[] {"mixed.tab", "mixed.map", "mixed.dat", "mixed.id"})
    {
      InputStream in = TABTableDescHelper.class.getResourceAsStream(n);
      Files.copy(in, new File(dir, n).toPath());
      in.close();
    }
    BufferedImage image = drawLoaded(new LocalDataProviderRef(new TABDataProviderHelper(dir.getPath())),
      new TABTableDescHelper("mixed.tab"), new DoubleRect(18, 18, 24, 24));
    // map (x, y) lies at pixel (50x / 3 - 300, 400 - 50y / 3): the bounds cover 33..83 x 50..67
    assertTrue(drawn(image, 33, 50, 84, 68) > 50);
    assertEquals(0, drawn(image, 0, 0, 100, 45));
  }

  @Test
  public void rendersFeaturesAndWritesImages() throws Exception
  {
    CoordSys cs = CoordSys.longLatWGS84;
    TableInfoImpl info = new TableInfoImpl("shapes", cs, new String[] {"NAME"}, new int[] {7}, 1, new int[] {0}, false);
    MapJ map = new MapJ();
    map.setDeviceBounds(new DoubleRect(0, 0, 200, 200));
    map.setBounds(new DoubleRect(-10, -10, 20, 20));
    Layer layer = map.getLayers().add(new LocalDataProviderRef(new AnnotationDataProviderHelper(info)),
      new AnnotationTableDescHelper("shapes"), "shapes");

    // a red square with a black outline from (0,0) to (10,10), and a blue line along y = 15
    VectorGeometryImpl square = new VectorGeometryImpl(3, cs,
      new PointListImpl[] {new PointListImpl(new double[] {0, 0, 10, 0, 10, 10, 0, 10, 0, 0})}, null);
    layer.addFeature(new FeatureImpl(new PrimaryKey(new Attribute("square")), square,
      new Attribute[] {new Attribute("square")}, rendition(Color.red, Color.black, 1), null, null));
    VectorGeometryImpl line = new VectorGeometryImpl(2, cs,
      new PointListImpl[] {new PointListImpl(new double[] {-5, 15, 15, 15})}, null);
    layer.addFeature(new FeatureImpl(new PrimaryKey(new Attribute("line")), line,
      new Attribute[] {new Attribute("line")}, rendition(null, Color.blue, 3), null, null));

    // the request MapJ.render hands to the renderer; LayerDefinition finds an annotation
    // layer's table by the layer's Name, which the composer does not write yet
    Element request = ImageRequestComposer.create(map, 16777216, Color.white, "").build();
    Element layerElement = (Element) request.getChild("MapImageRequest")
      .getChild("MapImageRequestLayerList").getChildren("MapImageRequestLayer").get(0);
    if (layerElement.getChild("Name") == null)
      layerElement.addContent(new Element("Name").addContent("shapes"));

    BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
    new LocalRenderer(image).render(request);

    // device = (x + 10) * 200 / 30, y turned downward: the square covers 67..133 x 67..133
    assertEquals(Color.red.getRGB(), image.getRGB(100, 100));
    assertEquals(Color.black.getRGB(), image.getRGB(100, 133));
    // the line runs at device y = 33, from x = 33 to 167
    assertEquals(Color.blue.getRGB(), image.getRGB(100, 33));
    assertEquals(Color.white.getRGB(), image.getRGB(20, 20));

    ByteArrayOutputStream png = new ByteArrayOutputStream();
    new PngImageEncoder(image, false).toStream(png);
    BufferedImage p = read(png);
    assertEquals(Color.red.getRGB(), p.getRGB(100, 100));
    assertEquals(Color.blue.getRGB(), p.getRGB(100, 33));

    ByteArrayOutputStream gif = new ByteArrayOutputStream();
    new GifEncoder(image).Write(gif);
    BufferedImage g = read(gif);
    assertEquals(Color.red.getRGB(), g.getRGB(100, 100));
    assertEquals(Color.white.getRGB(), g.getRGB(20, 20));

    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    new JpegImageEncoder(image, 90).toStream(jpeg);
    Color c = new Color(read(jpeg).getRGB(100, 100));
    assertEquals(255, c.getRed(), 20);
    assertEquals(0, c.getGreen(), 20);
  }

  /** A point whose image symbol cannot be loaded leaves no symbol transform behind for the next shape. */
  @Test
  public void unloadableImageSymbolKeepsTheTransform() throws Exception
  {
    BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
    GraphicsRenderer renderer = new GraphicsRenderer(image);
    RenditionImpl symbol = new RenditionImpl();
    symbol.setValue(Rendition.SYMBOL_MODE, Rendition.SymbolMode.IMAGE);
    symbol.setValue(Rendition.SYMBOL_URL, new File(tmp.getRoot(), "missing.gif").toURI().toURL().toString());
    symbol.setValue(Rendition.SYMBOL_TRANSFORM, AffineTransform.getTranslateInstance(50, 50));
    renderer.pushRendition(symbol);
    renderer.drawPoint(10, 10);
    renderer.popRendition();
    renderer.pushRendition(rendition(Color.red, null, 0));
    renderer.fillShape(new Rectangle(0, 0, 10, 10));
    assertEquals(Color.red.getRGB(), image.getRGB(5, 5));
    assertEquals(Color.black.getRGB(), image.getRGB(55, 55));
  }

  /** A request that cannot be read fails the render, and the listener's timer thread still stops. */
  @Test
  public void timerThreadStopsWhenTheRequestCannotBeRead() throws Exception
  {
    LocalRenderer renderer = new LocalRenderer(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB));
    renderer.addRenderListener(new RenderListener()
    {
      public void begin(RenderEvent e) {}
      public void update(RenderEvent e) {}
      public void end(RenderEvent e) {}
      public int getNotificationRate() { return 100; }
    });
    try
    {
      // an envelope without a MapImageRequest
      renderer.render(new Element("RequestEnvelope"));
    }
    catch (Exception expected)
    {
    }
    Thread.sleep(500);
    String timer = "Timer thread for " + Thread.currentThread().getName();
    for (Thread t : Thread.getAllStackTraces().keySet())
      assertFalse(t.getName().equals(timer));
  }
}
