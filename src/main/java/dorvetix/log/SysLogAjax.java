/*
 * Serves one page of a chosen server log as JSON. The logType parameter (webmail when empty) names
 * both the subdirectory of the log path and the file name prefix passed to LogReader.read.
 */
package dorvetix.log;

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
 * AJAX reader of the server logs written by dorvetix.log.Log (type getSysLog): "logType" names the log (webmail, api, tcpserver_server, archiveserver...), files <log path>/<type>/<type>YYYY-MM-DD[.n].log.
 * Only system and security admins may read it.
 */
public class SysLogAjax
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
		String sType = LogReader.param(request, "logType").trim();
		if (sType.equals(""))
			sType = "webmail";
		// a log name, never a path
		if (sType.indexOf("/") != -1 || sType.indexOf("\\") != -1 || sType.indexOf("..") != -1)
		{
			// Rejecting separators and ".." keeps the read directory one level below the log path.
			// The check runs on the trimmed, formatted parameter value.
			AjaxUtil.ajaxFail(request, response, "info.paramerror", null);
			return;
		}
		String sPath = ServerConf.getLogPath() + sType;
		String sStartPos = LogReader.param(request, "startPos");
		// With the type as prefix, only files whose names start with it are listed, and their date
		// is read from the text after it.
		Hashtable hsLog = LogReader.read(sPath, sType, LogReader.param(request, "level"), LogReader.param(request, "startDate"),
				LogReader.param(request, "endDate"), sStartPos, LogReader.param(request, "perPage"),
				LogReader.param(request, "content"), LogReader.param(request, "content2"),
				"true".equals(request.getParameter("reverse")));
		// An empty startPos is reported as "0" when the directory cannot be listed.
		LogReader.write(request, response, hsLog, sStartPos.equals("") ? "0" : sStartPos);
	}
}
