package com.zalberio.dp.util.msf;

import com.zalberio.dp.MIRaster;
import com.zalberio.dp.util.MIRasterIP;
import com.zalberio.util.ParamList;
import com.sun.jimi.core.Jimi;

import java.awt.image.ImageProducer;
import java.io.BufferedInputStream;
import java.net.Socket;

/**
 * Implements <tt>RasterCodec</tt> for codecs which transfer
 * images over sockets.<p />
 * See <tt>ImageSocketEncoder</tt> for encoding.
 *
 * @see com.zalberio.dp.util.msf.RasterCodec
 * @see com.zalberio.dp.util.msf.ImageSocketEncoder
 */
public class SocketImageDecoder implements RasterCodec {

    /**
     * Hostname of the encoding host.
     */
    private static final String KEY_HOST = "host";

    /**
     * Port number used by the encoder.
     */
    private static final String KEY_PORT = "port";

    /**
     * Xoffset of the top left, in aspect coordinates.
     */
    private static final String KEY_XOFFSET = "xoffset";

    /**
     * Yoffset of the top left, in aspect coordinates.
     */
    private static final String KEY_YOFFSET = "yoffset";

    /**
     * The mime type of the data.
     */
    private static final String KEY_MIMETYPE = "mimetype";

    /**
     * Hostname of the encoding host.
     */
   private String host;

   /**
    * port number
    */
   private int port;

   /**
    * xoffset, in aspect coordinates.
    */
   private double xOffset;

   /**
    * yoffset, in aspect coordinates.
    */
   private double yOffset;

   /**
    * mimetype of the data
    */
   private String mimeType;


    /**
     * Constructs an empty <tt>SocketImageDecoder</tt>
     * which must be initialised using the init method.
     */
    public SocketImageDecoder() {}

    /**
     * Constructs a new <tt>SocketImageDecoder</tt> with
     * the given parameters.
     * @param host Hostname of the encoding host.
     * @param port Port the encoder is listening on.
     * @param xOffset  Offset of the left, in aspect coorinates.
     * @param yOffset  Offset of the top, in aspect coordinates.
     * @param mimeType mimetype of the data.
     */
    public SocketImageDecoder(String host, int port, double xOffset, double yOffset, String mimeType) {
        this.host = host;
        this.port = port;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        this.mimeType = mimeType;
    }

    /**
     * Initialises this <tt>SocketImageDecoder</tt> with
     * the information in the <tt>ParamList</tt>.
     * @param pl Information defining the connection parameters.
     * @throws java.lang.Exception
     */
    public void init(ParamList pl) throws Exception {
        // An empty decoder needs this before decode; until then host and mimeType are null. It
        // reads the same keys that getParamList writes, so the two key sets must stay in step.
        this.host = pl.getString(KEY_HOST);
        this.port = pl.getInt(KEY_PORT);
        this.xOffset = pl.getDouble(KEY_XOFFSET);
        this.yOffset = pl.getDouble(KEY_YOFFSET);
        this.mimeType = pl.getString(KEY_MIMETYPE);
    }

    /**
     * Gets the <tt>ParamList</tt> with the information definging
     * the connection.
     * @return A <tt>ParamList</tt> with the connection information.
     */
    public ParamList getParamList() {
        // Holds everything decode needs to reach the encoder and place the image.
        ParamList pl = new ParamList();
        pl.put(KEY_HOST, host);
        pl.put(KEY_PORT, port);
        pl.put(KEY_XOFFSET, xOffset);
        pl.put(KEY_YOFFSET, yOffset);
        pl.put(KEY_MIMETYPE, mimeType);

        return pl;
    }

    /**
     * Creates an <tt>MIRaster</tt> by connecting to the
     * server and reading data from socket.
     * @return <tt>MIRaster</tt> containing the transmitted data.
     * @throws java.lang.Exception
     */
    public MIRaster decode() throws Exception {
        // Connects once per call. ImageSocketEncoder serves only its first connection, so a raster
        // it encoded can be decoded only once.
        Socket s = new Socket(host,port);
        ImageProducer producer = Jimi.getImageProducer(new BufferedInputStream(s.getInputStream()), mimeType);
        // The image is read from the socket as mimeType. The offsets place its top left in aspect
        // coordinates.
        return new MIRasterIP(xOffset, yOffset, producer);
    }
    
}
