package com.zalberio.dp.jdbc;

/** Task that removes the physical connections of a DBConnection from the pool.
 */
class PoolCleanupTask implements Runnable
{
  /** the connection whose physical connections are removed */
  DBConnection connection;

  /** Constructor
   * @param connection the DBConnection to clean up
   */
  PoolCleanupTask(DBConnection connection)
  {
    this.connection = connection;
  }

  /** just does the removal
   */

  public void run()
  {
    // The removal is done by DBConnection; this wrapper only lets it be passed to a thread or
    // executor. A null connection fails here, not in the constructor.
    connection.removePhysicalConnectionsFromPool();
  }

}
