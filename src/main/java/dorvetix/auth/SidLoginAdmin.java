package dorvetix.auth;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The sign-in tickets (SidLogin) of this server. A ticket is used once: getSidLogin hands it
 * out and forgets it; expired tickets are never handed out.
 */
public class SidLoginAdmin {
	private static Hashtable m_hsSidLogin = new Hashtable();

	public static void putSidLogin(String sid, SidLogin sl) {
		if (sid == null || sl == null) {
			return;
		}
		// Expired tickets are swept only when a ticket is added.
		removeExpired();
		m_hsSidLogin.put(sid, sl);
	}

	public static SidLogin getSidLogin(String sid) {
		if (sid == null || sid.equals("")) {
			return null;
		}
		// Removed before the expiry check, so every ticket is used at most once.
		SidLogin sl = (SidLogin) m_hsSidLogin.remove(sid);
		if (sl == null) {
			return null;
		}
		// A ticket whose ltimeout equals the current time is still accepted.
		if (sl.ltimeout < System.currentTimeMillis()) {
			return null;
		}
		return sl;
	}

	private static void removeExpired() {
		long lNow = System.currentTimeMillis();
		synchronized (m_hsSidLogin) {
			Enumeration enumx = m_hsSidLogin.keys();
			while (enumx.hasMoreElements()) {
				Object key = enumx.nextElement();
				SidLogin sl = (SidLogin) m_hsSidLogin.get(key);
				if (sl != null && sl.ltimeout < lNow) {
					m_hsSidLogin.remove(key);
				}
			}
		}
	}
}
