/*
 * Renders a polygon shapefile layer into 250 by 250 images and reads pixel colors to check how
 * themes, label themes and legends change the drawing. shapeLayer copies the shapefile into a
 * fresh folder and adds it to a map in long/lat. render fixes the device and map bounds so one map
 * unit is ten pixels, and rgb turns a map point into that pixel. Tests add a ranged or
 * individual-value theme, reorder themes, limit a theme to a zoom range, label by a column or an
 * expression, or paint a ranged theme's default legend into an image and look for its fill colors.
 */
package com.zalberio.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.shape.ShapeDataProviderHelper;
import com.zalberio.dp.shape.ShapeTableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.graphics.LocalRenderer;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.dp.FeatureSet;
import com.zalberio.labeltheme.IndividualValueLabelTheme;
import com.zalberio.labeltheme.LabelInfo;
import com.zalberio.labeltheme.LabelTheme;
import com.zalberio.labeltheme.LabelThemeList;
import com.zalberio.labeltheme.OverrideLabelTheme;
import com.zalberio.labeltheme.SimpleLabelTheme;
import com.zalberio.legend.Legend;
import com.zalberio.mapj.LabelProperties;
import com.zalberio.mapj.Layer;
import com.zalberio.mapj.MapJ;
import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.LabelInfoPool;
import com.zalberio.xmlprot.composer.ExpressionTokens;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * poly.shp holds the squares "alpha" (0..2, VAL "1"), "beta" (10..12, VAL "2") and "gamma"
 * (20..25, VAL "3"); the map shows 0..25 on 250 pixels.
 */
public class ThemeRenderingTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A rendition with only its fill color set.
     */
    private static Rendition fill(Color c)
    {
        Rendition r = new RenditionImpl();
        r.setValue(Rendition.FILL, c);
        return r;
    }

    private Layer shapeLayer(MapJ map) throws Exception
    {
        File dir = tmp.newFolder();
        for (String n : new String[] {"poly.shp", "poly.shx", "poly.dbf"})
        {
            // The shapefile parts are read from the test resources beside ShapeTableDescHelper and
            // copied to a new folder each call.
            InputStream in = ShapeTableDescHelper.class.getResourceAsStream(n);
            Files.copy(in, new File(dir, n).toPath());
            in.close();
        }
        // The display system matches the table's, so map units are the shapefile's own
        // coordinates.
        map.setDisplayCoordSys(CoordSys.longLatWGS84);
        return map.getLayers().add(new LocalDataProviderRef(new ShapeDataProviderHelper(dir.getPath())),
                                   new ShapeTableDescHelper("poly.shp", CoordSys.longLatWGS84, null), "poly");
    }

    private static BufferedImage render(MapJ map) throws Exception
    {
        // 250 pixels for 25 map units gives 10 pixels per unit on both axes.
        map.setDeviceBounds(new DoubleRect(0, 0, 250, 250));
        map.setBounds(new DoubleRect(0, 0, 25, 25));
        BufferedImage image = new BufferedImage(250, 250, BufferedImage.TYPE_INT_RGB);
        map.render(new LocalRenderer(image));
        return image;
    }

    private static int rgb(BufferedImage image, double x, double y)
    {
        // x maps to column 10·x, and y is flipped because image rows grow downward: (22.5, 22.5)
        // gives pixel (225, 25). y must be above 0, since y = 0 gives row 250, outside the image.
        // The mask drops the alpha byte.
        return image.getRGB((int)(10 * x), (int)(250 - 10 * y)) & 0xffffff;
    }

    /**
     * Two bounds, "1" and "3", with red and blue fills; the tests expect alpha red and beta and
     * gamma blue.
     */
    private static RangedTheme rangedTheme()
    {
        Vector bounds = new Vector();
        bounds.add(new Attribute("1"));
        bounds.add(new Attribute("3"));
        Vector renditions = new Vector();
        renditions.add(fill(Color.red));
        renditions.add(fill(Color.blue));
        return new RangedTheme("VAL", bounds, renditions, "by VAL");
    }

    @Test
    public void rangedAndIndividualValueThemesChangeTheColors() throws Exception
    {
        MapJ map = new MapJ();
        Layer layer = shapeLayer(map);
        layer.getThemeList().add(rangedTheme());
        BufferedImage ranged = render(map);
        // The sample points fall inside each square: (1, 1) in alpha, (11, 11) in beta, (22.5,
        // 22.5) in gamma.
        assertEquals(0xff0000, rgb(ranged, 1, 1));
        assertEquals(0x0000ff, rgb(ranged, 11, 11));
        assertEquals(0x0000ff, rgb(ranged, 22.5, 22.5));

        // Only beta gets a fill, green.
        IndividualValueTheme byName = new IndividualValueTheme("NAME", "by NAME");
        byName.add(new Attribute("beta"), fill(Color.green));
        layer.getThemeList().add(byName);
        // the theme added last is under the first one, so beta keeps the ranged color
        assertEquals(0x0000ff, rgb(render(map), 11, 11));
        // Moving the NAME theme to the front puts it on top, so beta turns green while alpha keeps
        // the ranged red.
        layer.getThemeList().move(1, 0);
        BufferedImage both = render(map);
        assertEquals(0x00ff00, rgb(both, 11, 11));
        assertEquals(0xff0000, rgb(both, 1, 1));
    }

    @Test
    public void themesAreDrawnOnlyWithinTheirZoomRange() throws Exception
    {
        MapJ map = new MapJ();
        Layer layer = shapeLayer(map);
        RangedTheme theme = rangedTheme();
        // With zoom limits on, a range of 1 to 2 metres is far smaller than the 25 units shown, so
        // the theme is not drawn and alpha is not red.
        theme.setZoom(true);
        theme.setZoomMin(new Distance(1, LinearUnit.meter));
        theme.setZoomMax(new Distance(2, LinearUnit.meter));
        layer.getThemeList().add(theme);
        assertNotEquals(0xff0000, rgb(render(map), 1, 1));

        // Raising the upper limit to 100000 km brings the current view into the range, so the
        // theme is drawn again.
        theme.setZoomMax(new Distance(100000, LinearUnit.kilometer));
        assertEquals(0xff0000, rgb(render(map), 1, 1));
    }

    @Test
    public void labelThemesChangeWhatIsDrawn() throws Exception
    {
        MapJ map = new MapJ();
        Layer layer = shapeLayer(map);
        // A white override theme makes every polygon the same color, so only label pixels can
        // differ between the two images.
        layer.getThemeList().add(new OverrideTheme(fill(Color.white), "blank"));
        layer.getLabelProperties().setLabelColumn("NAME");
        layer.setAutoLabel(true);
        // The plain image is auto-labelled by NAME with the default label properties.
        BufferedImage plain = render(map);

        LabelProperties big = new LabelProperties();
        big.setLabelColumn("NAME");
        big.getRendition().setValue(Rendition.FONT_SIZE, new Distance(24, LinearUnit.point));
        big.getRendition().setValue(Rendition.SYMBOL_FOREGROUND, Color.red);
        // Only gamma's label gets the 24-point red rendition.
        IndividualValueLabelTheme labels = new IndividualValueLabelTheme("NAME", "gamma label");
        labels.add(new Attribute("gamma"), big);
        layer.getLabelThemeList().add(labels);
        BufferedImage labelled = render(map);

        // Counts the pixels that differ; any change at all passes.
        int changed = 0;
        for (int x = 0; x < 250; x++)
        {
            for (int y = 0; y < 250; y++)
            {
                if (plain.getRGB(x, y) != labelled.getRGB(x, y))
                {
                    changed++;
                }
            }
        }
        assertTrue("the label theme changed the labels", changed > 0);
    }

    @Test
    public void labelThemesReportTheColumnsOfTheirLabelExpression() throws Exception
    {
        Layer layer = shapeLayer(new MapJ());
        LabelProperties lp = new LabelProperties();
        // Tokens come in value and type pairs: the column NAME followed by the text "!", so
        // alpha's label reads "alpha!".
        lp.setLabelExpressionToks(new Vector(Arrays.asList("NAME", ExpressionTokens.TOKEN_TYPE_COLUMN, "!", ExpressionTokens.TOKEN_TYPE_TEXT)));
        for (LabelTheme theme : new LabelTheme[] {new OverrideLabelTheme(lp, "by expression"), new SimpleLabelTheme(lp)})
        {
            LabelThemeList labels = new LabelThemeList();
            labels.add(theme);
            // The search fetches only the columns that the label theme list reports, so the lookup
            // finds NAME only if the expression's column is among them.
            FeatureSet fs = layer.searchAll(new Vector(labels.getLabelThemeColumns()), null);
            // Looks up the label for the first feature, alpha, filling a LabelInfo taken from a
            // new pool.
            LabelInfo li = theme.lookup(fs.getNextFeature(), fs.getTableInfo(), new LabelInfoPool().get());
            fs.dispose();
            // The theme's name is the message, showing which theme failed.
            assertEquals(theme.getName(), "alpha!", li.getLabelString());
        }
    }

    /**
     * Components that are not in a shown window get no size. This sizes each child to its
     * preferred size, recursing into containers, and lays each container out before and after.
     */
    private static void layOut(Component c)
    {
        if (c instanceof Container)
        {
            ((Container)c).doLayout();
            for (Component child : ((Container)c).getComponents())
            {
                child.setSize(child.getPreferredSize());
                layOut(child);
            }
            ((Container)c).doLayout();
        }
    }

    @Test
    public void legendOfARangedThemeShowsItsRenditions() throws Exception
    {
        Hashtable props = new Hashtable();
        // The legend receives minvalue as an Attribute through the properties table.
        props.put("minvalue", new Attribute("0"));
        Legend legend = rangedTheme().createDefaultLegend(props);
        // The default legend is a Swing component, so it can be sized and painted directly.
        JComponent panel = (JComponent)legend;
        Dimension size = panel.getPreferredSize();
        panel.setSize(size);
        layOut(panel);
        BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        // printAll paints the panel and its children into the image without a screen.
        panel.printAll(g);
        g.dispose();
        File png = new File(tmp.getRoot(), "legend.png");
        // Writes the image to a PNG in the temporary folder and checks that the file is not empty.
        ImageIO.write(image, "png", png);
        assertTrue(png.length() > 0);

        boolean red = false, blue = false;
        // Looks for pure red and pure blue pixels, the two fill colors of the ranged theme.
        for (int x = 0; x < size.width; x++)
        {
            for (int y = 0; y < size.height; y++)
            {
                int p = image.getRGB(x, y) & 0xffffff;
                red |= p == 0xff0000;
                blue |= p == 0x0000ff;
            }
        }
        assertTrue(red && blue);
        assertNotEquals(0, size.height);
    }
}
