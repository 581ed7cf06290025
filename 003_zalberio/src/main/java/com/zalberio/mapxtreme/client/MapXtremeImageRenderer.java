package com.zalberio.mapxtreme.client;

import com.zalberio.beans.vmapj.RendererParams;
import com.zalberio.graphics.RenderEvent;
import com.zalberio.graphics.RenderListener;
import com.zalberio.graphics.Renderer;
import com.zalberio.util.ImageTypeSpec;
import com.zalberio.util.Logger;
import com.zalberio.util.MapXtremeRuntimeException;
import com.zalberio.util.servlet.XmlProtocolConnection;
import com.zalberio.xmlprot.FaultResponse;
import com.zalberio.xmlprot.composer.ImageRequestComposer;
import com.zalberio.xmlprot.composer.MapImageRequest;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Implementation of the {@link com.zalberio.graphics.Renderer} interface that requests
 * a map image from a MapXtreme servlet.
 * 
 * <p>The renderer provides a method <tt>toImage</tt> that returns a
 * <tt>java.awt.Image</tt> object. This method blocks until the image has been received from
 * the MapXtreme servlet.
 */
public class MapXtremeImageRenderer
		implements Renderer, Serializable
{

	private static final int BUFFER_SIZE = 1024;
	private static final String DEFAULT_MIME_TYPE = "image/gif";
	private static final String BOUNDARY_NAME = "imagesection";
	private static final String BOUNDARY_PREFIX = "--";
	private static final String BOUNDARY = BOUNDARY_PREFIX + BOUNDARY_NAME;
	private static final String CONTENT_TYPE_HEADER = "Content-type: ";
	private static final String END_BOUNDARY = BOUNDARY+"--";
	private static final String LENGTH_HEADER = "length: ";						

	private transient XmlProtocolConnection connection;
	private transient BufferedInputStream inputStream;
	private transient byte[] buffer;
	private transient RenderListener renderListener = null;
	private volatile boolean interrupted = false;
	private String url;
	private String mimeType;
	private boolean multiPart;
	private int imageInterval;	

	private static boolean jimiAvailable;

	static
	{
		try
		{
			Class.forName("com.sun.jimi.core.Jimi");
			jimiAvailable = true;
		}
		catch (ClassNotFoundException e)
		{

			jimiAvailable = false;
		}		
	}

	/**
	 * Create a <tt>MapXtremeImageRenderer</tt> with the specified URL.
	 * The image type returned by the renderer will be set to "image/gif".
	 *  
	 * @param url the URL of the MapXtreme servlet that the renderer should get its image from.
	 */
	public MapXtremeImageRenderer(String url) {
		this( url, DEFAULT_MIME_TYPE );
	}

	/**
	 * Create a <tt>MapXtremeImageRenderer</tt> with the specified URL.
	 * The image type returned by the renderer will be set to "image/gif".
	 * @param url the URL of the MapXtreme servlet that the renderer should get its image from.
	 * @param validateMIME If true, validates the mimeString param
	 * @param updateInterval specifies the milliseconds between updates of the image while the 
	 * rendering process continues. Must be at least 100 if validateMIME is true.
	 * */
	public MapXtremeImageRenderer(String url, boolean validateMIME, int updateInterval) {
		this( url, DEFAULT_MIME_TYPE, validateMIME, updateInterval );
	}

	/**
	 * Create a <tt>MapXtremeImageRenderer</tt> with the specified URL and image type.
	 * @param url the URL of the MapXtreme servlet that the renderer should get its image from.
	 * @param mimeType the type of image to ask the servlet to render.
	 */
	public MapXtremeImageRenderer(String url, String mimeType) {
		this(url, mimeType, false, 0 );
	}

	/**
	 * Create a <tt>MapXtremeImageRenderer</tt> with the specified URL and image type.
	 * @param url the URL of the MapXtreme servlet that the renderer should get its image from.
	 * @param mimeType Image MIME type string. Can be either a simple MIME type (e.g. image/png) or
	 * an expanded MIME type string (e.g. multipart/x-mixed-replace;boundary=BBB;interval=1000).
	 * @param validateMIME If true, validates the mimeString param
	 * @param updateInterval specifies the milliseconds between updates of the image while the 
	 * rendering process continues. Must be at least 100 if validateMIME is true.
	 */
	public MapXtremeImageRenderer(String url, String mimeType, boolean validateMIME, int updateInterval )
	{
		// Only an invalid MIME string is rewritten from ImageTypeSpec using the update interval;
		// the interval is checked only afterwards.
		if( validateMIME && !ImageTypeSpec.isValid(mimeType) )
		{
			ImageTypeSpec t = ImageTypeSpec.valueOf(mimeType, updateInterval);
			mimeType = t.getValue();			
		}
		this.url = url;
		this.mimeType = mimeType;
		multiPart = mimeType.startsWith("multipart");
		if( validateMIME && updateInterval < 100 )
		{
			throw new IllegalArgumentException( "Invalid value for updateInterval - must be at least 100" );
		}
		imageInterval = updateInterval;
	}

	public void dispose()
	{
		cleanupConnection();
	}

	/**
	 * Cleans up the server connection.
	 */
	public void cleanupConnection()
	{
		if (inputStream != null)
		{
			try
			{
				inputStream.close();
			}
			catch (IOException ex)
			{
				
			}
			inputStream = null;
		}
		if (connection != null)
		{
			connection.close();
			connection = null;
		}
	}

	public synchronized void addRenderListener(RenderListener l)
			throws java.util.TooManyListenersException {
		if (this.renderListener != null) {
			throw new java.util.TooManyListenersException();
		}
		this.renderListener = l;
	}

	public synchronized void removeRenderListener(RenderListener l) {
		if (this.renderListener != null && this.renderListener.equals(l)) {
			this.renderListener = null;
		}
	}

	/**
	 * Returns the URL of the MapXtreme servlet that the renderer should get its image from.
	 * @return the URL of the MapXtreme servlet that the renderer should get its image from.
	 */
	public String getURL() {
		return url;
	}

	/**
	 * Sets the URL of the MapXtreme servlet that the renderer should get its image from.
	 * @param url the URL of the MapXtreme servlet that the renderer should get its image from.
	 */
	public void setURL(String url) {
		interrupt();
		this.url = url;
	}

	/**
	 * Returns the type of image that the renderer will ask the servlet to render.
	 * @return the type of image that the renderer will ask the servlet to render.
	 */
	public String getMimeType() {
		return mimeType;
	}
	
	/**
	 * Gets whether the next image request will be issued with multi part requests enabled.
	 * @return true if the next image request will be issued with multi part requests enabled.
	 */
	public boolean isMultiPart()
	{
		return multiPart;
	}

	/**
	 * Sets whether the next image request will be issued with multi part requests enabled.
	 * @param multipart True if the next image request will be issued with multi part requests enabled.
	 */
	public void setMultiPart(boolean multipart)
	{
		// no change.
		if( multipart == multiPart )
		{
			return;
		}
		
		// Changing the mode aborts any in-progress response, because its framing would no longer
		// match.
		interrupt();
		
		if( multipart )
		{
			// turn multi-part on, use update interval to set mime type parameters.
			ImageTypeSpec s = ImageTypeSpec.valueOf(mimeType, imageInterval);
			mimeType = s.getValue();
		}
		else
		{
			// turn multi-part off.
			ImageTypeSpec s = ImageTypeSpec.valueOf(mimeType);
			mimeType = s.getImageType();
		}
		
		multiPart = multipart;	
	}
	
	/**
	 * Gets the milliseconds between "frames" (image updates while rendering is proceeding)
	 * @return milliseconds between frames.
	 */
	public int getImageInterval()
	{
		return imageInterval;
	}
	
	/**
	 * Sets the milliseconds between "frames" (image updates while rendering is proceeding)
	 * @param interval milliseconds between frames. Must be >= 100. 
	 */
	public void setImageInterval(int interval)
	{
		if( interval < 100 )
		{
			throw new IllegalArgumentException( "updateInterval must be greater than 100");
		}
		
		// no change;
		if( interval == imageInterval )
		{
			return;
		}
		// reset the mime string.
		interrupt();
		// Only a valid spec string is rewritten with the new interval; otherwise just the field
		// changes.
		if( ImageTypeSpec.isValid(mimeType))
		{
			ImageTypeSpec t = ImageTypeSpec.valueOf(mimeType);
			t.setInterval(interval);
			mimeType = t.getValue();
		}
		imageInterval = interval;
	}
	
	public synchronized void render(ImageRequestComposer irc)
			throws Exception {
		render(irc.build());
	}

	public synchronized void render(Element requestEnvelope) throws Exception {
		if (!requestEnvelope.getName().equals("RequestEnvelope")) {
			throw new IllegalArgumentException("Request Envelope not found.");
		}
		// Clears an interrupt left from an earlier request; the toX and isDone methods check this
		// flag before reading.
		interrupted = false;
		boolean error = false;
		// Multipart mode is taken from the request's image format, overriding any value set
		// through setMultiPart or the constructor.
		multiPart = new MapImageRequest(requestEnvelope.getChild(
				"MapImageRequest")).getImageFormat().startsWith("multipart");
		try {
			if (this.renderListener != null) {
				renderListener.begin(new RenderEvent(this));
			}
			// A new request replaces any previous connection, so unread output from an earlier
			// render is discarded.
			cleanupConnection();

			connection = new XmlProtocolConnection(url, "MapImageRequest",
					"MI_XML_Protocol_MapImageRequest_4_0");
			OutputStream s = connection.getOutputStream();

			// The server's XML encoding is looked up per URL and cached, so the request body uses
			// the encoding the server reported.
			String encoding = ServerCapability.getXMLEncoding(url);

			Logger.log("Renderer using encoding: " + encoding, Logger.LOG_LEVEL_DEBUG);
			XMLOutputter x = new XMLOutputter("", false, encoding);
			x.output(new Document(requestEnvelope), s);

			s.flush();
			s.close();
		}
		catch (Exception ex) {
			error = true;
			cleanupConnection();
			throw ex;
		}
		finally
		{
			// listeners always receive end, with the error flag set when sending the request
			// failed.
			if (renderListener != null) {
				RenderEvent event = new RenderEvent(this, interrupted, error);
				renderListener.end(event);
			}
		}
	}

	public synchronized void interrupt() {
		interrupted = true;
		cleanupConnection();
	}

	private void ensureInputStream() throws Exception {
		if (inputStream == null) {
			inputStream = new BufferedInputStream(connection.getInputStream());
		}
	}

	private void ensureBuffer() {
		if (buffer == null) {
			buffer = new byte[BUFFER_SIZE + 1];
		}
	}

	public synchronized void toFile(String fileName) throws Exception {
		if (!interrupted) {
			OutputStream s = new BufferedOutputStream(new FileOutputStream(
					fileName));
			copyContent(s);
			s.close();
		}
	}

	public synchronized void toStream(OutputStream outputStream)
			throws Exception {
		if (!interrupted) {
			copyContent(outputStream);
		}
	}

	public synchronized Image toImage() throws Exception
	{
		Image image = null;
		if (!interrupted)
		{
			checkForFault();

			// Jimi reads straight from the response stream; multipart responses need the section
			// framing stripped first, so they are buffered through copyContent instead.
			if (jimiAvailable && !multiPart)
			{
				image = com.sun.jimi.core.Jimi.getImage(inputStream);
			}
			else
			{
				ByteArrayOutputStream s = new ByteArrayOutputStream(10000);
				copyContent(s);
				image = Toolkit.getDefaultToolkit().createImage(s.toByteArray());
				s.close();
			}
		}
		return image;
	}

	private final static void writeDocument(Document document, OutputStream os)
	{
		try
		{
			new XMLOutputter("  ", true).output(document, os);
			os.flush();
		}
		catch (Exception ex)
		{

		}
	}

	private void checkForFault() throws Exception
	{
		// open the input stream and check whether the server returned an XML fault instead of an image
		ensureInputStream();

		String contentType = connection.getContentType();

		// Any text/xml reply is treated as a fault; every path through this branch throws.
		if (contentType.equals("text/xml"))
		{
			SAXBuilder b = new SAXBuilder(false);
			Element faultResponse;
			try
			{
				Document document = b.build(inputStream);
				faultResponse = document.getRootElement().getChild("MapImageFaultResponse");
			}
			catch (JDOMException je)
			{
				throw new MapXtremeRuntimeException(je,"Error rendering: No error message provided.");
			}
			// If the XML root has no MapImageFaultResponse child, faultResponse is null and this
			// line throws a NullPointerException.
			if (!faultResponse.getName().equals("MapImageFaultResponse"))
			{
				throw new RuntimeException("Expecting a MapImageFaultResponse but received " + faultResponse.getName());
			}
			FaultResponse fr = new FaultResponse(faultResponse);
			throw new RuntimeException("Error rendering: Message="+fr.getMessage());
		}
	}

	/**
	 * Copies the content of the response to an <tt>OutputStream</tt> object.
	 * In multi part mode only the current image section is copied.
	 */
	private void copyContent(OutputStream out) throws Exception
	{
		// Guards against a missing buffer even though ensureBuffer below does the same.
		if (buffer == null)
		{
			buffer = new byte[BUFFER_SIZE + 1];
		}

		try
		{
			checkForFault();
			
			ensureBuffer();
			if (multiPart)
			{
				// A multipart section starts with a "length: N" line, then a content-type line
				// that is read and ignored, then exactly N bytes of image data.
				String headerString = readLine(inputStream,buffer);
				
				int length = 0;
				int totalLength = 0;
				if (headerString.startsWith(LENGTH_HEADER))
				{
					length = Integer.parseInt(headerString.substring(LENGTH_HEADER.length()));
				}
				else
				{
					throw new Exception("Expected length line, read: "+headerString);
				}

				headerString = readLine(inputStream,buffer);

				// now we can read the MIME section!
				while (length > 0)
				{
					// Reads at most BUFFER_SIZE per pass, so a 2500-byte section takes reads of up
					// to 1024, 1024 and 452 bytes; read may return fewer, and the loop continues
					// until length reaches zero.
					int currentLen = Math.min(BUFFER_SIZE, length);

					int noRead;
					// If the stream ends early, read returns -1, which would add to length and
					// make write fail, so a truncated section surfaces as an exception.
					noRead = inputStream.read(buffer,0,currentLen);

					length -= noRead;
					out.write(buffer,0,noRead);
				}
			}
			else
			{
				int len = 0;
				int count = 0;
				while ((len = inputStream.read()) != -1)
				{
					out.write(len);
				}
			}
			out.flush();
		}
		catch (Exception ex)
		{
			cleanupConnection();
			throw ex;
		}
	}

	/**
	 * Returns a flag saying whether or not the image has been fully loaded.
	 * @return true if the response has been fully read or the loading has been interrupted.
	 * False if more image sections are still to come.
	 */
	public synchronized boolean isDone() throws IOException
	{
		boolean atEnd = true;
		if (!interrupted)
		{
			try
			{
				// Checks whether the server returned a MapImageFaultResponse.
				checkForFault();
				ensureBuffer();

				if (multiPart)
				{
					// After each section, the boundary line tells whether more sections follow:
					// "--imagesection" means another image, "--imagesection--" means the end of
					// the response.
					String boundaryLine = readLine(inputStream, buffer);
					if (boundaryLine != null)
					{
						boundaryLine = boundaryLine.trim();
						if (boundaryLine.startsWith(BOUNDARY))
						{
							atEnd = boundaryLine.endsWith(BOUNDARY_PREFIX);
						}
						else
						{
							throw new Exception("Unexpected section boundary: "+boundaryLine);
						}
					}
					// deplete the next line.
					if (!atEnd)
					{
						// The stream is consumed after one byte is marked, so a peek for end of
						// stream can be undone with reset.
						readLine(inputStream, buffer);
					}
				}
				else
				{
					if ( inputStream.markSupported())
					{
						inputStream.mark(1);
					}
					else
					{
						throw new Exception("Need markable stream");
					}
					// Returning -1 here means the single-part image has been fully read.
					atEnd = (inputStream.read() == -1);

					if (!atEnd)
					{
						inputStream.reset();
					}
				}
				// Once the end is reached the connection is released, and any later read has to
				// come from a new render call.
				if (atEnd)
				{
					cleanupConnection();
				}
			}
			catch (Exception e)
			{
				cleanupConnection();
				e.printStackTrace();
			}
		}
		return atEnd;
	}

	public void set(RendererParams p) {
		interrupt();
		this.url = p.getURL();
		this.mimeType = p.getMime();
	}

	/**
	 * Reads bytes up to and including the first CR or LF into b, and consumes an LF that follows a
	 * CR. A line longer than b overflows the array. At end of stream the text read so far is
	 * returned, trimmed and possibly empty.
	 */
	private String readLine(BufferedInputStream in, byte[] b) throws IOException
	{
		int read;
		int offset = 0;
		while ((read = in.read()) != -1)
		{
			b[offset++] = (byte) read;
			char c = (char)read;
			if (c == '\n' || c == '\r')
			{
				break;
			}
		}
		// When the loop ends at end of stream, read is -1 and its char cast is never '\r', so no
		// lookahead happens.
		char lastChar = (char)read;
		if (lastChar == '\r')
		{
			// make sure this is followed by a \n
			in.mark(1);
			if ((char)in.read() != '\n')
			{
				in.reset();
			}
			else
			{
				b[offset++] = '\n';
			}
		}
		return new String(b,0,offset).trim();
	}

	public String getImageType()
	{
		return mimeType;
	}
}
