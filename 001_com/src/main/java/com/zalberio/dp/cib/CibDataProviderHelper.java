package com.zalberio.dp.cib;

import com.zalberio.dp.util.DataProviderHelperImpl;

import java.io.Serializable;

/**
 * Marker helper type with no behaviour of its own.
 */
public class CibDataProviderHelper extends DataProviderHelperImpl implements Serializable
{

}
