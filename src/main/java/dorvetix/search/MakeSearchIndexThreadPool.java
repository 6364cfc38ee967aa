package dorvetix.search;

import dorvetix.threadpool.ThreadPool;
import dorvetix.web.UserInfo;

/**
 * The threads that bring users' search indexes up to date in the web server itself, when the
 * search index server cannot take the new mails.
 */
public class MakeSearchIndexThreadPool {
	private static ThreadPool m_pool = null;

	public static synchronized void start(int iThreadNum) {
		// Only the first start counts; later calls are ignored, even with another thread count.
		if (m_pool != null)
			return;
		if (iThreadNum <= 0)
			iThreadNum = 1;
		// bDropSame: a user already waiting is not queued twice
		m_pool = new ThreadPool(iThreadNum, true);
		m_pool.start();
	}

	/**
	 * Queues an update of the user's search index. Returns false when the pool has not been
	 * started.
	 */
	public static boolean add(UserInfo userinfo) {
		// Read once so the null check and the call see the same pool.
		ThreadPool pool = m_pool;
		if (pool == null || userinfo == null)
			return false;
		pool.addThreadRun(new MakeSearchIndexThreadRun(userinfo, null, false));
		return true;
	}
}
