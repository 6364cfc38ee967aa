/*
 * Copies the sign-in and display settings of a MailSession into a plain serializable holder, and
 * rebuilds a session from such a holder. getMailSession_Serializable reads the live session's
 * fields and takes only the uid, domain and ip from its UserInfo. getMailSession looks the user up
 * again by username and domain, restores the copied fields onto a new MailSession, reloads the
 * language resource and marks the session fully initialised. A holder without a username or domain
 * never turns back into a session.
 */
package dorvetix.web;

import java.io.Serializable;

/**
 * The part of a MailSession that can travel to the session server and back (who signed in, how,
 * the language and style); the user's data and the resources are looked up again on the node
 * that takes the session over.
 */
public class MailSession_Serializable implements Serializable {
	/**
	 * Kept at 1 so that copies written by one node read on another; changing it makes copies
	 * serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	public String session_id = null;
	public String username = null;
	public String domain = null;
	public String ip = null;
	public String encoding = null;
	public String accept_language = null;
	public String lang = null;
	public String style = null;
	public String style_path = null;
	public int m_iLoginType = MailSession.LoginType_WEB;
	public String m_LoginType = null;
	public boolean bLongSession = false;
	public boolean bAjax = false;
	public boolean bNormalAjax = false;
	public boolean bSafeLogin = false;
	public String Remote_addr = null;
	public String Header_user_agent = null;
	public String m_Clientip = null;
	public int iScreen_width = 1024;
	public int iScreen_height = 768;
	public long lLoginTime = 0;

	public static MailSession_Serializable getMailSession_Serializable(MailSession ms) {
		MailSession_Serializable mss = new MailSession_Serializable();
		mss.session_id = ms.session_id;
		// Without userinfo, username and domain stay null, so getMailSession on this copy returns
		// null.
		if (ms.userinfo != null) {
			mss.username = ms.userinfo.getUid();
			mss.domain = ms.userinfo.domain;
			mss.ip = ms.userinfo.ip;
		}
		mss.encoding = ms.encoding;
		mss.accept_language = ms.accept_language;
		mss.lang = ms.lang;
		mss.style = ms.style;
		mss.style_path = ms.style_path;
		mss.m_iLoginType = ms.m_iLoginType;
		mss.m_LoginType = ms.m_LoginType;
		mss.bLongSession = ms.bLongSession;
		mss.bAjax = ms.bAjax;
		mss.bNormalAjax = ms.bNormalAjax;
		mss.bSafeLogin = ms.bSafeLogin;
		mss.Remote_addr = ms.Remote_addr;
		mss.Header_user_agent = ms.Header_user_agent;
		mss.m_Clientip = ms.m_Clientip;
		mss.iScreen_width = ms.iScreen_width;
		mss.iScreen_height = ms.iScreen_height;
		mss.lLoginTime = ms.lLoginTime;
		return mss;
	}

	/** the session rebuilt on this node; null when the user no longer exists */
	public MailSession getMailSession() {
		if (username == null || domain == null) {
			return null;
		}
		UserInfo ui = UserInfo.getSimpleUserInfo(username, domain);
		if (ui == null) {
			return null;
		}
		ui.ip = ip;
		MailSession ms = new MailSession(session_id, ui);
		ms.encoding = encoding;
		ms.accept_language = accept_language;
		ms.lang = lang;
		if (MailMain.i18n_resmgr != null) {
			// A null or empty lang falls back to accept_language when choosing the resource; the
			// lang field itself is still restored as it was.
			String l = (lang != null && !lang.equals("")) ? lang : accept_language;
			ms.resource = MailMain.i18n_resmgr.getDefault(l);
		}
		ms.style = style;
		ms.style_path = style_path;
		ms.m_iLoginType = m_iLoginType;
		ms.m_LoginType = m_LoginType;
		ms.bLongSession = bLongSession;
		ms.bAjax = bAjax;
		ms.bNormalAjax = bNormalAjax;
		ms.bSafeLogin = bSafeLogin;
		ms.Remote_addr = Remote_addr;
		ms.Header_user_agent = Header_user_agent;
		ms.checkAgentType();
		ms.m_Clientip = m_Clientip;
		ms.iScreen_width = iScreen_width;
		ms.iScreen_height = iScreen_height;
		ms.lLoginTime = lLoginTime;
		// Set last, once every copied field is in place on the new session.
		ms.setCompleteInit(true);
		return ms;
	}
}
