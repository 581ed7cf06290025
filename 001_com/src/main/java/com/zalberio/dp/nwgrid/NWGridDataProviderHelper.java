package com.zalberio.dp.nwgrid;

import com.zalberio.dp.util.DataProviderHelperImpl;

import java.io.Serializable;

/**
 * Names the Northwood grid data provider; the grid's TAB file is named by the table description.
 */
public class NWGridDataProviderHelper extends DataProviderHelperImpl implements Serializable {
}
