/*
 * Keeps a per-session screen-lock flag on the mail session. changeLockStatus can set the flag from
 * the request, but it refuses to clear the flag while it is set. A set lock can only be cleared
 * through checkpwd, which checks the account password. Both handlers first require a session that
 * has user info.
 */
package dorvetix.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.info.XInfo;
import dorvetix.util.Util;

/**
 * 
 * lock or unlock screen methods
 *
 */
public class LockScreenAdmin {
	
	public static void changeLockStatus(boolean bAjax,
			HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {
			XInfo.gotoInfo(ms, request, response, "info.loginfail", null, 0);
			return;
		}
		
		String changeStatusStr = request.getParameter("changeStatus");
		if(Util.checkStrIsNullStr(changeStatusStr))
		{
			/*error request parameter*/
			AjaxUtil.ajaxFail(request, response, ms.resource.getString("info.ajax.fail.desc"), null);
			return ;
		}
		
		// parseBoolean gives true only for "true" in any letter case, so any other non-empty value
		// counts as a request to unlock.
		boolean changeStatus = Boolean.parseBoolean(changeStatusStr);
		// A locked session cannot be unlocked here. An unlocked session may be set either way, and
		// locking an already locked session is allowed.
		if (ms.isLockScreen && !changeStatus)
		{
			/*unlocking requires the password*/
			AjaxUtil.ajaxFail(request, response, ms.resource.getString("info.ajax.fail.desc"), null);
			return ;
		}
		ms.isLockScreen = changeStatus;
		AjaxUtil.ajaxSuccess(request, response, "", null);
		
	}
	
	public static void checkpwd(boolean bAjax,
			HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {
			XInfo.gotoInfo(ms, request, response, "info.loginfail", null, 0);
			return;
		}
		String pwd = request.getParameter("pwd");
		if (Util.checkStrIsNullStr(pwd) )
		{
			/*error request parameter*/
			AjaxUtil.ajaxFail(request, response, ms.resource.getString("info.ajax.fail.desc"), null);
			return ;
		}
		
		/*if password is wrong*/
		if (!userinfo.account.checkPassword(pwd)) {
			AjaxUtil.ajaxFail(request, response, ms.resource.getString("lockscreen.wrongPwd"), null);
			return ;
		}
		// A correct password clears the flag whether or not it was set.
		ms.isLockScreen = false;
		AjaxUtil.ajaxSuccess(request, response, "", null);
	}
}
