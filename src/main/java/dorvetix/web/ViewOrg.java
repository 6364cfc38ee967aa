/*
 * show and showspool each check the session first, then validate the requested source, and only
 * then write raw bytes as text/plain; every refusal goes to an info page instead. show passes the
 * session's own domain and user, along with the folder and id, to getMsgOrg. showspool streams a
 * file from disk once it resolves to a regular file under the server's spool directory.
 */
package dorvetix.web;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.info.XInfo;
import dorvetix.util.SysConts;
import dorvetix.util.Util;

/**
 * Shows the original source of a message as plain text: a message of the user's folder
 * (type=vieworg: mbtype, msgid) or, for the system administrator, a file of the spool
 * (type=viewspoolorg: spoolfile).
 */
public class ViewOrg
{
	public static void show(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null || ms.userinfo == null)
		{
			XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			return;
		}
		String mbtype = request.getParameter("mbtype");
		String strMsgid = request.getParameter("msgid");
		// The id is re-decoded before the dirSafe check, so the check sees the same string that
		// the lookup uses.
		if (strMsgid != null) strMsgid = Util.formatRequest(strMsgid, MailMain.s_os, SysConts.New_InCharSet);
		if (mbtype == null || strMsgid == null || !Util.dirSafe(mbtype) || !Util.dirSafe(strMsgid))
		{
			XInfo.gotoInfo(ms, request, response, "info.msgnotexist", null, 0);
			return;
		}
		byte[] b = MessageAdmin.getMsgOrg(ms.userinfo.domain, ms.userinfo.getUid(), mbtype, strMsgid);
		if (b == null)
		{
			XInfo.gotoInfo(ms, request, response, "info.msgnotexist", null, 0);
			return;
		}
		response.setContentType("text/plain");
		response.setContentLength(b.length);
		OutputStream os = response.getOutputStream();
		os.write(b);
		os.flush();
	}

	public static void showspool(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null || ms.userinfo == null)
		{
			XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			return;
		}
		// Only the root postmaster may read spool files.
		if (ms.userinfo.isPostmasterRoot() == false)
		{
			XInfo.gotoInfo(ms, request, response, "info.noright", null, 0);
			return;
		}
		String spoolfile = request.getParameter("spoolfile");
		File f = spoolfile == null ? null : new File(spoolfile);
		File spoolDir = new File(MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR + "spool");
		// Canonical paths resolve ".." and links, and the trailing separator stops a sibling such
		// as "spool2" from matching the prefix.
		if (f == null || !f.isFile()
				|| !f.getCanonicalPath().startsWith(spoolDir.getCanonicalPath() + File.separator))
		{
			XInfo.gotoInfo(ms, request, response, "info.msgnotexist", null, 0);
			return;
		}
		response.setContentType("text/plain");
		// The length header comes from the file size before streaming starts.
		response.setHeader("Content-Length", String.valueOf(f.length()));
		OutputStream os = response.getOutputStream();
		FileInputStream fis = new FileInputStream(f);
		try
		{
			Util.copyFile(fis, os);
		}
		finally
		{
			// Closed in finally so the file handle is released even when the copy throws.
			fis.close();
		}
		os.flush();
	}
}
