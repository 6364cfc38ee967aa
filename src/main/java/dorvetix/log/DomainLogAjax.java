/*
 * Serves one page of a domain's administrative log as JSON. The domain is chosen from the caller's
 * role, read through DomainLogView.getLog, and formatted by LogReader.write.
 */
package dorvetix.log;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.util.UserAccount;
import dorvetix.web.DomainLogView;
import dorvetix.web.MailSession;
import dorvetix.web.UserInfo;
import dorvetix.web.WebUtil;

/**
 * AJAX reader of the domain log (type getDomainLog): system and security admins may name any
 * domain, a domain admin reads their own.
 */
public class DomainLogAjax
{
	public static void getLog(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null)
		{
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null)
		{
			// A session without user info gets info.loginfail, which differs from the info.nologin
			// of a missing session.
			AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			return;
		}
		// Defaults to the caller's own domain. Only system and security admins may replace it, and
		// an empty domain parameter keeps the default.
		String domain = userinfo.domain;
		if (userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN + UserAccount.usertype_SECBM))
		{
			String sDomain = LogReader.param(request, "domain").trim();
			if (!sDomain.equals(""))
				domain = sDomain.toLowerCase();
		}
		else if (!userinfo.account.isUserType(UserAccount.usertype_DOMAINADMIN))
		{
			// Reached only by users who are neither system, security nor domain admins; a domain
			// admin falls through with their own domain.
			AjaxUtil.ajaxFail(request, response, "info.noright", null);
			return;
		}
		String sStartPos = LogReader.param(request, "startPos");
		Hashtable hsLog = DomainLogView.getLog(domain, LogReader.param(request, "startDate"), LogReader.param(request, "endDate"),
				sStartPos, LogReader.param(request, "perPage"), LogReader.param(request, "content"),
				LogReader.param(request, "content2"), "true".equals(request.getParameter("reverse")));
		LogReader.write(request, response, hsLog, sStartPos.equals("") ? "0" : sStartPos);
	}
}
