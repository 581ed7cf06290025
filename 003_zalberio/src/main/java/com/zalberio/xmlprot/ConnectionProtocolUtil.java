package com.zalberio.xmlprot;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the connection protocols (the Url scheme of a layer's Connection, such as "gex")
 * whose coordinate systems must keep their standard parallels fixed when a map is rendered.
 */
public final class ConnectionProtocolUtil
{
    /**
     * Holds lower-cased protocols so that lookups ignore case. It is read and written only inside
     * the synchronized methods.
     */
    private static final Set floatingStandardParallelOff = new HashSet();

    private ConnectionProtocolUtil()
    {
    }

    public static synchronized void registerFloatingStandardParallelOff(String protocol)
    {
        // A null protocol throws NullPointerException here, while the lookup answers false for
        // null.
        floatingStandardParallelOff.add(protocol.toLowerCase());
    }

    public static synchronized boolean isFloatingStandardParallelOff(String protocol)
    {
        return protocol != null && floatingStandardParallelOff.contains(protocol.toLowerCase());
    }
}
