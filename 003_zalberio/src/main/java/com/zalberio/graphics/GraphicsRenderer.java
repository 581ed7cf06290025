/*
 * Draws points, shapes, text, symbols and rasters through a private copy of a Graphics2D, styling
 * each draw from Rendition objects. A style value comes from an explicitly passed rendition if
 * there is one, otherwise from the pushed rendition stack searched from the top down, and in
 * either case falls back to the shared default rendition. Fill, stroke and symbol painting share
 * the currentOpacity field, which mirrors the alpha of the composite last set, so setComposite is
 * skipped when the opacity does not change. A rendition used as a paint is rendered into a small
 * image and tiled as a TexturePaint. setGraphics, or a constructor that calls it, must run before
 * any drawing, and dispose releases the copy.
 */
package com.zalberio.graphics;

import com.zalberio.dp.MIRaster;
import com.zalberio.graphics.image.ImageUtilities;
import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.FileUtilities;
import com.zalberio.util.MapXtremeRuntimeException;
import com.zalberio.util.RuntimeCapabilities;
import com.zalberio.util.ListMultiMap;
import com.zalberio.util.ImageCache;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.font.TransformAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * An implementation of Renderer2 that uses Java2D for rendering.
 */
public final class GraphicsRenderer implements Renderer2
{

// constants

private static final double MIN_FONT_SIZE = 1.0d;
/**
 * Font sizes are clamped into the range from MIN_FONT_SIZE to this value in both attribute
 * builders, so 200 becomes 144 and 0.5 becomes 1.
 */
private static final double MAX_FONT_SIZE = 144.0d;
/**
 * Fallback font scale, used when the font scale system property is missing or cannot be parsed.
 */
private static final double UNIT_SCALE = 1.0d;
/**
 * Uniform scale applied to every font through TextAttribute.TRANSFORM; it is built once in the
 * static block.
 */
private final static TransformAttribute fontTransform;

// static

private static final ImageCache imageCache = new ImageCache(40);
/**
 * createFont queries this with remove and falls back to Font.getFont when it yields null;
 * releaseFont adds entries to it.
 */
private static final ListMultiMap fontCache = new ListMultiMap(40);
/**
 * Shared by all text measuring and layout building here: identity transform, antialiased, with
 * fractional metrics only in high quality mode.
 */
private static final FontRenderContext fontRenderContext;
/**
 * True only when the quality system property is "true" (any case); it controls text antialiasing
 * and the fractional metrics of fontRenderContext.
 */
private static final boolean highQuality;
/**
 * Added to every Graphics2D copy in setGraphics; addRenderingHints merges these hints with any the
 * context already has.
 */
private static final Map renderingHints = new HashMap(12);
/**
 * Last fallback for every rendition lookup, so a property missing from the stack or from an
 * explicit rendition still resolves here.
 */
private static final Rendition defaultRendition = RenditionImpl.getDefaultRendition();


// instance state

private final ArrayList renditionStack = new ArrayList(10);
private final Toolkit toolkit = Toolkit.getDefaultToolkit();
/**
 * Used only through waitForImage.
 */
private final ImageWaiter imageWaiter = new ImageWaiter(toolkit);
/**
 * Private copy made in setGraphics; it is disposed there or in dispose, and it stays null until
 * one of them sets it.
 */
private Graphics2D graphics;
/**
 * Set only by the BufferedImage constructor; drawRaster then draws into this image instead of
 * through graphics.
 */
private BufferedImage image;
/**
 * Alpha of the composite last set on the graphics being drawn; setGraphics resets it to 1 together
 * with SrcOver.
 */
private double currentOpacity = 1.0f;
/**
 * Reused buffer for PathIterator.currentSegment in drawMarkers; six floats is the most a segment
 * writes.
 */
private float[] pathCoords = new float[6];
/**
 * Unit that getFontSizeInPoints converts non-point font sizes into; it defaults to points.
 */
private LinearUnit metersPerPixel = LinearUnit.point;



static
{
    boolean quality = false;
    double fontScale;
    try
    {
        // Boolean.getBoolean returns false when the property is absent. Because quality is
        // assigned before the parse below, it keeps its value even when the parse fails.
        quality = Boolean.getBoolean("com.zalberio.renderer.quality");

        // A missing property makes System.getProperty return null, so parseDouble throws and the
        // catch falls back to UNIT_SCALE; non-numeric text does the same.
        fontScale = Double.parseDouble(System.getProperty("com.zalberio.renderer.fontscale"));
    }
    catch (Exception e)
    {
        fontScale = UNIT_SCALE;
    }

    highQuality = quality;
    // The arguments are no transform, antialiasing on, and fractional metrics following
    // highQuality.
    fontRenderContext = new FontRenderContext(null, true, highQuality);

    renderingHints.put(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
    renderingHints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
    renderingHints.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
    renderingHints.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    renderingHints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);

    // Text antialiasing is the only hint that depends on the quality flag; the others always
    // favour speed.
    Object hint = highQuality ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF;
    renderingHints.put(RenderingHints.KEY_TEXT_ANTIALIASING, hint);

    // Stops a zero or negative scale from reaching the transform; a property of "0" or "-2"
    // becomes 0.001.
    fontScale = Math.max(fontScale, 0.001d);
    // Pure scale matrix, so a scale of 1.5 draws 10 point text with glyphs one and a half times
    // larger.
    fontTransform = new TransformAttribute(new AffineTransform(fontScale, 0.0d, 0.0d, fontScale, 0.0d, 0.0d));
}

// construction

/**
 * Construct a GraphicsRenderer for use with a new Graphics2D to be specified later, eg via setGraphics()
 */
public GraphicsRenderer()
{
}

/**
 * Renderer for use with a component. No Graphics2D object is specified, so if this Renderer is
 * used for Graphics, one must be provided, eg with setGraphics();
 *
 * @param component the component (not used)
 */
public GraphicsRenderer(Component component)
{
}

/**
 * Construct a GraphicsRenderer from the supplied components.
 *
 * @param component The component (not used)
 * @param graphics  The graphics put in this renderer
 */
public GraphicsRenderer(Component component, Graphics2D graphics)
{
    // The component is ignored; only the graphics argument matters.
    this(component);
    setGraphics(graphics);
}

/**
 * Construct a GraphicsRenderer from the supplied BufferedImage. The Graphics2D context
 * of the BufferedImage is put in this renderer.
 *
 * @param image          The image used for the renderer
 */
public GraphicsRenderer(BufferedImage image)
{
    // Kept so drawRaster draws into the image and dispose flushes it.
    this.image = image;
    setGraphics((Graphics2D) image.getGraphics());
}

/**
 * Create a GraphicsRenderer that uses the supplied <code>Graphics2D</code> context.
 *
 * @param graphics2D The <code>Graphics2D</code> context to be used with this renderer
 */
public GraphicsRenderer(Graphics2D graphics2D)
{
    this();
    setGraphics(graphics2D);
}

/**
 * Flushes the backing image, disposes the graphics copy and empties the rendition stack;
 * afterwards graphics is null, so drawing needs a new setGraphics first.
 */
public void dispose()
{
    if (image != null)
    {
        image.flush();
        image = null;
    }
    graphics.dispose();
    graphics = null;
    renditionStack.clear();
}

public Graphics2D getGraphics()
{
    return graphics;
}

/**
 * Replaces the drawing context. The previous copy is disposed, the caller's context is copied so
 * disposing the copy leaves the caller's context usable, and the composite is reset to SrcOver
 * while currentOpacity is set to 1, keeping the two in step.
 */
public void setGraphics(Graphics2D graphics)
{
    if (this.graphics != null)
        this.graphics.dispose();

    this.graphics = (Graphics2D) graphics.create();       // copy so we can dispose

    this.graphics.setComposite(AlphaComposite.SrcOver);
    currentOpacity = 1.0f;
    this.graphics.addRenderingHints(renderingHints);
}

/**
 * Renditions pushed here take priority over earlier ones in every lookup made with a null
 * rendition.
 */
public void pushRendition(Rendition rend)
{
    renditionStack.add(rend);
}

public void popRendition()
{
    // Removes the most recent push; on an empty stack ArrayList.remove(-1) throws
    // IndexOutOfBoundsException, so pushes and pops must pair.
    renditionStack.remove(renditionStack.size() - 1);
}

/**
 * Sets the unit used by getFontSizeInPoints to convert font sizes that are not given in points.
 *
 * @param metersPerPixel  The number of meters per pixel
 */
public void setMetersPerPixel(LinearUnit metersPerPixel)
{
    this.metersPerPixel = metersPerPixel;
}

public Object getCurrentRenditionValue(Rendition.Property prop)
{
    // A null rendition selects the stack search in getRenditionValue.
    return getRenditionValue(prop, null);
}

/**
 * Get the current Rendition size
 *
 * @return the size of the font (in points)
 */
public float getCurrentFontSizeInPoints()
{
    return getFontSizeInPoints(null);
}
// current rendition

public float getFontSizeInPoints(Rendition rend)
{
    // The size is resolved from the stack or from rend, then defaults; a size given in points
    // passes through unchanged, and any other unit is converted into metersPerPixel.
    return toFloatValue(getRenditionDistance(Rendition.FONT_SIZE, rend), metersPerPixel);
}
// rendition

private Object getRenditionValue(Rendition.Property prop, Rendition rend)
{
    // if rend==null, use currentRendition(s)
    Object value = null;
    // Precedence: an explicit rendition, or else the stack from top to bottom, and then the
    // default rendition. With a stack of A with FILL red under B without FILL, FILL resolves to
    // red from A.
    if (rend == null)
    {
        for(int i = renditionStack.size() - 1; i>=0; --i)
        {
            Rendition r = (Rendition)renditionStack.get(i);
            value = r.getValue(prop);
            if (value != null)
                break;
        }
    }
    else
    {
        // An explicit rendition bypasses the stack entirely; its missing values fall straight
        // through to the default.
        value = rend.getValue(prop);
    }

    // if rend.getValue==null, use defaultRendition
    if (value == null)
    {
        // This can still yield null when the default has no value for the property.
        value = defaultRendition.getValue(prop);
    }


    return value;
}
// rendition (distance)

private Distance getRenditionDistance(Rendition.Property prop, Rendition rend)
{
    // if rend==null, use currentRendition(s)
    Distance distanceValue = null;
    if (rend == null)
    {
        for(int i = renditionStack.size() - 1; i>=0; --i)
        {
            Rendition r = (Rendition)renditionStack.get(i);
            distanceValue = r.getDistance(prop);
            if (distanceValue != null)
                break;
        }
    }
    else
    {
        distanceValue = rend.getDistance(prop);
    }

    // if rend.getValue==null, use defaultRendition
    if (distanceValue == null)
    {
        distanceValue = defaultRendition.getDistance(prop);
    }


    return distanceValue;
}

/**
 * Static lookup that cannot see any renderer's stack, so it needs an explicit rendition and falls
 * back only to the default.
 */
private static Distance getRequiredDistance(Rendition.Property prop, Rendition rend)
{
    if (rend == null)
    {
        throw new IllegalArgumentException("The rend parameter cannot be null");
    }

    Object value = null;

    Distance d = rend.getDistance(prop);
    // if rend.getValue==null, use defaultRendition
    if (d == null)
    {
        d = defaultRendition.getDistance(prop);
    }

    return d;
}

/**
 * Static counterpart of getRenditionValue limited to rend and the default; a null rend is rejected
 * up front.
 */
private static Object getRequiredValue(Rendition.Property prop, Rendition rend)
{
    if (rend == null)
    {
        throw new IllegalArgumentException("The rend parameter can not be null");
    }

    Object value = null;

    value = rend.getValue(prop);

    // if rend.getValue==null, use defaultRendition
    if (value == null)
    {
        value = defaultRendition.getValue(prop);
    }

    return value;
}

/**
 * Static size lookup used by createFontAttributes; it converts with the unit passed in rather than
 * with a renderer's metersPerPixel.
 */
private static final float getFontSize(Rendition rend, LinearUnit unit)
{
    return toFloatValue(getRequiredDistance(Rendition.FONT_SIZE, rend), unit);
}

private static final float toFloatValue(Distance distance, LinearUnit unit)
{
    // Sizes already in points skip conversion; all others are converted into the given unit.
    if(distance.getLinearUnit().equals(LinearUnit.point))
    {
        return (float)distance.getScalarValue();
    }
    else
    {
        return (float)distance.getScalarValue(unit);
    }
}

/**
 * A Float is returned as is and any other Number is converted, so Integer 700 becomes 700.0f. A
 * value that is not a Number makes the cast at the fallback throw ClassCastException, and a null
 * value stays null.
 */
private static Float getRequiredFloat(Rendition.Property prop, Rendition rend)
{
    Float result = null;
    Object value = getRequiredValue(prop, rend);
    if (value != null)
    {
        try
        {
            result = (Float) value;
        }
        catch (ClassCastException e)
        {
            result = new Float(((Number) value).floatValue());
        }
    }
    return result;
}

/**
 * Same conversion as getRequiredFloat, but resolved through the stack when rend is null.
 */
private Float getRenditionFloat(Rendition.Property prop, Rendition rend)
{
    Float result = null;
    Object value = getRenditionValue(prop, rend);
    if (value != null)
    {
        try
        {
            result = (Float) value;
        }
        catch (ClassCastException e)
        {
            result = new Float(((Number) value).floatValue());
        }
    }
    return result;
}
// rasters

public void drawRaster(MIRaster raster)
{
    // draw into the backing image when this renderer was built from one
    if (image != null)
    {
        raster.draw(image);
    }
    else
    {
        raster.draw(graphics);
    }
}

private boolean waitForImage(Image img)
{
    return imageWaiter.waitForImage(img);
}
// drawing methods

public void drawPoint(double x, double y)
{
    // A null rendition means the symbol style comes from the current stack.
    drawSymbol(graphics, x, y, null);
}

public void drawShape(Shape shape)
{
    // Passing false as closed makes PolyShape outlines draw as open polylines.
    strokeShape(graphics, shape, null,false);
}

public void fillShape(Shape shape)
{
    fillShapeWith(graphics, shape, null);
}

public void fillAndDrawShape(Shape shape)
{
    // The fill goes first so the outline is painted over it; the stroke treats the shape as
    // closed.
    fillShapeWith(graphics, shape, null);
    strokeShape(graphics, shape, null, true);
}

/**
 * Centres the symbol on (x, y). For a font symbol with bounds y = -6, height 8 and width 10, tx =
 * x - 5 and the baseline lands at y + (6 - 4) = y + 2; an image or shape with height 8 gets ty = y
 * - 4.
 */
private void drawSymbol(Graphics2D g, double x, double y, Rendition rend)
{
    Rendition.SymbolMode mode = (Rendition.SymbolMode)getRenditionValue(Rendition.SYMBOL_MODE, rend);
    if (mode != Rendition.SymbolMode.NONE)
    {
        Rectangle2D bounds;
        try
        {
            bounds = measureSymbol(g, rend);
        }
        catch (Exception e)
        {
            // Measuring can fail, for example when a symbol image cannot be loaded; the error is
            // printed and nothing is drawn.
            e.printStackTrace();
            return;
        }
        double h = bounds.getHeight();
        double tx = x - 0.5 * bounds.getWidth();
        double ty;
        if (mode == Rendition.SymbolMode.FONT)
        {
            // font rendered at left of baseline
            ty = y + (-bounds.getY() - 0.5 * h);
        }
        else
        {
            // image and vector rendered at upper-left of bounds
            ty = y - 0.5 * h;
        }

        g.translate(tx, ty);
        paintSymbol(g, rend);
        // The translation is undone by the reverse translate rather than by restoring a saved
        // transform.
        g.translate(-tx, -ty);
    }
}

/**
 * Fills with the FILL paint at FILL_OPACITY; an opacity of 0 or less skips the fill entirely.
 */
private void fillShapeWith(Graphics2D g, Shape shape, Rendition rend)
{
    float fillOpacity = ((Number)getRenditionValue(Rendition.FILL_OPACITY, rend)).floatValue();
    if (fillOpacity > 0.0f)
    {
        if (fillOpacity != currentOpacity)
        {
            if (fillOpacity == 1.0f)
            {
                // Opacity 1 uses the shared SrcOver instance; AlphaComposite.getInstance rejects
                // alpha values outside 0 to 1 with IllegalArgumentException.
                g.setComposite(AlphaComposite.SrcOver);
            }
            else
            {
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, fillOpacity));
            }
            currentOpacity = fillOpacity;
        }

        // applyPaint returns false when FILL is null, is of an unsupported type, or a texture
        // cannot be built, and then nothing is filled, although the composite may already have
        // changed.
        if (applyPaint(g, getRenditionValue(Rendition.FILL, rend)))
        {
            g.fill(shape);
        }
    }
}

/**
 * Strokes the outline at STROKE_OPACITY, then draws markers and parallel lines. Those last two
 * steps run even when the stroke opacity is 0 or no stroke paint applies.
 */
private void strokeShape(Graphics2D g, Shape shape, Rendition rend, final boolean closed)
{
    float strokeOpacity = ((Number)getRenditionValue(Rendition.STROKE_OPACITY, rend)).floatValue();
    if (strokeOpacity > 0.0f)
    {
        if (strokeOpacity != currentOpacity)
        {
            if (strokeOpacity == 1.0f)
            {
                g.setComposite(AlphaComposite.SrcOver);
            }
            else
            {
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, strokeOpacity));
            }
            currentOpacity = strokeOpacity;
        }

        if (applyPaint(g, getRenditionValue(Rendition.STROKE, rend)))
        {
            applyStroke(g, rend);

            // A PolyShape is drawn from its int arrays: even slots hold x coordinates and the
            // following odd slot holds the matching y coordinates, and the helpers give how many
            // slots and points are in use.
            if (shape instanceof PolyShape)
            {
                final PolyShape polyShape = (PolyShape)shape;
                final Object[] polyIntArray = polyShape.getIntArray();
                if (closed)
                {
                    final int numPolygons = PolyShape.computeRealIntArrayArraySize(polyIntArray);
                    for (int i = 0; i < numPolygons; i+=2)
                    {
                        final int size = PolyShape.computeRealIntArraySize(((int[])polyIntArray[i]));
                        g.drawPolygon(((int[])polyIntArray[i]), ((int[])polyIntArray[i + 1]), size);
                    }
                }
                else
                {
                    final int numPolygons = PolyShape.computeRealIntArrayArraySize(polyIntArray);
                    for (int i = 0; i < numPolygons; i+=2)
                    {
                        final int size = PolyShape.computeRealIntArraySize(((int[])polyIntArray[i]));
                        g.drawPolyline(((int[])polyIntArray[i]), ((int[])polyIntArray[i + 1]), size);
                    }
                }
                // Called only after the loop, once the arrays are no longer read.
                polyShape.releaseIntArray(polyIntArray);
            }
            else
            {
                g.draw(shape);
            }
        }
    }

    Rendition.Marker[] markerArray = (Rendition.Marker[])getRenditionValue(Rendition.STROKE_MARKERARRAY, rend);
    // MARKERARRAY_NONE is a sentinel compared by identity, not by contents.
    if ((markerArray != null) && (markerArray != Rendition.MARKERARRAY_NONE))
    {
        drawMarkers(g, shape, rend, markerArray);
    }

    Rendition.ParallelLine[] lineArray = (Rendition.ParallelLine[])getRenditionValue(Rendition.STROKE_PARALLELARRAY, rend);
    if ((lineArray != null) && (lineArray != Rendition.PARALLELARRAY_NONE))
    {
        // The closed flag is passed on so offset copies of a polygon are also drawn closed.
        drawParallelLines(g, shape, rend, lineArray,closed);
    }
}

/**
 * Returns the bounds of the current symbol with its symbol transform applied, or null when the
 * symbol mode is NONE.
 */
public Rectangle2D computeSymbolBounds()
        throws Exception
{
    return measureSymbol(graphics, null);
}

/**
 * Computes unscaled symbol bounds at the origin for the mode, then maps them through
 * SYMBOL_TRANSFORM. The transform is set on g only while g.getFontMetrics may depend on it; string
 * bounds use fontRenderContext.
 */
private Rectangle2D measureSymbol(Graphics2D g, Rendition rend)
        throws Exception
{
    Rectangle2D bounds = null;
    Rendition.SymbolMode mode = (Rendition.SymbolMode)getRenditionValue(Rendition.SYMBOL_MODE, rend);

    // short-circuit
    if (mode == Rendition.SymbolMode.NONE)
    {
        return null;
    }

    // apply the symbol transform only if it differs from the current one
    AffineTransform savedTransform = g.getTransform();
    AffineTransform newTransform = (AffineTransform)getRenditionValue(Rendition.SYMBOL_TRANSFORM, rend);
    // The comparison is against g's whole current transform; when the two are already equal the
    // symbol transform is not concatenated again.
    boolean setTransform = (!savedTransform.equals(newTransform));
    if (setTransform)
    {
        g.transform(newTransform);
    }

    try
    {
        if (mode == Rendition.SymbolMode.FONT)
        {
            Font font = createFont(rend);
            String fontFamily = (String)getRenditionValue(Rendition.FONT_FAMILY, rend);
            String fontName = (String)getRenditionValue(Rendition.SYMBOL_STRING, rend);
            bounds = font.getStringBounds(fontName, fontRenderContext);
            // A case-insensitive match on the first seven characters of the family name.
            if (fontFamily.regionMatches(true, 0, "MapInfo", 0, 7))
            {
                // special case for MapInfo symbol fonts: the bounds reach from the top down to the baseline,
                // the anchor point is the origin (0,0) when drawing the symbol
                bounds = new Rectangle2D.Double(0, bounds.getY(), bounds.getWidth(), -bounds.getY());
            }
            else
            {
                // other fonts
                FontMetrics metrics = g.getFontMetrics(font);
                // The leading is dropped from the height; for y = -10, height 14 and leading 2 the
                // result is (0, -10, w, 12).
                bounds = new Rectangle2D.Double(0, bounds.getY(), bounds.getWidth(), bounds.getHeight() - metrics.getLeading());
            }
        }
        else if (mode == Rendition.SymbolMode.IMAGE)
        {
            String url = (String)getRenditionValue(Rendition.SYMBOL_URL, rend);
            BufferedImage bImage = loadSymbolImage(g, url);
            bounds = new Rectangle2D.Float(0, 0, bImage.getWidth(), bImage.getHeight());
        }
        else if (mode == Rendition.SymbolMode.SHAPE)
        {
            Rendition.SymbolShape symShape = (Rendition.SymbolShape)getRenditionValue(Rendition.SYMBOL_SHAPE, rend);
            Shape shape = symShape.getShape();
            // Union with the empty rectangle at the origin stretches the bounds to include (0, 0);
            // shape bounds (5, 5, 10, 10) become (0, 0, 15, 15).
            bounds = shape.getBounds2D().createUnion(new Rectangle2D.Double());
        }
    }
    finally
    {
        // Runs even when image loading throws, so g's transform is always restored.
        if (setTransform)
        {
            g.setTransform(savedTransform);
        }
    }

    // The result is the axis-aligned box around the transformed corners.
    return transformBounds(bounds, newTransform);
}

/**
 * Draws the symbol with its top-left corner or baseline at g's origin, under SYMBOL_TRANSFORM and
 * at SYMBOL_OPACITY; an opacity of 0 or less draws nothing.
 */
private void paintSymbol(Graphics2D g, Rendition rend)
{
    float symbolOpacity = ((Number)getRenditionValue(Rendition.SYMBOL_OPACITY, rend)).floatValue();
    if (symbolOpacity > 0.0f)
    {
        Rendition.SymbolMode mode = (Rendition.SymbolMode)getRenditionValue(Rendition.SYMBOL_MODE, rend);
        Object fx = getRenditionValue(Rendition.FILTER_EFFECTS, rend);
        AffineTransform savedTransform = g.getTransform();
        AffineTransform newTransform = (AffineTransform)getRenditionValue(Rendition.SYMBOL_TRANSFORM, rend);
        boolean setTransform = (!savedTransform.equals(newTransform));
        if (setTransform)
        {
            g.transform(newTransform);
        }
        if (symbolOpacity != currentOpacity)
        {
            if (symbolOpacity == 1.0f)
            {
                g.setComposite(AlphaComposite.SrcOver);
            }
            else
            {
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, symbolOpacity));
            }
            currentOpacity = symbolOpacity;
        }

        if (mode == Rendition.SymbolMode.FONT)
        {
            String label = (String)getRenditionValue(Rendition.SYMBOL_STRING, rend);
            // Font symbols are drawn as text with their baseline at the origin; a null layout
            // makes drawText choose its own path.
            drawText(null, g, rend, label);
        }
        else if (mode == Rendition.SymbolMode.IMAGE)
        {
            String url = (String)getRenditionValue(Rendition.SYMBOL_URL, rend);
            BufferedImage bImage;
            try
            {
                bImage = loadSymbolImage(g, url);
            }
            catch (Exception e)
            {
                return;
            }

            // BOX
            if ((fx == Rendition.FilterEffects.BOX) &&
                applyPaint(g, getRenditionValue(Rendition.SYMBOL_BACKGROUND, rend)))
            {
                // With the BOX effect the background paint fills the image's full pixel rectangle
                // before the image is drawn over it.
                g.fillRect(0, 0, bImage.getWidth(), bImage.getHeight());
            }
            // No observer is needed because loadSymbolImage returns a fully built BufferedImage.
            g.drawImage(bImage, 0, 0, null);
        }
        else if (mode == Rendition.SymbolMode.SHAPE)
        {
            Rendition.SymbolShape symShape = (Rendition.SymbolShape)getRenditionValue(Rendition.SYMBOL_SHAPE, rend);
            Shape shape = symShape.getShape();

            // BOX
            if ((fx == Rendition.FilterEffects.BOX) &&
                applyPaint(g, getRenditionValue(Rendition.SYMBOL_BACKGROUND, rend)))
            {
                Rectangle2D bounds = shape.getBounds2D();
                // The box uses the shape's bounds truncated to whole pixels.
                g.fillRect((int)bounds.getX(), (int)bounds.getY(), (int)bounds.getWidth(), (int)bounds.getHeight());
            }

            // The shape's own rendition is passed explicitly, so its fill and stroke resolve from
            // it and the defaults, not from the stack.
            Rendition shapeRend = symShape.getRendition();
            fillShapeWith(g, shape, shapeRend);
            strokeShape(g, shape, shapeRend, true);
        }

        if (setTransform)
        {
            g.setTransform(savedTransform);
        }
    }
}
// text

public void drawString(TextLayout layout, String string, Rendition rend, AffineTransform transform)
{
    Graphics2D g = graphics;
    AffineTransform savedTransform = g.getTransform();
    g.transform(transform);
    drawText(layout, g, rend, string);
    g.setTransform(savedTransform);
}

/**
 * Chooses a drawing path from FILTER_EFFECTS: BOX, OUTLINE, HALO or plain. A TextLayout is used
 * when one is supplied or when the text is underlined; otherwise Graphics2D.drawString draws with
 * a Font. In every path the baseline sits at g's origin.
 */
private void drawText(TextLayout layout, Graphics2D g, Rendition rend, String string)
{


    Object fx = getRenditionValue(Rendition.FILTER_EFFECTS, rend);
    Number decoration = (Number)getRenditionValue(Rendition.TEXT_DECORATIONS, rend);
    // decoration value 1 means underline
    boolean isUnderlined = (decoration != null) && decoration.intValue() == 1;
    final String fontFamily = (String)getRenditionValue(Rendition.FONT_FAMILY, rend);

    // for the "MapInfo 3.0 Compatible" font every character is shifted up by one
    if(fontFamily != null && fontFamily.toLowerCase().equals("mapinfo 3.0 compatible"))
    {
        if(string != null && string.length() > 0)
        {
            int strLength = string.length();
            StringBuffer stringBuf = new StringBuffer(string);
            for(int i = 0; i < strLength; i++)
            {
               stringBuf.setCharAt(i, (char)((int)string.charAt(i) + 1));
            }
            string = stringBuf.toString();
        }
    }

    if (fx == Rendition.FilterEffects.BOX)
    {
        if (layout != null)
        {
            if (applyPaint(g, getRenditionValue(Rendition.SYMBOL_BACKGROUND, rend)))
            {
                Rectangle2D bounds = layout.getBounds();
                // Layout bounds are relative to the baseline, so the box starts above it at the
                // ascent, truncated to whole pixels.
                g.fillRect((int)bounds.getX(), (int)bounds.getY(), (int)bounds.getWidth(), (int)bounds.getHeight());
            }

            if (applyPaint(g, getRenditionValue(Rendition.SYMBOL_FOREGROUND, rend)))
            {
                layout.draw(g,0,0);
            }
        }
        else if (isUnderlined)
        {
            // TextLayout paints the FOREGROUND and BACKGROUND attributes itself, so no separate
            // fill is needed; nothing is drawn when the foreground paint cannot be resolved.
            Paint foregroundPaint = resolvePaint(g, getRenditionValue(Rendition.SYMBOL_FOREGROUND, rend));
            if(foregroundPaint != null)
            {
                Map attrib = toFontAttributes(rend);

// foreground
                attrib.put(TextAttribute.FOREGROUND, foregroundPaint);

// background
                Paint backgroundPaint = resolvePaint(g, getRenditionValue(Rendition.SYMBOL_BACKGROUND, rend));
                if (backgroundPaint != null)
                {
                    attrib.put(TextAttribute.BACKGROUND, backgroundPaint);
                }
                // Built with the shared fontRenderContext, not with g's own context.
                layout = new TextLayout(string, attrib, fontRenderContext);
                layout.draw(g, 0, 0);
            }
        }
        else
        {
            Font font = createFont(rend);

// background
            if (applyPaint(g, getRenditionValue(Rendition.SYMBOL_BACKGROUND, rend)))
            {
                // String bounds start at a negative y equal to the ascent above the baseline.
                Rectangle2D bounds = font.getStringBounds(string, fontRenderContext);
                g.fillRect((int)bounds.getX(), (int)bounds.getY(), (int)bounds.getWidth(), (int)bounds.getHeight());
            }

// foreground
            if (applyPaint(g, getRenditionValue(Rendition.SYMBOL_FOREGROUND, rend)))
            {
                g.setFont(font);
                g.drawString(string, 0, 0);

            }
        }
    }
    else if (fx == Rendition.FilterEffects.OUTLINE)
    {
        // paint outline shape
        if (applyPaint(g, getRenditionValue(Rendition.SYMBOL_FOREGROUND, rend)))
        {

            if (layout == null)
            {
                Map attrib = toFontAttributes(rend);
                layout = new TextLayout(string, attrib, fontRenderContext);
            }
            // no background, so we don't draw layout, just outlines
            g.draw(layout.getOutline(null));
        }
    }
    else if (fx == Rendition.FilterEffects.HALO)
    {
        if (isUnderlined || (layout != null) )
        {
            if (layout == null)
            {

                Map attrib = toFontAttributes(rend);
                layout = new TextLayout(string, attrib, fontRenderContext);
            }

            // Eight copies offset by one pixel in every direction form a halo one pixel wide
            // around the glyphs.
            if (applyPaint(g, getRenditionValue(Rendition.SYMBOL_BACKGROUND, rend)))
            {
                // TextLayout halo
                // draw background (halo)
                layout.draw(g, -1, -1);
                layout.draw(g, -1,  0);
                layout.draw(g, -1,  1);
                layout.draw(g,  0, -1);
                layout.draw(g,  0,  1);
                layout.draw(g,  1, -1);
                layout.draw(g,  1,  0);
                layout.draw(g,  1,  1);
            }

            // draw properly alignable foreground text
            if (applyPaint(g, getRenditionValue(Rendition.SYMBOL_FOREGROUND, rend)))
            {
                // The foreground copy at the unshifted origin is drawn last so it sits on top of
                // the halo.
                layout.draw(g, 0 , 0);
            }
        }
        else
        {
            // Graphics2D halo

            Object background = getRenditionValue(Rendition.SYMBOL_BACKGROUND, rend);
            Object foreground = getRenditionValue(Rendition.SYMBOL_FOREGROUND, rend);
            // With neither paint present nothing is drawn; the font set next stays on g
            // afterwards.
            if( (background != null) || (foreground != null) )
            {
                g.setFont(createFont(rend));
                if ( (background != null) && applyPaint(g, background) )
                {
                    g.setFont(createFont(rend));
                    g.drawString(string, -1, -1);
                    g.drawString(string, -1,  0);
                    g.drawString(string, -1,  1);
                    g.drawString(string,  0, -1);
                    g.drawString(string, 0,  1);
                    g.drawString(string,  1, -1);
                    g.drawString(string,  1,  0);
                    g.drawString(string,  1,  1);
                }
                if ( (foreground != null) && applyPaint(g, foreground) )
                {
                    g.drawString(string, 0, 0);
                }
            }
            
        }
    }
    else
    {
        if (applyPaint(g, getRenditionValue(Rendition.SYMBOL_FOREGROUND, rend)))
        {
            // simple dynamic alignment, normal mode
            if (isUnderlined ||  (layout != null))
            {
                if (layout == null)
                {

                    Map attrib = toFontAttributes(rend);
                    layout = new TextLayout(string, attrib, fontRenderContext);
                }

                // A layout is used whenever one is supplied or the text is underlined, so the
                // underline attribute is honoured.
                layout.draw(g, 0, 0);
            }
            else
            {
                // plain text
                g.setFont(createFont(rend));
                g.drawString(string, 0, 0);
            }
        }
    }
}
// fonts

public Font createFont(Rendition rend)
{
    // Attributes are resolved from rend or the stack, and then the defaults.
    return createFont(toFontAttributes(rend));
}

public static Font createFont(Map attributes)
{
    // Fonts are preloaded before any lookup.
    RuntimeCapabilities.preloadFonts();
    Font f = (Font)fontCache.remove(attributes);
    if (f == null)
    {
        // Font.getFont builds a font from the attribute map when the cache has none.
        f = Font.getFont(attributes);
    }

    return f;
}

public static void releaseFont(Map key, Font vFont)
{
    // Callers hand back the attribute map together with the font so createFont can find it again.
    fontCache.put(key, vFont);
}

/**
 * Builds Java2D text attributes from rendition values resolved through the stack. Family names are
 * normalised, weight is passed as a Float, size is clamped to the range from 1 to 144, and any
 * style other than NORMAL becomes oblique. Underline follows the lowest decoration bit, and the
 * global font scale is added as a transform.
 */
private Map toFontAttributes(Rendition rend)
{
    HashMap attribs = new HashMap(10);

    // family, weight
    String fontFamily = normalizeFontFamily((String)getRenditionValue(Rendition.FONT_FAMILY, rend));
    attribs.put(TextAttribute.FAMILY, fontFamily);
    attribs.put(TextAttribute.WEIGHT, getRenditionFloat(Rendition.FONT_WEIGHT, rend));

    // size
    // compute and clamp size between minimum and maximum font size
    float size = getFontSizeInPoints(rend);
    size = (float)Math.max((float)Math.min(size, MAX_FONT_SIZE), MIN_FONT_SIZE);
    attribs.put(TextAttribute.SIZE, new Float(size));

    // posture (style)
    Object style = getRenditionValue(Rendition.FONT_STYLE, rend);
    // Identity comparison: only the NORMAL constant maps to the regular posture.
    attribs.put(TextAttribute.POSTURE, (style == Rendition.FontStyle.NORMAL) ?
                                        TextAttribute.POSTURE_REGULAR : TextAttribute.POSTURE_OBLIQUE);

    // underline
    Number decorationNumber = (Number)getRenditionValue(Rendition.TEXT_DECORATIONS, rend);
    int decoration = decorationNumber.intValue();
    // Bit test: decoration values of 1 or 3 underline, 2 does not.
    if ((decoration & 1) != 0)
    {
        attribs.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
    }

    // transform
    attribs.put(TextAttribute.TRANSFORM, fontTransform);


    return attribs;
}

/**
 * Static twin of toFontAttributes that ignores any rendition stack, using only rend and the
 * defaults; the size is converted with the given unit, and a null rend throws
 * IllegalArgumentException.
 */
public static Map createFontAttributes(Rendition rend, LinearUnit metersPerPixel)
{
    HashMap attribs = new HashMap(10);

    // family, weight
    String fontFamily = normalizeFontFamily((String)getRequiredValue(Rendition.FONT_FAMILY, rend));
    attribs.put(TextAttribute.FAMILY, fontFamily);
    attribs.put(TextAttribute.WEIGHT, getRequiredFloat(Rendition.FONT_WEIGHT, rend));

    // size
    // compute and clamp size between minimum and maximum font size
    float size = getFontSize(rend, metersPerPixel);
    size = (float)Math.max((float)Math.min(size, MAX_FONT_SIZE), MIN_FONT_SIZE);
    attribs.put(TextAttribute.SIZE, new Float(size));

    // posture (style)
    Object style = getRequiredValue(Rendition.FONT_STYLE, rend);
    attribs.put(TextAttribute.POSTURE, (style == Rendition.FontStyle.NORMAL) ?
                                        TextAttribute.POSTURE_REGULAR : TextAttribute.POSTURE_OBLIQUE);

    // underline
    Number decorationNumber = (Number)getRequiredValue(Rendition.TEXT_DECORATIONS, rend);
    int decoration = decorationNumber.intValue();
    if ((decoration & 1) != 0)
    {
        attribs.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
    }

    // transform
    attribs.put(TextAttribute.TRANSFORM, fontTransform);


    return attribs;
}

/**
 * Maps legacy family names to Unicode families: two names become the fixed family below, a third
 * becomes its own fixed family, and any other name starting with "mapinfo" gets " Unicode"
 * appended unless it already ends that way. Matching is done on the trimmed lowercase form; all
 * other names are returned unchanged.
 */
private static String normalizeFontFamily(String name)
{
    String lower = name.trim().toLowerCase();

    if (lower.equals("mapinfo 3.0 compatible") || lower.equals("mapinfo symbols"))
    {
        name = "MapInfo S_ymbols Unicode";
    }
    else if (lower.equals("map symbols"))
    {
          name = "Map S_ymbols Unicode";
    }
    else if (lower.startsWith("mapinfo")  && !lower.endsWith("unicode"))
    {
        name = name + " Unicode";
    }

    return name;
}

// symbol images

private BufferedImage renderSymbolImage(Graphics2D g, Rendition rend)
{
    BufferedImage bImage = null;
    Rectangle2D bounds;
    Object mode = getRenditionValue(Rendition.SYMBOL_MODE, rend);
    if (mode == Rendition.SymbolMode.FONT)
    {
        Font font = createFont(rend);
        String str = (String)getRenditionValue(Rendition.SYMBOL_STRING, rend);
        bounds = font.getStringBounds(str, fontRenderContext);
        // The image size is the string bounds truncated to whole pixels.
        int width = (int)bounds.getWidth();
        int height = (int)bounds.getHeight();
        bImage = createBufferedImage(g, width, height);
        Graphics2D render = bImage.createGraphics();
        // The baseline is moved to the bottom row so the ascent fills the image.
        render.translate(0, height);
        drawText(null, render, rend, str);
        render.dispose();
    }
    else if (mode == Rendition.SymbolMode.IMAGE)
    {
        String url = (String)getRenditionValue(Rendition.SYMBOL_URL, rend);
        BufferedImage src;
        try
        {
            src = loadSymbolImage(g, url);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
        int width = src.getWidth();
        int height = src.getHeight();
        bImage = createBufferedImage(g, width, height);
        Graphics2D render = bImage.createGraphics();
        // The background, if it applies, covers the whole tile first.
        if (applyPaint(render, getRenditionValue(Rendition.SYMBOL_BACKGROUND, rend)))
        {
            render.fillRect(0, 0, width, height);
        }
        BufferedImage fillImage = createBufferedImage(g, width, height);
        Graphics2D fillRender = fillImage.createGraphics();
        if (applyPaint(fillRender, getRenditionValue(Rendition.SYMBOL_FOREGROUND, rend)))
        {
            // The fill image holds the foreground paint as a full tile, so a texture foreground
            // keeps its pattern per pixel.
            fillRender.fillRect(0, 0, width, height);
            final int[] pixelRow = new int[width];
            final int[] fillRow = new int[width];
            final int[] destRow = new int[width];

            // pixels that are black in the source take the foreground fill
            for (int y = 0; y < height; ++y)
            {
                src.getRGB(0, y, width, 1, pixelRow, 0, width);
                fillImage.getRGB(0, y, width, 1, fillRow, 0, width);
                bImage.getRGB(0, y, width, 1, destRow, 0, width);
                for (int x = 0; x < width; ++x)
                {
                    // Only the RGB bits are tested, so opaque black 0xFF000000 and fully
                    // transparent 0x00000000 both take the foreground; every other pixel keeps the
                    // background and the source's own colour is not copied.
                    if((pixelRow[x] & 0x00FFFFFF) == 0)
                    {
                        destRow[x] = fillRow[x];
                    }
                }
                bImage.setRGB(0, y, width, 1, destRow, 0, width);
            }
        }
        else
        {
            // no foreground
            render.drawImage(src, 0, 0, null);
        }
        render.dispose();
        fillImage = null;
    }
    else if (mode == Rendition.SymbolMode.SHAPE)
    {
        Rendition.SymbolShape symShape = (Rendition.SymbolShape)getRenditionValue(Rendition.SYMBOL_SHAPE, rend);
        Shape shape = symShape.getShape();
        final Rectangle bounds2d = shape.getBounds();

// fixed image size for shape symbols
        int width = 72;
        int height = 72;

        bImage = createBufferedImage(g, width, height);
        Graphics2D render = bImage.createGraphics();

        // BOX
        if (applyPaint(render, getRenditionValue(Rendition.SYMBOL_BACKGROUND, rend)))
        {
            render.fillRect(0, 0, width, height);
        }


        // put symbol in center
        render.translate(width / 2 - bounds2d.width / 2, height / 2 - bounds2d.height / 2);

        Rendition shapeRend = symShape.getRendition();
        double savedOpacity = currentOpacity;
        // The new image's graphics starts at full opacity, so the tracked opacity is set to match
        // for these calls, then restored so it again describes the renderer's own graphics.
        currentOpacity = 1.0f;
        fillShapeWith(render, shape, shapeRend);
        strokeShape(render, shape, shapeRend, true);
        currentOpacity = savedOpacity;
        render.dispose();
    }

    return bImage;
}

// markers and parallels

private void drawMarkers(Graphics2D g, Shape shape, Rendition rend, Rendition.Marker[] markers)
{
    float startX = 0;
    float startY = 0;
    float[] coords = pathCoords;

    for(int i = 0; i < markers.length; ++i)
    {
        Rendition markerRend = markers[i].getRendition();

        // The iterator is not flattened, so only MOVETO and LINETO are handled; curves and
        // SEG_CLOSE are skipped and leave the start point unchanged.
        PathIterator iterator = shape.getPathIterator(null);
        while (!iterator.isDone())
        {
            int segType = iterator.currentSegment(coords);
            switch (segType)
            {
                case (PathIterator.SEG_MOVETO):
                {
                    startX = coords[0];
                    startY = coords[1];
                    break;
                }
                case (PathIterator.SEG_LINETO):
                {
                    float endX = coords[0];
                    float endY = coords[1];

                    Object mode = getRenditionValue(Rendition.SYMBOL_MODE, markerRend);
                    if (mode != Rendition.SymbolMode.NONE)
                    {
                        double angle = computeAngle(startX, startY, endX, endY);
                        double distance = Math.sqrt(Math.pow(endY - startY, 2) + Math.pow(endX - startX, 2));
                        AffineTransform originalTransform = g.getTransform();

                        g.translate(startX, startY);
                        g.rotate(angle);
                        Rectangle2D bounds;
                        try
                        {
                            // The symbol is measured under the rotated transform; on failure the
                            // transform is restored and all remaining markers are abandoned.
                            bounds = measureSymbol(g, markerRend);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            g.setTransform(originalTransform);
                            return;
                        }

                        if (bounds != null)
                        {
                            double spaceWidth = bounds.getWidth();
                            if (spaceWidth > 0)
                            {
                                int copies = (int)(distance / spaceWidth);

                                // Shape symbols are not shifted.
                                if (mode == Rendition.SymbolMode.FONT)
                                {
                                    // font rendered at left of baseline
                                    // translate to font bottom
                                    g.translate(0, 0.5 * bounds.getHeight());
                                }
                                else if (mode == Rendition.SymbolMode.IMAGE)
                                {
                                    // image and vector rendered at upper-left of bounds
                                    // translate to image bottom
                                    g.translate(0, -0.5 * bounds.getHeight());
                                }

                                for (int j = 0; j < copies; ++j)
                                {
                                    paintSymbol(g, markerRend);
                                    // Each copy is drawn at the current origin, then the origin
                                    // moves one symbol width along the rotated x axis.
                                    g.translate(spaceWidth, 0);
                                }
                            }
                        }

                        g.setTransform(originalTransform);
                    }

                    // A segment's end becomes the next start, whether or not a symbol was drawn on
                    // it.
                    startX = endX;
                    startY = endY;
                    break;
                }
            }
            iterator.next();
        }
    }
}



// parallel lines

private void drawParallelLines(Graphics2D g, Shape shape, Rendition rend, Rendition.ParallelLine[] lines,final boolean polygon)
{
    for(int i = 0; i < lines.length; ++i)
    {
        Rendition lineRend = lines[i].getRendition();
        float offset = lines[i].getOffset();

        Number mitterLimiteNum = (Number)getRenditionValue(Rendition.STROKE_MITERLIMIT, lineRend);
        // A missing miter limit is passed as 0.
        float mitterLimit = (mitterLimiteNum == null) ? 0.0f : mitterLimiteNum.floatValue();

        Shape offsetShape = (Math.abs(offset) < 0.5)
                          ? shape
                          : new OffsetShape(shape, offset, mitterLimit);
        strokeShape(g, offsetShape, lineRend,polygon);
    }
}

// paint and stroke

private void applyStroke(Graphics2D g, Rendition rend)
{
    float width = ((Number)getRenditionValue(Rendition.STROKE_WIDTH, rend)).floatValue();

    Object lineJoin = getRenditionValue(Rendition.STROKE_LINEJOIN, rend);
    int join;
    if (lineJoin == Rendition.LineJoin.MITER)
    {
        join = BasicStroke.JOIN_MITER;
    }
    else if (lineJoin == Rendition.LineJoin.BEVEL)
    {
        join = BasicStroke.JOIN_BEVEL;
    }
    else
    {
        join = BasicStroke.JOIN_ROUND;
    }

    Object lineCap = getRenditionValue(Rendition.STROKE_LINECAP, rend);
    int cap;
    if (lineCap == Rendition.LineCap.BUTT)
    {
        cap = BasicStroke.CAP_BUTT;
    }
    else if (lineCap == Rendition.LineCap.SQUARE)
    {
        cap = BasicStroke.CAP_SQUARE;
    }
    else
    {
        cap = BasicStroke.CAP_ROUND;
    }

    float miterLimit = ((Number)getRenditionValue(Rendition.STROKE_MITERLIMIT, rend)).floatValue();

    float dashPhase = ((Number)getRenditionValue(Rendition.STROKE_DASHOFFSET, rend)).floatValue();
    float[] dashArray = (float[])getRenditionValue(Rendition.STROKE_DASHARRAY, rend);
    // DASHARRAY_NONE is a sentinel compared by identity; null means a solid line to BasicStroke.
    if (dashArray == Rendition.DASHARRAY_NONE)
    {
        dashArray = null;
    }

    Stroke currentStroke = g.getStroke();
    if (currentStroke instanceof BasicStroke)
    {
        // test for same stroke
        BasicStroke basicStroke = (BasicStroke)currentStroke;
        if ((basicStroke.getLineWidth() != width) ||
            (basicStroke.getEndCap() != cap) ||
            (basicStroke.getLineJoin() != join) ||
            ((join == BasicStroke.JOIN_MITER) &&
             (basicStroke.getMiterLimit() != miterLimit)) ||
            !Arrays.equals(basicStroke.getDashArray(),dashArray) ||
            ((dashArray != null) && basicStroke.getDashPhase() != dashPhase))
        {
            // BasicStroke throws IllegalArgumentException for a negative width, or for a miter
            // limit below 1 with a miter join, among other bad values.
            g.setStroke(new BasicStroke(width, cap, join, miterLimit, dashArray, dashPhase));
        }
    }
    else
    {
        g.setStroke(new BasicStroke(width, cap, join, miterLimit, dashArray, dashPhase));
    }
}

/**
 * Classifies a paint value: 1 for a Color, 2 for a Rendition, and 0 for null or any other type,
 * including other Paint implementations.
 */
private int paintType(Object value)
{
    int type = 0;         // null

    if (value instanceof Color)
    {
        type = 1;          // color
    }
    else if (value instanceof Rendition)
    {
        type = 2;          // rendition
    }

    return type;
}

/**
 * Puts the value's paint on g and reports whether g now holds a usable paint. A Color is set only
 * when it differs from the current paint; a rendition is turned into a new TexturePaint on every
 * call.
 */
private boolean applyPaint(Graphics2D g, Object value)
{
    boolean result = false;
    if (value != null)
    {
        switch (paintType(value))
        {
            case (1):
            {
                // color
                Color color = (Color)value;
                if (!g.getPaint().equals(color))
                {
                    g.setPaint(color);
                }
                result = true;
                break;
            }
            case (2):
            {
                // rendition
                TexturePaint paint = createTexturePaint(g, (Rendition)value);
                if (paint != null)
                {
                    g.setPaint(paint);
                    result = true;
                }
                break;
            }
        }
    }
    return result;
}

/**
 * Returns the paint without setting it on g, or null for null and unsupported values.
 */
private Paint resolvePaint(Graphics2D g, Object value)
{
    Paint paint = null;
    switch (paintType(value))
    {
        case(1):
        {
            // color
            paint = (Paint)value;
            break;
        }
        case(2):
        {
            // rendition
            paint = createTexturePaint(g, (Rendition)value);
        }
    }

    return paint;
}

/**
 * Tiles the rendered symbol image. With a non-identity SYMBOL_TRANSFORM, the image is resampled
 * bilinearly and the tile anchor becomes the transformed bounds, so a scale of 2 turns a 10 by 10
 * tile into 20 by 20. The local image hides the field of the same name, which is left untouched.
 */
private TexturePaint createTexturePaint(Graphics2D g, Rendition rend)
{
    TexturePaint paint = null;
    BufferedImage image = renderSymbolImage(g, rend);
    if (image != null)
    {
        AffineTransform transform = (AffineTransform)getRenditionValue(Rendition.SYMBOL_TRANSFORM, rend);
        Rectangle2D bounds = new Rectangle2D.Double(0, 0, image.getWidth(), image.getHeight());
        if (!transform.isIdentity())
        {
            AffineTransformOp op = new AffineTransformOp(transform, AffineTransformOp.TYPE_BILINEAR);
            bounds = op.getBounds2D(image);
            image = op.filter(image, null);   // creates compatible image
        }
        paint = new TexturePaint(image, bounds);
    }

    return paint;
}

// utilities


private BufferedImage loadSymbolImage(Graphics2D g, String resourceString)
        throws Exception
{
    BufferedImage bImage = null;
    bImage = (BufferedImage)imageCache.get(resourceString);


    if (bImage == null)
    {
        URL url = null;
        if (resourceString.startsWith("mires"))
        {
            url = FileUtilities.getFileAsURL(resourceString.substring(6));
        }
        else
        {
            try
            {
                url = new URL(resourceString);
            }
            catch (MalformedURLException e)
            {
                throw new MapXtremeRuntimeException(e,
                                                    "Invalid URL: " + resourceString);
            }
        }

        // check that the stream is readable
        InputStream stream;
        try
        {
            if ( url == null )
            {
                System.out.println("resourceString="+resourceString);
            }
            // The stream is opened only to check that the resource can be read; it is closed
            // immediately after.
            stream = url.openStream();
        }
        catch (IOException e)
        {
            throw new MapXtremeRuntimeException(e,
                                                "Invalid URL: " + resourceString);
        }
        try
        {
            stream.close();
        }
        catch (IOException e)
        {
            // ignored
        }

        // The toolkit loads the image asynchronously, so the wait that follows must finish before
        // the conversion.
        Image img = toolkit.getImage(url);
        ImageUtilities.waitForImage(img);

        try
        {
            // create a rendered image so this isn't dependent on the Graphics2D
            bImage = ImageUtilities.toBufferedImage(img, BufferedImage.TYPE_INT_ARGB);
        }
        catch (Exception e)
        {
            throw new MapXtremeRuntimeException(e);
        }
        finally
        {
            // The intermediate toolkit image is flushed whether or not conversion succeeds; only
            // the converted copy is cached.
            img.flush();
            img = null;
        }

        // cache image
        imageCache.put(resourceString, bImage);
    }

    return bImage;
}

/**
 * Angle in radians from the first point to the second. Atan covers plus or minus pi/2, and pi is
 * added for leftward segments, so (0,0) to (-1,-1) gives pi/4 + pi = 5pi/4. Coincident points fall
 * into the vertical case and give -pi/2.
 */
private static double computeAngle(double x1, double y1, double x2, double y2)
{
    double angle = 0;

    if (x1 == x2)
    {
        // vertical line
        angle = (y2 > y1) ? 0.5 * Math.PI : -0.5 * Math.PI;
    }
    else if (y1 == y2)
    {
        // horizontal line
        angle = (x2 > x1) ? 0.0 : Math.PI;
    }
    else
    {
        angle = Math.atan((y2 - y1) / (x2 - x1));
        if (x2 < x1)
        {
            angle += Math.PI;
        }
    }

    return angle;
}

/**
 * Returns the axis-aligned box around the four transformed corners. Rotating (0, 0, 10, 4) by 90
 * degrees, (x, y) to (-y, x), maps the corners to (0,0), (0,10), (-4,10) and (-4,0), giving (-4,
 * 0, 4, 10).
 */
private static Rectangle2D transformBounds(Rectangle2D rect, AffineTransform transform)
{
    final double minX = rect.getMinX();
    final double minY = rect.getMinY();
    final double maxX = rect.getMaxX();
    final double maxY = rect.getMaxY();
    double[] coords = new double[]
        {minX, minY,
         maxX, minY,
         maxX, maxY,
         minX, maxY};

    // The corners are transformed in place; AffineTransform allows the source and destination
    // arrays to be the same.
    transform.transform(coords, 0, coords, 0, 4);

    double newMinX = Math.min(coords[0], Math.min(coords[2], Math.min(coords[4], coords[6 ])));
    double newMinY = Math.min(coords[1], Math.min(coords[3], Math.min(coords[5], coords[7 ])));
    double newMaxX = Math.max(coords[0], Math.max(coords[2], Math.max(coords[4], coords[6 ])));
    double newMaxY = Math.max(coords[1], Math.max(coords[3], Math.max(coords[5], coords[7 ])));

    final double newWidth = newMaxX - newMinX;
    final double newHeight = newMaxY - newMinY;
    return new Rectangle2D.Double(newMinX, newMinY, newWidth, newHeight);
}

/**
 * Both branches produce an image with an alpha channel: a translucent image compatible with g's
 * device when that capability check passes, otherwise a plain ARGB image.
 */
private static BufferedImage createBufferedImage(Graphics2D graphics, int width, int height)
{
    BufferedImage image = null;

    if (RuntimeCapabilities.is13Compatible())
    {
        GraphicsConfiguration config = graphics.getDeviceConfiguration();
        image = config.createCompatibleImage(width, height, Transparency.TRANSLUCENT);
    }
    else
    {
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    return image;
}

}
