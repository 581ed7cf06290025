/*
 * Serializable helper type that inherits all behaviour from DataProviderHelperImpl.
 */
package com.zalberio.dp.dted;

import com.zalberio.dp.util.DataProviderHelperImpl;

import java.io.Serializable;

public class DtedDataProviderHelper extends DataProviderHelperImpl implements Serializable
{

}
