/*
 * uploadAndSendEmail parses the multipart form with a 5 MB limit and reads candidates from every
 * uploaded file, deleting each file after reading. It then builds one MIME message per candidate
 * and hands its raw text to sendOrginalMail, counting returns of 0. It fails outright only when no
 * candidate or no subject is found. Otherwise it reports success if at least one mail went out;
 * each failed send is logged and skipped.
 */
package dorvetix.web.dennis;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.info.XInfo;
import dorvetix.util.SysConts;
import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.MessageAdmin;
import dorvetix.web.MultipartRequest;
import dorvetix.web.UploadMoreException;
import dorvetix.web.WebUtil;

/**
 * Sends one mail to each candidate of an uploaded list: the list is a text file (UTF-8), one
 * candidate a line, "address" or "address,name"; the form gives subject and content (html when
 * html=true). Each candidate gets a mail of its own, put into the spool for the transfer agent.
 */
public class RecruiterSendEmail
{
	/**
	 * A cap on candidates across all uploaded files together.
	 */
	private static final int MAX_RECIPIENTS = 1000;

	public static void uploadAndSendEmail(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null || ms.userinfo == null)
		{
			XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			return;
		}
		MultipartRequest req;
		try
		{
			// Too large an upload gets its own size message instead of the generic upload failure.
			req = new MultipartRequest(request, MailMain.s_config.getServerTempPath(), 5L * 1024 * 1024);
		}
		catch (UploadMoreException e)
		{
			XInfo.gotoInfo(ms, request, response, "info.uploadmore", null, 0);
			return;
		}
		catch (IOException e)
		{
			XInfo.gotoInfo(ms, request, response, "info.uploadfail", null, 0);
			return;
		}
		String subject = decode(req.getParameter("subject"));
		String content = decode(req.getParameter("content"));
		boolean bHtml = Util.getBool4String(req.getParameter("html"));
		ArrayList alRcpt = new ArrayList();
		Enumeration files = req.getFileNames();
		while (files.hasMoreElements())
		{
			File f = req.getFile((String) files.nextElement());
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
			try
			{
				String line;
				// Once the cap is reached, each later file is still opened, has one line read, and
				// is deleted.
				while ((line = br.readLine()) != null && alRcpt.size() < MAX_RECIPIENTS)
				{
					line = line.trim();
					if (line.length() == 0 || line.startsWith("#")) continue;
					int iComma = line.indexOf(',');
					// The text before the first comma is the address and the rest is the name,
					// both trimmed, so a second comma stays in the name; a line without a comma
					// gets an empty name.
					String addr = (iComma < 0 ? line : line.substring(0, iComma)).trim();
					String name = iComma < 0 ? "" : line.substring(iComma + 1).trim();
					// The address needs an '@' that is not its first character; other lines are
					// skipped without notice.
					if (addr.indexOf('@') <= 0) continue;
					alRcpt.add(new String[] { addr, name });
				}
			}
			finally
			{
				br.close();
				// The upload is deleted after closing, whether or not reading succeeded.
				f.delete();
			}
		}
		if (alRcpt.size() == 0 || subject.length() == 0)
		{
			XInfo.gotoInfo(ms, request, response, "info.sendfail", null, 0);
			return;
		}
		String from = ms.userinfo.getDefaultMailAddress();
		// A session without properties only builds and serializes the messages here; sending goes
		// through sendOrginalMail.
		Session mailSession = Session.getInstance(new Properties());
		int iSent = 0;
		for (int i = 0; i < alRcpt.size(); i++)
		{
			String[] r = (String[]) alRcpt.get(i);
			try
			{
				MimeMessage mm = new MimeMessage(mailSession);
				mm.setFrom(new InternetAddress(from));
				mm.setRecipient(MimeMessage.RecipientType.TO, new InternetAddress(r[0], r[1], "UTF-8"));
				mm.setSubject(subject, "UTF-8");
				mm.setSentDate(new Date());
				if (bHtml)
					mm.setText(content, "UTF-8", "html");
				else
					mm.setText(content, "UTF-8");
				mm.saveChanges();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				mm.writeTo(bos);
				// ISO-8859-1 maps each byte to one char, so the serialized message bytes pass
				// through the string unchanged.
				if (MessageAdmin.sendOrginalMail(from, r[0], bos.toString("ISO-8859-1"), "ISO-8859-1") == 0) iSent++;
			}
			catch (Exception e)
			{
				// A failure for one candidate is logged and the loop goes on to the next.
				MailMain.s_log.log(ms.session_id, 1, 1883, ms.userinfo.getUseraccount_str() + " fail to send to " + r[0] + ": " + e.getMessage());
			}
		}
		MailMain.s_log.log(ms.session_id, 2, 1883, ms.userinfo.getUseraccount_str() + " sent recruiter mail to " + iSent + " candidate(s)");
		XInfo.gotoInfo(ms, request, response, iSent > 0 ? "info.sendsuccess" : "info.sendfail", null, 0);
	}

	/**
	 * Absent fields become "", so the subject check sees length 0.
	 */
	private static String decode(String s)
	{
		if (s == null) return "";
		return Util.formatRequest(s, MailMain.s_os, SysConts.New_InCharSet);
	}
}
