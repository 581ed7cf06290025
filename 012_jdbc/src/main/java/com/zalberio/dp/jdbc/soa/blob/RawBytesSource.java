/*
 * Exposes the encoded bytes behind a geometry, as AbstractBlobGeometry does.
 */
package com.zalberio.dp.jdbc.soa.blob;

public interface RawBytesSource {
    byte[] getRawBytes();
}
