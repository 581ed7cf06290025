package com.zalberio.mapdefcontainer;

/**
 * The map definition container for Informix databases, chosen by MapDefSelectionPanel for their
 * connection URLs: as for Oracle, the map definition column is a character large object, written
 * and read as a character stream.
 */
public class IusMapDefContainer extends OraSoMapDefContainer
{
    public IusMapDefContainer()
    {
        // Adds nothing; all reading and writing comes from OraSoMapDefContainer.
        super();
    }
}
