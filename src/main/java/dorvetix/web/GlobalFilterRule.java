/*
 * Returns the global send or receive filter rules by Ajax, for the postmaster root only. A
 * non-empty domain that passes Util.dirSafe selects that domain's list; anything else selects the
 * system-wide list.
 */
package dorvetix.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.util.Util;

/**
 * The global send/receive filter rules of the system (sendfilter.xml, rcptfilter.xml) or of a
 * domain. Parameters: filtertype (send or rcpt), domain.
 */
public class GlobalFilterRule
{
	public static void getFilterList_Ajax(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null || ms.userinfo == null)
		{
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}
		if (ms.userinfo.isPostmasterRoot() == false)
		{
			AjaxUtil.ajaxFail(request, response, "info.noright", null);
			return;
		}
		String filtertype = request.getParameter("filtertype");
		String domain = request.getParameter("domain");
		// filtertype goes to FilterAdmin unchanged; an empty or unsafe domain falls back to the
		// system list rather than failing.
		if (domain != null && domain.length() > 0 && Util.dirSafe(domain))
			EditFilter.writeFilterList(request, response, FilterAdmin.getDomainFilterList(domain, filtertype));
		else
			EditFilter.writeFilterList(request, response, FilterAdmin.getSysFilterList(filtertype));
	}
}
