package com.zalberio.mapxtreme;

import com.zalberio.dp.util.MIConnectionPoolManager;
import com.zalberio.graphics.LocalRenderer;
import com.zalberio.graphics.RenderEvent;
import com.zalberio.graphics.RenderListener;
import com.zalberio.graphics.image.GifEncoder;
import com.zalberio.graphics.image.JpegImageEncoder;
import com.zalberio.graphics.image.PngImageEncoder;
import com.zalberio.graphics.image.WBMPEncoder;
import com.zalberio.jndi.namedres.NamedResource;
import com.zalberio.jndi.namedres.NamedResourceContext;
import com.zalberio.jndi.namedres.NamedResourceContextFactory;
import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.ImageTypeSpec;
import com.zalberio.util.Logger;
import com.zalberio.xmlprot.csys.CoordSysXMLCreator;
import com.zalberio.xmlprot.composer.EnvelopeComposer;
import com.zalberio.xmlprot.composer.LabelXMLHelper;
import com.zalberio.xmlprot.composer.MapCommonElements;
import com.zalberio.xmlprot.composer.MapImageRequest;
import com.zalberio.xmlprot.composer.VisibilityFilterIterator;
import com.zalberio.xmlprot.composer.VisibilityInfo;
import com.sun.jimi.core.Jimi;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;

/**
 * A servlet that uses the Java API to convert an XML protocol MapImageRequest document into
 * an image.
 */
public class ImageHandlerServlet extends HttpServlet {

	//  -----------------------------------------------------------------------------------
	///	Member Variables
	//  -----------------------------------------------------------------------------------

	// The MapXtreme connection pool
	private MIConnectionPoolManager connectionPoolManager;

	// for tracking performance
	private long startTime;
	
	private static final String VERBOSITY_LEVEL = "verbositylevel";
	
	private static final String GIF_MIME_TYPE = "image/gif";
    
	// Multipart constants.
	private static final String MULTIPART_BOUNDARY = "imagesection";
	/**
	 * With the boundary "imagesection", parts start with "--imagesection" and the stream ends with
	 * "--imagesection--".
	 */
	private static final String BOUNDARY_DELIMITER = "--" + MULTIPART_BOUNDARY;
	private static final String MULTIPART_CONTENT_TYPE = "multipart/x-mixed-replace; boundary=\"" + MULTIPART_BOUNDARY + "\"";	
	private static final String CONTENT_TYPE_HEADER = "Content-type: ";
	private static final String BOUNDARY_END = BOUNDARY_DELIMITER + "--";
	
	private static final String PREFERRED_ENCODING_KEY = "preferred-encoding";
    
	/**
	 * Used for any element that has no VisibilityConstraints.
	 */
	private static final VisibilityInfo DEFAULT_VISIBILITY = VisibilityInfo.getVisible();
    	
	/**
	 * The encoding is static, so every init() overwrites it for all instances of this class.
	 */
	private static String preferredXmlEncoding;

	/**
	* <p>Init the servlet.</p>
	*/
	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		// set up the connection pool
		this.connectionPoolManager = XmlProtocolSupport.getConnectionPoolManager(config);
      
		// determine the preferred encoding for the XML response stream
		preferredXmlEncoding = XmlProtocolSupport.getPreferredXmlEncoding(config.getServletContext());
      
		Logger.log("(IHS) Preferred XML encoding: " + preferredXmlEncoding, Logger.LOG_LEVEL_INFO);
	}

	/**
	* Serve the service request to render the image in the document.
	*/
	public void service(HttpServletRequest request, HttpServletResponse response) 
													throws ServletException, IOException {
      Document theDoc = null;

		// read the request data into document 
		try {
			// The request document must already be stored in this attribute; this servlet does not
			// parse the body.
			theDoc = (Document)request.getAttribute("com.zalberio.mapxtreme.req_data");
			if (theDoc == null) {
				throw new ServletException("No request data found");	
			}
			Logger.log("ImageHandlerServlet got request from attribute", Logger.LOG_LEVEL_DEBUG);
		
			// send the image response candy gram
			this.sendResponse(theDoc, request, response);
			
        } catch (Exception e) {
			Logger.log(e.getMessage(), e, Logger.LOG_LEVEL_ERROR);
		
			// try to send a faultResponse
			try {
				// Any failure while sending the fault response is discarded, so the client may
				// receive no body.
				sendFaultResponse(theDoc, e, response, request.getHeader("MI_XMLProtocolTransactionId"));
			} catch (Exception ex) {
				// couldn't send back fault response!
			}
			
		}
	}

	/**
	* <p>Handle the image request by generating and sending the resulting image to the client.
	* @param doc the incoming XML protocol document from the request
	* @param request the servlet request
	* @param response the servlet response
	*/
	public void sendResponse(Document doc, HttpServletRequest request, final HttpServletResponse response) throws Exception {
		if (Logger.isAtLeastLevel(Logger.LOG_LEVEL_INFO)) {
			startTime = new java.util.Date().getTime();
		}
		
		try {
			// Get the root from the document.
			Element messageElem = doc.getRootElement();
			
			// Get the map image request from the document.
			Element imageRequestElem = messageElem.getChild("MapImageRequest");
            
            // check for the presence of a <NamedMap> element
            Element namedMapElem = imageRequestElem.getChild("NamedMap");
            if (namedMapElem != null) {
                // lookup the named map
                Element resourceIDElem = namedMapElem.getChild("ResourceID");
                String providerUrl = resourceIDElem.getChildText("ProviderURL");
                String mapName = resourceIDElem.getChildText("ResourceName");
                Logger.log("Attempting to render named map: providerUrl="+providerUrl+", mapName="+mapName, Logger.LOG_LEVEL_DEBUG);
                Element namedMap = lookupNamedMap(providerUrl, mapName);
                Logger.log("Named map resolved.", Logger.LOG_LEVEL_DEBUG);
                // The rebuilt request takes its layers only from the named map. Layers in the
                // incoming request are not carried over, and only bounds, ImageConditions,
                // MapCoordSys and response constraints are taken from it.
                imageRequestElem = buildMapImageRequest(imageRequestElem, namedMap);
                Logger.log("Named map transformed.", Logger.LOG_LEVEL_DEBUG);
                // replace the map image request in the root
                messageElem.removeChild("MapImageRequest");
                // The rebuilt request is appended at the end of the root, not at the old element's
                // position.
                messageElem.addContent(imageRequestElem);
            }

			// Get the map image request.
			final MapImageRequest mapImageRequest = new MapImageRequest(imageRequestElem);

			// Get image dimensions, and number of colors.
			int width = mapImageRequest.getImageWidth();
			int height = mapImageRequest.getImageHeight();
			int numColors = mapImageRequest.getNumberOfColors();

			// Create the BufferedImage.
			int imageType = 0;
			// Colour count picks the raster. 0 gives 1-bit binary and 1 to 256 gives 8-bit
			// indexed, so 256 is indexed and 257 is ARGB.
			if (numColors == 0) {
				imageType = BufferedImage.TYPE_BYTE_BINARY;
			} else if (numColors < 257) {
				imageType = BufferedImage.TYPE_BYTE_INDEXED;
			} else {
				imageType = BufferedImage.TYPE_INT_ARGB;
			}
			
			final BufferedImage image = new BufferedImage(width, height, imageType);
			Graphics2D graphics = image.createGraphics();
			
			try {
				// pass the buffered image to the map object so that it can
				// render into the buffer.
				final LocalRenderer renderer = new LocalRenderer(graphics);
				renderer.setInvokingUrl(HttpUtils.getRequestURL(request).toString());

				String imageFormat = mapImageRequest.getImageFormat();
				
                ImageTypeSpec imageFormatType = null;
                final String imageType_;
				String mimeType = null;
				// A format that ImageTypeSpec accepts means a multipart stream. Any other string
				// is used unchanged as both the response MIME type and the encoder selector.
				final boolean multiPart = ImageTypeSpec.isValid(imageFormat); 
				
				if (multiPart) {
					imageFormatType = ImageTypeSpec.valueOf(imageFormat);
					imageType_ = imageFormatType.getImageType();
					// Always send out with a multipart/x-mixed-replace mime type,
					// so the output stream can write more than one image.
					mimeType = MULTIPART_CONTENT_TYPE;
				} else {
					imageType_ = imageFormat;
					mimeType = imageFormat;
				}
                
				Logger.log("ImageHandlerServlet: responseMimeType = " + mimeType, Logger.LOG_LEVEL_DEBUG);
				
				// Determine whether this request was forwarded from another servlet.
				final boolean forwarded = (request.getAttribute("com.zalberio.mapxtreme.forward") != null);
				
				// The content type has to be set before the output stream is fetched and written
				// to.
				response.setContentType(mimeType);
				final String transactionId = request.getHeader("MI_XMLProtocolTransactionId");
				if (transactionId != null) {
					response.addHeader("MI_XMLProtocolTransactionId", transactionId);
				}
			
				// register a listener that encodes and sends intermediate images to the client
				// if a multipart response stream is required.
				final ServletOutputStream os = response.getOutputStream();
				// In multipart mode each render notification, at the rate the image spec gives,
				// encodes and sends the partly drawn image as its own part. The final image is
				// still written after render() returns.
				if (multiPart) {
					final int interval = imageFormatType.getInterval();
					renderer.addRenderListener(new RenderListener() {
						public void begin(RenderEvent event) {}
						public void update(RenderEvent event) {
							try {
								writeImage(image, multiPart, imageType_, forwarded, response, os);
							} catch (Exception e) {
									// An encoding or write failure does not leave the listener. It
									// stops the renderer and is logged.
									renderer.interrupt();
									Logger.log("Failure to encode multipart image", e, Logger.LOG_LEVEL_FATAL);
							}
						}
						public void end(RenderEvent event) {};
						public int getNotificationRate() {
							return interval;
						}
					});
				}


				// Render to a buffered image.
				Logger.log("Started rendering", Logger.LOG_LEVEL_DEBUG);
				renderer.render(messageElem);
            
				Logger.log("Finished rendering", Logger.LOG_LEVEL_DEBUG);
				
				// This always sends the completed image. In multipart mode it becomes the last
				// part, after any intermediate ones.
				writeImage(image, multiPart, imageType_, forwarded, response, os);
				
				if (multiPart && os != null) {
					// The closing delimiter "--imagesection--" ends the multipart stream.
					os.println(BOUNDARY_END);
				}
			
			} finally {
				// Graphics are released even when rendering or writing throws.
				if (graphics != null) {
					graphics.dispose();
					graphics = null;
				}
            
				if (image != null) {
					image.flush();
				}
			}

		} catch (Exception e) {
			Logger.log(e);

			throw (e);
		} catch (Throwable e) {
			Logger.log(e);

			// Throwables that are not Exceptions are rethrown as a plain Exception carrying only
			// the message.
			throw (new Exception(e.getMessage()));
		}

		if (Logger.isAtLeastLevel(Logger.LOG_LEVEL_INFO)) {
			java.util.Date endTime = new java.util.Date();
		
			double secsToGenerate = ((double)(endTime.getTime() - startTime))/1000;
			Logger.log("Image generated in " + secsToGenerate + " seconds.");
		}
	}
	
	/**
	 * Streams the specified image to the client.
	 * @param image The image to be written.
	 * @param multiPart Set to true if the stream is a multi-part output stream for this image.
	 * @param imageType The mime type of the image.
	 * @param forwarded Set to true if the request was forwarded from another servlet.
	 * @param response The servlet response.
	 * @param os The stream to which the encoded image should be written.
	 * @exception Exception if the image fails to encode or cannot be written to the stream.
	 */
    private void writeImage(BufferedImage image, boolean multiPart, String imageType, boolean forwarded, HttpServletResponse response, ServletOutputStream os) throws Exception {
        // Output the image. Takes the provided image type and encodes the
        // BufferedImage either to GIF or any image format supported by com.sun.jimi.
        // You can obtain a complete list of the supported formats via a method:
        //	  com.sun.jimi.core.Jimi.getExportFormatNames()
        //Servlet supports jpeg, png and wbmp images.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(10000); // make a stream for each encoder
		// Formats are matched as exact, case-sensitive MIME strings, and "image/jpg" is accepted
		// as a spelling of JPEG.
		if (imageType.equals(GIF_MIME_TYPE)) {
			(new GifEncoder(image)).Write(baos);
		} else if (imageType.equals("image/wbmp")) {
			ServletContext context = super.getServletConfig().getServletContext();
			// These context attributes must be present as Integer values. A missing one throws
			// NullPointerException and another type throws ClassCastException.
			int wbmpType = ((Integer)context.getAttribute("com.zalberio.mapxtreme.wbmptype")).intValue();   
			int wbmpThresh= ((Integer)context.getAttribute("com.zalberio.mapxtreme.wbmpthreshold")).intValue();
			WBMPEncoder wbmpEncoder = new WBMPEncoder(image, wbmpType, wbmpThresh);
			wbmpEncoder.write(baos);
               
		} else if (imageType.equals("image/jpeg") || imageType.equals("image/jpg")) {
			ServletContext context = super.getServletConfig().getServletContext();
			int quality = ((Integer)context.getAttribute("com.zalberio.mapxtreme.jpegquality")).intValue();
			JpegImageEncoder jpegEncoder = new JpegImageEncoder(image, quality);
			jpegEncoder.toStream(baos);
		} else if (imageType.equals("image/png")) {
			PngImageEncoder pngEncoder = new PngImageEncoder(image, true);
			pngEncoder.toStream(baos);
		} else {
			// Any other MIME string is passed to Jimi as an export format name.
			Jimi.putImage(imageType, image, baos);

		}

		try {
			if (multiPart) {

				// ..then we need to write multipart response headers

				os.println(BOUNDARY_DELIMITER);
				// Each part declares the concrete image type, not the multipart type.
				os.println(CONTENT_TYPE_HEADER + imageType);

				Logger.log("Intermediate image size of multipart: " + baos.size(), Logger.LOG_LEVEL_DEBUG);

				// Add the length header unless the request was forwarded.
				if (!forwarded) {
					// Forwarded requests get no per-part length line.
					os.println("length: " + baos.size());
				}

				// The blank line ends the part headers; the image bytes follow.
				os.println();

			// ... otherwise, ensure there is a content length entry in the response header
			} else {
				// A single-part response declares its length in the HTTP header instead.
				response.setContentLength(baos.size());
			}

			Logger.log("Image size: " + baos.size(), Logger.LOG_LEVEL_DEBUG);

			baos.writeTo(os);
			// Flushing after every image makes intermediate multipart frames reach the client
			// while rendering goes on, not all at the end.
			response.flushBuffer();
		} catch (IOException e) {
			Logger.log(e.getMessage(), e, Logger.LOG_LEVEL_ERROR);
			// The original IOException is only logged. The caller sees this new exception without
			// its cause.
			throw new IOException("Can't send back image data - the connection may have been terminated by the client.");
		} finally {
			// Clean up after yourself.
			try {
				baos.close();
				baos = null;
			} catch (Exception e) {}
		}
     
    }

	private void sendFaultResponse(Document theDoc, Exception e, HttpServletResponse response, String transactionId)
																							throws Exception {

		// check for fault response format in the message
		Element imageRequestElem = theDoc.getRootElement().getChild("MapImageRequest");
		// Fault XML is only written when the request has MapImageResponseConstraints and its
		// FaultResponseFormat is "xml". In every other case nothing is written here.
		Element responseConstraints = imageRequestElem.getChild("MapImageResponseConstraints");
		if (responseConstraints != null) {
			Attribute faultResponseFormat = responseConstraints.getAttribute("FaultResponseFormat");
			// The attribute is read without a null check, so constraints lacking
			// FaultResponseFormat make this throw.
			if (faultResponseFormat.getValue().equals("xml")) {
				// respond with XML format
				response.setContentType("text/xml");

     			// set the response message headers for the fault response
   				response.addHeader("MI_XMLProtocolResponse", "MapImageFaultResponse");
				// The protocol version header is fixed and does not follow the incoming request.
				response.addHeader("MI_XMLProtocolVersion", "MI_XML_Protocol_MapImageRequest_4_0");
				if (transactionId != null) {
					response.addHeader("MI_XMLProtocolTransactionId", transactionId);
				}
		
				// build fault response MapImageFaultResponse
				EnvelopeComposer.createMapImageFaultResponse(e.getMessage(), null).toStream(response.getOutputStream(), preferredXmlEncoding);				
			}
		}
	}

    private Element lookupNamedMap(String providerUrl, String mapName) throws Exception{
 		// attempt to get the NamedMap back from the host
        NamedResourceContext ctx = NamedResourceContextFactory.createInitialContext(providerUrl);
        NamedResource namedMapResource = (NamedResource)ctx.lookup(mapName);
        return namedMapResource.getElement();
    }
            
    private Element buildMapImageRequest(Element imageRequestElem, Element namedMap) throws Exception {
        MapImageRequest mapImageRequest = new MapImageRequest(imageRequestElem);
        
        DoubleRect bounds = mapImageRequest.getMapBounds();
        
        // calculate the map width in miles
        double mapWidthInMiles = mapImageRequest.getMapCoordSys().cartesianDistance(bounds.xmin, bounds.ymin, bounds.xmax, bounds.ymin, LinearUnit.mile);
        Distance mapWidth = new Distance(mapWidthInMiles, LinearUnit.mile);
        
        // iterate over the layers in the named map, cherry picking elements from each.
        Element mapDefinitionLayerList = namedMap.getChild("MapDefinitionLayerList");
        Element mapImageRequestLayerList = new Element("MapImageRequestLayerList");
        // Levels count only the layers that pass the visibility filter, so they stay contiguous.
        // For example, with four layers where the second is hidden at this width, the levels are
        // 1, 2, 3.
        int layerLevel = 1;
        
        List mapDefinitionLayers = mapDefinitionLayerList.getChildren("MapDefinitionLayer");
        // iterate over the supplied layers, copying each layer from the list, along with any eligible theme styles
        for (Iterator iterator = new VisibilityFilterIterator(mapDefinitionLayers, mapWidth); iterator.hasNext();) {
            // examine the layer definition
            Element mapDefinitionLayer = (Element)iterator.next();
            Element mapImageRequestLayer = new Element("MapImageRequestLayer");
            mapImageRequestLayer.addAttribute("Level", Integer.toString(layerLevel++));
            
            Element namedMapLayer = mapDefinitionLayer.getChild("NamedMapLayer");
            // Only one source is copied, in this order: NamedMapLayer, then AnnLayer, then a query
            // plus Connection. A NamedMapLayer gets no feature styles or text labels.
            if (namedMapLayer != null) {
                // simply copy the named map layer
                mapImageRequestLayer.addContent(namedMapLayer.getCopy("NamedMapLayer"));
            } else {
                Element annLayer = mapDefinitionLayer.getChild("AnnLayer");
                if (annLayer != null)
                    mapImageRequestLayer.addContent(annLayer.getCopy("AnnLayer"));
                else {                    
                    // copy the queries
                    Element clientQuery = mapDefinitionLayer.getChild("ClientQuery");
                    if (clientQuery == null) {
                        // If there is no ClientQuery, a ServerQuery must exist, and every such
                        // layer needs a Connection element. Otherwise the chained getChild calls
                        // throw.
                        mapImageRequestLayer.addContent(mapDefinitionLayer.getChild("ServerQuery").getCopy("ServerQuery"));
                    } else {
                        mapImageRequestLayer.addContent(clientQuery.getCopy("ClientQuery"));
                    }
                    mapImageRequestLayer.addContent(mapDefinitionLayer.getChild("Connection").getCopy("Connection"));
                }
                Element featureStyleDef = mapDefinitionLayer.getChild("FeatureStyle");
                if (featureStyleDef != null) {
                    Element featureStyleReq = new Element("FeatureStyle");
                    
                    // copy the base style - don't check whether it's eligible
                    Element baseStyleDef = featureStyleDef.getChild("BaseFeatureStyle");
                    if (baseStyleDef != null)
                        featureStyleReq.addContent(baseStyleDef.getCopy("BaseFeatureStyle"));
                    
                    // copy the style column
                    Element styleColumnDef = featureStyleDef.getChild("FeatureStyleColumn");
                    if (styleColumnDef != null)
                        featureStyleReq.addContent(styleColumnDef.getCopy("FeatureStyleColumn"));
                    
                    // copy the thematic styles
                    Element themeListDef = featureStyleDef.getChild("FeatureThemeList");
                    if (themeListDef != null) {
                        int themeLevel = 1;
                        Element themeListReq = new Element("FeatureThemeList");
                        
                        List themeDefs = themeListDef.getChildren();
                        // add the eligible themes to the theme list, reassigning their level
                        for (Iterator themeIterator = new VisibilityFilterIterator(themeDefs, mapWidth); themeIterator.hasNext();) {
                            Element themeElement = (Element)themeIterator.next();
                            Element themeReq = themeElement.getCopy(themeElement.getName());
                            // Visibility has already been decided here, so the constraints are
                            // dropped from the copy. Each theme must carry a Level attribute,
                            // renumbered from 1 over the themes that were kept.
                            themeReq.removeChild("VisibilityConstraints");
                            themeReq.getAttribute("Level").setValue(Integer.toString(themeLevel++));
                            themeListReq.addContent(themeReq);
                        }
                        // An empty list is left out, and so is a FeatureStyle that ends up with no
                        // children.
                        if (themeListReq.hasChildren())
                            featureStyleReq.addContent(themeListReq);
                    }
                    if (featureStyleReq.hasChildren())
                        mapImageRequestLayer.addContent(featureStyleReq);
                }
                Element textLabelsDef = mapDefinitionLayer.getChild("TextLabels");
                if (textLabelsDef != null) {
                    Element textLabelsReq = new Element("TextLabels");
                    VisibilityInfo textLabelVisibility = getVisibilityConstraints(textLabelsDef.getChild("VisibilityConstraints"));
                    // If the label block as a whole is hidden at this width, none of its
                    // properties, columns or themes are copied.
                    if (textLabelVisibility.isVisible(mapWidth)) {
                        // fetch the base properties (nested value)
                        Element basePropertiesDef = textLabelsDef.getChild("BaseLabelProperties");
                        if (basePropertiesDef != null) {
                            VisibilityInfo basePropsVisibility = getVisibilityConstraints(basePropertiesDef.getChild("VisibilityConstraints"));
                            if (basePropsVisibility.isVisible(mapWidth)) {
                                Element basePropsReq = basePropertiesDef.getCopy("BaseLabelProperties");
                                basePropsReq.removeChild("VisibilityConstraints");
                                textLabelsReq.addContent(basePropsReq);
                            }
                        }
                        
                        // examine the style column
                        Element labelStyleColumnDef = textLabelsDef.getChild("LabelStyleColumn");
                        if (labelStyleColumnDef != null) {
                            textLabelsReq.addContent(labelStyleColumnDef.getCopy(labelStyleColumnDef.getName()));
                        }
                        
                        // examine the theme list
                        Element labelThemeListDef = textLabelsDef.getChild("LabelThemeList");
                        if (labelThemeListDef != null) {
                            int labelThemeLevel = 1;
                            Element labelThemeListReq = new Element("LabelThemeList");
                            
                            List labelThemeDefs = labelThemeListDef.getChildren();
                            // add the eligible themes to the theme list, reassigning their level
                            for (Iterator labelThemeIterator = new VisibilityFilterIterator(labelThemeDefs, mapWidth); labelThemeIterator.hasNext();) {
                                Element labelThemeElement = (Element)labelThemeIterator.next();
                                Element labelThemeReq = labelThemeElement.getCopy(labelThemeElement.getName());
                                labelThemeReq.removeChild("VisibilityConstraints");
                                labelThemeReq.getAttribute("Level").setValue(Integer.toString(labelThemeLevel++));
                                labelThemeListReq.addContent(labelThemeReq);
                            }
                            if (labelThemeListReq.hasChildren())
                                textLabelsReq.addContent(labelThemeListReq);
                        }
                        if (textLabelsReq.hasChildren())
                            mapImageRequestLayer.addContent(textLabelsReq);
                    }
                }
            }
            mapImageRequestLayerList.addContent(mapImageRequestLayer);
        }
        
        // compose a MapImageRequest element
        Element mapImageRequestElem = new Element("MapImageRequest");
        // Bounds come from the incoming request, but the coordinate system written with them comes
        // from the named map's NumericCoordSys.
        Element mapBoundsElem = MapCommonElements.createMapBounds(bounds, CoordSysXMLCreator.createCoordSys(namedMap.getChild("NumericCoordSys").getChild("CoordinateReferenceSystem")));	// coordSys
        mapImageRequestElem.addContent(mapBoundsElem);

        // The incoming request must contain ImageConditions and MapCoordSys, or this throws.
        mapImageRequestElem.addContent(imageRequestElem.getChild("ImageConditions").getCopy("ImageConditions"));
        
        Element mapImageRequestMapCoordSys = (Element)imageRequestElem.getChild("MapCoordSys").clone();
        mapImageRequestElem.addContent(mapImageRequestMapCoordSys);

        mapImageRequestElem.addContent(mapImageRequestLayerList);

        Element responseConstraints = imageRequestElem.getChild("MapImageResponseConstraints");
        if (responseConstraints != null)
            mapImageRequestElem.addContent(responseConstraints.getCopy("MapImageResponseConstraints"));
        
        return mapImageRequestElem;
    }
    
    private static final VisibilityInfo getVisibilityConstraints(Element visibilityConstraints) {
        // An element without VisibilityConstraints is treated as visible at every width.
        return (visibilityConstraints == null) ? DEFAULT_VISIBILITY : LabelXMLHelper.getVisibilityInfo(visibilityConstraints);
    }

}
