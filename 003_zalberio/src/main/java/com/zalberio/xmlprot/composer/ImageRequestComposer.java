package com.zalberio.xmlprot.composer;

import com.zalberio.mapj.Layer;
import com.zalberio.mapj.Layers;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoubleRect;

import java.awt.Color;

import org.jdom.DocType;
import org.jdom.Element;

/**
 * Composes the image request for a MapJ: a RequestEnvelope holding a MapImageRequest with the
 * map's bounds and display coordinate system, the image size (the device bounds), format,
 * colors and background, and one MapImageRequestLayer per layer shown at the current zoom.
 * Layer 0 of the MapJ, the top layer, gets Level 1.
 */
public class ImageRequestComposer extends JDOMComposer
{
    private static final DocType docType = new DocType("RequestEnvelope", "MI_XML_Protocol_MapImageRequest_4_0.dtd");

    private final MapJ map;
    private final int numberOfColors;
    private final Color backgroundColor;
    private final String imageType;

    protected ImageRequestComposer(MapJ map, int numberOfColors, Color backgroundColor, String imageType)
    {
        this.map = map;
        this.numberOfColors = numberOfColors;
        this.backgroundColor = backgroundColor;
        this.imageType = imageType;
    }

    /**
     * @param numberOfColors the number of colors of the image, e.g. 16777216
     * @param imageType the MIME type of the image, e.g. "image/png"
     */
    public static ImageRequestComposer create(MapJ map, int numberOfColors, Color backgroundColor, String imageType)
    {
        return new ImageRequestComposer(map, numberOfColors, backgroundColor, imageType);
    }

    public DocType getDocType()
    {
        // Returns a clone, so a caller that changes the DocType or puts it in a document leaves
        // the shared one untouched.
        return (DocType)docType.clone();
    }

    public Element build() throws Exception
    {
        Element request = new Element("MapImageRequest");
        request.setAttribute("MI_XMLProtocolVersion", "MI_XML_Protocol_MapImageRequest_4_0");
        request.addContent(MapCommonElements.createMapBounds(map));
        request.addContent(MapCommonElements.createMapCoordSys(map.getDisplayCoordSys()));
        DoubleRect device = map.getDeviceBounds();
        // The device bounds are rounded to whole pixels, e.g. 640.4 by 479.6 gives 640 by 480.
        request.addContent(MapCommonElements.createImageConditions((int)Math.round(device.width()),
            (int)Math.round(device.height()), imageType, numberOfColors, 0.0, backgroundColor.getRGB()));
        request.addContent(createLayerList());
        // a refused request is answered with the XML fault that the image renderers read
        request.addContent(new Element("MapImageResponseConstraints").addAttribute("FaultResponseFormat", "xml"));
        return new Element("RequestEnvelope").addContent(request);
    }

    private Element createLayerList() throws Exception
    {
        Element list = new Element("MapImageRequestLayerList");
        Layers layers = map.getLayers();
        double zoom = map.getZoom();
        int count = layers.size();
        // The level follows the MapJ index. A hidden or failed layer leaves a gap in the levels
        // instead of renumbering the rest, and count is passed as the total.
        for (int i = 0; i < count; i++)
        {
            Layer layer = layers.elementAt(i);
            if (!isShown(layer, zoom))
            {
                continue;
            }
            Element e;
            try
            {
                e = MapDefinitionXML.createImageRequestLayer(layer, i + 1, count, zoom);
            }
            catch (Exception ex)
            {
                // a layer that fails (a missing file, a database that refuses) is left out, as
                // the renderer leaves out a layer whose query fails, and the others are drawn
                ex.printStackTrace();
                continue;
            }
            // A layer for which no element is made is also left out.
            if (e != null)
            {
                list.addContent(e);
            }
        }
        return list;
    }

    /** A layer is shown when visible and, if it has a zoom range, the zoom lies in it. */
    private static boolean isShown(Layer layer, double zoom)
    {
        if (!layer.isVisible())
        {
            return false;
        }
        // The zoom range includes both ends.
        return !layer.isZoomLayer() || (zoom >= layer.getZoomMin() && zoom <= layer.getZoomMax());
    }
}
