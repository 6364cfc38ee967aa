/*
 * Keeps a list of tasks awaiting a system administrator in an XML file under the mail server's
 * conf folder, and serves it through list and agree/refuse requests. Each task is read into a
 * Hashtable keyed by the lowercased element names; load parses the whole file and save writes the
 * whole file again. Every request first checks that the session belongs to a system administrator.
 * Reading and the load, change and save sequence of setState both run under one static lock, so
 * two requests in this process cannot interleave their changes.
 */
package dorvetix.task;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.info.XInfo;
import dorvetix.util.ConfParam;
import dorvetix.util.Param;
import dorvetix.util.SysConts;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.WebUtil;

/**
 * The tasks waiting for the agreement of the system administrator (e.g. self-registered
 * accounts), held in conf/tasks.xml:
 * &lt;TASKS&gt;&lt;TASK&gt;&lt;ID/&gt;&lt;TYPE/&gt;&lt;USERACCOUNT/&gt;&lt;DESC/&gt;&lt;TIME/&gt;&lt;STATE/&gt;&lt;/TASK&gt;...&lt;/TASKS&gt;
 * STATE is "wait" until agreed ("agree") or refused ("refuse").
 */
public class AllTask {
	/**
	 * Guards the file within this JVM only; the file is rewritten as a whole, so an unguarded
	 * change could be lost between another request's load and save.
	 */
	private static Object s_lock = new Object();

	private static String getFile() {
		return MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR + "conf" + SysConts.FILE_SEPARATOR + "tasks.xml";
	}

	/**
	 * A file that cannot be opened yields an empty list, so a missing file looks the same as
	 * having no tasks.
	 */
	private static ArrayList load() {
		ArrayList al = new ArrayList();
		ConfParam cp = new ConfParam();
		if (cp.Open(getFile()) != 0) {
			return al;
		}
		Vector v = cp.GetParamVt("TASKS.TASK");
		for (int i = 0; v != null && i < v.size(); i++) {
			Param p = (Param) v.get(i);
			Hashtable ht = new Hashtable();
			// Every task gets all six keys; a missing element becomes "" and values are trimmed,
			// so later equals checks and save never meet null.
			String[] names = { "ID", "TYPE", "USERACCOUNT", "DESC", "TIME", "STATE" };
			for (int k = 0; k < names.length; k++) {
				String s = p.getSubParamString(names[k]);
				ht.put(names[k].toLowerCase(), s == null ? "" : s.trim());
			}
			al.add(ht);
		}
		return al;
	}

	/**
	 * Rebuilds the entire document from the list and replaces the file with it; only the six known
	 * fields are written.
	 */
	private static void save(ArrayList al) {
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"" + SysConts.New_FileCharSet + "\"?>\r\n");
		sb.append("<TASKS>\r\n");
		String[] names = { "ID", "TYPE", "USERACCOUNT", "DESC", "TIME", "STATE" };
		for (int i = 0; i < al.size(); i++) {
			Hashtable ht = (Hashtable) al.get(i);
			sb.append("  <TASK>");
			for (int k = 0; k < names.length; k++) {
				// Values pass through Util.htmlspecialchars before going between the tags, and
				// keys are the lowercase names that load stored.
				sb.append("<" + names[k] + ">" + Util.htmlspecialchars((String) ht.get(names[k].toLowerCase()), false, false) + "</" + names[k] + ">");
			}
			sb.append("</TASK>\r\n");
		}
		sb.append("</TASKS>\r\n");
		Util.lockWrite(getFile(), sb, SysConts.New_FileCharSet);
	}

	/**
	 * True only for a logged-in user of the system-administrator type; a null session or null user
	 * info fails the check.
	 */
	private static boolean isAdmin(MailSession ms) {
		return ms != null && ms.userinfo != null && ms.userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN);
	}

	/** Ajax: the tasks, {"items":[{id,type,useraccount,desc,time,state}...],"total":n}. */
	public static void getTaskList_Ajax(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		if (!isAdmin(ms)) {
			// No session reports "info.nologin"; a session that is not an administrator reports
			// "info.loginfail".
			AjaxUtil.ajaxFail(request, response, ms == null ? "info.nologin" : "info.loginfail", null);
			return;
		}
		List al;
		// Reading under the lock keeps this from seeing a file that save is still writing in this
		// process.
		synchronized (s_lock) {
			al = load();
		}
		Hashtable ht = new Hashtable();
		ht.put("items", al);
		ht.put("total", al.size());
		AjaxUtil.ajaxSuccess(request, response, "", "", ht);
	}

	/** Sets the state of the tasks named by the id parameters; agree=false refuses them. */
	private static boolean setState(HttpServletRequest request) {
		String[] ids = request.getParameterValues("id");
		String agree = request.getParameter("agree");
		// A missing agree parameter counts as agreement; only a value that Util.getBool4String
		// rejects refuses the tasks.
		String state = (agree == null || Util.getBool4String(agree)) ? "agree" : "refuse";
		if (ids == null) {
			return false;
		}
		// Load, update and save run as one step so another request cannot change the file in
		// between.
		synchronized (s_lock) {
			ArrayList al = load();
			boolean bFound = false;
			for (int i = 0; i < al.size(); i++) {
				Hashtable ht = (Hashtable) al.get(i);
				for (int k = 0; k < ids.length; k++) {
					// Every task whose id matches any given id is updated, so tasks sharing an id
					// all change together.
					if (ids[k].equals(ht.get("id"))) {
						ht.put("state", state);
						bFound = true;
					}
				}
			}
			// The file is written only if at least one id matched; unknown ids leave it untouched
			// and report failure.
			if (bFound) {
				save(al);
			}
			return bFound;
		}
	}

	public static void regtaskagree_Ajax(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		if (!isAdmin(ms)) {
			AjaxUtil.ajaxFail(request, response, ms == null ? "info.nologin" : "info.loginfail", null);
			return;
		}
		if (setState(request)) {
			AjaxUtil.ajaxSuccess(request, response, "info.sesuccess", null);
		} else {
			AjaxUtil.ajaxFail(request, response, "common.fail", null);
		}
	}

	/**
	 * Page version of regtaskagree_Ajax: the same checks and state change, with the outcome shown
	 * on an info page instead of an Ajax reply.
	 */
	public static void regtaskagree(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		if (!isAdmin(ms)) {
			XInfo.gotoInfo(ms, request, response, ms == null ? "info.nologin" : "info.loginfail", null, 0);
			return;
		}
		XInfo.gotoInfo(ms, request, response, setState(request) ? "common.success" : "common.fail", null, 0);
	}
}
