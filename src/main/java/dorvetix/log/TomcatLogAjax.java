/*
 * Serves one page of the servlet container's log directory as JSON through LogReader, after the
 * same login and admin checks as the other log readers.
 */
package dorvetix.log;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.util.UserAccount;
import dorvetix.web.MailSession;
import dorvetix.web.ServerConf;
import dorvetix.web.WebUtil;

/**
 * AJAX reader of the servlet container logs (type getTomcatLog): the dated files of <catalina.base>/logs (or <jetty.base>/logs).
 * Only system and security admins may read it.
 */
public class TomcatLogAjax
{
	public static void getLog(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null || ms.userinfo == null)
		{
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}
		if (!ms.userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN + UserAccount.usertype_SECBM))
		{
			AjaxUtil.ajaxFail(request, response, "info.noright", null);
			return;
		}
		// The base directory falls back from catalina.base to jetty.base to the working directory;
		// an unset and an empty property are treated alike.
		String sBase = System.getProperty("catalina.base");
		if (sBase == null || sBase.equals(""))
			sBase = System.getProperty("jetty.base");
		if (sBase == null || sBase.equals(""))
			sBase = System.getProperty("user.dir");
		String sPath = sBase + File.separator + "logs";
		String sStartPos = LogReader.param(request, "startPos");
		// With no prefix, every file in the directory whose name holds a YYYY-MM-DD date is read,
		// and files without one are skipped.
		Hashtable hsLog = LogReader.read(sPath, null, LogReader.param(request, "level"), LogReader.param(request, "startDate"),
				LogReader.param(request, "endDate"), sStartPos, LogReader.param(request, "perPage"),
				LogReader.param(request, "content"), LogReader.param(request, "content2"),
				"true".equals(request.getParameter("reverse")));
		// An empty startPos is reported as "0" when the logs directory cannot be listed.
		LogReader.write(request, response, hsLog, sStartPos.equals("") ? "0" : sStartPos);
	}
}
