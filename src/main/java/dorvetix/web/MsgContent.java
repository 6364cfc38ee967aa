/*
 * Renders one message of the signed-in user as an HTML page, whole or as an abstract. Both public
 * entry points pass into the private show, which checks the session and validates mbtype and
 * msgid. It then prepares a per-message temp folder and loads the message through MessageAdmin.
 * Finally it writes the HTML that GetShowMsg builds; any failure goes to an info page instead.
 */
package dorvetix.web;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.info.XInfo;
import dorvetix.mime.Message;
import dorvetix.util.SysConts;

/**
 * type=msgcontent / msgabstractcontent: the HTML body of one message (mbtype, msgid) of the
 * signed-in user, as the message view of the ZK screens shows it.
 */
public class MsgContent
{
	public static void show(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		show(false, request, response);
	}

	public static void showAbstract(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		show(true, request, response);
	}

	private static void show(boolean bAbstract, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null)
		{
			XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			return;
		}
		String mbtype = WebUtil.getParameter(request, false, "mbtype");
		String msgid = WebUtil.getParameter(request, false, "msgid");
		// Rejecting any ".." matters because both values become path segments of the temp folder
		// built below.
		if (mbtype == null || msgid == null || mbtype.equals("") || msgid.equals("")
				|| msgid.indexOf("..") >= 0 || mbtype.indexOf("..") >= 0)
		{
			XInfo.gotoInfo(ms, request, response, "info.notfindmsg", null, 0);
			return;
		}
		// the attachments of the message are written to the session's temp folder
		String account = ms.userinfo.getUid() + "@" + ms.userinfo.domain;
		String path = ms.temp_path + SysConts.FILE_SEPARATOR + account + SysConts.FILE_SEPARATOR + mbtype + SysConts.FILE_SEPARATOR + msgid;
		// mkdirs returns false without error when the folder already exists, so viewing the same
		// message again reuses it.
		new File(path).mkdirs();
		// This is the same folder as path, seen from the web side. The loader and GetShowMsg both
		// receive this prefix, so links in the HTML point under temp/<session
		// id>/account/mbtype/msgid/.
		String href_prefix = "temp/" + ms.session_id + "/" + account + "/" + mbtype + "/" + msgid + "/";
		Message msg;
		if (bAbstract)
			msg = MessageAdmin.getMsgWholeAbstract(ms.userinfo.domain, ms.userinfo.getUid(), mbtype, msgid, path, href_prefix, ms);
		else
			msg = MessageAdmin.getMsgWhole(ms.userinfo.domain, ms.userinfo.getUid(), mbtype, msgid, path, href_prefix, ms);
		if (msg == null)
		{
			XInfo.gotoInfo(ms, request, response, "info.notfindmsg", null, 0);
			return;
		}
		String strContent = msg.GetShowMsg(href_prefix, 0, true, new StringBuffer());
		response.setContentType("text/html; charset=UTF-8");
		// A null body yields an empty page rather than an info page.
		response.getWriter().write(strContent == null ? "" : strContent);
	}
}
