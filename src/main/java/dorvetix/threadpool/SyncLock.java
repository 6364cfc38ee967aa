package dorvetix.threadpool;

import java.util.Hashtable;

/**
 * Hands out one lock object per key (e.g. per account), so that code of different classes working
 * on the same key can synchronize on the same object.
 */
public class SyncLock {
	public static SyncLock m_SyncLock = new SyncLock();

	private Hashtable m_htLock = new Hashtable();

	/**
	 * This is synchronized so that two threads asking for a new key get the same object. A null
	 * key shares the lock of "". Entries are never removed.
	 */
	public synchronized LockObj getLockObj(String key) {
		if (key == null) {
			key = "";
		}
		LockObj lo = (LockObj) m_htLock.get(key);
		if (lo == null) {
			lo = new LockObj(key);
			m_htLock.put(key, lo);
		}
		return lo;
	}
}
