package com.zalberio.rf.grid;

import java.sql.Connection;

/**
 * Interface for loading and saving grid data into a database table.
 * <p>The Persistent object provides methods for creating and opening a grid
 * table, and closing, dropping and saving grid data.
 */
public interface Persistent
{
	/**
	 * Create a persistent grid in a database
	 * @param connection The JDBC connection to the database
	 * @param defaultTableName A String containing the table name to use
	 */
	public void create(Connection connection, String defaultTableName) throws Exception;

	/**
	 * Drop the grid from the database
	 */
	public void drop() throws Exception;

	/**
	 * Open a persistent grid for the desired table in a database accessed
   * via the JDBC connection.
	 * @param connection The JDBC connection to the database
   * @param defaultTableName A String containing the table name to use
   */
	public void open(Connection connection, String defaultTableName) throws Exception;

  /**
   * Close the grid table
   */
	public void close() throws Exception;

	/**
   * Save the grid to the database.
   */
	public void save() throws Exception;

  /**
   * Return a reference to the database connection
   * @return A reference to the database connection
   */
  public Connection getConnection();

  /**
   * Return the name of the table used
   * @return The name of the table used
   */
  public String getName();
}
