/*
 * Collects the target accounts from the request, checks each one against the caller's rights and
 * the account store, fills the reminder text for that account and mails it from postmaster@root.
 * After the loop it answers once with the overall outcome. Every exit goes through answer, which
 * shows an info page for form posts and sends a JSON success or failure for ajax calls.
 */
package dorvetix.web;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.info.XInfo;
import dorvetix.util.CustomMessage;
import dorvetix.util.SysConts;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;

/**
 * An admin asks users to change their password now: the reminder (custom message
 * "awokechangepwd", ^username and ^domain filled in) goes to each account of "useraccounts"
 * (";" or "," separated) or, with "alluser" true, to every account of "domain". A domain admin
 * reaches only the own domain.
 */
public class SystemAwokeChangePwd
{
	public static void send(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null || ms.userinfo == null)
		{
			answer(bAjax, null, request, response, false, "info.nologin");
			return;
		}
		ArrayList al = new ArrayList();
		// An empty domain skips the alluser branch even when alluser is true, so the useraccounts
		// list is read instead.
		String domain = WebUtil.getParameter(request, bAjax, "domain").trim().toLowerCase();
		if ("true".equals(WebUtil.getParameter(request, bAjax, "alluser")) && !domain.equals(""))
		{
			// Every subfolder of the domain folder under the first maildir is taken as a user; a
			// missing folder gives null from listFiles and leaves the list empty.
			File[] fs = new File(MailMain.s_config.getFirstMaildir() + SysConts.FILE_SEPARATOR + domain).listFiles();
			for (int i = 0; fs != null && i < fs.length; i++)
			{
				if (fs[i].isDirectory())
					al.add(fs[i].getName() + "@" + domain);
			}
		}
		else
		{
			// For example, "x;y,z" is split into three entries, and any entry without an '@' after
			// its first character is dropped.
			String[] ss = WebUtil.getParameter(request, bAjax, "useraccounts").split("[;,]");
			for (int i = 0; i < ss.length; i++)
			{
				if (ss[i].trim().indexOf('@') > 0)
					al.add(ss[i].trim().toLowerCase());
			}
		}
		CustomMessage cm = CustomMessageAdmin.getCustomMessage("awokechangepwd");
		int iFail = 0;
		for (int i = 0; i < al.size(); i++)
		{
			String account = (String) al.get(i);
			// The account is split at the last '@'.
			String u = account.substring(0, account.lastIndexOf('@'));
			String d = account.substring(account.lastIndexOf('@') + 1);
			// Accounts outside the caller's domains, system users and unknown users count as
			// failures, so one such entry makes the answer info.sendfail.
			if (!EditUserAccount.canManage(ms, d) || UserAccount.isSystemUser(d, u) || !UserAccount.existUser(u, d))
			{
				iFail++;
				continue;
			}
			String subject = "Please change your password";
			String content = "Dear ^username, for the safety of your mailbox please change your password.";
			// The built-in text is used unless the custom message has non-blank content; its <br>
			// and &nbsp; are turned back into plain text.
			if (cm != null && cm.content != null && !cm.content.trim().equals(""))
			{
				subject = cm.subject;
				content = Util.replace(Util.replace(cm.content, "<br>", "\r\n"), "&nbsp;", " ");
			}
			subject = Util.replace(Util.replace(subject, "^username", u), "^domain", d);
			content = Util.replace(Util.replace(content, "^username", u), "^domain", d);
			if (EditUserAccount.sendMail("postmaster@root", account, subject, content, "changepwdnotes") != 0)
				iFail++;
		}
		// An empty target list is a parameter error, not a success.
		if (al.size() == 0)
			answer(bAjax, ms, request, response, false, "info.paramerror");
		else
			answer(bAjax, ms, request, response, iFail == 0, iFail == 0 ? "info.sendsuccess" : "info.sendfail");
	}

	private static void answer(boolean bAjax, MailSession ms, HttpServletRequest request, HttpServletResponse response, boolean bOk,
			String info) throws IOException
	{
		if (!bAjax)
			XInfo.gotoInfo(ms, request, response, info, null, 0);
		else if (bOk)
			AjaxUtil.ajaxSuccess(request, response, info, null);
		else
			AjaxUtil.ajaxFail(request, response, info, null);
	}
}
