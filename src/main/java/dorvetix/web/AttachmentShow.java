/*
 * Fills the composer's attachment folder under the session's temp path, giving each file a new
 * name from Util.getSNO. getAttachFile_Ajax copies the attachments of a stored mail that is being
 * forwarded, and getAttachFile takes files from a multipart upload. Both keep within the user's
 * maximum attachment size when it is above zero, and both answer with ret_code 0, a total and the
 * attachlist.
 */
package dorvetix.web;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.mime.Message;
import dorvetix.mime.MimeAttach;
import dorvetix.util.SysConts;
import dorvetix.util.Util;

/**
 * Puts files into the composer's attachment area (&lt;session temp&gt;/attach, where SendMail
 * takes the attachments named by al_filealias/al_filename): the attachments of a mail being
 * forwarded, or files uploaded by the page. Answers the list of
 * {filename, filealias, size} that the page sends back with the mail.
 */
public class AttachmentShow
{
	/**
	 * Created on first use, so both entry points can write into it without checking.
	 */
	private static File attachDir(MailSession ms)
	{
		File dir = new File(ms.getTempPath() + SysConts.FILE_SEPARATOR + "attach");
		if (!dir.exists()) dir.mkdirs();
		return dir;
	}

	private static String newAlias()
	{
		return Util.getSNO();
	}

	/** the attachments of the mail (mbtype, msgid) to forward */
	public static void getAttachFile_Ajax(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null || ms.userinfo == null)
		{
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}
		String mbtype = request.getParameter("mbtype");
		String strMsgid = request.getParameter("msgid");
		// Both values become directory names in the paths below, so any that Util.dirSafe refuses
		// are answered as a missing message.
		if (mbtype == null || strMsgid == null || !Util.dirSafe(mbtype) || !Util.dirSafe(strMsgid))
		{
			AjaxUtil.ajaxFail(request, response, "info.msgnotexist", null);
			return;
		}
		UserInfo ui = ms.userinfo;
		// The mail is unpacked per session, user, folder and message id; href_prefix is the
		// matching web path under temp/<session id>.
		String path = ms.temp_path + SysConts.FILE_SEPARATOR + ui.getUid() + "@" + ui.domain + SysConts.FILE_SEPARATOR
				+ mbtype + SysConts.FILE_SEPARATOR + strMsgid;
		new File(path).mkdirs();
		String href_prefix = "temp/" + ms.session_id + "/" + ui.getUid() + "@" + ui.domain + "/" + mbtype + "/" + strMsgid + "/";
		Message msg = MessageAdmin.getMsgWhole(ui.domain, ui.getUid(), mbtype, strMsgid, path, href_prefix, ms);
		if (msg == null)
		{
			AjaxUtil.ajaxFail(request, response, "info.msgnotexist", null);
			return;
		}
		File dir = attachDir(ms);
		long maxsize = ui.getMaxAttachSize();
		long total = 0;
		try
		{
			JSONArray ja = new JSONArray();
			Enumeration en = msg.m_hsMimeAttach.elements();
			while (en.hasMoreElements())
			{
				MimeAttach ma = (MimeAttach) en.nextElement();
				// Only parts flagged as attachments whose file is on disk are taken.
				if (!ma.IsAttachment) continue;
				File src = new File(ma.WholeFileName);
				if (!src.isFile()) continue;
				// The limit counts all files together and stops at the first file that would pass
				// it: with a 10 MB limit, a 6 MB file then a 5 MB file gives only the first, and
				// later files are not tried.
				if (maxsize > 0 && total + src.length() > maxsize) break;
				String alias = newAlias();
				// A copy, not a move, so the stored mail keeps its own files.
				Util.copyFile(src, new File(dir, alias));
				total += src.length();
				JSONObject jo = new JSONObject();
				jo.put("filename", ma.FileName);
				jo.put("filealias", alias);
				jo.put("size", src.length());
				ja.put(jo);
			}
			JSONObject jo = new JSONObject();
			jo.put("ret_code", 0);
			jo.put("total", ja.length());
			jo.put("attachlist", ja);
			response.getWriter().write(jo.toString());
		}
		catch (Exception e)
		{
			AjaxUtil.ajaxFail(request, response, "info.sefail", null);
		}
	}

	/** files uploaded by the page (multipart) into the attachment area */
	public static void getAttachFile(boolean bAjax, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null || ms.userinfo == null)
		{
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}
		File dir = attachDir(ms);
		MultipartRequest req;
		try
		{
			req = new MultipartRequest(request, dir.getAbsolutePath(), ms.userinfo.getMaxAttachSize() > 0 ? ms.userinfo.getMaxAttachSize() : -1L);
		}
		catch (UploadMoreException e)
		{
			AjaxUtil.ajaxFail(request, response, "info.uploadmore", null);
			return;
		}
		catch (IOException e)
		{
			AjaxUtil.ajaxFail(request, response, "info.uploadfail", null);
			return;
		}
		try
		{
			JSONArray ja = new JSONArray();
			Enumeration files = req.getFileNames();
			while (files.hasMoreElements())
			{
				String name = (String) files.nextElement();
				File f = req.getFile(name);
				String alias = newAlias();
				File target = new File(dir, alias);
				// renameTo can fail, for example across file systems; then the file is copied and
				// the upload removed, so the folder holds it only under the alias.
				if (!f.renameTo(target))
				{
					Util.copyFile(f, target);
					f.delete();
				}
				JSONObject jo = new JSONObject();
				// The name is the one the client gave; the size is that of the file after the
				// move.
				jo.put("filename", req.getFilename(name));
				jo.put("filealias", alias);
				jo.put("size", target.length());
				ja.put(jo);
			}
			response.setContentType("text/html;charset=UTF-8");
			JSONObject jo = new JSONObject();
			jo.put("ret_code", 0);
			jo.put("total", ja.length());
			jo.put("attachlist", ja);
			response.getWriter().write(jo.toString());
		}
		catch (Exception e)
		{
			AjaxUtil.ajaxFail(request, response, "info.uploadfail", null);
		}
	}
}
