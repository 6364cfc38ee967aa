/*
 * change checks the old password against the session's account, then passes both new entries to
 * setPassword, which ChangePwdFirst also calls. setPassword sets the password on the account and
 * stores it with saveAccount according to ServerConf.i_AUTHTYPE, then records the change and, if
 * enabled, a user log. batchChangeADPassWord runs setPassword for each listed account with the
 * same password twice, so the two-entry check only requires it to be non-empty. Replies go through
 * answer, as Ajax or as the info page.
 */
package dorvetix.web;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.info.XInfo;
import dorvetix.log.UserLog;
import dorvetix.util.LastChangePassword;
import dorvetix.util.UserAccount;

/**
 * A user changes the own password (oldpassword, newpassword1, newpassword2); an administrator
 * sets one password for several directory (AD/LDAP) accounts at once.
 */
public class ChangePwd {

	public static void change(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		change(false, request, response);
	}

	public static void change(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null || ms.userinfo == null || ms.userinfo.account == null) {
			answer(bAjax, null, request, response, false, "info.nologin");
			return;
		}
		String oldpassword = WebUtil.getParameter(request, bAjax, "oldpassword");
		String newpassword1 = WebUtil.getParameter(request, bAjax, "newpassword1");
		String newpassword2 = WebUtil.getParameter(request, bAjax, "newpassword2");
		// The old password must match before anything changes; a wrong one answers
		// info.oldpwdnr.desc.
		if (!ms.userinfo.account.checkPassword(oldpassword)) {
			answer(bAjax, ms, request, response, false, "info.oldpwdnr.desc");
			return;
		}
		int iRet = setPassword(ms.userinfo, newpassword1, newpassword2);
		if (iRet != 0) {
			// Code 1 maps to the new-password message; any other failure maps to the generic
			// error.
			answer(bAjax, ms, request, response, false, iRet == 1 ? "info.newpwdnr.desc" : "info.error.desc");
			return;
		}
		answer(bAjax, ms, request, response, true, "info.cpsuccess");
	}

	/** 0: saved, 1: empty or the two new passwords differ, 2: could not save */
	static int setPassword(UserInfo userinfo, String newpassword1, String newpassword2) {
		if (newpassword1 == null || newpassword1.equals("") || !newpassword1.equals(newpassword2)) {
			return 1;
		}
		UserAccount ua = userinfo.account;
		// The password is set on the in-memory account first; saveAccount then stores it.
		ua.setPassword_sys(newpassword1);
		try {
			saveAccount(ua);
		} catch (Exception e) {
			e.printStackTrace();
			return 2;
		}
		// The change time and the optional user log are written only after a successful save.
		LastChangePassword.lastChangePassword(userinfo);
		if (ServerConf.b_SYS_LOG_USERACTION) {
			UserLog.log(userinfo, "change password");
		}
		return 0;
	}

	static void saveAccount(UserAccount ua) throws Exception {
		// Chooses the store by ServerConf.i_AUTHTYPE: mysqlSave for 0, ldapSave for 2 and
		// save(false, true) for any other value.
		if (ServerConf.i_AUTHTYPE == 0) {
			ua.mysqlSave();
		} else if (ServerConf.i_AUTHTYPE == 2) {
			ua.ldapSave();
		} else {
			ua.save(false, true);
		}
	}

	/**
	 * the system administrator sets password for the accounts (user@domain) listed in
	 * useraccounts (separated by , or ;); the answer lists the accounts that failed
	 */
	public static void batchChangeADPassWord(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null || ms.userinfo == null) {
			answer(bAjax, null, request, response, false, "info.nologin");
			return;
		}
		// Allowed for postmaster@root or for any account of the system-admin type.
		if (!ms.userinfo.isPostmasterRoot() && (ms.userinfo.account == null || !ms.userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN))) {
			answer(bAjax, ms, request, response, false, "info.noright");
			return;
		}
		String password = WebUtil.getParameter(request, bAjax, "password");
		String useraccounts = WebUtil.getParameter(request, bAjax, "useraccounts");
		if (password.equals("") || useraccounts.equals("")) {
			answer(bAjax, ms, request, response, false, "info.paramerror");
			return;
		}
		String[] accounts = useraccounts.split("[,;]");
		StringBuilder sbFail = new StringBuilder();
		int iOk = 0;
		for (int i = 0; i < accounts.length; i++) {
			String account = accounts[i].trim().toLowerCase();
			int iAt = account.indexOf("@");
			if (iAt <= 0) {
				continue;
			}
			// Splits at the first '@' into user and domain. An unknown account, one without
			// account data, or a failed save is appended to the comma-separated fail list.
			UserInfo ui = UserInfo.getSimpleUserInfo(account.substring(0, iAt), account.substring(iAt + 1));
			if (ui == null || ui.account == null || setPassword(ui, password, password) != 0) {
				if (sbFail.length() > 0) {
					sbFail.append(",");
				}
				sbFail.append(account);
			} else {
				iOk++;
			}
		}
		// The log line carries the admin, the success count and the failed accounts.
		MailMain.s_log.log(ms.session_id, 2, 10502, ms.userinfo.getUseraccount_str() + " batch change password: " + iOk + " ok, failed: " + sbFail);
		if (bAjax) {
			Hashtable ht = new Hashtable();
			ht.put("okcount", new Integer(iOk));
			ht.put("failaccounts", sbFail.toString());
			// A single failure turns the whole answer into ajaxFail, which still carries okcount
			// and failaccounts.
			if (sbFail.length() == 0) {
				AjaxUtil.ajaxSuccess(request, response, "info.ajax.success", null, ht);
			} else {
				AjaxUtil.ajaxFail(request, response, "info.ajax.fail", null, ht);
			}
		} else {
			XInfo.gotoInfo(ms, request, response, sbFail.length() == 0 ? "info.ajax.success" : "info.ajax.fail", null, 0);
		}
	}

	/**
	 * Page mode shows the info text whether bSuccess is set or not.
	 */
	static void answer(boolean bAjax, MailSession ms, HttpServletRequest request, HttpServletResponse response, boolean bSuccess, String info)
			throws ServletException, IOException {
		if (bAjax) {
			if (bSuccess) {
				AjaxUtil.ajaxSuccess(request, response, info, null);
			} else {
				AjaxUtil.ajaxFail(request, response, info, null);
			}
		} else {
			XInfo.gotoInfo(ms, request, response, info, null, 0);
		}
	}
}
