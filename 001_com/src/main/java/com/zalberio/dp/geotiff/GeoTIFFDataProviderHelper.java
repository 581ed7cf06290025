package com.zalberio.dp.geotiff;

import com.zalberio.dp.util.DataProviderHelperImpl;

import java.io.Serializable;

/**
 * Names the GeoTIFF data provider; the file itself is named by the table description.
 */
public class GeoTIFFDataProviderHelper extends DataProviderHelperImpl implements Serializable {
}
