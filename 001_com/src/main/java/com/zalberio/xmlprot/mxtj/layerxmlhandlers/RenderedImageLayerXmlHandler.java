/*
 * Converts a rendered-image layer to and from XML. The query element holds the table name and a
 * property set with the coordinate system string, the image as a base64 PNG data URI, and the map
 * and raster registration points as comma-separated numbers. createQueryElement writes exactly
 * what createTableDescHelper reads back, so property names and formats must change together in
 * both. Creating the data provider and the data provider helper ignores the XML input; the
 * connection element comes from addRemoteUrl with the "renderedimage:" prefix.
 */
package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.renderedimage.RenderedImageDataProvider;
import com.zalberio.dp.renderedimage.RenderedImageDataProviderHelper;
import com.zalberio.dp.renderedimage.RenderedImageTableDescHelper;
import com.zalberio.graphics.image.ImageUtilities;
import com.zalberio.util.Base64Codec;
import com.zalberio.util.DoublePoint;
import com.zalberio.xmlprot.csys.CoordSysXMLCreator;
import com.zalberio.xmlprot.composer.MapCommonElements;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.List;
import java.util.Properties;

import org.jdom.Element;

public class RenderedImageLayerXmlHandler extends LayerXMLHandlerImpl {
    private static final String renderedImagePrefix = "renderedimage:";

    public Element createConnectionElement(DataProviderRef dpRef, DataProviderHelper dataHelper) throws Exception {
        return MapCommonElements.createConnection(addRemoteUrl(renderedImagePrefix, dpRef), null, null, null);
    }

    public DataProvider createDataProvider(Element connectionElement) throws Exception {
        return new RenderedImageDataProvider();
    }

    public Element createQueryElement(TableDescHelper tableDescHelper) throws Exception {
        // The cast throws ClassCastException if any other kind of TableDescHelper is passed in.
        RenderedImageTableDescHelper rastHelper = (RenderedImageTableDescHelper) tableDescHelper;
        Element tableElement = MapCommonElements.createTable(rastHelper.getTableName(), null, false);
        Element serverQueryElement = new Element("ServerQuery");
        serverQueryElement.addContent(tableElement);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The image is always written as PNG so that it matches the "image/png" media type in the
        // data URI below; the bytes are read only after the image has been fully written to the
        // in-memory stream.
        ImageUtilities.toStreamAsMime(baos, rastHelper.getImage(), "image/png");
        baos.close();
        String encodedImage = Base64Codec.encode(baos.toByteArray());
        // A flat double array such as {1.0, 2.0, 3.0, 4.0} becomes "1.0,2.0,3.0,4.0", which
        // parsePoints later pairs into the points (1,2) and (3,4).
        String mapRegPointsString = formatPoints(rastHelper.getMapRegistrationPoints());
        String rasterRegPointsString = formatPoints(rastHelper.getRasterRegistrationPoints());

        Properties propertySet = new Properties();
        propertySet.setProperty("coordsys", rastHelper.getCoordSys().toMapBasicString2());
        propertySet.setProperty("image", "data:image/png;base64," + encodedImage);
        propertySet.setProperty("mapRegPts", mapRegPointsString);
        propertySet.setProperty("rasterRegPts", rasterRegPointsString);
        Element propertySetElement = MapCommonElements.createPropertySet(propertySet);

        serverQueryElement.addContent(propertySetElement);

        return serverQueryElement;
    }

    public TableDescHelper createTableDescHelper(Element queryElement) throws Exception {
        Element serverQueryElement = queryElement.getChild("ServerQuery");
        String tableName = serverQueryElement.getChildTextTrim("Table");
        Element propertySetElement = serverQueryElement.getChild("PropertySet");
        CoordSys coordSys = null;
        BufferedImage image = null;
        DoublePoint[] mapRegPoints = null;
        DoublePoint[] rasterRegPoints = null;
        // Each Property child is matched on its Name attribute. An unrecognised name aborts the
        // whole parse. A property absent from the XML leaves its value null in the returned
        // helper.
        for (Element element : (List<Element>) propertySetElement.getChildren("Property")) {
            String propertyName = element.getAttributeValue("Name");
            String propertyValue = element.getAttributeValue("Value");

            if ("coordsys".equals(propertyName)) {
                // The string read here is the one written by toMapBasicString2 in
                // createQueryElement.
                coordSys = CoordSysXMLCreator.createFromMapInfoString(propertyValue);
            } else if ("image".equals(propertyName)) {
                URI imageUri = new URI(propertyValue);
                // Only "data" URIs are accepted, in any letter case; any other scheme throws
                // before ImageUtilities.getImage is called.
                if (!"data".equalsIgnoreCase(imageUri.getScheme())) {
                    throw new Exception("Unexpected image URI scheme: " + imageUri.getScheme());
                }
                image = ImageUtilities.getImage(imageUri);
            } else if ("mapRegPts".equals(propertyName)) {
                mapRegPoints = parsePoints(propertyValue);
            } else if ("rasterRegPts".equals(propertyName)) {
                rasterRegPoints = parsePoints(propertyValue);
            } else {
                throw new Exception("Unexpected property: " + propertyName);
            }
        }
        return new RenderedImageTableDescHelper(tableName, coordSys, image, mapRegPoints, rasterRegPoints);
    }

    // Parses a comma-separated list of x,y pairs
    private static DoublePoint[] parsePoints(String pointString) {
        String[] coords = pointString.split(",");

        // Integer division drops an unpaired trailing coordinate, so "1,2,3" yields only (1,2). An
        // empty string splits to one empty token and yields zero points.
        DoublePoint[] points = new DoublePoint[coords.length / 2];
        for(int i = 0, stop = coords.length / 2; i < stop; ++i) {
            points[i] = new DoublePoint(Double.parseDouble(coords[2  * i]), Double.parseDouble(coords[2 * i + 1]));
        }

        return points;
    }

    private static String formatPoints(double[] points) {
        StringBuffer sb = new StringBuffer();
        for (double point : points) {
            sb.append(Double.toString(point)).append(',');
        }
        // Removes the trailing comma. An empty input array leaves the buffer empty, and
        // deleteCharAt(-1) then throws StringIndexOutOfBoundsException.
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    public DataProviderHelper createDataProviderHelper(Element metadataElement) throws Exception {
        return new RenderedImageDataProviderHelper();
    }
}
