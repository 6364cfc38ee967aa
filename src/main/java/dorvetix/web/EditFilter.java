/*
 * Serves the requests that edit filter rule lists and that replace anti-spam list files.
 * openFilterList turns the systype, filtertype and domain parameters into one FilterList and acts
 * as the rights check for doPost, del and delall, which answer a null result with info.noright.
 * These handlers change the list's in-memory rules and then write them with fl.save. filterToJSON
 * and writeFilterList render rules for AJAX replies, writeOneFilter returns a single rule, and
 * uploadConfFile checks that an upload is a valid list file before copying it over the configured
 * target.
 */
package dorvetix.web;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.filter.Action;
import dorvetix.filter.Cond;
import dorvetix.filter.Filter;
import dorvetix.filter.FilterList;
import dorvetix.info.XInfo;
import dorvetix.util.ConfParam;
import dorvetix.util.SysConts;
import dorvetix.util.Util;

/**
 * Adds, changes and deletes filter rules, and replaces the anti-spam list files by upload.
 * The rule list is chosen by systype: user (the user's own rules), domain, sys, spam, wlc,
 * avwlc, onlysendto, onlyrcptfrom, monitor, approve; filtertype (send or rcpt) and domain
 * pick the file where it matters. Every list but the user's own is for the system administrator.
 * A rule: filterid (empty for a new one), name, benable, bcontinue, score; for each condition
 * type T of Filter.KNOWN_CONDTYPES the parameters T (content), stateT (comparison) and Traw;
 * iecond/stateiecond; othercondtype1/otherstate1/othercondcontent1 (and ...2) for header
 * conditions; actionName and actionContent.
 */
public class EditFilter
{
	private static String param(HttpServletRequest request, String name)
	{
		// Reads a raw request parameter and converts it with Util.formatRequest, using the server
		// OS and the input charset. A null value stays null, so callers can tell when a field is
		// missing.
		String s = request.getParameter(name);
		if (s == null) return null;
		return Util.formatRequest(s, MailMain.s_os, SysConts.New_InCharSet);
	}

	/** the list named by the request, or null when the session may not use it */
	static FilterList openFilterList(MailSession ms, HttpServletRequest request)
	{
		String systype = param(request, "systype");
		String filtertype = param(request, "filtertype");
		String domain = param(request, "domain");
		// A missing or empty systype means the user's own rules, and a missing or empty filtertype
		// means rcpt.
		if (systype == null || systype.length() == 0) systype = "user";
		if (filtertype == null || filtertype.length() == 0) filtertype = "rcpt";
		if (systype.equals("user"))
			return FilterAdmin.getFilterList(ms.userinfo.domain, ms.userinfo.getUid(), 2);
		// Every other list requires postmaster root rights.
		if (ms.userinfo.isPostmasterRoot() == false) return null;
		boolean bDomain = domain != null && domain.length() > 0;
		// A domain that fails Util.dirSafe makes the whole request be refused, rather than the
		// domain being ignored.
		if (bDomain && Util.dirSafe(domain) == false) return null;
		// Domain rules need a domain. Without one, null is returned and the caller answers
		// info.noright.
		if (systype.equals("domain")) return bDomain ? FilterAdmin.getDomainFilterList(domain, filtertype) : null;
		if (systype.equals("sys")) return FilterAdmin.getSysFilterList(filtertype);
		if (systype.equals("spam")) return FilterAdmin.getSpamFilterList();
		if (systype.equals("wlc")) return FilterAdmin.getWLCList();
		if (systype.equals("avwlc")) return FilterAdmin.getAVWLCList();
		// For these two types, systype itself is passed as the list type. Without a domain the
		// system-wide list is used.
		if (systype.equals("onlysendto") || systype.equals("onlyrcptfrom"))
			return FilterAdmin.getSysOnlyRcptfromSendtoList(bDomain ? domain : null, systype);
		if (systype.equals("monitor"))
			return bDomain ? FilterAdmin.getDomainMonitorList(domain, filtertype) : FilterAdmin.getMonitorList(filtertype);
		if (systype.equals("approve"))
			return bDomain ? FilterAdmin.getDomainApproveList(domain, filtertype) : FilterAdmin.getApproveList(filtertype);
		// An unknown systype returns null.
		return null;
	}

	private static MailSession session(boolean bAjax, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null || ms.userinfo == null)
		{
			reply(bAjax, null, request, response, false, "info.nologin");
			return null;
		}
		return ms;
	}

	private static void reply(boolean bAjax, MailSession ms, HttpServletRequest request, HttpServletResponse response,
			boolean bOk, String info) throws ServletException, IOException
	{
		if (bAjax)
		{
			if (bOk)
				AjaxUtil.ajaxSuccess(request, response, info, null);
			else
				AjaxUtil.ajaxFail(request, response, info, null);
		}
		else
		{
			XInfo.gotoInfo(ms, request, response, info, null, 0);
		}
	}

	public static void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		doPost(false, request, response);
	}

	public static void doPost(boolean bAjax, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		MailSession ms = session(bAjax, request, response);
		if (ms == null) return;
		FilterList fl = openFilterList(ms, request);
		if (fl == null)
		{
			reply(bAjax, ms, request, response, false, "info.noright");
			return;
		}
		String name = param(request, "name");
		// A blank name stops the request before the list is changed in any way.
		if (name == null || name.trim().length() == 0)
		{
			reply(bAjax, ms, request, response, false, "info.filternameempty");
			return;
		}
		String filterid = param(request, "filterid");
		// An id that is empty or not found in the list leads to a new rule, so posting an unknown
		// id creates a rule instead of failing.
		Filter filter = (filterid == null || filterid.length() == 0) ? null : fl.findId(filterid);
		if (filter == null)
		{
			filter = new Filter();
			// A new rule gets a fresh id from Util.getSNO and the next index (a list of 3 rules
			// gives FilterIndex 4). It is added to the list before its fields are set.
			filter.Id = Util.getSNO();
			filter.FilterIndex = fl.alFilter.size() + 1;
			fl.alFilter.add(filter);
		}
		filter.Name = name.trim();
		String s = param(request, "benable");
		// When benable is not sent, the rule is enabled. A value that is sent is parsed.
		filter.bEnable = s == null || Util.getBool4String(s);
		filter.bContinue = Util.getBool4String(param(request, "bcontinue"));
		s = param(request, "score");
		// The score changes only when it is sent.
		if (s != null) filter.fScore = Util.getFloat4String(s);
		filter.ModifyTime = new Date();

		// All conditions are rebuilt from the request and replace the old ones, so the form must
		// send every condition the rule should keep.
		ArrayList alCond = new ArrayList();
		for (int i = 0; i < Filter.KNOWN_CONDTYPES.length; i++)
		{
			String type = Filter.KNOWN_CONDTYPES[i];
			// include and exclude are not read as content fields. They come in only through iecond
			// below.
			if (type.equals("include") || type.equals("exclude")) continue;
			String content = param(request, type);
			// A type without content is left out, so clearing its field removes that condition.
			if (content == null || content.length() == 0) continue;
			Cond c = new Cond();
			c.CondType = type;
			c.CondContent = content;
			c.CondCond = Util.nullToEmpty(param(request, "state" + type));
			c.CondRaw = Util.nullToEmpty(param(request, type + "raw"));
			alCond.add(c);
		}
		String iecond = param(request, "iecond");
		// Only the values include and exclude add this condition, which has a comparison but no
		// content.
		if ("include".equals(iecond) || "exclude".equals(iecond))
		{
			Cond c = new Cond();
			c.CondType = iecond;
			c.CondCond = Util.nullToEmpty(param(request, "stateiecond"));
			alCond.add(c);
		}
		// There are two free header slots, 1 and 2. A slot counts only when both its type and its
		// content are filled.
		for (int k = 1; k <= 2; k++)
		{
			String type = param(request, "othercondtype" + k);
			String content = param(request, "othercondcontent" + k);
			if (type == null || type.trim().length() == 0 || content == null || content.length() == 0) continue;
			Cond c = new Cond();
			c.CondType = type.trim();
			c.CondContent = content;
			c.CondCond = Util.nullToEmpty(param(request, "otherstate" + k));
			c.CondRaw = Util.nullToEmpty(param(request, "othercondcontent" + k + "raw"));
			alCond.add(c);
		}
		filter.alCond = alCond;
		String actionName = param(request, "actionName");
		// Actions are replaced too. At most one action is stored, and an empty actionName leaves
		// the rule without any action.
		filter.alAction = new ArrayList();
		if (actionName != null && actionName.length() > 0)
		{
			Action a = new Action();
			a.ActionName = actionName;
			a.ActionContent = Util.nullToEmpty(param(request, "actionContent"));
			filter.alAction.add(a);
		}
		fl.save();
		reply(bAjax, ms, request, response, true, "info.sesuccess");
	}

	/** removes the rules of the given ids (filterid, one or more) */
	public static void del(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// Whether to answer as AJAX comes from intertype=ajax, because this handler has no bAjax
		// argument.
		boolean bAjax = "ajax".equals(request.getParameter("intertype"));
		MailSession ms = session(bAjax, request, response);
		if (ms == null) return;
		FilterList fl = openFilterList(ms, request);
		if (fl == null)
		{
			reply(bAjax, ms, request, response, false, "info.noright");
			return;
		}
		String[] ids = request.getParameterValues("filterid");
		for (int i = 0; ids != null && i < ids.length; i++)
		{
			// Each filterid value may hold several ids separated by commas or semicolons; for
			// example "a1, b2;c3" removes three rules. Unknown ids are skipped.
			String[] parts = ids[i].split("[,;]");
			for (int j = 0; j < parts.length; j++)
			{
				Filter f = fl.findId(parts[j].trim());
				if (f != null) fl.alFilter.remove(f);
			}
		}
		// The list is saved even when no id matched.
		fl.save();
		reply(bAjax, ms, request, response, true, "info.sesuccess");
	}

	public static void delall(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = session(false, request, response);
		if (ms == null) return;
		FilterList fl = openFilterList(ms, request);
		if (fl == null)
		{
			reply(false, ms, request, response, false, "info.noright");
			return;
		}
		// Empties the selected list completely. The answer is always an info page.
		fl.alFilter.clear();
		fl.save();
		reply(false, ms, request, response, true, "info.sesuccess");
	}

	static JSONObject filterToJSON(Filter filter) throws Exception
	{
		JSONObject jo = new JSONObject();
		jo.put("id", filter.Id);
		jo.put("name", filter.Name);
		jo.put("benable", filter.bEnable);
		jo.put("bcontinue", filter.bContinue);
		jo.put("score", filter.fScore);
		jo.put("showCond", filter.getShowCond());
		// The modify time is sent as milliseconds since the epoch.
		jo.put("modifytime", filter.ModifyTime.getTime());
		JSONArray jaCond = new JSONArray();
		for (int i = 0; i < filter.alCond.size(); i++)
		{
			Cond c = (Cond) filter.alCond.get(i);
			JSONObject jc = new JSONObject();
			jc.put("type", c.CondType);
			jc.put("cond", c.CondCond);
			jc.put("content", c.CondContent);
			jc.put("raw", c.CondRaw);
			jaCond.put(jc);
		}
		jo.put("conds", jaCond);
		// Only the first action is exported, which matches the single action that doPost stores. A
		// rule without an action has no actionName key.
		if (filter.alAction.size() > 0)
		{
			Action a = (Action) filter.alAction.get(0);
			jo.put("actionName", a.ActionName);
			jo.put("actionContent", a.ActionContent);
		}
		return jo;
	}

	static void writeFilterList(HttpServletRequest request, HttpServletResponse response, FilterList fl)
			throws ServletException, IOException
	{
		try
		{
			JSONArray ja = new JSONArray();
			for (int i = 0; i < fl.alFilter.size(); i++)
				ja.put(filterToJSON((Filter) fl.alFilter.get(i)));
			JSONObject jo = new JSONObject();
			// total equals the number of rules exported.
			jo.put("total", ja.length());
			jo.put("filterlist", ja);
			AjaxUtil.ajaxSuccess(request, response, jo);
		}
		catch (Exception e)
		{
			// Any failure while building the JSON gives info.sefail instead of a partial list.
			AjaxUtil.ajaxFail(request, response, "info.sefail", null);
		}
	}

	private static void writeOneFilter(HttpServletRequest request, HttpServletResponse response, String systype)
			throws ServletException, IOException
	{
		MailSession ms = session(true, request, response);
		if (ms == null) return;
		// Only postmaster root may read a single rule, whichever list it is in.
		if (ms.userinfo.isPostmasterRoot() == false)
		{
			AjaxUtil.ajaxFail(request, response, "info.noright", null);
			return;
		}
		String filtertype = param(request, "filtertype");
		String domain = param(request, "domain");
		// An empty or unsafe domain is treated as absent, so the system-wide list is read instead.
		if (domain != null && (domain.length() == 0 || Util.dirSafe(domain) == false)) domain = null;
		FilterList fl;
		// Any systype other than "sys" reads the only-send-to or only-receive-from list, with
		// filtertype passed as that list's type.
		if (systype.equals("sys"))
			fl = domain == null ? FilterAdmin.getSysFilterList(filtertype) : FilterAdmin.getDomainFilterList(domain, filtertype);
		else
			fl = FilterAdmin.getSysOnlyRcptfromSendtoList(domain, filtertype);
		Filter f = fl.findId(param(request, "filterid"));
		// A missing or unknown filterid is answered with info.filternotexist.
		if (f == null)
		{
			AjaxUtil.ajaxFail(request, response, "info.filternotexist", null);
			return;
		}
		try
		{
			JSONObject jo = new JSONObject();
			jo.put("filter", filterToJSON(f));
			AjaxUtil.ajaxSuccess(request, response, jo);
		}
		catch (Exception e)
		{
			AjaxUtil.ajaxFail(request, response, "info.sefail", null);
		}
	}

	/** one rule of the system (or, with domain, the domain's) send/rcpt rules: filterid, filtertype */
	public static void getmailRule_Ajax(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		writeOneFilter(request, response, "sys");
	}

	/** one rule of the only-send-to / only-receive-from rules: filterid, filtertype (onlysendto, onlyrcptfrom), domain */
	public static void getRcptSend_Ajax(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		writeOneFilter(request, response, "rcptsend");
	}

	public static void uploadSpamFilter(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		// The four upload handlers differ only in the target file they take from the server
		// configuration.
		uploadConfFile(request, response, MailMain.s_config.getSpamFilterListFile());
	}

	public static void uploadRblScoreList(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		uploadConfFile(request, response, MailMain.s_config.getRblScoreListFile());
	}

	public static void uploadContentRblScoreList(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		uploadConfFile(request, response, MailMain.s_config.getContentRblScoreListFile());
	}

	public static void uploadDoubtRdomainList(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		uploadConfFile(request, response, MailMain.s_config.getDoubtRdomainListFile());
	}

	/**
	 * The administrator replaces a list file of conf/ by an uploaded file; the upload must be a
	 * well-formed list file, the old file is kept as &lt;file&gt;.bak.
	 */
	static void uploadConfFile(HttpServletRequest request, HttpServletResponse response, String strTarget)
			throws ServletException, IOException
	{
		MailSession ms = session(false, request, response);
		if (ms == null) return;
		if (ms.userinfo.isPostmasterRoot() == false)
		{
			reply(false, ms, request, response, false, "info.noright");
			return;
		}
		MultipartRequest req;
		try
		{
			// The upload is parsed into the server temp path with a limit of 10 × 1024 × 1024 =
			// 10,485,760 bytes. Going over it gives info.uploadmore, and other read errors give
			// info.uploadfail.
			req = new MultipartRequest(request, MailMain.s_config.getServerTempPath(), 10L * 1024 * 1024);
		}
		catch (UploadMoreException e)
		{
			reply(false, ms, request, response, false, "info.uploadmore");
			return;
		}
		catch (IOException e)
		{
			reply(false, ms, request, response, false, "info.uploadfail");
			return;
		}
		File upload = null;
		Enumeration files = req.getFileNames();
		// Only the first uploaded file is used. Any further files are deleted from the temp path
		// at once.
		if (files.hasMoreElements()) upload = req.getFile((String) files.nextElement());
		while (files.hasMoreElements()) req.getFile((String) files.nextElement()).delete();
		if (upload == null)
		{
			reply(false, ms, request, response, false, "info.uploadfail");
			return;
		}
		ConfParam cp = new ConfParam();
		// ConfParam.Open must return 0 for the upload to count as a list file. Otherwise the temp
		// file is removed and the target is left untouched.
		if (cp.Open(upload.getAbsolutePath()) != 0)
		{
			upload.delete();
			reply(false, ms, request, response, false, "info.uploadfail");
			return;
		}
		File target = new File(strTarget);
		File bak = new File(strTarget + ".bak");
		// The current target is copied to .bak first, replacing any older backup, so the version
		// from before this upload stays available.
		if (target.exists())
		{
			bak.delete();
			Util.copyFile(target, bak);
		}
		// The upload is then copied over the target and its temp copy removed. The log entry names
		// only the target file.
		Util.copyFile(upload, target);
		upload.delete();
		MailMain.s_log.log(ms.session_id, 2, 12595, " upload list file " + target.getName());
		reply(false, ms, request, response, true, "info.sesuccess");
	}
}
