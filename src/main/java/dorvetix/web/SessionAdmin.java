package dorvetix.web;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.auth.SidLogin;
import dorvetix.auth.SidLoginAdmin;

import ixletec.sessionserver.client.SessionClient;

/**
 * The table of signed-in sessions (MailSession) of this web server, by session id and by user.
 * As a thread it logs out the sessions that were inactive longer than the server's session
 * timeout. When a session server is configured, sessions are also kept there so that another
 * node can take them over.
 */
public class SessionAdmin extends Thread {

	/**
	 * SecureRandom makes the ids unpredictable. With 36 characters and 24 positions an id carries
	 * about 24 × 5.17 ≈ 124 bits.
	 */
	private static final SecureRandom s_random = new SecureRandom();
	private static final char[] s_chars = "abcdefghijklmnopqrstuvwxyz0123456789".toCharArray();

	/** session id -> MailSession */
	private Hashtable m_hsSessions = new Hashtable();
	/** useraccount -> Hashtable(session id -> MailSession) */
	private Hashtable m_hsUserSessions = new Hashtable();

	public SessionAdmin() {
		super("SessionAdmin");
		// As a daemon thread it does not keep the JVM running at shutdown.
		setDaemon(true);
	}

	/** a new, unguessable session id */
	public static String getXSessionID() {
		StringBuilder sb = new StringBuilder(24);
		for (int i = 0; i < 24; i++) {
			sb.append(s_chars[s_random.nextInt(s_chars.length)]);
		}
		return sb.toString();
	}

	public void run() {
		while (true) {
			try {
				// The check runs every 30 seconds, so a session can outlive its timeout by up to
				// 30 seconds.
				Thread.sleep(30000);
			} catch (InterruptedException e) {
				// An interrupt ends the thread; no more timeouts are checked after that.
				return;
			}
			try {
				checkTimeout();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void checkTimeout() {
		long lNow = System.currentTimeMillis();
		// When the config is not loaded yet, 300000 ms (5 minutes) is used.
		long lTimeout = (MailMain.s_config != null) ? MailMain.s_config.getSessionTimeout() : 300000L;
		Enumeration enumx = m_hsSessions.elements();
		while (enumx.hasMoreElements()) {
			MailSession ms = (MailSession) enumx.nextElement();
			if (ms.isTimeout(lNow, lTimeout)) {
				// This loop holds no lock. Each removal takes the admin's lock on its own, and
				// logOut runs after the session left the tables.
				logout(ms.session_id);
				ms.logOut(!ms.m_bSimpleSession);
			}
		}
	}

	private static String key(UserInfo ui) {
		if (ui == null) {
			return null;
		}
		// The key is lowercased so register, removeUserSession and getUserSession agree regardless
		// of case.
		return ui.getUseraccount_str().toLowerCase();
	}

	public synchronized void register(String session_id, MailSession ms) {
		if (session_id == null || ms == null) {
			return;
		}
		ms.session_id = session_id;
		ms.update();
		MailSession old = (MailSession) m_hsSessions.put(session_id, ms);
		// When a different session already held this id, it is taken out of its user's table.
		// Otherwise that table would keep a stale entry.
		if (old != null && old != ms) {
			removeUserSession(old);
		}
		String useraccount = key(ms.userinfo);
		if (useraccount != null) {
			Hashtable ht = (Hashtable) m_hsUserSessions.get(useraccount);
			if (ht == null) {
				ht = new Hashtable();
				m_hsUserSessions.put(useraccount, ht);
			}
			ht.put(session_id, ms);
		}
		// Simple sessions stay on this node only. A failure at the session server is printed and
		// does not undo the local registration.
		if (!ms.m_bSimpleSession) {
			try {
				SessionClient.addSession(ms);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void removeUserSession(MailSession ms) {
		String useraccount = key(ms.userinfo);
		if (useraccount == null) {
			return;
		}
		Hashtable ht = (Hashtable) m_hsUserSessions.get(useraccount);
		if (ht != null) {
			ht.remove(ms.session_id);
			if (ht.isEmpty()) {
				m_hsUserSessions.remove(useraccount);
			}
		}
	}

	public boolean hasSession(String session_id) {
		if (session_id == null) {
			return false;
		}
		return m_hsSessions.containsKey(session_id);
	}

	/** the session, also looked up in the session server when this node does not hold it */
	public MailSession getSession(String session_id) {
		if (session_id == null) {
			return null;
		}
		MailSession ms = (MailSession) m_hsSessions.get(session_id);
		if (ms != null) {
			return ms;
		}
		// The remote lookup runs outside the lock, so a slow session server does not block
		// register or removeSession.
		try {
			ms = SessionClient.findSession(session_id);
		} catch (Exception e) {
			ms = null;
		}
		// A session found remotely without userinfo is returned but not added to either table.
		if (ms != null && ms.userinfo != null) {
			synchronized (this) {
				m_hsSessions.put(session_id, ms);
				String useraccount = key(ms.userinfo);
				Hashtable ht = (Hashtable) m_hsUserSessions.get(useraccount);
				if (ht == null) {
					ht = new Hashtable();
					m_hsUserSessions.put(useraccount, ht);
				}
				ht.put(session_id, ms);
			}
			ms.update();
		}
		return ms;
	}

	/** takes the session out of the table (and of the session server) */
	public synchronized MailSession removeSession(String session_id) {
		if (session_id == null) {
			return null;
		}
		MailSession ms = (MailSession) m_hsSessions.remove(session_id);
		if (ms != null) {
			removeUserSession(ms);
			if (!ms.m_bSimpleSession) {
				try {
					SessionClient.removeSession(session_id);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return ms;
	}

	public void logout(String session_id) {
		removeSession(session_id);
	}

	/** session id -> MailSession of every session */
	public Hashtable getSessions() {
		// This returns the live table itself, not a copy.
		return m_hsSessions;
	}

	/** session id -> MailSession of the sessions of a user; null when the user has none */
	public Hashtable getUserSession(String useraccount) {
		if (useraccount == null) {
			return null;
		}
		Hashtable ht = (Hashtable) m_hsUserSessions.get(useraccount.toLowerCase());
		// An empty per-user table is answered as null, the same as no table.
		if (ht == null || ht.isEmpty()) {
			return null;
		}
		return ht;
	}

	/** one browser session of username@domain (simple sessions excluded) or null; sExcept: a session id to skip */
	public MailSession findSessin(String username, String domain, String sExcept) {
		if (username == null || domain == null) {
			return null;
		}
		Hashtable ht = getUserSession(username + "@" + domain);
		if (ht == null) {
			return null;
		}
		Enumeration enumx = ht.elements();
		while (enumx.hasMoreElements()) {
			MailSession ms = (MailSession) enumx.nextElement();
			if (ms.m_bSimpleSession) {
				continue;
			}
			if (sExcept != null && sExcept.equals(ms.session_id)) {
				continue;
			}
			return ms;
		}
		return null;
	}

	private static MailSession[] sessionsOf(String useraccount) {
		if (MailMain.s_sessionadmin == null) {
			return new MailSession[0];
		}
		Hashtable ht = MailMain.s_sessionadmin.getUserSession(useraccount);
		if (ht == null) {
			return new MailSession[0];
		}
		// The values are copied under the table's own lock, so callers notify the sessions without
		// holding any lock.
		synchronized (ht) {
			return (MailSession[]) ht.values().toArray(new MailSession[0]);
		}
	}

	/** tells the user's sessions that a mail arrived */
	public static void addNewMails(UserInfo userinfo, String mbtype, String msgid) {
		if (userinfo == null) {
			return;
		}
		MailSession[] mss = sessionsOf(userinfo.getUseraccount_str());
		for (int i = 0; i < mss.length; i++) {
			mss[i].addNewMail(mbtype, msgid);
		}
	}

	/** tells the user's sessions that the mails changed (e.g. deleted elsewhere) */
	public static void msgsChange(UserInfo userinfo) {
		if (userinfo == null) {
			return;
		}
		MailSession[] mss = sessionsOf(userinfo.getUseraccount_str());
		for (int i = 0; i < mss.length; i++) {
			mss[i].setMsgsChange(true);
		}
	}

	/** tells the user's sessions that a mail waits for approval */
	public static void addNewApproves(String useraccount, String msgid) {
		MailSession[] mss = sessionsOf(useraccount);
		for (int i = 0; i < mss.length; i++) {
			mss[i].addNewApprove(msgid);
		}
	}

	/** tells the sessions of a domain (null: of every domain) that a bulletin was published */
	public static void addBulletins(String domain, String msgid) {
		if (MailMain.s_sessionadmin == null || msgid == null) {
			return;
		}
		Enumeration enumx = MailMain.s_sessionadmin.getSessions().elements();
		while (enumx.hasMoreElements()) {
			MailSession ms = (MailSession) enumx.nextElement();
			if (ms.m_bSimpleSession || ms.userinfo == null) {
				continue;
			}
			// A null domain reaches every domain. Otherwise the domains are compared ignoring
			// case.
			if (domain != null && !domain.equalsIgnoreCase(ms.userinfo.domain)) {
				continue;
			}
			ms.addBulletinMsg(msgid);
		}
	}

	/** keeps the request's session alive (type=updatesession) */
	public static void updateSession(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		WebUtil.setResponseNocache(response);
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			if (bAjax) {
				AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			} else {
				response.setContentType("text/plain;charset=UTF-8");
				response.getWriter().write("nologin");
			}
			return;
		}
		if (bAjax) {
			AjaxUtil.ajaxSuccess(request, response, null, null);
		} else {
			response.setContentType("text/plain;charset=UTF-8");
			response.getWriter().write("ok");
		}
	}

	/**
	 * gives the signed-in user a one-time sign-in ticket (sid, valid 60 seconds) with which
	 * another window or system signs in as this user: mailmain?type=login&sid=...
	 */
	public static void getRequestSid_Ajax(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}
		SidLogin sl = new SidLogin();
		sl.username = ms.userinfo.getUid();
		sl.domain = ms.userinfo.domain;
		sl.sid = getXSessionID();
		// The ticket expires 60000 ms (60 seconds) after it is issued.
		sl.ltimeout = System.currentTimeMillis() + 60000L;
		SidLoginAdmin.putSidLogin(sl.sid, sl);
		Hashtable ht = new Hashtable();
		ht.put("sid", sl.sid);
		AjaxUtil.ajaxSuccess(request, response, null, null, ht);
	}
}
