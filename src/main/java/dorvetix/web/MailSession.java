package dorvetix.web;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import dorvetix.i18n.Resource;
import dorvetix.i18n.ResourceManager;
import dorvetix.mailindex.IndexItem;
import dorvetix.util.SysConts;
import dorvetix.util.Util;

import garrarix.GarraRixAdmin;

/**
 * One signed-in user of the web side: who it is (userinfo), how it signed in, its language and
 * style, its own attributes and temporary files, and what changed for it since the client last
 * asked (new mails, approvals, bulletins). Sessions are kept by SessionAdmin under session_id.
 */
public class MailSession {

	/**
	 * Values of m_iLoginType. Simple sessions use LoginType_LONG; gateway sessions keep
	 * LoginType_WEB.
	 */
	public static final int LoginType_WEB = 1;
	public static final int LoginType_WAP = 2;
	public static final int LoginType_FLEX = 3;
	public static final int LoginType_LONG = 4;

	public String session_id = null;
	public UserInfo userinfo = null;
	public Resource resource = null;
	public String encoding = "UTF-8";
	public String accept_language = null;
	public String lang = null;
	public String style = "enterprise2";
	public String style_path = "next/";
	public String temp_path = null;

	public int m_iLoginType = LoginType_WEB;
	public String m_LoginType = "web";
	public boolean bLongSession = false;
	public boolean bAjax = false;
	public boolean bNormalAjax = false;
	public boolean bSafeLogin = false;
	public boolean m_bSimpleSession = false;
	public boolean isIE = false;
	public boolean isLockScreen = false;

	public String Remote_addr = null;
	public String Header_user_agent = null;
	public String m_Clientip = null;
	public int iScreen_width = 1024;
	public int iScreen_height = 768;
	public int iForward = 0;

	public long lLoginTime = System.currentTimeMillis();
	public long last_update = System.currentTimeMillis();
	/** inactivity limit of this session in ms, 0: the server's default */
	public long m_lTimeout = 0;

	public boolean bSaveSend_Success = false;
	public String last_autosavedraft_msgid = "";
	public String strResendMsgid = "";

	/** msgid -> preview message file */
	public Hashtable hsTempfile = new Hashtable();
	/** image url in the editor -> uploaded file */
	public Hashtable m_hsEditorUpload = new Hashtable();
	/** mbtype -> mbtype of the folders whose list is cached */
	public Hashtable m_hsHasFolderCache = new Hashtable();

	public Object m_ZKPush = null;
	public Object m_obj1 = null;

	private Hashtable m_hsAttribute = new Hashtable();
	private boolean m_bCompleteInit = false;
	private boolean m_bMsgsChange = false;
	private boolean m_bApproveChange = false;
	/** String[]{mbtype, msgid} of mails arrived since the client last refreshed */
	private Vector m_vNewMails = new Vector();
	/** msgids of approvals arrived since the client last refreshed */
	private Vector m_vNewApproves = new Vector();
	/** ids of bulletins the user has not read yet */
	private Vector m_vBulletins = new Vector();
	/** "mbtype/msgid" of mails whose sign-for reply has been sent */
	private Hashtable m_hsReplied = new Hashtable();
	private ArrayList m_alMyRights = null;

	public MailSession(String session_id, UserInfo userinfo) {
		this.session_id = session_id;
		this.userinfo = userinfo;
		this.resource = ResourceManager.m_DefResource;
		if (MailMain.s_config != null) {
			// Named after the session id; the directory itself is made only by getTempPath.
			temp_path = MailMain.s_config.getTempPath() + SysConts.FILE_SEPARATOR + session_id;
		}
	}

	/** A session for work on a user's mailbox without a browser (API, jobs, ActiveSync). */
	public static MailSession makeSimpleSession(String useraccount) {
		if (useraccount == null) {
			return null;
		}
		int iAt = useraccount.indexOf("@");
		if (iAt <= 0) {
			return null;
		}
		return makeSimpleSession(useraccount.substring(iAt + 1), useraccount.substring(0, iAt));
	}

	public static MailSession makeSimpleSession(String domain, String username) {
		return makeSimpleSession(domain, username, 0);
	}

	/** lTimeout: inactivity limit in ms of the registered session, 0 for the server's default */
	public static MailSession makeSimpleSession(String domain, String username, long lTimeout) {
		if (domain == null || username == null || domain.equals("") || username.equals("")) {
			return null;
		}
		// Lowercased before the lookup. No session is made for a user without an existing user
		// path.
		domain = domain.toLowerCase();
		username = username.toLowerCase();
		if (!UserAccountAdmin.existUserPath(domain, username)) {
			return null;
		}
		UserInfo ui = UserInfo.getSimpleUserInfo(username, domain);
		if (ui == null) {
			return null;
		}
		// Marked complete and registered at once, so session lookups and forceLogout can find it.
		// Without a session table it stays unregistered.
		MailSession ms = new MailSession(SessionAdmin.getXSessionID(), ui);
		ms.m_bSimpleSession = true;
		ms.m_iLoginType = LoginType_LONG;
		ms.m_LoginType = "simple";
		ms.m_lTimeout = lTimeout;
		ms.bAjax = true;
		ms.setCompleteInit(true);
		if (MailMain.s_sessionadmin != null) {
			MailMain.s_sessionadmin.register(ms.session_id, ms);
		}
		return ms;
	}

	/** A session of the gateway user of a recipient address (gateway mode: spam box of the address). */
	public static MailSession getGwuserSession(String useraccount) {
		if (useraccount == null) {
			return null;
		}
		int iAt = useraccount.indexOf("@");
		if (iAt <= 0) {
			return null;
		}
		return getGwuserSession(useraccount.substring(0, iAt), useraccount.substring(iAt + 1));
	}

	/**
	 * Takes (username, domain), the reverse order of makeSimpleSession(domain, username).
	 */
	public static MailSession getGwuserSession(String username, String domain) {
		if (username == null || domain == null) {
			return null;
		}
		UserInfo ui = UserInfo.getSimpleUserInfo_gw(username.toLowerCase() + "@" + domain.toLowerCase());
		if (ui == null) {
			return null;
		}
		MailSession ms = new MailSession(SessionAdmin.getXSessionID(), ui);
		ms.m_bSimpleSession = true;
		// Unlike makeSimpleSession, this keeps LoginType_WEB, bAjax false and the default timeout.
		ms.m_LoginType = "gateway";
		ms.setCompleteInit(true);
		if (MailMain.s_sessionadmin != null) {
			MailMain.s_sessionadmin.register(ms.session_id, ms);
		}
		return ms;
	}

	public void checkAgentType() {
		String agent = Header_user_agent;
		if (agent == null) {
			isIE = false;
			return;
		}
		// "Trident/" catches Internet Explorer 11, whose agent has no "MSIE".
		isIE = agent.indexOf("MSIE") != -1 || agent.indexOf("Trident/") != -1;
	}

	public Object getAttribute(String name) {
		if (name == null) {
			return null;
		}
		return m_hsAttribute.get(name);
	}

	public void setAttribute(String name, Object value) {
		if (name == null) {
			return;
		}
		// A null value removes the name, so setAttribute(name, null) does the same as
		// removeAttribute.
		if (value == null) {
			m_hsAttribute.remove(name);
		} else {
			m_hsAttribute.put(name, value);
		}
	}

	public void removeAttribute(String name) {
		if (name == null) {
			return;
		}
		m_hsAttribute.remove(name);
	}

	/** the cp_* parameters given at sign-in, kept as attributes of the session */
	public void setCustomParam(String key, String value) {
		if (key == null || value == null) {
			return;
		}
		setAttribute(key, value);
	}

	public void setCompleteInit(boolean b) {
		m_bCompleteInit = b;
	}

	/** server-side directory of this session's temporary files, made when missing */
	public String getTempPath() {
		// temp_path stays null when there was no configuration at construction; it is built here
		// then.
		if (temp_path == null) {
			temp_path = MailMain.s_config.getTempPath() + SysConts.FILE_SEPARATOR + session_id;
		}
		File f = new File(temp_path);
		if (!f.exists()) {
			f.mkdirs();
		}
		return temp_path;
	}

	/**
	 * directory of the images uploaded from the editor; it lies under the web root's temp
	 * directory (emptied at start) so that the browser can show them as temp/<session_id>/...
	 */
	public String getEditorTempPath() {
		String root = null;
		if (MailMain.application != null) {
			root = MailMain.application.getRealPath("/");
		}
		String path;
		// Without a servlet context the images go under the session's own temp directory instead.
		if (root == null) {
			path = getTempPath() + SysConts.FILE_SEPARATOR + "editor";
		} else {
			if (!root.endsWith(SysConts.FILE_SEPARATOR)) {
				root += SysConts.FILE_SEPARATOR;
			}
			path = root + "temp" + SysConts.FILE_SEPARATOR + session_id;
		}
		File f = new File(path);
		if (!f.exists()) {
			f.mkdirs();
		}
		return path;
	}

	/** url prefix (relative to the web root) of the files in getEditorTempPath */
	public String getEditorTempUrl() {
		return "temp/" + session_id + "/";
	}

	/** the rights (RightPrincipal) the user has in the rights server, read once per session */
	public ArrayList getMyRights() {
		// Read once. A failure or a null result caches an empty list, so there is no retry within
		// the session.
		if (m_alMyRights == null) {
			try {
				m_alMyRights = GarraRixAdmin.getMyRight(userinfo.getUseraccount_str());
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (m_alMyRights == null) {
				m_alMyRights = new ArrayList();
			}
		}
		return m_alMyRights;
	}

	public void update() {
		last_update = System.currentTimeMillis();
	}

	public boolean isTimeout(long lNow, long lDefaultTimeout) {
		if (bLongSession) {
			return false;
		}
		// m_lTimeout wins when above 0. With 0 and a default of 1800000, an idle time of 1800001
		// ms times out, but exactly 1800000 does not.
		long lTimeout = (m_lTimeout > 0) ? m_lTimeout : lDefaultTimeout;
		return lNow - last_update > lTimeout;
	}

	public synchronized void setMsgsChange(boolean b) {
		m_bMsgsChange = b;
	}

	public synchronized void setApproveChange(boolean b) {
		m_bApproveChange = b;
	}

	public synchronized void initNewApproveMsgs() {
		m_vNewApproves.clear();
		m_bApproveChange = false;
	}

	public synchronized void addNewApprove(String msgid) {
		if (msgid == null) {
			return;
		}
		// A repeated msgid is not added twice, but the change flag is still set.
		if (!m_vNewApproves.contains(msgid)) {
			m_vNewApproves.add(msgid);
		}
		m_bApproveChange = true;
	}

	public synchronized void addNewMail(String mbtype, String msgid) {
		// Unlike approvals, mails are not de-duplicated, so the same mail can be reported twice.
		m_vNewMails.add(new String[] { mbtype, msgid });
		m_bMsgsChange = true;
	}

	/** returns and forgets the mails (String[]{mbtype, msgid}) arrived since the last call */
	public synchronized ArrayList takeNewMails() {
		// Copied and cleared under one lock, so a mail added meanwhile lands in exactly one batch.
		ArrayList al = new ArrayList(m_vNewMails);
		m_vNewMails.clear();
		return al;
	}

	public synchronized void addBulletinMsg(String id) {
		if (id != null && !m_vBulletins.contains(id)) {
			m_vBulletins.add(id);
		}
	}

	public synchronized void removeBulletinMsg(String id) {
		m_vBulletins.remove(id);
	}

	/**
	 * returns and forgets what arrived since the last call: msgschange, approvechange,
	 * newmails (maps mbtype, msgid), newapproves (msgids), bulletins (ids not read yet)
	 */
	public synchronized Hashtable takeChanges() {
		Hashtable ht = new Hashtable();
		ht.put("msgschange", Boolean.valueOf(m_bMsgsChange));
		ht.put("approvechange", Boolean.valueOf(m_bApproveChange));
		ArrayList alMails = new ArrayList();
		for (int i = 0; i < m_vNewMails.size(); i++) {
			String[] mail = (String[]) m_vNewMails.get(i);
			Hashtable htMail = new Hashtable();
			// Null parts are sent as "".
			htMail.put("mbtype", mail[0] == null ? "" : mail[0]);
			htMail.put("msgid", mail[1] == null ? "" : mail[1]);
			alMails.add(htMail);
		}
		ht.put("newmails", alMails);
		ht.put("newapproves", new ArrayList(m_vNewApproves));
		// Bulletins are copied but not cleared, so unread ones come back each time until
		// removeBulletinMsg.
		ht.put("bulletins", new ArrayList(m_vBulletins));
		m_vNewMails.clear();
		m_vNewApproves.clear();
		m_bMsgsChange = false;
		m_bApproveChange = false;
		return ht;
	}

	/**
	 * the index item of a mail that asks for a sign-for reply and has not been answered from this
	 * session; null when the mail is not found or already answered
	 */
	public IndexItem getNoReplyMailIndexItem(String mbtype, String msgid) {
		// An empty msgid also gives null; an empty mbtype does not.
		if (mbtype == null || msgid == null || msgid.equals("")) {
			return null;
		}
		// Answered marks live only in this session object, keyed "mbtype/msgid".
		if (m_hsReplied.get(mbtype + "/" + msgid) != null) {
			return null;
		}
		return MessageAdmin.getMsgIndexItem(this, mbtype, msgid);
	}

	public void replyMail(String mbtype, String msgid) {
		if (mbtype == null || msgid == null) {
			return;
		}
		m_hsReplied.put(mbtype + "/" + msgid, msgid);
	}

	/** ends the session: removes its temporary files; bLog: write the log-out to the log */
	public void logOut(boolean bLog) {
		logOut(bLog, true);
	}

	public void logOut(boolean bLog, boolean bClearTemp) {
		if (bLog && userinfo != null && MailMain.s_log != null) {
			MailMain.s_log.log(session_id, 2, 1006, userinfo.getUseraccount_str() + "(" + m_Clientip + ") logout");
		}
		// With bClearTemp false the files stay, but the attributes and temp maps are still cleared
		// below.
		if (bClearTemp) {
			if (temp_path != null) {
				try {
					Util.cleanDir(new File(temp_path));
					// The directory is removed after its contents. Errors are ignored so that
					// log-out completes.
					new File(temp_path).delete();
				} catch (Exception e) {
				}
			}
			if (MailMain.application != null) {
				String root = MailMain.application.getRealPath("/");
				if (root != null) {
					// This is the editor image directory temp/<session_id> under the web root.
					File f = new File(new File(root, "temp"), session_id);
					try {
						if (f.exists()) {
							Util.cleanDir(f);
							f.delete();
						}
					} catch (Exception e) {
					}
				}
			}
		}
		m_hsAttribute.clear();
		hsTempfile.clear();
		m_hsEditorUpload.clear();
	}

	/** ends the session and takes it out of the session table */
	public void logoutAndRemove() {
		if (MailMain.s_sessionadmin != null) {
			// Taken out of the table first; logOut(false) then writes no log-out entry.
			MailMain.s_sessionadmin.logout(session_id);
		}
		logOut(false);
	}
}
