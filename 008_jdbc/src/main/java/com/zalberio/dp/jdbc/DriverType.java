package com.zalberio.dp.jdbc;

import java.io.Serializable;

/**
 * The kind of JDBC driver a connection URL is built for. The type codes pick the URL form:
 * 1 thin (host, port and database in the URL), 2 thick (client library with a full connect
 * descriptor), 3 thick with bequeath (local connection, no host), 4 kernel (server-side driver).
 */
public final class DriverType implements Serializable
{
  public static final DriverType thin = new DriverType(1, "thin");
  public static final DriverType thick = new DriverType(2, "thick");
  public static final DriverType thickbequeth = new DriverType(3, "thickbequeth");
  public static final DriverType kernel = new DriverType(4, "kernel");

  private final int type;
  private final String name;

  private DriverType(int type, String name)
  {
    this.type = type;
    this.name = name;
  }

  public int getType()
  {
    return type;
  }

  public boolean equals(Object o)
  {
    // Equality is by type code only, so an instance made by deserialization equals the matching
    // constant, though == does not hold.
    return (o instanceof DriverType) && ((DriverType) o).type == type;
  }

  public int hashCode()
  {
    // Consistent with equals: equal type codes give equal hash codes.
    return type;
  }

  public String toString()
  {
    return name;
  }
}
