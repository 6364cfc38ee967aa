/*
 * send picks one info key through a chain of checks: signed in, suggestions enabled, content not
 * blank. It mails the suggestion only when all of them pass, then answers once. Form posts get an
 * info page; ajax calls get JSON, where only a sendMail return of 0 counts as success.
 */
package dorvetix.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.info.XInfo;

/**
 * A user's suggestion about the system ("subject", "content"), mailed from the user to the
 * suggestion admin (SUGGEST_ADMIN), unless the admin turned suggestions off.
 */
public class SystemSuggestion
{
	public static void send(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		String info;
		boolean bOk = false;
		if (ms == null || ms.userinfo == null)
			info = "info.nologin";
		else if (ServerConf.b_WM_DISABLE_SYS_SUGGEST)
			info = "info.notright";
		else
		{
			String subject = WebUtil.getParameter(request, bAjax, "subject").trim();
			String content = WebUtil.getParameter(request, bAjax, "content");
			// Content is tested trimmed but sent as given.
			if (content.trim().equals(""))
				info = "info.paramerror";
			else
			{
				String account = ms.userinfo.getUid() + "@" + ms.userinfo.domain;
				// A blank subject is replaced by one that names the sender's account.
				if (subject.equals(""))
					subject = "Suggestion from " + account;
				int iRet = EditUserAccount.sendMail(account, ServerConf.s_SUGGEST_ADMIN, subject, content, "suggestion");
				bOk = iRet == 0;
				info = bOk ? "info.sendsuggestionsuccess" : "info.sendsuggestionfail";
			}
		}
		if (!bAjax)
			XInfo.gotoInfo(ms, request, response, info, null, 0);
		else if (bOk)
			AjaxUtil.ajaxSuccess(request, response, info, null);
		else
			AjaxUtil.ajaxFail(request, response, info, null);
	}
}
