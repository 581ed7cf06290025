package com.zalberio.mapxtreme.client;

import com.zalberio.coordsys.CoordTransform;
import com.zalberio.graphics.RenderListener;
import com.zalberio.graphics.Renderer;
import com.zalberio.graphics.image.GifEncoder;
import com.zalberio.graphics.image.ImageUtilities;
import com.zalberio.graphics.image.JpegImageEncoder;
import com.zalberio.graphics.image.PngImageEncoder;
import com.zalberio.graphics.image.WBMPEncoder;
import com.zalberio.util.DoubleRect;
import com.zalberio.xmlprot.composer.ImageRequestComposer;
import com.zalberio.xmlprot.composer.MapImageRequest;
import com.sun.jimi.core.Jimi;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.TooManyListenersException;

import org.jdom.Element;

/**
 * CompositeRenderer is a composite of <code>MapXtremeImageRenderer</code>s.
 * It combines one renderer used to render "foreground" layers with an instance of
 * <code>MapXtremeImageRenderer</code> used to render "background" layers. The object
 * caches the background image to reduce the amount of rendering work done by
 * the MapXtreme server. Layers whose level is above <code>maxLevel</code> are put
 * in the background.
 * <p/>
 * From the outside, CompositeRenderer behaves the same as any other <code>Renderer</code>.
 * <p/>
 * Subsequent calls to {@link #render(ImageRequestComposer)} only update the
 * foreground image. To render the background again (for example for a new map),
 * call {@link #setRedrawBottom} with the parameter <code>true</code>.
 */
public final class CompositeRenderer implements Renderer {
    /**
     * Use the single color threshold algorithm when generating a WBMP.
     */
    public static final int THRESHOLD = 0;
    /**
     * Use the dither Floyd-Steinberg algorithm when generating a WBMP.
     */
    public static final int DITHERFS = 1;
    //
    // static data members
    private static final String levelAttributeName = "Level";
    private static final String pngMimeType = "image/png";

    //
    // data members
    private Image composedImage;
    private String imageFormat;

    private int maxLevel;

    private MapXtremeImageRenderer topRenderer;
    private MapXtremeImageRenderer bottomRenderer;
    private DoubleRect baseBounds;
    private DoubleRect currentBounds;
    private boolean redrawBottom;
    private CoordTransform coordTransform;

    // image encoder settings
    private int jpgQuality;
    private int wbmpType;
    private int wbmpThreshold;


    private CompositeRenderer() {

    }

    /**
     * Creates a CompositeRenderer using the same URL for both foreground and
     * background layers. The background is cached.
     *
     * @param url         URL of the instance of MapXtreme running on the remote server
     * @param topLayerNum Number of composited image layers at top of the image
     */
    public CompositeRenderer(String url, int topLayerNum) {
        this(url, url, topLayerNum);
    }

    /**
     * Creates a <code>CompositeRenderer</code> using seperate URLs for background
     * and foreground layers. The background is cached.
     *
     * @param baseUrl   URL of remote server for background layers
     * @param topUrl    URL of remote server for foreground layers
     * @param topLayers Number of composited image layers at top of the image
     */
    public CompositeRenderer(String baseUrl, String topUrl, int topLayers) {
        initialize(baseUrl, topUrl, topLayers);
    }

    /**
     * Initializes the renderer instances and the variables that track the things
     * needed to make it all work.
     *
     * @param baseUrl   URL of remote server for background layers
     * @param topUrl    URL of remote server for foreground layers
     * @param topLayers Number of composited image layers at top of the image
     */
    private void initialize(String baseUrl, String topUrl, int topLayers) {
        // Zero is accepted. A negative count would put level 1 and everything below it into the
        // background.
        if (topLayers < 0) {
            throw new IllegalArgumentException("topLayers can not be less than 0.");
        }

        // instantiate our top and bottom renderers
        topRenderer = new MapXtremeImageRenderer(topUrl);
        bottomRenderer = new MapXtremeImageRenderer(baseUrl);

        this.composedImage = null;
        this.imageFormat = null;

        // Levels are compared against topLayers + 1. With topLayers 0, only level 1 stays in the
        // foreground.
        this.maxLevel = topLayers + 1;

        this.baseBounds = new DoubleRect();
        this.currentBounds = new DoubleRect();
        this.redrawBottom = true;
        this.coordTransform = null;

        this.jpgQuality = 100;
        this.wbmpType = THRESHOLD;
        this.wbmpThreshold = 127;
    }

    /**
     * Gets the current jpg compression level to use to create JPG images.
     *
     * @return The current JPG quality
     */
    public int getJPGQuality() {
        return jpgQuality;
    }

    /**
     * Sets the jpg compression level value to use to create JPG images.
     *
     * @param quality compression level value to use
     */
    public void setJPGQuality(int quality) {
        if (quality >= 0 && quality <= 100) {
            jpgQuality = quality;
        } else {
            throw new IllegalArgumentException("JPG quality must be between 0 and 100.");
        }
    }

    /**
     * Gets the current WBMP algorithm type used by the WBMPEncoder
     * @return the current WBMP algorithm type
     */
    public int getWBMPType() {
        return wbmpType;
    }

    /**
     * Sets the WBMP algorithm used by the WBMPEncoder
     * @param type can be THRESHOLD or DITHERFS
     */
    public void setWBMPType(int type) {
        if (type != THRESHOLD && type != DITHERFS) {
            throw new IllegalArgumentException("type must be THRESHOLD or DITHERFS");
        }
        this.wbmpType = type;
    }

    /**
     * Gets the current WBMP intensity threshhold used by the WBMPEncoder
     * @return the current WBMP intensity threshhold
     */
    public int getWBMPThreshold() {
        return wbmpThreshold;
    }

    /**
     * Sets the current WBMP intensity threshold used by the WBMPEncoder
     * @param threshold the intensity threshold
     */
    public void setWBMPThreshold(int threshold) {
        if (threshold < 0 || threshold > 255) {
            throw new IllegalArgumentException("threshold must be between 0 and 255: " + threshold);
        }
        this.wbmpThreshold = threshold;
    }

    /**
     * Overrides default behavior of only rendering the background layers once.
     * If <code>true</code> is passed to this method, the background will be rerendered on the next
     * rending operation.
     *
     * @param rerender <code>true</code> to force rendering of the background on the next rendering operation
     */
    public void setRedrawBottom(boolean rerender) {
        redrawBottom = rerender;
    }

    //
    // methods
    //

    /**
     * Renders an image request.
     *
     * @param requestComposer A <code>ImageRequestComposer</code> object
     */
    public void render(ImageRequestComposer requestComposer) throws Exception {
        render(requestComposer.build());
    }

    /**
     * Renders an image request.
     *
     * @param csdRequest RequestEnvelope element containing a MapImageRequest
     */
    public void render(Element csdRequest) throws Exception {
        if (!csdRequest.getName().equals("RequestEnvelope")) {
            throw new IllegalArgumentException("Unable to find RequestEnvelope element.");
        }

        // Get the MapImageRequest
        MapImageRequest request = new MapImageRequest(csdRequest.getChild("MapImageRequest"));

        // set the image format if this is the first time
        if (imageFormat == null) {
            // Only the first request's format is kept. Later requests cannot change the output
            // format, because this request is always rewritten to PNG below.
            imageFormat = request.getImageFormat();
        }

        // create the coordinate transformer to go from map coordinates to image coordinates
        if (coordTransform == null) {
            // The transform is built once from the first request's coordinate systems, and toImage
            // reuses it for every later request.
            coordTransform = new CoordTransform(request.getMapCoordSys(), request.getImageCoordSys());
        }

        if (redrawBottom) {
            // The envelope is copied because renderBottom swaps its MapImageRequest child for a
            // background-only one. The original csdRequest stays intact so it can be rewritten
            // below for the foreground.
            renderBottom(request, csdRequest.getCopy("RequestEnvelope"));
            // The bounds of the cached background are kept so toImage can tell whether later
            // requests still cover the same map area, or whether the cached image has to be scaled
            // and shifted to match.
            baseBounds = request.getMapBounds();
            redrawBottom = false;
        }

        Element topLayerList = new Element("MapImageRequestLayerList");
        Element level;
        List layers = request.getMapLayerList();
        for (Object o : layers) {
            level = (Element) o;
            // Foreground layers are those with Level at or below maxLevel, and the rest go to
            // renderBottom. With topLayers 2, maxLevel is 3, so levels 1 to 3 are drawn on every
            // call. Every layer element needs a Level attribute, or getAttribute returns null
            // here.
            if (level.getAttribute(levelAttributeName).getIntValue() <= maxLevel) {
                topLayerList.addContent(level.getCopy(level.getName()));
            }
        }
        request.setMapLayerList(topLayerList);

        // the foreground is requested as a png with a transparent background
        // so it can be drawn over the cached background
        int argb = request.getBackgroundColor().getRGB();
        // Clearing the top byte sets alpha to zero, so the foreground's background colour becomes
        // fully transparent. For example, 0xFF336699 becomes 0x00336699. The cached background
        // then shows through wherever no foreground layer draws.
        argb = argb & 0x00FFFFFF;
        // The true flag makes Color keep the cleared alpha rather than forcing it back to opaque.
        request.setBackgroundColor(new Color(argb, true));
        // PNG is used because it keeps the transparency, whatever format the caller asked for. The
        // caller's format was already recorded in imageFormat and is applied only in toStream.
        request.setImageFormat(pngMimeType);
        request.setNumberOfColors(257);
        // The old request child is replaced with the rewritten one, so the envelope sent to
        // topRenderer carries only foreground layers and the transparent PNG settings.
        csdRequest.removeChild("MapImageRequest");
        csdRequest.addContent(request.getMapImageRequest());

        topRenderer.render(csdRequest);

        currentBounds = request.getMapBounds();
    }

    /**
     * Renders the image to a file.
     *
     * @param path The file name and location to write the image.
     */
    public void toFile(String path) throws Exception {
        FileOutputStream fos = new FileOutputStream(path);
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        // The stream is flushed and closed only if toStream returns normally.
        toStream(bos);
        bos.flush();
        bos.close();
    }

    /**
     * Writes the composited image to the stream in the format of the first request.
     *
     * @param out stream to write the image to
     */
    public void toStream(OutputStream out) throws Exception {
        Image image = ImageUtilities.waitForImage(toImage());
        // imageFormat is set only by the first render, so this must follow at least one render
        // call.
        if (imageFormat.equalsIgnoreCase("image/gif")) {
            GifEncoder encoder = new GifEncoder(image);
            encoder.Write(out);
        } else if (imageFormat.equalsIgnoreCase("image/jpg") || imageFormat.equalsIgnoreCase("image/jpeg")) {
            JpegImageEncoder jpgEncoder = new JpegImageEncoder(image, jpgQuality);
            jpgEncoder.toStream(out);
        } else if (imageFormat.equalsIgnoreCase("image/wbmp")) {
            WBMPEncoder wbmpEncoder = new WBMPEncoder(image, wbmpType, wbmpThreshold);
            wbmpEncoder.write(out);
        } else if (imageFormat.equalsIgnoreCase(pngMimeType)) {
            PngImageEncoder pngEncoder = new PngImageEncoder(image, true);
            pngEncoder.toStream(out);
        } else {
            // Formats not handled above are passed by MIME type to Jimi.
            Jimi.putImage(imageFormat, image, out);
        }
    }

    /**
     * Superimposes the latest foreground image over the cached
     * background image of the map.
     *
     * @return Composited image
     */
    public Image toImage() throws Exception {
        // The size comes from the cached background, so render must have run at least once before
        // this is called. The 3-byte BGR type has no alpha, so the composite is opaque.
        BufferedImage composite = new BufferedImage(composedImage.getWidth(null), composedImage.getHeight(null), BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g2d = composite.createGraphics();
        // If the bounds are the same as when the background was cached, the cached image is copied
        // one-to-one.
        if (currentBounds.equals(baseBounds)) {
            g2d.drawImage(composedImage, 0, 0, null);
        } else {
            Double scaleX, scaleY;
            // calculate the scale
            DoubleRect rect = new DoubleRect();
            // rect is the current map bounds expressed in the image coordinates of the first
            // request.
            coordTransform.forward(currentBounds, rect);

            // The scale stretches that region to the full image. With a 400-pixel width and a rect
            // 200 wide, scaleX is 2, which doubles the cached background (a zoom in).
            scaleX = new Double(composite.getWidth() / rect.width());
            scaleY = new Double(composite.getHeight() / rect.height());

            // scale the graphics
            g2d.scale(scaleX.doubleValue(), scaleY.doubleValue());

            // draw the image
            g2d.drawImage(composedImage, (int) -rect.xmin, (int) -rect.ymin, null);

            // reset the scale
            g2d.scale(1 / scaleX.doubleValue(), 1 / scaleY.doubleValue());

        }
        // The foreground is drawn last so that it covers the background, with its transparent
        // pixels letting the background show.
        g2d.drawImage(ImageUtilities.waitForImage(topRenderer.toImage()), 0, 0, null);
        // hand back the image
        return composite;
    }

    /**
     * Cache the background layers.
     *
     * @param request    MapImageRequest object describing the background layers
     * @param csdRequest copy of the RequestEnvelope element to send
     * @throws java.lang.Exception the exception
     */
    private void renderBottom(MapImageRequest request, Element csdRequest) throws Exception {
        Element bottomLayerList = new Element("MapImageRequestLayerList");
        Element level;

        Element clone;
        List currentList = request.getMapLayerList();
        for (Object o : currentList) {
            level = (Element) o;
            int levelNum = level.getAttribute(levelAttributeName).getIntValue();
            if (levelNum > maxLevel) {
                clone = level.getCopy(level.getName());
                // Background levels are renumbered to start at 1. With maxLevel 3, level 5 is sent
                // as level 2.
                clone.getAttribute(levelAttributeName).setValue(String.valueOf(levelNum - maxLevel));
                bottomLayerList.addContent(clone);
            }
        }
        // The background request is rebuilt from copies of bounds, image conditions and coordinate
        // system, so the foreground changes made to request later do not affect it.
        Element newDocument = new Element("MapImageRequest");
        newDocument.addContent(request.getMapBoundsElement().getCopy("MapBounds"));
        newDocument.addContent(request.getImageConditions().getCopy("ImageConditions"));
        newDocument.addContent(request.getMapCoordSysElement().getCopy("MapCoordSys"));
        newDocument.addContent(bottomLayerList);
        // ResponseConstraints is optional and is copied only when it is present.
        if (request.isResponseConstraintsPresent()) {
            newDocument.addContent(request.getResponseConstraints().getCopy("ResponseConstraints"));
        }

        csdRequest.removeChild("MapImageRequest");
        csdRequest.addContent(newDocument);

        bottomRenderer.render(csdRequest);
        // waitForImage makes sure the background is complete before it is cached for reuse by
        // later toImage calls.
        composedImage = ImageUtilities.waitForImage(bottomRenderer.toImage());
    }

    /**
     * Adds the <code>RenderListener</code> to both the base and foreground renderer.
     *
     * @param listener RenderListener to register with the renderer
     */
    public void addRenderListener(RenderListener listener) throws TooManyListenersException {
        // The same listener is added to both renderers, so it receives begin and end events from
        // each rendering pass.
        topRenderer.addRenderListener(listener);
        bottomRenderer.addRenderListener(listener);
    }

    /**
     * Removes the <code>RenderListener</code> from both the base and foreground renderer.
     *
     * @param listener RenderListener to remove from the renderer
     */
    public void removeRenderListener(RenderListener listener) {
        topRenderer.removeRenderListener(listener);
        bottomRenderer.removeRenderListener(listener);
    }

    /**
     * @see com.zalberio.graphics.Renderer#interrupt()
     */
    public void interrupt() throws Exception {
        topRenderer.interrupt();
        bottomRenderer.interrupt();
    }

    /**
     * Returns the image type of the background renderer, which receives the requested format.
     */
    public String getImageType() {
        return bottomRenderer.getImageType();
    }

}
