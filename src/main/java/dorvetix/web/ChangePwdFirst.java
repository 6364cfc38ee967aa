/*
 * Sets the new password through ChangePwd.setPassword, so the same rules and store apply, then
 * clears the first-login mark and redirects to the main page for the session's style.
 */
package dorvetix.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.info.XInfo;

/**
 * The password change forced at the first sign-in (changepwdfirst.jsp): newpassword1 and
 * newpassword2; then the user goes on to the main page of the session's style.
 */
public class ChangePwdFirst {

	public static void change(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null || ms.userinfo == null || ms.userinfo.account == null) {
			XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			return;
		}
		String newpassword1 = WebUtil.getParameter(request, false, "newpassword1");
		String newpassword2 = WebUtil.getParameter(request, false, "newpassword2");
		int iRet = ChangePwd.setPassword(ms.userinfo, newpassword1, newpassword2);
		if (iRet != 0) {
			// On failure, the info page points back to changepwdfirst.jsp inside the session's
			// path.
			XInfo.gotoInfo(ms, request, response, iRet == 1 ? "info.newpwdnr.desc" : "info.error.desc", "tmw/" + ms.session_id + "/changepwdfirst.jsp", 0);
			return;
		}
		// The mark is cleared only after the password is saved, so a failed attempt keeps
		// isfirstlogin set; a failed save of the module is only printed.
		if (ms.userinfo.account.m_UserModule != null && ms.userinfo.account.m_UserModule.isfirstlogin) {
			ms.userinfo.account.m_UserModule.isfirstlogin = false;
			try {
				ms.userinfo.account.m_UserModule.save();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// traditional, enterprise and blue each have their own main page; a null or any other
		// style goes to next/login.jsp with the session id.
		String style = ms.style == null ? "" : ms.style;
		if (style.equals("traditional")) {
			response.sendRedirect("tmw/" + ms.session_id + "/main1.jsp");
		} else if (style.equals("enterprise")) {
			response.sendRedirect("tmw/" + ms.session_id + "/enterprise/main.jsp");
		} else if (style.equals("blue")) {
			response.sendRedirect("tmw/" + ms.session_id + "/blue/main.zul");
		} else {
			response.sendRedirect(WebUtil.getTMW(request) + "next/login.jsp?sessionid=" + ms.session_id);
		}
	}
}
