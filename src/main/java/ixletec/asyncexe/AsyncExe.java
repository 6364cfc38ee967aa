/*
 * Runs methods by reflection on a shared thread pool. init must run first, because it creates and
 * starts the pool that exeObjectMethod feeds; a thread count of zero or less falls back to 5. Each
 * exeObjectMethod call wraps the target, method name and arguments in an ObjectExe, queues it and
 * returns 0 at once.
 */
package ixletec.asyncexe;

import dorvetix.threadpool.ThreadPool;

import ixletec.log.ILog;

public class AsyncExe 
{
	private static ILog m_log = null;
	private static int m_iMaxThread = 5;
	private static ThreadPool m_ThreadPool = null;
	public static int init(int iMaxThread,ILog log)
	{
		m_iMaxThread = iMaxThread;
		if ( m_iMaxThread <= 0 )
			m_iMaxThread = 5;
		m_log = log;
		m_ThreadPool = new ThreadPool("AsyncExe",m_iMaxThread,false,m_log);
		m_ThreadPool.start();
		return 0;
	}
	public static int exeObjectMethod(Object object,String methodName,Object[] params)
	{
		ObjectExe oe = new ObjectExe(object,methodName,params);
		m_ThreadPool.addThreadRun(oe);
		return 0;
	}
	public static int exeObjectMethod(Class clazz,String methodName,Object[] params)
	{
		Object object = null;
		try {
			// Uses the no-argument constructor; if it fails, the exception is printed and a null
			// target is queued.
			object = clazz.newInstance();
		} catch ( Exception e)
		{
			e.printStackTrace();
		}
		return exeObjectMethod(object,methodName,params);
	}
}
