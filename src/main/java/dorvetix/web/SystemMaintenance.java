/*
 * Lets a system administrator list the services known to WatchdogAdmin and restart one of them by
 * name. Both handlers call checkLogin first, which writes the info page itself, so the caller only
 * returns when it reports failure.
 */
package dorvetix.web;

import java.io.IOException;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.info.XInfo;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;

import ixletec.watchdog.WatchdogAdmin;

public class SystemMaintenance {
	public static void getServicesName(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		if(checkLogin(request, response) == 1)
		{
			return;
		}

		try
		{
			// The service list is wrapped under "services", and any exception while fetching it
			// gives a failure reply.
			List<String> servicesList =  WatchdogAdmin.getAllServer();
			Hashtable<String, List<String>> jsonTable = new Hashtable<String, List<String>>();
			jsonTable.put("services", servicesList);
			
			AjaxUtil.ajaxSuccess(request, response, "", "", jsonTable);
		}catch(Exception e)
		{
			e.printStackTrace();
			AjaxUtil.ajaxFail(request, response, "info.serverinfofail", null);
		}
	}
	
	public static void restartService(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		if(checkLogin(request, response) == 1)
		{
			return;
		}
		// The session is fetched again for its message resources, since checkLogin returns only a
		// status code.
		MailSession ms = WebUtil.getms(request, response);
		String serviceName = request.getParameter("serviceName");
		if(!Util.checkStrIsNullStr(serviceName))
		{
			// A return code of 0 means success; any other code, or a blank service name, falls
			// through to the restart-failed message.
			int ret = WatchdogAdmin.restartServer(serviceName);
			if(ret == 0)
			{
				AjaxUtil.ajaxSuccess(request, response, ms.resource.getString("sysmaintenance.restartService.success"), "");
				return;
			}
		}
		
		AjaxUtil.ajaxFail(request, response, ms.resource.getString("sysmaintenance.restartService.fail"), null);
	}
	
	/**
	 * Returns 0 when the session has user info of the system administrator type. Otherwise it
	 * returns 1 after sending the client to an info page, and a non-administrator sees the same
	 * no-login page as a logged-out client.
	 */
	private static int checkLogin(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			return 1;
		}
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {
			XInfo.gotoInfo(ms, request, response, "info.loginfail", null, 0);
			return 1;
		}
		
		if(!(userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN)))
		{
			XInfo.gotoInfo(ms, request, response, "info.nologin", null, 0);
			return 1;
		}
		
		return 0;
	}
}
