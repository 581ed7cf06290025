package com.zalberio.dp.jdbc.soa.blob;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Geometry;

import java.io.IOException;

/**
 * Converts an MXTJ Geometry into an HG Blob and vice versa.
 *
 */
public final class HGBlobConverter
{
    /**
     * Converts an HG Blob into a MXTJ Geometry.
     *
     * @param rawBlob The HG Blob.
     * @param coordSys CoordSys of resulting MXTJ Geometry.
     * @param transform CoordTransform of resulting Geometry.
     * @return Geometry Converted MXTJ Geometry.
     * @throws Exception
     */
    public Geometry toMXTJGeometry(final byte[] rawBlob, final CoordSys coordSys,
            final CoordTransform transform) throws Exception
    {
        // Delegates to the static factory, so this instance method and createGeometry always
        // produce the same result.
        return createGeometry(rawBlob, coordSys, transform);
    }

    /**
     * Converts an MXTJ Geometry into a HG Blob.
     *  
     * @param geom The MXTJ Geometry
     * @return byte[] The Blob
     * @throws Exception
     */
    public byte[] toNative(final Geometry geom) throws Exception
    {
        return BlobWriter.write(geom);
    }

    
    /**
     * Parses the whole blob eagerly in the reader's constructor; a malformed or unsupported header
     * fails here before any geometry is built.
     */
    public static final Geometry createGeometry(final byte[] rawBlob, final CoordSys coordSys,
            final CoordTransform transform) throws IOException
    {
    	HGBlobReader reader = new HGBlobReader(rawBlob);
        return reader.toGeometry(coordSys, transform);
    }

    /**
     * Same as toNative; kept static for callers that hold no converter instance.
     */
    public static final byte[] createHGBlob(final Geometry geom) throws Exception
    {
        return BlobWriter.write(geom);
    }

}
