package com.zalberio.dp.util.msf;

import com.zalberio.dp.MIRaster;
import com.zalberio.dp.util.MIRasterIP;
import com.sun.jimi.core.Jimi;

import java.awt.image.ImageProducer;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * <tt>ImageSocketEncoder</tt> implements the <tt>RasterEncoder</tt> interface
 * Encodes the data in the <tt>MIRaster</tt> to a <tt>SocketImageDecoder</tt>.
 *
 * @see com.zalberio.dp.util.msf.RasterEncoder
 * @see com.zalberio.dp.util.msf.SocketImageDecoder
 */
public class ImageSocketEncoder implements RasterEncoder {

    /**
     * The mime-type of the stream
     */
    private static final String MIME_TYPE = "image/png";

    /**
     * Local socket port to use or 0 for an ephemeral port.
     */
    private int port = 0;

    /**
     * Number of milliseconds to wait for a connection before timing out.
     */
    private int timeout = 10000;

    /**
     * Creates a new image socket encoder with default
     * port and timout parameters.
     */
    public ImageSocketEncoder() {}

    /**
     * Crates a new image socket encoder
     * @param port Local port to use for the socket.
     * @param timeout The number of milliseconds to wait for a connection.
     */
    public ImageSocketEncoder(int port, int timeout) {
        this.port = port;
        this.timeout = timeout;
    }
    
    /**
     * Opens a listening socket that sends the image of the <tt>MIRaster</tt>
     * to the first incoming connection.
     * @param raster <tt>MIRaster</tt> to be encoded.
     * @return <tt>SocketImageDecoder</tt> containing the connection data.
     * @throws java.lang.Exception
     * @see com.zalberio.dp.util.msf.SocketImageDecoder
     */
    public RasterCodec encode(final MIRaster raster) throws Exception {

        // Each call opens its own listening socket. With port 0 the system picks a free port, so
        // the real port is read back for the decoder.
        final ServerSocket ss = new ServerSocket(port);
        ss.setSoTimeout(timeout);
        String host = InetAddress.getLocalHost().getHostAddress();
        int lp = ss.getLocalPort();

        // The transfer runs on its own thread, so encode returns the connection data at once. Only
        // the first connection is served, and then both sockets are closed. If none arrives within
        // the timeout, accept throws and the socket is closed. Errors are dropped.
        Thread thr = new Thread(
                new Runnable() {
                    public void run() {
                        Socket s = null;
                        try {
                            s = ss.accept();
                            ImageProducer ip = ((MIRasterIP)raster).getImageProducer();
                            // With no image producer, the connection is closed without sending
                            // data.
                            if(ip != null) {
                              OutputStream os = new BufferedOutputStream(s.getOutputStream());
                              Jimi.putImage(MIME_TYPE, ip, os);
                              os.flush();
                            }
                        } catch(Exception e) {} finally {
                            try {
                                if(s != null) {
                                    s.close();
                                }
                                ss.close();
                            } catch(IOException ioe) {}
                        }
                    }
                }
        );

        thr.start();

        // The raster must be an MIRasterIP; its offsets travel with the connection data.
        return new SocketImageDecoder(host,lp,((MIRasterIP)raster).getXOffset(),
                ((MIRasterIP)raster).getYOffset(), MIME_TYPE);
    }

}
