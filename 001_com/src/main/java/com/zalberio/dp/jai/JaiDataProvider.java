/*
 * Serves a raster table by loading its image from the raster URL and wrapping it in a MiJaiRaster
 * for drawing, and by reporting the table's dimension, bounds, coordinate system and registration
 * points as a RasterTableInfo. getRaster goes through loadImage, which picks a loader by the URL's
 * file suffix: TIFF through an ImageIO reader with a metadata change for one-bit images, GIF, JPEG
 * and PNG through JAI, and any other suffix through ImageUtilities from a local file. The last
 * decoded image and the last read dimension are each kept with the URL string they came from, so
 * repeated calls for one raster skip reloading.
 */
package com.zalberio.dp.jai;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.MIRaster;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.util.AbstractRasterDataProvider;
import com.zalberio.dp.util.RasterTableDescHelper;
import com.zalberio.dp.util.RasterTableInfo;
import com.zalberio.graphics.RasterRendition;
import com.zalberio.graphics.image.ImageUtilities;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.RasterUtil;

import java.awt.Dimension;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;
import javax.media.jai.JAI;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Raster data provider for general raster formats,
 * loading images through {@link ImageIO} and JAI.
 */
public class JaiDataProvider extends AbstractRasterDataProvider {

    /**
     * Cached per provider instance and read again when another raster URL is asked about.
     */
    private Dimension cachedDimension = null;
    /**
     * URL string that cachedDimension was read for, compared with equals, so two spellings of the
     * same URL cause a second read.
     */
    private String cachedDimensionUrl = null;
    /**
     * Filled by loadImage and returned while later calls pass the same URL.
     */
    private RenderedImage cachedImage = null;
    /**
     * URL string of cachedImage, set only after a decode returns, so a load that throws leaves the
     * previous image and URL pair in place.
     */
    private String cachedImageUrl = null;

    /**
     * gets the raster
     *
     * @param helper      the table description
     * @param sourceBounds the source bounds in image pixels
     * @param destBounds  the destination bounds in pixels
     * @param rendition   the rendition 
     * @return the raster
     * @throws Exception
     */
    protected MIRaster getRaster(TableDescHelper helper, DoubleRect sourceBounds,
            DoubleRect destBounds, RasterRendition rendition) throws Exception {
        // The helper must be a RasterTableDescHelper; any other helper makes the cast throw
        // ClassCastException.
        RasterTableDescHelper rtdh = (RasterTableDescHelper) helper;
        // Goes through loadImage, so drawing the same URL again reuses the decoded image instead
        // of decoding it again.
        RenderedImage image = loadImage(new URL(rtdh.getRasterUrl()));
        // sourceBounds picks image pixels and destBounds the drawing area; MiJaiRaster crops,
        // applies the rendition and scales between them when drawn.
        return new MiJaiRaster(image, sourceBounds, destBounds, rendition);
    }

    protected Dimension getRasterDimension(TableDescHelper helper) throws Exception {
        RasterTableDescHelper rtdh = (RasterTableDescHelper) helper;
        // Rereads only when nothing is cached yet or the helper's URL string differs from the one
        // the cached size came from.
        if (cachedDimension == null || !rtdh.getRasterUrl().equals(cachedDimensionUrl)) {
            cachedDimension = readDimension(new URL(rtdh.getRasterUrl()));
            cachedDimensionUrl = rtdh.getRasterUrl();
        }
        return cachedDimension;
    }

    protected TableInfo getTableInfo(TableDescHelper helper, boolean createSaveKey) throws Exception {
        RasterTableDescHelper rtdh = (RasterTableDescHelper) helper;
        CoordSys rasterCoordSys = getRasterCoordSys(rtdh);
        DoubleRect rasterBounds = getBounds(rtdh);
        // Bounds and coordinate system come from the inherited lookups, and the size through the
        // cached getRasterDimension, so building the table info twice for one URL reads the size
        // once.
        TableInfo result = new RasterTableInfo(createTableName(rtdh), rasterBounds,
                rasterCoordSys, createSaveKey, getRasterDimension(rtdh), rtdh.getRasterRendition(),
                getMapRegistrationPoints(rtdh), getRasterRegistrationPoints(rtdh), getNumberOfRegistrationPoints(rtdh),
                rtdh.getTableName(), rtdh.getRasterUrl());
        return result;
    }

    /**
     * Delegates to RasterUtil; getRasterDimension does the caching around it.
     */
    private Dimension readDimension(URL url) throws Exception {
        return RasterUtil.getDimension(url);
    }

    /**
     * Returns the cached image when the URL string matches the last load; otherwise decodes by
     * suffix and replaces the cache.
     */
    public RenderedImage loadImage(URL url) throws IOException {
        if (cachedImage != null && url.toString().equals(cachedImageUrl)) {
            return cachedImage;
        } else {
            String protocol = url.getProtocol();
            String fileName = url.getFile();
            // The suffix is the text after the last dot, lowercased: a file part of /maps/site.TIF
            // gives "tif". With no dot, lastIndexOf gives -1, so the whole file part becomes the
            // suffix.
            String suffix = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
            // a 1 bit per sample TIFF with compression 2 gets an explicit
            // photometric interpretation of WhiteIsZero
            if ("tif".equals(suffix) || "tiff".equals(suffix)) {
                // Takes the first registered TIFF reader; next() throws NoSuchElementException
                // when none is registered.
                ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();

                IIOMetadata metadata;
                if ("file".equals(protocol)) {
                    File file = new File(fileName);
                    FileImageInputStream iis = new FileImageInputStream(file);
                    reader.setInput(iis);
                    metadata = reader.getImageMetadata(0);
                } else {
                    ImageInputStream iis = ImageIO.createImageInputStream(url.openStream());
                    reader.setInput(iis);
                    // For other protocols the first image's metadata is read the same way from the
                    // opened stream.
                    metadata = reader.getImageMetadata(0);
                }
                // Works on the reader's native metadata tree, whose first child is taken as the
                // image directory holding one TIFFField element per tag.
                IIOMetadataNode rootMetadataNode = (IIOMetadataNode) metadata.getAsTree(metadata.getNativeMetadataFormatName());
                IIOMetadataNode ifdMetadataNode = (IIOMetadataNode) rootMetadataNode.getFirstChild();
                NodeList nodes = ifdMetadataNode.getElementsByTagName("TIFFField");
                Node compressionNode = null;
                boolean isBitonal = false;
                // Scans the fields for tag 259, kept as the compression field, and tag 258. A
                // value of 1 marks the image bitonal; any other value ends the scan early, since
                // isBitonal then stays false and nothing will be changed.
                for (int i = 0; i < nodes.getLength(); i++) {
                    Node element = nodes.item(i);
                    NamedNodeMap attributes = element.getAttributes();
                    Node number = attributes.getNamedItem("number");
                    if (number != null) {
                        int num = Integer.parseInt(number.getNodeValue());
                        if (num == 259) {
                            compressionNode = element;
                        }
                        if (num == 258) {
                            // bitspersample
                            Node testNode = element.getFirstChild().getFirstChild();
                            if ("1".equals(testNode.getAttributes().getNamedItem("value").getNodeValue())) {
                                isBitonal = true;
                            } else {
                                break;
                            }
                        }
                    }
                }
                // Both are needed: the compression field alone, or one bit per sample alone,
                // leaves the metadata unchanged.
                if (isBitonal && compressionNode != null) {
                    Node valueNode = compressionNode.getFirstChild().getFirstChild();
                    int compressionval = Integer.parseInt(valueNode.getAttributes().getNamedItem("value").getNodeValue());
                    if (compressionval == 2) {
                        // add photometric interpretation = white is zero
                        Node photometricNode = createPhotometricNode();
                        ifdMetadataNode.appendChild(photometricNode);
                        // The tree, with the new field appended after the existing ones, is merged
                        // back into the metadata object obtained from this reader before the image
                        // is read.
                        metadata.mergeTree(metadata.getNativeMetadataFormatName(), rootMetadataNode);
                    }
                }
                // Only the first image in the file is decoded.
                cachedImage = reader.read(0);
            } else if ("gif".equals(suffix) || "jpg".equals(suffix) || "jpeg".equals(suffix) || "png".equals(suffix)) {
                if ("file".equals(protocol)) {
                    // For file URLs JAI reads the path from getFile; other protocols go through
                    // JAI's URL operation.
                    cachedImage = JAI.create("FileLoad", fileName);
                } else {
                    cachedImage = JAI.create("URL", url);
                }
            } else {
                // Any other suffix goes to ImageUtilities, with the suffix choosing the decoder,
                // and the URL's file part is opened as a local path whatever the protocol.
                FileInputStream fs = new FileInputStream(fileName);
                try {
                    cachedImage = ImageUtilities.getImageBySuffix(fs, suffix);
                } finally {
                	// Close failures are swallowed so they cannot replace an exception from the
                	// decoder or discard a decoded image.
                	try {
                		fs.close();
                	} catch (Exception ignored){}
                	fs = null;
                }
            }
            cachedImageUrl = url.toString();
            return cachedImage;
        }
    }

    /**
     * Builds a TIFFField for tag 262 holding one TIFFShort of value 0, in the same TIFFField,
     * TIFFShorts, TIFFShort nesting that the scan in loadImage reads values from.
     */
    private static Node createPhotometricNode() {
        IIOMetadataNode node = new IIOMetadataNode("TIFFField");
        node.setAttribute("number", Integer.toString(262));
        node.setAttribute("name", "PhotometricInterpretation");

        IIOMetadataNode shortsNode = new IIOMetadataNode("TIFFShorts");
        IIOMetadataNode shortNode = new IIOMetadataNode("TIFFShort");
        node.appendChild(shortsNode);
        shortsNode.appendChild(shortNode);
        shortNode.setAttribute("value", Integer.toString(0));
        shortNode.setAttribute("description", "WhiteIsZero");
        return node;
    }

    /**
     * Tells whether the image's suffix is one this provider can read.
     */
    public boolean loadImage(String rasterUrl, URL imageUrl) throws IOException {
        // Uses the same suffix rule as loadImage(URL).
        String fileName = imageUrl.getFile();
        String suffix = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();

        // The six suffixes that loadImage(URL) handles by name are accepted without asking
        // ImageIO.
        boolean result = ("tif".equals(suffix) || "tiff".equals(suffix) || "gif".equals(suffix) || "jpg".equals(suffix) ||
                "jpeg".equals(suffix) || "png".equals(suffix));
        if (!result) {
            // Any other suffix is accepted only when ImageIO has a reader registered for that
            // suffix.
            Iterator it = ImageIO.getImageReadersBySuffix(suffix);
            result = it.hasNext();
        }
        return result;
    }
}
