/*
 * Runs on its own thread, waking every minute and, while holding the shared cache's lock, starting
 * one PoolCleanupTask thread per cached DBConnection. The lock covers only starting those threads,
 * not their work. dispose closes the pooled connections of every cached DBConnection under the
 * same lock.
 */
package com.zalberio.dp.jdbc;

import com.zalberio.util.Logger;
import com.zalberio.util.ConnectionCache;

import java.util.Enumeration;

public class DBConnectionJanitor implements Runnable
{
	ConnectionCache m_DBConnectionCache;

	public DBConnectionJanitor(ConnectionCache connPool)
	{
		super();
		m_DBConnectionCache = connPool; 
	}

	public void run()
	{
		Logger.log("Start connection janitor", Logger.LOG_LEVEL_INFO);
    
		// Interrupts are caught and ignored, so only an escaping exception or error ends this
		// loop.
		while (true)
		{
			try
			{
				// sleep for a minute
				Thread.sleep(60000);

				synchronized(m_DBConnectionCache)
				{
					checkConnections();
				}
			}
			catch (InterruptedException e)
			{
			}
		}
	}
	
	public void dispose()
	{
		synchronized(m_DBConnectionCache)
		{	
			Enumeration connections = m_DBConnectionCache.elements();
			DBConnection con;
			
			while (connections.hasMoreElements()){
				con = (DBConnection)connections.nextElement();
				con.closeAllPooledConnections();
			}
		}
	}

	private void checkConnections()
	{
		Enumeration connections = m_DBConnectionCache.elements();

		while (connections.hasMoreElements())
		{
			DBConnection con = (DBConnection)connections.nextElement();

			// clean up each pool on its own thread
			PoolCleanupTask pcTask = new PoolCleanupTask(con);
			Thread taskThread = new Thread(pcTask);
			taskThread.start();
		}
	}

}
