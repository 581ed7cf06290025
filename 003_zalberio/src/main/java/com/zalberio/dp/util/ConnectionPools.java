package com.zalberio.dp.util;

/**
 * Manager for connection pools.
 */
public final class ConnectionPools {
  private static MIConnectionPoolManager instance = null;

  /**
   * Don't allow external construction 
   */
  private ConnectionPools() {}

  /**
   * Gets the connection pool manager instance.
   * @return MIConnectionPoolManager.
   * @see MIConnectionPoolManager
   */
  public static MIConnectionPoolManager createConnectionPoolManager() {
    // This check is unsynchronized and skips the lock once the manager exists. initialize checks
    // again under the lock, so two first callers that race still create only one manager.
    if (instance == null) {
      initialize();
    }
    return instance;
  }

  /**
   * Create the connection pool manager instance. 
   */
  private static synchronized void initialize() {
    if (instance == null) {
      DefaultConnectionFactory factory = new DefaultConnectionFactory();
      instance = new MIConnectionPoolManager(factory);
    }
  }
} // end ConnectionPools
