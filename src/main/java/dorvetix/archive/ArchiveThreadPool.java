/*
 * Holds one static ThreadPool. start creates and starts it only for a positive thread count, and
 * makeArchive queues an ArchiveThreadRun for a data-file range, doing nothing until start has
 * created the pool.
 */
package dorvetix.archive;

import dorvetix.threadpool.ThreadPool;

public class ArchiveThreadPool
{
	private static ThreadPool m_ThreadPool = null;
	
	public static void start(int iThreadsNum)
	{
		if (iThreadsNum<=0) return;
		m_ThreadPool = new ThreadPool(iThreadsNum, true);
		m_ThreadPool.start();
	}
	
	public static void makeArchive(String dataFile, String useraccount, String messageId, long lStart, long lEnd)
	{   
		if (m_ThreadPool==null) return;
		
		ArchiveThreadRun atr = new ArchiveThreadRun(dataFile, useraccount, messageId, lStart, lEnd);
		m_ThreadPool.addThreadRun(atr);
	}
}
