package dorvetix.web;

import java.util.Hashtable;

/**
 * Locking of accounts after too many wrong passwords at sign-in: addOneLockAuthFail counts the
 * failures, addLock locks the account, beLock tells whether the lock still holds (it holds for
 * the given minutes), clearLock ends the lock and the count.
 */
public class AuthFailControl {
	/** useraccount -> Long time the lock was set */
	private static Hashtable m_hsLock = new Hashtable();
	/** useraccount -> Integer failures since the last success */
	private static Hashtable m_hsFail = new Hashtable();

	private static String key(String useraccount) {
		// Lower-cased, so one account typed in another case shares its count and lock.
		return useraccount == null ? "" : useraccount.toLowerCase();
	}

	public static void addLock(String useraccount) {
		if (useraccount == null) {
			return;
		}
		m_hsLock.put(key(useraccount), new Long(System.currentTimeMillis()));
		// Locking starts the failure count again from zero.
		m_hsFail.remove(key(useraccount));
	}

	/** true while the account is locked; iLockMinutes: how long a lock holds */
	public static boolean beLock(String useraccount, int iLockMinutes) {
		if (useraccount == null) {
			return false;
		}
		Long lTime = (Long) m_hsLock.get(key(useraccount));
		if (lTime == null) {
			return false;
		}
		// An expired lock is removed when it is read. For example, 30 minutes is 1,800,000 ms; a
		// value of 0 or below means a lock never holds.
		if (System.currentTimeMillis() - lTime.longValue() >= iLockMinutes * 60000L) {
			m_hsLock.remove(key(useraccount));
			return false;
		}
		return true;
	}

	/** counts one failure; returns 1 when the count reaches iMaxNum (the account must be locked), else 0 */
	public static synchronized int addOneLockAuthFail(String useraccount, int iMaxNum) {
		if (useraccount == null) {
			return 0;
		}
		Integer iNum = (Integer) m_hsFail.get(key(useraccount));
		int i = (iNum == null) ? 1 : iNum.intValue() + 1;
		// With iMaxNum 3, the third failure returns 1 and clears the count. With 0 or below it
		// never returns 1 and the count keeps growing.
		if (iMaxNum > 0 && i >= iMaxNum) {
			m_hsFail.remove(key(useraccount));
			return 1;
		}
		m_hsFail.put(key(useraccount), new Integer(i));
		return 0;
	}

	public static void clearLock(String useraccount) {
		if (useraccount == null) {
			return;
		}
		m_hsLock.remove(key(useraccount));
		m_hsFail.remove(key(useraccount));
	}
}
