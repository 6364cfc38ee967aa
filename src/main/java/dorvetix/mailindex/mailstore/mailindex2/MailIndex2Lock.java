package dorvetix.mailindex.mailstore.mailindex2;

import java.util.Hashtable;

/**
 * One lock object per folder index (user, domain, folder).
 */
public class MailIndex2Lock {
	private static Hashtable s_hsLock = new Hashtable();

	public static synchronized Object getLockObj(String username, String domain, String mbtype) {
		String key = (username + "@" + domain).toLowerCase() + "/" + mbtype;
		Object o = s_hsLock.get(key);
		if (o == null) {
			o = new Object();
			s_hsLock.put(key, o);
		}
		return o;
	}
}
