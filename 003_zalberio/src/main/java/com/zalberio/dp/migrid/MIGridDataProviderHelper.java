package com.zalberio.dp.migrid;

import com.zalberio.dp.util.DataProviderHelperImpl;

import java.io.Serializable;

/**
 * Names the MI grid data provider; the grid file is named by the table description.
 */
public class MIGridDataProviderHelper extends DataProviderHelperImpl implements Serializable
{
}
