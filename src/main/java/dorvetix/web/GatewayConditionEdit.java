/*
 * Reads, edits and lists the remote gateway conditions of the signed-in user, each a condition
 * type (RCPT or RCPTDOMAIN) plus a lowercased content. Every handler first needs a signed-in
 * session. save and del load the list through getGatewayConditionList, change it and write it
 * back, all inside one lock on this class. list only reads the list and returns it as JSON. save
 * answers by Ajax or by an info page according to bAjax, while list and del always answer by Ajax.
 */
package dorvetix.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.info.XInfo;
import dorvetix.util.GatewayCondition;
import dorvetix.util.GatewayConditionList;
import dorvetix.util.SysConts;
import dorvetix.util.UserAccount;

/**
 * The remote gateway conditions of a user (or, with uid null, of a domain): mails whose
 * recipient (cond "RCPT") or recipient domain ("RCPTDOMAIN") matches the content go out through
 * the remote gateway. Kept in gatewaycondition.xml in the user's (domain's) folder; the user
 * edits their own list.
 */
public class GatewayConditionEdit
{
	/**
	 * An empty uid counts as no uid, so the domain's own folder under the first maildir is used:
	 * domain "Ex.com" gives <maildir>/ex.com. Otherwise the user's folder is used, and
	 * gatewaycondition.xml is read from it.
	 */
	public static GatewayConditionList getGatewayConditionList(String uid, String domain)
	{
		String path;
		if (uid == null || uid.equals(""))
			path = MailMain.s_config.getFirstMaildir() + SysConts.FILE_SEPARATOR + domain.toLowerCase();
		else
			path = UserAccount.getSuitUserPath(uid, domain);
		GatewayConditionList gcl = new GatewayConditionList();
		gcl.initfromfile(path + SysConts.FILE_SEPARATOR + "gatewaycondition.xml");
		return gcl;
	}

	private static boolean validCond(String cond)
	{
		return "RCPT".equals(cond) || "RCPTDOMAIN".equals(cond);
	}

	public static void save(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null || ms.userinfo == null)
		{
			if (bAjax)
				AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			else
				XInfo.gotoInfo(null, request, response, "info.nologin", null, XInfo.TARGET_TOP);
			return;
		}
		String cond = WebUtil.getParameter(request, bAjax, "cond").trim();
		String condcontent = WebUtil.getParameter(request, bAjax, "condcontent").trim().toLowerCase();
		String org_cond = WebUtil.getParameter(request, bAjax, "org_cond");
		String org_condcontent = WebUtil.getParameter(request, bAjax, "org_condcontent");
		if (!validCond(cond) || condcontent.equals(""))
		{
			if (bAjax)
				AjaxUtil.ajaxFail(request, response, "info.paramerror", null);
			else
				XInfo.gotoInfo(ms, request, response, "info.paramerror", null, 0);
			return;
		}
		// Load, change and save run under one class-wide lock, so two requests in this process
		// cannot both load the old list and lose each other's change.
		synchronized (GatewayConditionEdit.class)
		{
			GatewayConditionList gcl = getGatewayConditionList(ms.userinfo.getUid(), ms.userinfo.domain);
			// When editing, the entry named by the original pair is dropped first; for a new entry
			// nothing matches and nothing is removed.
			GatewayCondition gc = gcl.findGatewayCondition(org_cond, org_condcontent);
			if (gc != null)
				gcl.alGatewayCondition.remove(gc);
			gc = gcl.findGatewayCondition(cond, condcontent);
			if (gc != null)
				gcl.alGatewayCondition.remove(gc);
			gc = new GatewayCondition();
			gc.Cond = cond;
			gc.CondContent = condcontent;
			gcl.alGatewayCondition.add(gc);
			gcl.save();
		}
		if (bAjax)
			AjaxUtil.ajaxSuccess(request, response, "info.sesuccess", null);
		else
			XInfo.gotoInfo(ms, request, response, "info.sesuccess", null, 0);
	}

	public static void list(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null || ms.userinfo == null)
		{
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}
		GatewayConditionList gcl = getGatewayConditionList(ms.userinfo.getUid(), ms.userinfo.domain);
		JSONObject jo = new JSONObject();
		try
		{
			JSONArray ja = new JSONArray();
			for (int k = 0; k < gcl.alGatewayCondition.size(); k++)
			{
				GatewayCondition gc = (GatewayCondition) gcl.alGatewayCondition.get(k);
				JSONObject j = new JSONObject();
				j.put("cond", gc.Cond);
				// conddesc is the localised name under the key gateway.cond.<Cond>, or the raw
				// type when the session has no resource bundle.
				j.put("conddesc", ms.resource == null ? gc.Cond : ms.resource.getString("gateway.cond." + gc.Cond));
				j.put("condContent", gc.CondContent);
				ja.put(j);
			}
			jo.put("total", ja.length());
			jo.put("gatewayConditionList", ja);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		AjaxUtil.ajaxSuccess(request, response, jo);
	}

	public static void del(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null || ms.userinfo == null)
		{
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}
		String[] conds = request.getParameterValues("cond");
		String[] contents = request.getParameterValues("condcontent");
		synchronized (GatewayConditionEdit.class)
		{
			GatewayConditionList gcl = getGatewayConditionList(ms.userinfo.getUid(), ms.userinfo.domain);
			// Types and contents pair by index and the loop stops at the shorter array, so 3 types
			// with 2 contents delete 2 pairs; missing parameters delete nothing, yet the list is
			// still saved.
			for (int i = 0; conds != null && contents != null && i < conds.length && i < contents.length; i++)
				gcl.delGatewayCondition(conds[i], contents[i]);
			gcl.save();
		}
		AjaxUtil.ajaxSuccess(request, response, "info.delsuccess", null);
	}
}
