package dorvetix.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;

/**
 * The mail audit (monitor) rules: copies of the mail that matching senders send ("filtertype"
 * send) or recipients receive (rcpt) go to a monitoring address. System-wide rules
 * (sendmonitor.xml, rcptmonitor.xml of the maildir) for system and security admins, or those of
 * a "domain"; a domain admin sees the own domain's.
 */
public class MailAudit
{
	public static void getruleList_Ajax(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null || ms.userinfo == null)
		{
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}
		String filtertype = request.getParameter("filtertype");
		// Any value but "rcpt", a missing one included, means "send".
		if (!"rcpt".equals(filtertype))
			filtertype = "send";
		String domain = request.getParameter("domain");
		// A blank domain or one failing dirSafe counts as none, which gives the system-wide rules.
		if (domain != null && (domain.trim().length() == 0 || !Util.dirSafe(domain)))
			domain = null;
		boolean bSys = ms.userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN + UserAccount.usertype_SECBM
				+ UserAccount.usertype_SECSJ);
		if (!bSys)
		{
			if (!ms.userinfo.account.isUserType(UserAccount.usertype_DOMAINADMIN))
			{
				AjaxUtil.ajaxFail(request, response, "info.noright", null);
				return;
			}
			// A domain admin always gets the own domain, whatever was asked.
			domain = ms.userinfo.domain;
		}
		// With no domain left, the system-wide rules are listed.
		if (domain == null)
			EditFilter.writeFilterList(request, response, FilterAdmin.getMonitorList(filtertype));
		else
			EditFilter.writeFilterList(request, response, FilterAdmin.getDomainMonitorList(domain.trim().toLowerCase(), filtertype));
	}
}
