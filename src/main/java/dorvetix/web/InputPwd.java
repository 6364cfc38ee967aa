package dorvetix.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.info.XInfo;

/**
 * The user types the password again (pwd) before a guarded page: when right, the session
 * remembers it (attribute "inputpwd") and the user goes on to returnurl, a page of the session.
 */
public class InputPwd {

	public static void inputpwd(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null || ms.userinfo == null || ms.userinfo.account == null) {
			XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			return;
		}
		String pwd = request.getParameter("pwd");
		// A missing pwd counts as a wrong password.
		if (pwd == null || !ms.userinfo.account.checkPassword(pwd)) {
			// A failed attempt also clears a confirmation given earlier in the session.
			ms.removeAttribute("inputpwd");
			XInfo.gotoInfo(ms, request, response, "info.enterpasswordfail", null, 0);
			return;
		}
		ms.setAttribute("inputpwd", "true");
		String returnurl = WebUtil.getParameter(request, false, "returnurl");
		// only a page of this server, no other site
		if (returnurl.equals("") || returnurl.indexOf("://") != -1 || returnurl.startsWith("//")) {
			XInfo.gotoInfo(ms, request, response, "info.ajax.success", null, 0);
			return;
		}
		// returnurl is resolved under the session's tmw path, e.g. session "abc" and "setup.jsp"
		// give "tmw/abc/setup.jsp".
		response.sendRedirect("tmw/" + ms.session_id + "/" + returnurl);
	}
}
