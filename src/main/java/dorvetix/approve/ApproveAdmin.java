/*
 * Approves or rejects mails that wait as files in a user's approve box, lists that user's approval
 * history, and tells whether a user has an approve box. handle resolves the session user and turns
 * the msgid parameters into bare file names. For each file it then moves it to the local spool to
 * approve it, or deletes it to reject it. Each success adds one line of tab-separated, URL-encoded
 * fields to approve.log through addRecord. readRecords parses that log back, and getApproveTrace
 * pages through the records newest first as JSON. Appends and reads of the log both lock one
 * static object, so they never overlap within this class.
 */
package dorvetix.approve;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.info.XInfo;
import dorvetix.util.Folder;
import dorvetix.util.SysConts;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.UserInfo;
import dorvetix.web.WebUtil;

/**
 * 邮件审批。需要审批的邮件由邮件传输程序放在审批人的审批箱 (用户目录/approve/&lt;msgid&gt;) 中;
 * 批准时把邮件移回本地投递队列 (spool local) 继续投递, 拒绝时删除。
 * 每次审批记一条 ApproveRecord, 保存在审批人用户目录下的 approve.log (每行一条, 以 tab 分隔)。
 */
public class ApproveAdmin {

	/**
	 * One lock serves the log files of all users, guarding both the append in addRecord and the
	 * read in readRecords.
	 */
	private static final Object s_lock = new Object();

	/**
	 * Returns null when UserAccount finds no user directory. handle then fails, and hasApproveBox
	 * answers false.
	 */
	private static String getApprovePath(UserInfo userinfo) {
		String userPath = UserAccount.getSuitUserPath(userinfo.getUid(), userinfo.domain);
		if (userPath == null)
			return null;
		return userPath + SysConts.FILE_SEPARATOR + Folder.APPROVE_BOX;
	}

	/**
	 * Returns null in the same case as getApprovePath; addRecord then writes nothing, and
	 * readRecords returns an empty list.
	 */
	private static String getLogFile(UserInfo userinfo) {
		String userPath = UserAccount.getSuitUserPath(userinfo.getUid(), userinfo.domain);
		if (userPath == null)
			return null;
		return userPath + SysConts.FILE_SEPARATOR + "approve.log";
	}

	/**
	 * 用户有审批箱: 是系统设置的审批帐号之一(SYS_APPROVE_ACCOUNT, 以 , 或 ; 分隔), 或者用户目录下已有审批箱。
	 */
	public static boolean hasApproveBox(UserInfo userinfo) {
		if (userinfo == null)
			return false;
		// The configured list is split on commas, semicolons and whitespace, so "a;b, c" gives a,
		// b and c. Each entry is compared with the user's account string, ignoring case.
		if (MailMain.m_tmc != null && MailMain.m_tmc.SYS_APPROVE_ACCOUNT != null) {
			String account = userinfo.getUseraccount_str();
			String[] accounts = MailMain.m_tmc.SYS_APPROVE_ACCOUNT.split("[,;\\s]+");
			for (int i = 0; i < accounts.length; i++) {
				if (accounts[i].trim().length() > 0 && accounts[i].trim().equalsIgnoreCase(account))
					return true;
			}
		}
		// A user who is not in the configured list counts only when the approve directory already
		// exists.
		String path = getApprovePath(userinfo);
		return path != null && new File(path).isDirectory();
	}

	/**
	 * Each msgid parameter may hold several ids separated by ',' or ';'. For example, msgid=a1,a2
	 * and msgid=b1 give a1, a2 and b1. Blank ids, ".", ".." and anything with a slash or backslash
	 * are dropped, so each id names a file directly inside the approve box. With no msgid
	 * parameter the result is an empty array.
	 */
	private static String[] getMsgids(HttpServletRequest request) {
		String[] ids = request.getParameterValues("msgid");
		if (ids == null)
			return new String[0];
		List al = new ArrayList();
		for (int i = 0; i < ids.length; i++) {
			String[] parts = ids[i].split("[,;]");
			for (int j = 0; j < parts.length; j++) {
				String id = parts[j].trim();
				// 只接受文件名, 不接受路径
				if (id.length() > 0 && id.indexOf('/') < 0 && id.indexOf('\\') < 0 && !id.equals("..") && !id.equals("."))
					al.add(id);
			}
		}
		return (String[]) al.toArray(new String[al.size()]);
	}

	public static void doApprove(boolean bAjax, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		handle(bAjax, request, response, ApproveRecord.Status_approved);
	}

	public static void doReject(boolean bAjax, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		handle(bAjax, request, response, ApproveRecord.Status_reject);
	}

	/**
	 * bAjax picks an AjaxUtil reply or an XInfo info page for each outcome. A missing login gives
	 * info.nologin. A missing approve path or no usable ids give info.ajax.fail before any file is
	 * touched.
	 */
	private static void handle(boolean bAjax, HttpServletRequest request, HttpServletResponse response, int status)
			throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null || ms.userinfo == null) {
			if (bAjax)
				AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			else
				XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			return;
		}
		UserInfo userinfo = ms.userinfo;
		String approvePath = getApprovePath(userinfo);
		String[] msgids = getMsgids(request);
		if (approvePath == null || msgids.length == 0) {
			if (bAjax)
				AjaxUtil.ajaxFail(request, response, "info.ajax.fail", null);
			else
				XInfo.gotoInfo(ms, request, response, "info.ajax.fail", null, 0);
			return;
		}
		String notes = request.getParameter("notes");
		if (notes == null)
			notes = "";
		String spoolPath = MailMain.s_config.getSpoolLocalPath();
		int iFail = 0;
		// Each id is handled on its own, and failures are counted while the loop goes on. A batch
		// can therefore partly succeed and still report info.ajax.fail.
		for (int i = 0; i < msgids.length; i++) {
			File f = new File(approvePath + SysConts.FILE_SEPARATOR + msgids[i]);
			if (!f.isFile()) {
				iFail++;
				continue;
			}
			boolean bOk;
			if (status == ApproveRecord.Status_approved) {
				File target = new File(spoolPath + SysConts.FILE_SEPARATOR + msgids[i]);
				// When renameTo fails, the fallback copies the file and counts success only when
				// the target exists and the original was deleted.
				bOk = f.renameTo(target);
				if (!bOk) {
					Util.copyFile(f, target);
					bOk = target.exists() && f.delete();
				}
			} else {
				bOk = f.delete();
			}
			if (!bOk) {
				iFail++;
				continue;
			}
			// A record is written only after the file was moved or deleted. msgdid, msgtid and
			// notes come from the request, so every id in one batch gets the same values.
			ApproveRecord ar = new ApproveRecord();
			ar.msgid = msgids[i];
			ar.msgdid = request.getParameter("msgdid");
			ar.msgtid = request.getParameter("msgtid");
			ar.approveadmin_username = userinfo.getUid();
			ar.approveadmin_domain = userinfo.domain;
			ar.status = status;
			ar.approvetime = new Date();
			ar.notes = notes;
			addRecord(userinfo, ar);
			MailMain.s_log.log("0", 2, 13880, userinfo.getUseraccount_str()
					+ (status == ApproveRecord.Status_approved ? " approve mail " : " reject mail ") + msgids[i]);
		}
		if (iFail > 0) {
			if (bAjax)
				AjaxUtil.ajaxFail(request, response, "info.ajax.fail", null);
			else
				XInfo.gotoInfo(ms, request, response, "info.ajax.fail", null, 0);
			return;
		}
		if (bAjax)
			AjaxUtil.ajaxSuccess(request, response, "info.ajax.success", null);
		else
			XInfo.gotoInfo(ms, request, response, "info.ajax.success", null, 0);
	}

	/**
	 * A null value is written as an empty field, which dec turns back into null. URL-encoding
	 * turns tabs and newlines in notes into %09 and %0A, so they cannot break the one-line,
	 * tab-separated format.
	 */
	private static String enc(String s) throws IOException {
		return s == null ? "" : URLEncoder.encode(s, "UTF-8");
	}

	/**
	 * An empty field gives null, so an empty string written by enc also comes back as null.
	 */
	private static String dec(String s) throws IOException {
		return s == null || s.length() == 0 ? null : URLDecoder.decode(s, "UTF-8");
	}

	private static void addRecord(UserInfo userinfo, ApproveRecord ar) throws IOException {
		String logFile = getLogFile(userinfo);
		if (logFile == null)
			return;
		StringBuffer sb = new StringBuffer();
		sb.append(enc(ar.msgid)).append('\t').append(enc(ar.msgdid)).append('\t').append(enc(ar.msgtid)).append('\t');
		sb.append(enc(ar.approveadmin_username)).append('\t').append(enc(ar.approveadmin_domain)).append('\t');
		// The eight fields are msgid, msgdid, msgtid, username, domain, status, time in
		// milliseconds (0 for a null time) and notes.
		sb.append(ar.status).append('\t').append(ar.approvetime == null ? 0 : ar.approvetime.getTime()).append('\t');
		sb.append(enc(ar.notes)).append("\n");
		synchronized (s_lock) {
			// The file is opened in append mode and closed in finally on every call.
			Writer w = new OutputStreamWriter(new FileOutputStream(logFile, true), "UTF-8");
			try {
				w.write(sb.toString());
			} finally {
				w.close();
			}
		}
	}

	/**
	 * Returns the records in file order, oldest first. Lines with fewer than eight fields are
	 * skipped.
	 */
	private static List readRecords(UserInfo userinfo) throws IOException {
		List al = new ArrayList();
		String logFile = getLogFile(userinfo);
		if (logFile == null || !new File(logFile).isFile())
			return al;
		synchronized (s_lock) {
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(logFile), "UTF-8"));
			try {
				String line;
				while ((line = br.readLine()) != null) {
					// The limit of -1 keeps trailing empty fields, so a line whose notes are empty
					// still yields eight fields.
					String[] f = line.split("\t", -1);
					if (f.length < 8)
						continue;
					ApproveRecord ar = new ApproveRecord();
					ar.msgid = dec(f[0]);
					ar.msgdid = dec(f[1]);
					ar.msgtid = dec(f[2]);
					ar.approveadmin_username = dec(f[3]);
					ar.approveadmin_domain = dec(f[4]);
					ar.status = Util.getInt4String(f[5]);
					ar.approvetime = new Date(Util.getLong4String(f[6]));
					ar.notes = dec(f[7]);
					al.add(ar);
				}
			} finally {
				br.close();
			}
		}
		return al;
	}

	/**
	 * 审批记录, 新的在前。参数 page, perpage (可选)。
	 */
	public static void getApproveTrace(boolean bAjax, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null || ms.userinfo == null) {
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}
		List records = readRecords(ms.userinfo);
		int total = records.size();
		// When perpage is 0 or less, every record is returned. Take total 25 and perpage 10. Page
		// 1 has i from 0 to 9, mapped to records 24 down to 15, the newest. Page 3 has start 20
		// and end 25, giving records 4 down to 0. Page 4 has start 30 and end 25, so the list is
		// empty.
		int perpage = Util.getInt4String(request.getParameter("perpage"));
		int page = Util.getInt4String(request.getParameter("page"));
		if (page < 1)
			page = 1;
		int start = 0;
		int end = total;
		if (perpage > 0) {
			start = (page - 1) * perpage;
			end = Math.min(total, start + perpage);
		}
		JSONObject jo = new JSONObject();
		try {
			JSONArray ja = new JSONArray();
			for (int i = start; i < end; i++) {
				ApproveRecord ar = (ApproveRecord) records.get(total - 1 - i);
				JSONObject jr = new JSONObject();
				jr.put("msgid", ar.msgid == null ? "" : ar.msgid);
				jr.put("msgdid", ar.msgdid == null ? "" : ar.msgdid);
				jr.put("msgtid", ar.msgtid == null ? "" : ar.msgtid);
				jr.put("approveadmin", ar.approveadmin_username + "@" + ar.approveadmin_domain);
				jr.put("status", ar.status);
				jr.put("approvetime", Util.formatDateNormal(ar.approvetime, "yyyy-MM-dd HH:mm:ss"));
				jr.put("notes", ar.notes == null ? "" : ar.notes);
				ja.put(jr);
			}
			// total counts all records, not just those on the page.
			jo.put("ret_code", 0);
			jo.put("total", total);
			jo.put("list", ja);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		response.setContentType("text/plain;charset=UTF-8");
		response.getWriter().write(jo.toString());
	}
}
