/*
 * Ends web sessions. doGet signs the current user out, then redirects or answers by Ajax.
 * forceLogout lets a postmaster root or system administrator end one session by id or every
 * session of an account. Each path takes the session out of MailMain.s_sessionadmin and then calls
 * MailSession.logOut, which deletes the session's temporary files.
 */
package dorvetix.web;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.log.UserLog;
import dorvetix.util.UserAccount;

/**
 * Signing out: the user ends the own session (type=logout); an administrator ends the
 * sessions of a user (type=forcelogout, useraccount=user@domain, or the one session
 * forcesessionid) and the remote API does the same by user and domain.
 */
public class Logout {

	public static void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(false, request, response);
	}

	public static void doGet(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		WebUtil.setResponseNocache(response);
		MailSession ms = WebUtil.getms(request, response, false);
		String style = null;
		if (ms != null) {
			style = ms.style;
			// The session leaves the session table before logOut empties it, and the user-action
			// log is written while userinfo is still set.
			MailMain.s_sessionadmin.logout(ms.session_id);
			Login.clearCookie(ms, request, response);
			if (ms.userinfo != null && ServerConf.b_SYS_LOG_USERACTION) {
				UserLog.log(ms.userinfo, ms.userinfo.getUseraccount_str() + "(" + request.getRemoteAddr() + ") logout");
			}
			ms.logOut(true);
		}
		// The servlet session's link to the mail session is dropped even when no mail session was
		// found.
		HttpSession hs = request.getSession(false);
		if (hs != null) {
			hs.removeAttribute(WebUtil.HTTPSESSION_KEY);
		}
		if (bAjax) {
			AjaxUtil.ajaxSuccess(request, response, null, null);
			return;
		}
		String page = "login.jsp";
		// The login page follows the session's style: "domain" gives domain/login.jsp, "wap" gives
		// wap/login.jsp, and anything else gives login.jsp.
		if ("domain".equals(style)) {
			page = "domain/login.jsp";
		} else if ("wap".equals(style)) {
			page = "wap/login.jsp";
		}
		String url = WebUtil.getParameter(request, false, "url");
		// A given url replaces that page only if it has no "://" and, with backslashes read as
		// slashes, doesn't start with "//": "index.jsp" is used, "\\host/x" is not.
		if (!url.equals("") && url.indexOf("://") == -1 && !url.replace('\\', '/').startsWith("//")) {
			page = url;
		}
		response.sendRedirect(page);
	}

	/** ends every session of username@domain; the remote API passes no request */
	public static int forceLogout(HttpServletRequest request, String username, String domain) {
		if (username == null || domain == null || MailMain.s_sessionadmin == null) {
			return 0;
		}
		Hashtable ht = MailMain.s_sessionadmin.getUserSession(username + "@" + domain);
		if (ht == null) {
			return 0;
		}
		// The sessions are copied to an array first, so the loop doesn't walk the table while
		// logout may change it; the return value counts the sessions ended.
		MailSession[] mss = (MailSession[]) ht.values().toArray(new MailSession[0]);
		for (int i = 0; i < mss.length; i++) {
			MailMain.s_sessionadmin.logout(mss[i].session_id);
			mss[i].logOut(true);
		}
		return mss.length;
	}

	public static void forceLogout(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		boolean bAjax = "ajax".equals(request.getParameter("intertype"));
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null || ms.userinfo == null) {
			ChangePwd.answer(bAjax, null, request, response, false, "info.nologin");
			return;
		}
		if (!ms.userinfo.isPostmasterRoot() && (ms.userinfo.account == null || !ms.userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN))) {
			ChangePwd.answer(bAjax, ms, request, response, false, "info.noright");
			return;
		}
		int iNum = 0;
		String sid = WebUtil.getParameter(request, bAjax, "forcesessionid");
		// A session id takes precedence over useraccount; it ends that one session and counts 1
		// only when the session existed.
		if (!sid.equals("")) {
			MailSession msForce = MailMain.s_sessionadmin.removeSession(sid);
			if (msForce != null) {
				msForce.logOut(true);
				iNum = 1;
			}
		} else {
			String useraccount = WebUtil.getParameter(request, bAjax, "useraccount").toLowerCase();
			int iAt = useraccount.indexOf("@");
			if (iAt > 0) {
				iNum = forceLogout(request, useraccount.substring(0, iAt), useraccount.substring(iAt + 1));
			}
		}
		MailMain.s_log.log(ms.session_id, 2, 10503, ms.userinfo.getUseraccount_str() + " force logout " + iNum + " session(s)");
		ChangePwd.answer(bAjax, ms, request, response, true, "info.ajax.success");
	}
}
