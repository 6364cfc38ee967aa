/*
 * Returns, for the root postmaster only, the system's or one domain's only-send-to or
 * only-receive-from list, which FilterAdmin fetches and EditFilter.writeFilterList writes out.
 */
package dorvetix.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.util.Util;

/**
 * The only-send-to / only-receive-from rules (onlysendto.xml, onlyrcptfrom.xml) of the system
 * or of a domain. Parameters: filtertype (onlysendto or onlyrcptfrom), domain.
 */
public class RcptSendRule
{
	public static void getrcptSendRuleList_Ajax(HttpServletRequest request, HttpServletResponse response)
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
		// An empty domain, or one that dirSafe rejects, becomes null and is passed on to
		// FilterAdmin in place of a domain name.
		if (domain != null && (domain.length() == 0 || Util.dirSafe(domain) == false)) domain = null;
		EditFilter.writeFilterList(request, response, FilterAdmin.getSysOnlyRcptfromSendtoList(domain, filtertype));
	}
}
