/*
 * Handles the upload of one mail for spam testing, for signed-in sessions only. The mail is saved
 * in a temporary directory and parsed with Message to get the subject, the plain text and the
 * names of parts marked as attachments, and the message is closed before scoring. A fresh
 * ThemeList is then loaded, and each theme is scored with count. The finally block removes the
 * temporary directory whatever the outcome, including the early return when no file came.
 */
package dorvetix.antispam;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.antispam.theme.Theme;
import dorvetix.antispam.theme.ThemeList;
import dorvetix.mime.Message;
import dorvetix.mime.MimeAttach;
import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.MultipartRequest;
import dorvetix.web.WebUtil;

/**
 * Tests an uploaded mail (.eml) against the spam themes of conf/themelist.xml: a theme whose
 * words (separated by ',', ';' or blanks) are found matchnum times or more in the subject, the
 * text and the attachment names adds its score. Answers the hits and the total score.
 */
public class SpamTest {

	public static void upload(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}
		String strTempPath = MailMain.s_config.getServerTempFile("spamtest");
		File fTemp = new File(strTempPath);
		fTemp.mkdirs();
		File fMail = null;
		try {
			MultipartRequest req = new MultipartRequest(request, strTempPath, -1L);
			Enumeration files = req.getFileNames();
			// Only the first uploaded file is used; any others are ignored, though they are still
			// removed with the temporary directory.
			if (files.hasMoreElements())
				fMail = req.getFile((String) files.nextElement());
			if (fMail == null) {
				AjaxUtil.ajaxFail(request, response, "info.uploadfail", null);
				return;
			}
			Message msg = new Message(Message.MSG_MAIL);
			String attachPath = strTempPath + File.separator + "att";
			new File(attachPath).mkdirs();
			// Attachments are unpacked into att inside the same temporary directory, so the final
			// delete clears them too.
			msg.OpenWhole(fMail.getPath(), attachPath);
			String subject = msg.getSubject();
			String text = msg.GetShowMsg_Text(attachPath, 0, false, new StringBuffer());
			StringBuffer sbAttach = new StringBuffer();
			Enumeration xenum = msg.m_hsMimeAttach.elements();
			while (xenum.hasMoreElements()) {
				MimeAttach ma = (MimeAttach) xenum.nextElement();
				if (ma.IsAttachment)
					sbAttach.append(ma.FileName).append('\n');
			}
			msg.Close();

			ThemeList tl = new ThemeList();
			tl.init();
			JSONArray ja = new JSONArray();
			float fTotal = 0;
			for (int i = 0; i < tl.alThemeList.size(); i++) {
				Theme theme = (Theme) tl.alThemeList.get(i);
				int iHits = count(theme.subject, subject) + count(theme.content, text)
						+ count(theme.attachmentname, sbAttach.toString());
				// A theme with no hits is skipped even when its matchnum is 0; otherwise it needs
				// at least matchnum hits. For example, with matchnum 2, one subject word plus one
				// content word found gives 2 hits and adds the theme's score.
				if (iHits == 0 || iHits < theme.matchnum)
					continue;
				JSONObject jso = new JSONObject();
				jso.put("spamTypeShowName", theme.name);
				jso.put("score", theme.score);
				jso.put("detail", String.valueOf(iHits));
				ja.put(jso);
				fTotal += theme.score;
			}
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("list", ja);
			jsonObj.put("totalscore", fTotal);
			jsonObj.put("subject", subject == null ? "" : subject);
			AjaxUtil.ajaxSuccess(request, response, jsonObj);
		} catch (Exception e) {
			e.printStackTrace();
			AjaxUtil.ajaxFail(request, response, "info.uploadfail", null);
		} finally {
			try {
				Util.deleteDir(fTemp);
			} catch (Exception e) {
			}
		}
	}

	/** how many of the words occur in the text */
	private static int count(String words, String text) {
		// Counts how many distinct words appear at least once, ignoring case, not how often they
		// occur: the words "loan, cash" against "Cash CASH now" give 1. A leading separator yields
		// an empty first word, which the length check skips.
		if (words == null || text == null)
			return 0;
		String lower = text.toLowerCase();
		String[] ws = words.split("[,;\\s]+");
		int iRet = 0;
		for (int i = 0; i < ws.length; i++) {
			if (ws[i].length() > 0 && lower.indexOf(ws[i].toLowerCase()) >= 0)
				iRet++;
		}
		return iRet;
	}
}
