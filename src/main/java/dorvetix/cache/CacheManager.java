package dorvetix.cache;

import java.util.Hashtable;

/**
 * Objects cached under a key, each stamped with the time of the data it was built from (e.g. the
 * modification time of its file). A lookup gives the object only while its stamp is not older
 * than the time the caller passes, so a newer file makes the entry stale.
 */
public class CacheManager {
	private Hashtable m_htObj = new Hashtable();

	/**
	 * The stamp of each key in m_htObj. Both tables are changed together under the object lock.
	 */
	private Hashtable m_htTime = new Hashtable();

	public synchronized void setCacheObj(String key, long lTime, Object obj) {
		// Null keys and objects are ignored, because Hashtable rejects null.
		if (key == null || obj == null) {
			return;
		}
		m_htObj.put(key, obj);
		m_htTime.put(key, new Long(lTime));
	}

	/** The cached object, or null when there is none or it is older than lTime. */
	public synchronized Object getCacheObj(String key, long lTime) {
		if (key == null) {
			return null;
		}
		Long l = (Long) m_htTime.get(key);
		// Example: stamp 1000 with lTime 1000 hits, and with lTime 1001 misses. A stale entry is
		// left in place until it is replaced or removed.
		if (l == null || l.longValue() < lTime) {
			return null;
		}
		return m_htObj.get(key);
	}

	/** Restamps an entry (does nothing when the key is not cached). */
	public synchronized void setLastTime(String key, long lTime) {
		if (key != null && m_htObj.containsKey(key)) {
			m_htTime.put(key, new Long(lTime));
		}
	}

	public synchronized void removeCacheObj(String key) {
		if (key == null) {
			return;
		}
		m_htObj.remove(key);
		m_htTime.remove(key);
	}
}
