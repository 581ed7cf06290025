package com.zalberio.dp.util.msf;

import com.zalberio.dp.MIRaster;

/**
 * Interface defining the encoding of a <tt>MIRaster</tt> to
 * a <tt>RasterCodec</tt>.
 *
 * @see com.zalberio.dp.util.msf.RasterCodec
 */
public interface RasterEncoder {

    /**
     * Encodes a <tt>MIRaster</tt> to a <tt>RasterCodec</tt>.
     * @param raster The raster to encode.
     * @return The codec containing the encoded data.
     * @throws java.lang.Exception
     */
    RasterCodec encode(MIRaster raster) throws Exception;

}
