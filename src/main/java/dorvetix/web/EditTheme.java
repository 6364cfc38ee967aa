/*
 * Handles system-administrator requests that remove, create or update, and list anti-spam theme
 * entries held by ThemeList. Each entry point first resolves the MailSession, then checks that a
 * user is attached and that the account is a system admin, stopping with an info page or an AJAX
 * failure otherwise. Every handler builds a fresh ThemeList and calls init before touching
 * alThemeList, so changes reach later requests only through deleteIds, deleteAll or save. The
 * listing also reports when themelist.xml was last auto-updated.
 */
package dorvetix.web;

import java.io.IOException;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.antispam.theme.Theme;
import dorvetix.antispam.theme.ThemeList;
import dorvetix.autoupdate.AutoUpdate;
import dorvetix.autoupdate.AutoUpdateList;
import dorvetix.info.XInfo;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import dorvetix.util.SysConts;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;

public class EditTheme
{

	/**
	 * Deletes the themes whose ids arrive as repeated "id" parameters, then shows a success page;
	 * the page does not reflect how many ids matched.
	 */
	public static void del(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{

		MailSession ms = WebUtil.getms(request, response);
		if (ms == null)
		{
			XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			return;
		}

		UserInfo userinfo = ms.userinfo;
		if (userinfo == null)
		{
			XInfo.gotoInfo(null, request, response, "info.loginfail", null, 0);
			return;
		}

		// A missing session and a non-admin account both report info.nologin; only a session
		// without user info gets info.loginfail.
		if (!userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN))
		{
			XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			return;
		}

		String ids[] = request.getParameterValues("id");
		ThemeList themelist = new ThemeList();
		// init must run before deleteIds so that deletion works on the loaded list.
		themelist.init();
		themelist.deleteIds(ids);

		XInfo.gotoInfo(null, request, response, "info.themelistdelsus", null, 0);
	}

	public static void save(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// Non-AJAX form of save, which answers with an info page instead of a JSON reply.
		save(false, request, response);
	}

	/**
	 * bAjax only selects how outcomes are reported; the checks and the storing are the same for
	 * both forms.
	 */
	public static void save(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{

		MailSession ms = WebUtil.getms(request, response);
		if (ms == null)
		{
			if (bAjax)
				AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			else
				XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			return;
		}

		UserInfo userinfo = ms.userinfo;
		if (userinfo == null)
		{
			if (bAjax)
				AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			else
				XInfo.gotoInfo(null, request, response, "info.loginfail", null, 0);
			return;
		}

		if (!userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN))
		{
			if (bAjax)
				AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			else
				XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			return;
		}

		String id = request.getParameter("id");
		// Each field is re-decoded with the server OS setting and the configured input charset
		// before use.
		id = Util.formatRequest(id, MailMain.s_os, SysConts.New_InCharSet);

		String name = request.getParameter("name");
		name = Util.formatRequest(name, MailMain.s_os, SysConts.New_InCharSet);

		String score = request.getParameter("score");
		score = Util.formatRequest(score, MailMain.s_os, SysConts.New_InCharSet);

		String matchnum = request.getParameter("matchnum");
		matchnum = Util.formatRequest(matchnum, MailMain.s_os, SysConts.New_InCharSet);

		String subject = request.getParameter("subject");
		subject = Util.formatRequest(subject, MailMain.s_os, SysConts.New_InCharSet);

		String content = request.getParameter("content");
		content = Util.formatRequest(content, MailMain.s_os, SysConts.New_InCharSet);

		String attachmentname = request.getParameter("attachmentname");
		attachmentname = Util.formatRequest(attachmentname, MailMain.s_os, SysConts.New_InCharSet);

		ThemeList themelist = new ThemeList();
		themelist.init();
		Theme theme = null;

		// An unknown id does not keep the posted value: for id "abc" with no match, a new theme
		// gets a fresh serial number from getSNO and is appended, so resubmitting the same form
		// adds another entry.
		if (!id.equals(""))
		{
			theme = themelist.find(id);
			if (theme == null)
			{
				theme = new Theme();
				theme.id = Util.getSNO();
				themelist.alThemeList.add(theme);
			}
		} else
		{
			theme = new Theme();
			theme.id = Util.getSNO();
			themelist.alThemeList.add(theme);
		}

		// Fields are overwritten on found and new themes alike; an existing theme keeps only its
		// id.
		theme.name = name;
		theme.subject = subject;
		theme.content = content;
		theme.attachmentname = attachmentname;

		// score and matchnum are converted from text by the Util helpers, and ThemeList.save then
		// writes the whole list, including this change.
		theme.score = Util.getFloat4String(score);
		theme.matchnum = Util.getInt4String(matchnum);

		themelist.save();

		if (bAjax)
			AjaxUtil.ajaxSuccess(request, response, "info.savethemesus", null);
		else
			XInfo.gotoInfo(null, request, response, "info.savethemesus", null, 0);
	}

	/**
	 * Answers only in JSON. subtype "del" removes the posted ids, "delAll" clears the list, and
	 * any other value, including none, returns every theme.
	 */
	public static void list(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{

		MailSession ms = WebUtil.getms(request, response);
		if (ms == null)
		{
			AjaxUtil.ajaxFail(request, response, "info.nologin", "");
			return;
		}

		UserInfo userinfo = ms.userinfo;
		if (userinfo == null)
		{
			AjaxUtil.ajaxFail(request, response, "info.nologin", "");
			return;
		}

		if (!userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN))
		{
			AjaxUtil.ajaxFail(request, response, "info.nologin", "");
			return;
		}

		ThemeList themelist = new ThemeList();
		themelist.init();

		String subtype = request.getParameter("subtype");
		subtype = Util.formatRequest(subtype, MailMain.s_os, SysConts.New_InCharSet);

		JSONObject jo = new JSONObject();
		JSONArray list = new JSONArray();

		String ids[] = request.getParameterValues("id");
		// Both deletion branches reply with an empty JSON object; only the listing branch fills
		// jo.
		if ("del".equals(subtype))
		{

			ids = request.getParameterValues("id");
			themelist.deleteIds(ids);

		} else if ("delAll".equals(subtype))
		{

			themelist.deleteAll();

		} else
		{

			Theme theme = null;

			try
			{

				// Entries are written in alThemeList order with the same seven fields that save
				// accepts.
				for (Iterator it = themelist.alThemeList.iterator(); it.hasNext();)
				{
					theme = (Theme) it.next();

					JSONObject one = new JSONObject();
					one.put("id", theme.id);
					one.put("name", theme.name);
					one.put("subject", theme.subject);
					one.put("content", theme.content);
					one.put("attachmentname", theme.attachmentname);
					one.put("score", theme.score);
					one.put("matchnum", theme.matchnum);
					list.put(one);
				}

				AutoUpdateList aul = new AutoUpdateList();
				AutoUpdate au = aul.getAutoUpdate("themelist.xml");

				// autoupdateTime, in epoch milliseconds, is added only when an update record for
				// themelist.xml exists and has a date.
				if (au != null && au.getDate() != null)
				{
					jo.put("autoupdateTime", au.getDate().getTime());
				}

				jo.put("list", list);

			} catch (JSONException e)
			{
				AjaxUtil.ajaxFail(request, response, "", "");
			}
		}

		AjaxUtil.ajaxSuccess(request, response, "", "", jo);
	}

}
