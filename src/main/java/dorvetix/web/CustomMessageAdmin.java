/*
 * Keeps one shared CustomMessageList, loaded lazily under s_lock, and lets a postmaster root
 * change it through edit. An edit changes the in-memory list and then writes the whole list back
 * to the file. Both steps happen while holding s_lock, so two edits never interleave their changes
 * or saves.
 */
package dorvetix.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.info.XInfo;
import dorvetix.util.CustomMessage;
import dorvetix.util.CustomMessageList;
import dorvetix.util.SysConts;
import dorvetix.util.Util;

/**
 * The system's message templates (welcome, quota alert, change-password reminder, ...) and
 * the text/html foot notes, kept in conf/custommessage.xml under the mail-server home.
 */
public class CustomMessageAdmin
{
	/**
	 * This stays null until the first getCustomMessageList call and is the same object afterwards;
	 * edit changes this instance directly.
	 */
	private static CustomMessageList s_cml = null;
	private static final Object s_lock = new Object();

	public static String getCustomMessageFile()
	{
		return MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR + "conf"
				+ SysConts.FILE_SEPARATOR + "custommessage.xml";
	}

	/** the templates, read from the file once and then kept */
	public static CustomMessageList getCustomMessageList()
	{
		synchronized (s_lock)
		{
			// init runs under the lock, so concurrent first calls read the file only once.
			if (s_cml == null)
			{
				CustomMessageList cml = new CustomMessageList();
				cml.init(getCustomMessageFile());
				s_cml = cml;
			}
			return s_cml;
		}
	}

	/** the template of that id, or null */
	public static CustomMessage getCustomMessage(String id)
	{
		// A null id returns before the list is ever loaded.
		if (id == null) return null;
		return getCustomMessageList().find(id);
	}

	/** saves one template from the admin form (id, subject, content); an empty subject or content removes it */
	public static void edit(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null || ms.userinfo == null)
		{
			XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			return;
		}
		if (ms.userinfo.isPostmasterRoot() == false)
		{
			XInfo.gotoInfo(ms, request, response, "info.noright", null, 0);
			return;
		}
		String id = getParam(request, "id");
		String subject = getParam(request, "subject");
		String content = getParam(request, "content");
		if (id == null || id.length() == 0)
		{
			XInfo.gotoInfo(ms, request, response, "info.sefail", null, 0);
			return;
		}
		// Missing subject or content become "", so the removal check below treats absent values as
		// empty.
		if (subject == null) subject = "";
		if (content == null) content = "";
		CustomMessageList cml = getCustomMessageList();
		synchronized (s_lock)
		{
			// The two foot note ids store only content. Their subject is ignored, and an empty
			// content clears the note instead of removing anything.
			if (id.equals("txtfootnote"))
			{
				cml.txtfootnote = content;
			}
			else if (id.equals("htmlfootnote"))
			{
				cml.htmlfootnote = content;
			}
			else if (subject.length() == 0 || content.length() == 0)
			{
				cml.del(id);
			}
			else
			{
				// An existing template is updated in place; a new one is appended at the end of
				// alCustomMessage.
				CustomMessage cm = cml.find(id);
				if (cm == null)
				{
					cm = new CustomMessage();
					cm.id = id;
					cml.alCustomMessage.add(cm);
				}
				cm.subject = subject;
				cm.content = content;
			}
			// If save throws, the change stays in the in-memory list even though the file was not
			// written, and the user sees info.sefail.
			try
			{
				cml.save();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				XInfo.gotoInfo(ms, request, response, "info.sefail", null, 0);
				return;
			}
		}
		// The log entry is written only after a successful save.
		MailMain.s_log.log(ms.session_id, 2, 12595, " update custommessage:" + id);
		XInfo.gotoInfo(ms, request, response, "info.sesuccess", ms.style_path + "custommessage.jsp", 0);
	}

	private static String getParam(HttpServletRequest request, String name)
	{
		String str = request.getParameter(name);
		if (str == null) return null;
		// Returns null only when the parameter is absent; otherwise the value is decoded into the
		// inbound charset.
		return Util.formatRequest(str, MailMain.s_os, SysConts.New_InCharSet);
	}
}
