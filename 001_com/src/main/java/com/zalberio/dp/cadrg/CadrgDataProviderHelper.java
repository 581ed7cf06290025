/*
 * Serializable helper type that inherits all behaviour from DataProviderHelperImpl.
 */
package com.zalberio.dp.cadrg;

import com.zalberio.dp.util.DataProviderHelperImpl;

import java.io.Serializable;

public class CadrgDataProviderHelper extends DataProviderHelperImpl implements Serializable
{

}
