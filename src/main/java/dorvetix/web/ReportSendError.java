/*
 * Handles a user's request to report chosen messages of one folder as failed sends. It checks the
 * session, reads mbtype, the msgid values and an optional reportto, screens them with Util.dirSafe
 * and passes them to MessageAdmin.reportSendError. Its return value, where 0 means success, picks
 * one info key, which is answered as Ajax JSON or as an info page according to bAjax.
 */
package dorvetix.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.info.XInfo;
import dorvetix.util.SysConts;
import dorvetix.util.Util;

/**
 * The user reports that mails of a folder (usually bounces in the inbox) went wrong: the
 * chosen messages are put into the spool addressed to the administrator (ServerConf
 * s_SUGGEST_ADMIN), or to "reportto" when given.
 * Parameters: mbtype, msgid (one or more).
 */
public class ReportSendError
{
	public static void reportSendError(boolean bAjax, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null || ms.userinfo == null)
		{
			if (bAjax)
				AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			else
				XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			return;
		}
		String mbtype = request.getParameter("mbtype");
		String[] msgnums = request.getParameterValues("msgid");
		String strReportTo = request.getParameter("reportto");
		if (strReportTo != null) strReportTo = Util.formatRequest(strReportTo, MailMain.s_os, SysConts.New_InCharSet).trim();
		// A reportto that is blank after decoding and trimming falls back to the admin address,
		// just like a missing one.
		if (strReportTo == null || strReportTo.length() == 0) strReportTo = ServerConf.s_SUGGEST_ADMIN;
		// Starts as failure, so a missing mbtype or msgid, or a rejected id, reports fail without
		// calling MessageAdmin. Only a return of 0 from it counts as success.
		int iRet = 1;
		if (mbtype != null && Util.dirSafe(mbtype) && msgnums != null)
		{
			for (int i = 0; i < msgnums.length; i++)
			{
				msgnums[i] = Util.formatRequest(msgnums[i], MailMain.s_os, SysConts.New_InCharSet);
				if (Util.dirSafe(msgnums[i]) == false)
				{
					// One rejected id cancels the whole request, valid ids included: if the second
					// of two ids fails dirSafe, neither message is reported.
					msgnums = null;
					break;
				}
			}
			if (msgnums != null)
				iRet = MessageAdmin.reportSendError(ms.userinfo.domain, ms.userinfo.getUid(), mbtype, msgnums,
						strReportTo, strReportTo);
		}
		String info = iRet == 0 ? "info.reportsenderrorsuccess" : "info.reportsenderrorfail";
		if (iRet == 0)
			MailMain.s_log.log(ms.session_id, 2, 1887, ms.userinfo.getUseraccount_str() + " report send error to " + strReportTo);
		if (bAjax)
		{
			if (iRet == 0)
				AjaxUtil.ajaxSuccess(request, response, info, null);
			else
				AjaxUtil.ajaxFail(request, response, info, null);
		}
		else
		{
			XInfo.gotoInfo(ms, request, response, info, null, 0);
		}
	}
}
