/*
 * Checks the session and the postmaster-root right, then parses the multipart body into the server
 * temp path. Each uploaded file is moved into a new learning file from SAAdmin for the chosen
 * type.
 */
package dorvetix.web;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.info.XInfo;
import dorvetix.util.Util;

/**
 * Seeds the Bayes learning of the anti-spam engine: the system administrator uploads sample
 * mails (multipart; learntype=spam or ham), which are handed to the engine through the
 * learning directories of SAAdmin.
 */
public class BayesAdmin
{
	public static void init(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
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
		MultipartRequest req;
		try
		{
			req = new MultipartRequest(request, MailMain.s_config.getServerTempPath(), -1L);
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
		// Only an exact "ham" selects ham learning; an absent or any other value falls back to
		// spam.
		String strType = "ham".equals(req.getParameter("learntype")) ? SAAdmin.LEARN_HAM : SAAdmin.LEARN_SPAM;
		int iNum = 0;
		Enumeration files = req.getFileNames();
		while (files.hasMoreElements())
		{
			File f = req.getFile((String) files.nextElement());
			// Each file gets its own new target from SAAdmin. When renameTo fails, the file is
			// copied and the temp file deleted.
			File target = SAAdmin.newLearnFile(strType);
			if (!f.renameTo(target))
			{
				Util.copyFile(f, target);
				f.delete();
			}
			iNum++;
		}
		MailMain.s_log.log(ms.session_id, 2, 12595, " bayes init: " + iNum + " " + strType + " sample(s) handed to the anti-spam engine");
		// Success needs at least one file part; an upload without files shows info.uploadfail.
		XInfo.gotoInfo(ms, request, response, iNum > 0 ? "info.sesuccess" : "info.uploadfail", null, 0);
	}
}
