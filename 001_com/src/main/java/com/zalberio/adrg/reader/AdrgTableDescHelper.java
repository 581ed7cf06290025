/*
 * Describes a raster table by name alone, passing null for the other constructor arguments.
 */
package com.zalberio.adrg.reader;

import com.zalberio.dp.util.RasterTableDescHelper;

public class AdrgTableDescHelper extends RasterTableDescHelper {

    public AdrgTableDescHelper(String tableName) {
        super(null, tableName, null, null);
    }
}
