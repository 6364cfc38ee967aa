/*
 * Lets a signed-in plain user delete the own mailbox. Before deleting it checks the admin switch,
 * the system-user test, the user-only type and the password in that order, and the first check
 * that fails answers with its info page. After a successful delete the session is removed and the
 * top frame is sent to a success page.
 */
package dorvetix.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.info.XInfo;
import dorvetix.util.TMConfig;
import dorvetix.util.UserAccount;

/**
 * A user deletes the own mailbox (type selfdelete), when the admin allows it (WM_SELF_DELETE):
 * the "password" must be the account's; admin and system accounts cannot. The session ends.
 */
public class SelfDelete
{
	public static void delete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		// The account object is needed for the type and password checks below.
		if (ms == null || ms.userinfo == null || ms.userinfo.account == null)
		{
			XInfo.gotoInfo(null, request, response, "info.nologin", null, XInfo.TARGET_TOP);
			return;
		}
		UserAccount ua = ms.userinfo.account;
		String uid = ms.userinfo.getUid();
		String domain = ms.userinfo.domain;
		if (!ServerConf.b_WM_SELF_DELETE || UserAccount.isSystemUser(domain, uid)
				|| !ua.isOnlyUserType(UserAccount.usertype_USER))
		{
			XInfo.gotoInfo(ms, request, response, "info.notright", null, 0);
			return;
		}
		String password = request.getParameter("password");
		// A missing password is treated the same as a wrong one.
		if (password == null || !ua.checkPassword(password))
		{
			XInfo.gotoInfo(ms, request, response, "info.passworderror", null, 0);
			return;
		}
		int iRet = UserAccountAdmin.deleteUser(domain, new String[] { uid + "@" + domain });
		// The log entry is written before iRet is checked, so a failed delete is logged with the
		// same text.
		MailMain.s_log.log("0", 2, 12030, (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE ? "用户自己删除邮箱(" : "user deleted the own mailbox(")
				+ uid + "@" + domain + ")");
		if (iRet != 0)
		{
			XInfo.gotoInfo(ms, request, response, "info.sefail", null, 0);
			return;
		}
		// The session is dropped only after a successful delete; on failure the user stays signed
		// in.
		if (MailMain.s_sessionadmin != null)
			MailMain.s_sessionadmin.removeSession(ms.session_id);
		XInfo.gotoInfo(null, request, response, "info.selfdeletesuccess", null, XInfo.TARGET_TOP);
	}
}
