package dorvetix.threadpool;

/**
 * The object to synchronize on for one key; see SyncLock.
 */
public class LockObj {
	/**
	 * The key is set once. SyncLock turns a null key into "" before it gets here.
	 */
	public String m_Key = "";

	public LockObj(String key) {
		m_Key = key;
	}
}
