package dorvetix.gcond;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.util.SysConts;
import dorvetix.util.UserAccount;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.WebUtil;

/**
 * Condition lists of the system administrator (e.g. "noterrors").
 */
public class GCondAdmin {
	/** list names are plain words: they become part of a file name */
	private static boolean isListName(String name) {
		// Only letters, digits and underscore, so a name cannot carry a path separator or a dot.
		return name != null && name.matches("[A-Za-z0-9_]+");
	}

	public static String getGCondFile(String name) {
		return MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR + "conf" + SysConts.FILE_SEPARATOR
				+ "gcond_" + name + ".xml";
	}

	/** the list of this name, read from its file (empty when there is none) */
	public static GCondList getGCondList(String name) {
		GCondList gcl = new GCondList();
		// An invalid name silently falls back to the "default" list rather than failing.
		if (!isListName(name)) {
			name = "default";
		}
		gcl.initfromfile(getGCondFile(name));
		return gcl;
	}

	/**
	 * Adds (operatetype "add", the default) or deletes ("del") the condition cond/condcontent
	 * of the list listname ("noterrors" when not given). Only a system administrator may.
	 * The answer is JSON; bAjax is passed on to the reading of the request parameters.
	 */
	public static void save(boolean bAjax, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null || ms.userinfo == null) {
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}
		if (!ms.userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN)) {
			AjaxUtil.ajaxFail(request, response, "info.notright", null);
			return;
		}
		String listname = WebUtil.getParameter(request, bAjax, "listname");
		// A missing or empty listname means noterrors. An invalid name is refused here, whereas
		// getGCondList would use "default".
		if (listname == null || listname.equals("")) {
			listname = "noterrors";
		}
		if (!isListName(listname)) {
			AjaxUtil.ajaxFail(request, response, "info.serverinfofail", null);
			return;
		}
		String operatetype = WebUtil.getParameter(request, bAjax, "operatetype");
		String cond = WebUtil.getParameter(request, bAjax, "cond");
		String condcontent = WebUtil.getParameter(request, bAjax, "condcontent");
		if (cond == null) cond = "";
		if (condcontent == null) condcontent = "";
		GCondList gcl = getGCondList(listname);
		// A delete needs no content check and removes every matching copy. Deleting a condition
		// that is not there still saves and reports success.
		if ("del".equals(operatetype)) {
			gcl.delGCond(cond, condcontent);
		}
		else {
			if (condcontent.trim().equals("")) {
				AjaxUtil.ajaxFail(request, response, "info.serverinfofail", null);
				return;
			}
			// The content is stored trimmed, so a later delete must send the trimmed text to
			// match; cond is not trimmed.
			gcl.addGCond(cond, condcontent.trim());
		}
		try {
			gcl.save();
		}
		catch (Exception e) {
			e.printStackTrace();
			AjaxUtil.ajaxFail(request, response, "info.serverinfofail", null);
			return;
		}
		AjaxUtil.ajaxSuccess(request, response, "info.sesuccess", null);
	}
}
