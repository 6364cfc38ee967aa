package dorvetix.auth;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.util.MD5;
import dorvetix.util.UserAccount;
import dorvetix.web.UserAccountAdmin;
import dorvetix.web.WebUtil;

/**
 * Sign-in without sending the password (md5sid): the client first asks for a challenge
 * (type=getmd5sid1&uid=..&domain=.., the answer is the text sid1), then signs in with
 * md5sid = md5hex(sid1 + password); only for accounts whose password is kept reversibly.
 * A challenge holds two minutes and is used once.
 */
public class MD5SidAdmin {
	/**
	 * 120000 ms is two minutes.
	 */
	private static final long TIMEOUT = 120000L;
	private static final SecureRandom s_random = new SecureRandom();

	/** user@domain -> String[]{sid1, issue time} */
	private static Hashtable m_hsSid1 = new Hashtable();

	/** forgets the old challenges (called at start) */
	public static void init() {
		m_hsSid1.clear();
	}

	public static void GetMD5Sid1(HttpServletRequest request, HttpServletResponse response) throws IOException {
		WebUtil.setResponseNocache(response);
		response.setContentType("text/plain;charset=UTF-8");
		// Lowercased so the key matches the one auth builds.
		String uid = WebUtil.getParameter(request, false, "uid").toLowerCase();
		String domain = WebUtil.getParameter(request, false, "domain").toLowerCase();
		// Without uid or domain the answer is empty and nothing is stored.
		if (uid.equals("") || domain.equals("")) {
			response.getWriter().write("");
			return;
		}
		// Expired challenges are removed only when a new challenge is asked for.
		removeExpired();
		// 16 random bytes give 32 hex characters.
		byte[] bs = new byte[16];
		s_random.nextBytes(bs);
		String sid1 = MD5.toHex(bs);
		// A new challenge replaces an earlier one for the same account.
		m_hsSid1.put(uid + "@" + domain, new String[] { sid1, String.valueOf(System.currentTimeMillis()) });
		response.getWriter().write(sid1);
	}

	public static boolean auth(String uid, String domain, String md5sid) {
		if (uid == null || domain == null || md5sid == null || md5sid.equals("")) {
			return false;
		}
		String key = (uid + "@" + domain).toLowerCase();
		// Removed before any check, so a challenge is used once even when the sign-in fails.
		String[] sid1 = (String[]) m_hsSid1.remove(key);
		if (sid1 == null) {
			return false;
		}
		if (System.currentTimeMillis() - Long.parseLong(sid1[1]) > TIMEOUT) {
			return false;
		}
		UserAccount ua = UserAccountAdmin.getUserAccount(domain.toLowerCase(), uid.toLowerCase());
		if (ua == null) {
			return false;
		}
		String pwd = ua.getPassword_org();
		// a password kept only as a hash cannot take part (and an empty one proves nothing)
		if (pwd == null || pwd.equals("")) {
			return false;
		}
		// The hex comparison ignores case, so either case from the client matches.
		return MD5.getHashString(sid1[0] + pwd).equalsIgnoreCase(md5sid);
	}

	/** forgets the challenge of an account (its password or state changed) */
	public static void clearUserAccount(String useraccount) {
		if (useraccount == null) {
			return;
		}
		// The key must be in user@domain form, as GetMD5Sid1 stores it.
		m_hsSid1.remove(useraccount.toLowerCase());
	}

	private static void removeExpired() {
		long lNow = System.currentTimeMillis();
		synchronized (m_hsSid1) {
			Enumeration enumx = m_hsSid1.keys();
			while (enumx.hasMoreElements()) {
				Object key = enumx.nextElement();
				String[] sid1 = (String[]) m_hsSid1.get(key);
				if (sid1 != null && lNow - Long.parseLong(sid1[1]) > TIMEOUT) {
					m_hsSid1.remove(key);
				}
			}
		}
	}
}
