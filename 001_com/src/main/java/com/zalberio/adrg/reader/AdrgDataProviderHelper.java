/*
 * A public, serializable DataProviderHelperImpl subclass with a no-argument constructor and no
 * members.
 */
package com.zalberio.adrg.reader;

import com.zalberio.dp.util.DataProviderHelperImpl;

import java.io.Serializable;

public class AdrgDataProviderHelper extends DataProviderHelperImpl
        implements Serializable {

    public AdrgDataProviderHelper() {
    }
}
