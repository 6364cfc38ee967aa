/*
 * Keeps a list of Theme rules (id, name, score, match count, and subject, content and
 * attachment-name text) read from conf/themelist.xml under the mail server path, and writes the
 * whole list back to that same file after each change. init must run first, because it records the
 * path that save writes to. deleteAll and deleteIds edit the in-memory list and then call save,
 * and find looks a theme up by id with a linear scan. uploadThemeList is a separate servlet entry
 * point that lets a system administrator replace the configured theme list file with uploaded
 * files.
 */
package dorvetix.antispam.theme;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.info.XInfo;
import dorvetix.util.ConfParam;
import dorvetix.util.Param;
import dorvetix.util.SysConts;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.MultipartRequest;
import dorvetix.web.UserInfo;
import dorvetix.web.WebUtil;

public class ThemeList {
	/**
	 * Holds the empty string until init sets it; save writes to whatever path it holds.
	 */
	private String m_File = "";
	/**
	 * Theme objects in file order; callers may read or edit it directly, and save writes whatever
	 * it holds at that moment.
	 */
	public ArrayList alThemeList = new ArrayList();

	public void init() {
		String strListFile = "";
		strListFile = MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR + "conf" + SysConts.FILE_SEPARATOR
				+ "themelist.xml";
		m_File = strListFile;

		ConfParam tempCF = new ConfParam();
		// A positive result from Open is treated as failure and leaves the list empty, but m_File
		// is already set, so a later save still writes to this path.
		int x = tempCF.Open(strListFile);
		if (x > 0)
			return;
		// Each themelist/theme element becomes one Theme: id, name, score and matchnum come from
		// attributes, and the three text fields come from child elements.
		Vector v = tempCF.GetParamVt("themelist.theme");
		Param tempParam = null;
		Enumeration xenum = v.elements();

		String strTemp = "";
		Theme theme = null;
		while (xenum.hasMoreElements()) {
			tempParam = (Param) (xenum.nextElement());

			theme = new Theme();
			theme.id = tempParam.getAttribte("id");
			theme.name = tempParam.getAttribte("name");
			theme.score = Util.getFloat4String(tempParam.getAttribte("score"));
			theme.matchnum = Util.getInt4String(tempParam.getAttribte("matchnum"));

			theme.subject = tempParam.getSubParamString("subject");
			theme.content = tempParam.getSubParamString("content");
			theme.attachmentname = tempParam.getSubParamString("attachmentname");
			// init appends without clearing the list, so calling it twice lists each theme twice.
			alThemeList.add(theme);
		}
	}

	/**
	 * Rewrites the entire file from the current list; any exception, including a charset or write
	 * failure, is printed and swallowed, so callers get no sign that the change was not stored.
	 */
	public void save() {
		try {
			String strContent = this.getXML();
			// The bytes are encoded with the same charset that getXML names in the XML header.
			Util.lockWrite(this.m_File, strContent.getBytes(SysConts.New_FileCharSet));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds the XML by hand, one theme element per list entry; name and the three text fields go
	 * through Util.htmlspecialchars, while id, score and matchnum are written as they are.
	 */
	private String getXML() {
		StringBuffer sbContent = new StringBuffer();
		sbContent.append("<?xml version=\"1.0\" encoding=\"" + SysConts.New_FileCharSet + "\"?>\r\n");
		sbContent.append("<themelist>\r\n");

		Theme theme = null;
		int iSize = this.alThemeList.size();
		String strTemp = "";
		for (int k = 0; k < iSize; k++) {
			theme = (Theme) alThemeList.get(k);

			strTemp = "";
			// A null or empty id is replaced on the Theme object itself with Util.getSNO(), so
			// saving gives new themes lasting ids that find can match afterwards.
			if (theme.id == null)
				theme.id = "";
			if (theme.id.equals(""))
				theme.id = Util.getSNO();
			strTemp = "\r\n <theme id=\"" + theme.id + "\"";
			strTemp += " score=\"" + theme.score + "\"";
			strTemp += " matchnum=\"" + theme.matchnum + "\"";
			strTemp += " name=\"" + Util.htmlspecialchars(theme.name, false, false) + "\">\r\n";
			sbContent.append(strTemp);
			sbContent.append("   <subject>" + Util.htmlspecialchars(theme.subject, false, false) + "</subject>\r\n");
			sbContent.append("   <content>" + Util.htmlspecialchars(theme.content, false, false) + "</content>\r\n");
			sbContent.append("   <attachmentname>" + Util.htmlspecialchars(theme.attachmentname, false, false) + "</attachmentname>\r\n");
			sbContent.append(" </theme>\r\n");
		}

		sbContent.append("</themelist>");

		return sbContent.toString();
	}

	public void deleteAll() {
		alThemeList.clear();
		this.save();
	}

	/**
	 * Ids that match no theme are skipped, and the file is saved once after all removals, even
	 * when nothing matched.
	 */
	public void deleteIds(String[] strIds) {
		if (strIds == null)
			return;
		String strTemp = "";
		StringTokenizer stk = null;
		Theme theme = null;
		for (int i = 0; i < strIds.length; i++) {
			strTemp = strIds[i];
			theme = this.find(strTemp);

			if (theme != null)
				this.alThemeList.remove(theme);
		}
		this.save();
	}

	/**
	 * Returns the first theme whose id equals the argument, or null; id must not be null because
	 * equals is called on it.
	 */
	public Theme find(String id) {
		Theme theme = null;
		int iSize = this.alThemeList.size();
		for (int k = 0; k < iSize; k++) {
			theme = (Theme) this.alThemeList.get(k);
			// Comparing from the argument side means a theme with a null id simply fails to match.
			if (id.equals(theme.id))
				return theme;
		}
		return null;
	}

	/**
	 * Only a logged-in user with the system-admin type gets past the three checks; each failed
	 * check forwards to an info page and returns. Each uploaded file is copied over the configured
	 * theme list file, so with several files the last one copied wins.
	 */
	public static void uploadThemeList(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {
			XInfo.gotoInfo(ms, request, response, "info.loginfail", null, 0);
			return;
		}
		if (!userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN)) {
			XInfo.gotoInfo(ms, request, response, "info.notright", null, 0);
			return;
		}

		String strTempPath = MailMain.s_config.getServerTempPath();
		try {
			MultipartRequest req = new MultipartRequest(request, strTempPath, -1L);
			String strRblScoreFile = MailMain.s_config.getThemeListFile();

			Enumeration files = req.getFileNames();

			while (files.hasMoreElements()) {
				String name = (String) files.nextElement();
				File tempfile = req.getFile(name);

				File targetFile = new File(strRblScoreFile);
				// The existing file is deleted before the copy so the upload replaces it entirely.
				if (targetFile.exists()) {
					targetFile.delete();
				}

				Util.copyFile(tempfile, targetFile);

				tempfile.delete();
			}
		} catch (Exception e) {
			XInfo.gotoInfo(ms, request, response, "info.uploadinitfail", null, 0);
			return;
		}

		WebUtil.redirectPage(request, response, "themelist.jsp");
	}
}
