/*
 * Provides two ajax endpoints for the composer. Both require a logged-in session and answer JSON
 * with ret_code 0, or an ajaxFail info key. getComposer_Ajax reads only the session's UserInfo and
 * its account module. getMessageForEditor vets mbtype and msgid and builds a temp directory with a
 * matching relative url prefix. It lets MessageAdmin.getMsgWhole_forEditor extract the mail there,
 * registers the extracted files in the session's editor upload map, keeps the Message on the
 * session as "msg", and returns the headers, the shown body and the attachment list.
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
 * What the ajax composer needs to open: the user's sender address and limits
 * (getComposer_Ajax), and a stored mail turned into editor content for reply, forward or
 * editing a draft (getMessageForEditor: mbtype, msgid).
 */
public class ComposerIndex
{
	public static void getComposer_Ajax(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null || ms.userinfo == null)
		{
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}
		UserInfo ui = ms.userinfo;
		try
		{
			// Any exception while building the answer, for example from an account without a
			// module, is answered with info.sefail.
			JSONObject jo = new JSONObject();
			jo.put("ret_code", 0);
			jo.put("from", ui.getDefaultFullMailAddress());
			jo.put("mailaddress", ui.getDefaultMailAddress());
			jo.put("maxattachsize", ui.getMaxAttachSize());
			jo.put("maxattachsizemb", ui.getMaxAttachSizeMB());
			jo.put("maxsendsize", ui.account.m_UserModule.max_sendmail_size);
			jo.put("defaultsignature", ui.account.m_UserModule.default_signature);
			response.getWriter().write(jo.toString());
		}
		catch (Exception e)
		{
			AjaxUtil.ajaxFail(request, response, "info.sefail", null);
		}
	}

	public static void getMessageForEditor(HttpServletRequest request, HttpServletResponse response)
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
		// msgid is decoded into the server's inbound charset before the check, so dirSafe sees the
		// exact string that goes into the path.
		if (strMsgid != null) strMsgid = Util.formatRequest(strMsgid, MailMain.s_os, SysConts.New_InCharSet);
		// Both values become path segments below, so each must pass dirSafe. A missing or rejected
		// value is reported as info.msgnotexist rather than as a separate error.
		if (mbtype == null || strMsgid == null || !Util.dirSafe(mbtype) || !Util.dirSafe(strMsgid))
		{
			AjaxUtil.ajaxFail(request, response, "info.msgnotexist", null);
			return;
		}
		UserInfo ui = ms.userinfo;
		String path = ms.temp_path + SysConts.FILE_SEPARATOR + ui.getUid() + "@" + ui.domain + SysConts.FILE_SEPARATOR
				+ mbtype + SysConts.FILE_SEPARATOR + strMsgid;
		new File(path).mkdirs();
		// The same segments are joined with '/' under temp/<session_id>/ and handed to the
		// extractor together with the file path.
		String href_prefix = "temp/" + ms.session_id + "/" + ui.getUid() + "@" + ui.domain + "/" + mbtype + "/" + strMsgid + "/";
		Message msg = MessageAdmin.getMsgWhole_forEditor(ui.domain, ui.getUid(), mbtype, strMsgid, path, href_prefix, ms);
		if (msg == null)
		{
			AjaxUtil.ajaxFail(request, response, "info.msgnotexist", null);
			return;
		}
		// Copying m_hsRetEditorPath into m_hsEditorUpload makes the mail's extracted files count
		// as editor uploads; an existing entry with the same url is replaced.
		if (msg.m_hsRetEditorPath != null)
		{
			Enumeration en = msg.m_hsRetEditorPath.keys();
			while (en.hasMoreElements())
			{
				String strUrl = (String) en.nextElement();
				ms.m_hsEditorUpload.put(strUrl, msg.m_hsRetEditorPath.get(strUrl));
			}
		}
		// The Message is stored before the JSON is built, so it stays on the session even if
		// building the answer fails.
		ms.setAttribute("msg", msg);
		try
		{
			StringBuffer sbEncode = new StringBuffer();
			String strContent = msg.GetShowMsg("", 0, false, sbEncode);
			JSONObject jm = new JSONObject();
			jm.put("subject", Util.nullToEmpty(msg.getSubject()));
			jm.put("from", Util.nullToEmpty(msg.getFrom()));
			jm.put("to", Util.nullToEmpty(msg.getTo()));
			jm.put("cc", Util.nullToEmpty(msg.getCc()));
			jm.put("bcc", Util.nullToEmpty(msg.getBcc()));
			jm.put("message_id", Util.nullToEmpty(msg.getMessageID()));
			// ishtml is true only when the shown part's subtype is exactly "html".
			jm.put("ishtml", "html".equals(msg.m_showContentSubType));
			jm.put("content", Util.nullToEmpty(strContent));
			JSONArray ja = new JSONArray();
			Enumeration xenum = msg.m_hsMimeAttach.elements();
			while (xenum.hasMoreElements())
			{
				MimeAttach ma = (MimeAttach) xenum.nextElement();
				// Only parts flagged as attachments are listed; inline parts are left out of
				// "attach".
				if (!ma.IsAttachment) continue;
				JSONObject joAttach = new JSONObject();
				joAttach.put("RealFileName", ma.RealFileName);
				joAttach.put("FileName", ma.FileName);
				joAttach.put("Size", ma.Size);
				ja.put(joAttach);
			}
			jm.put("attach", ja);
			JSONObject jo = new JSONObject();
			jo.put("ret_code", 0);
			jo.put("message", jm);
			response.getWriter().write(jo.toString());
		}
		catch (Exception e)
		{
			AjaxUtil.ajaxFail(request, response, "info.sefail", null);
		}
	}
}
