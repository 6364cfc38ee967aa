/*
 * Runs queued tasks on a fixed set of daemon worker threads sharing one wait queue and one running
 * list, both guarded by the pool's monitor. addThreadRun appends and wakes workers; take hands a
 * worker the first waiting task not blocked by a running one; done removes the finished task and
 * wakes waiters so blocked tasks are checked again. start must be called before any task runs.
 */
package dorvetix.threadpool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import ixletec.log.ILog;

/**
 * A fixed number of worker threads taking ThreadRun tasks from a queue in order. A task whose key
 * is running in a task that says isSameName waits until that one ends. With bDropSame, a task
 * that compares equal to a waiting task of the same key is not queued again.
 */
public class ThreadPool {
	private String m_Name = "ThreadPool";

	private int m_iThreadNum = 1;

	private boolean m_bDropSame = false;

	private ILog m_log = null;

	private LinkedList m_llWait = new LinkedList();

	private ArrayList m_alRunning = new ArrayList();

	private ArrayList m_alThread = new ArrayList();

	public ThreadPool(int iThreadNum, boolean bDropSame) {
		this("ThreadPool", iThreadNum, bDropSame, null);
	}

	public ThreadPool(String name, int iThreadNum, boolean bDropSame, ILog log) {
		if (name != null) {
			m_Name = name;
		}
		// Zero or a negative count becomes one thread.
		m_iThreadNum = iThreadNum > 0 ? iThreadNum : 1;
		m_bDropSame = bDropSame;
		m_log = log;
	}

	public synchronized void start() {
		// Starts only the threads still missing, so a second call adds none.
		for (int i = m_alThread.size(); i < m_iThreadNum; i++) {
			Thread t = new Thread(new Worker(), m_Name + "-" + i);
			// Daemon workers do not keep the JVM alive once other threads end.
			t.setDaemon(true);
			m_alThread.add(t);
			t.start();
		}
	}

	public synchronized void addThreadRun(ThreadRun tr) {
		if (tr == null) {
			return;
		}
		// Checks only waiting tasks, not running ones, and both the key and the new task's compare
		// must agree before it is dropped.
		if (m_bDropSame) {
			for (Iterator it = m_llWait.iterator(); it.hasNext();) {
				ThreadRun w = (ThreadRun) it.next();
				if (sameKey(w, tr) && tr.compare(w)) {
					return;
				}
			}
		}
		m_llWait.add(tr);
		notifyAll();
	}

	private static boolean sameKey(ThreadRun a, ThreadRun b) {
		String ka = a.getKey();
		String kb = b.getKey();
		return ka == null ? kb == null : ka.equals(kb);
	}

	/**
	 * Scans in queue order, so a blocked task is skipped and a later unblocked one runs first; if
	 * all are blocked or the queue is empty, it waits for addThreadRun or done.
	 */
	private synchronized ThreadRun take() throws InterruptedException {
		while (true) {
			for (Iterator it = m_llWait.iterator(); it.hasNext();) {
				ThreadRun tr = (ThreadRun) it.next();
				boolean bBlocked = false;
				for (int i = 0; i < m_alRunning.size(); i++) {
					ThreadRun r = (ThreadRun) m_alRunning.get(i);
					if (sameKey(r, tr) && tr.isSameName(r)) {
						bBlocked = true;
						break;
					}
				}
				if (!bBlocked) {
					it.remove();
					m_alRunning.add(tr);
					return tr;
				}
			}
			// wait releases the monitor so other workers and callers can add or finish tasks
			// meanwhile.
			wait();
		}
	}

	/**
	 * The notify lets workers waiting in take retry tasks this one was blocking.
	 */
	private synchronized void done(ThreadRun tr) {
		m_alRunning.remove(tr);
		notifyAll();
	}

	private class Worker implements Runnable {
		public void run() {
			while (true) {
				ThreadRun tr = null;
				try {
					tr = take();
				} catch (InterruptedException e) {
					return;
				}
				if (tr == null) {
					return;
				}
				// Any Throwable from a task is caught and logged, so the worker thread keeps
				// serving the queue.
				try {
					tr.run();
				} catch (Throwable e) {
					if (m_log != null) {
						m_log.log("0", 1, 0, "ThreadPool " + m_Name + " task " + tr.getKey() + " failed", e instanceof Exception ? (Exception) e : new Exception(e));
					} else {
						e.printStackTrace();
					}
				} finally {
					// Always runs, so a failed task still leaves the running list and stops
					// blocking its key.
					done(tr);
				}
			}
		}
	}
}
