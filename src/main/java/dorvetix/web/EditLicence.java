package dorvetix.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.info.XInfo;

/**
 * The licence form of the admin pages (type msavelic): stores the licence text "licence" under
 * "name" (default "licence") as LicenceAjax does; nothing is checked or made.
 */
public class EditLicence
{
	public static void save(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		// The "not logged in" page opens in the top frame (XInfo.TARGET_TOP).
		if (ms == null)
		{
			XInfo.gotoInfo(null, request, response, "info.nologin", null, XInfo.TARGET_TOP);
			return;
		}
		if (!LicenceAjax.isAdmin(ms))
		{
			XInfo.gotoInfo(ms, request, response, "info.notright", null, 0);
			return;
		}
		String name = WebUtil.getParameter(request, false, "name");
		// A blank name stores under "licence".
		if (name.trim().equals(""))
			name = "licence";
		int iRet = LicenceAjax.store(name, WebUtil.getParameter(request, false, "licence"));
		// The store result maps as: 0 is success, 1 is a parameter error, anything else is a save
		// failure.
		XInfo.gotoInfo(ms, request, response, iRet == 0 ? "info.sesuccess" : (iRet == 1 ? "info.paramerror" : "info.sefail"), null, 0);
	}
}
