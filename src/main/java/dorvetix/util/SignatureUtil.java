package dorvetix.util;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import dorvetix.web.MailSession;
import dorvetix.web.ServerConf;
import dorvetix.web.UserInfo;

/**
 * Sets up the signatures of a logged-in user.
 */
public class SignatureUtil
{
	/**
	 * Loads the user's signatures into ms.userinfo.us_signature (from the database with
	 * authentication type 0, else from signature.xml in the user path). With bEditor, the images
	 * of the signatures are put into the session's editor directory and the signatures show them
	 * by url, so that the compose form can show them and a sent mail takes them along.
	 */
	public static void initUserSignatrueEnv(MailSession ms, HttpServletRequest request, boolean bEditor)
	{
		if (ms == null || ms.userinfo == null)
			return;
		UserInfo ui = ms.userinfo;
		UserSignature us = new UserSignature();
		us.username = ui.getUid();
		us.domain = ui.domain;
		try
		{
			// Authentication type 0 keeps signatures in the database; every other type uses
			// signature.xml in the user path.
			if (ServerConf.i_AUTHTYPE == 0)
			{
				us.mysqlInit(ui.domain, ui.getUid());
			}
			else
			{
				String strPath = UserAccount.getSuitUserPath(ui.getUid(), ui.domain);
				// With no user path, us stays without signatures.
				if (strPath != null)
					us.init(strPath + SysConts.FILE_SEPARATOR + "signature.xml");
			}
		}
		catch (Exception e)
		{
			// A failed load still leaves the empty or partly filled UserSignature on the user.
			e.printStackTrace();
		}
		ui.us_signature = us;
		if (!bEditor)
			return;
		String strDir = us.getFileDir();
		String[] files = null;
		if (strDir != null)
			files = new File(strDir).list();
		String strEditorPath = null;
		Enumeration e = us.h_signature.elements();
		while (e.hasMoreElements())
		{
			Signature s = (Signature) e.nextElement();
			if (s.content == null || s.content.length() == 0)
				continue;
			java.util.ArrayList alName = new java.util.ArrayList(s.hsFileData.keySet());
			// Joins the names read from the database with the files in the signature directory,
			// each name once.
			for (int i = 0; files != null && i < files.length; i++)
			{
				if (!alName.contains(files[i]))
					alName.add(files[i]);
			}
			for (int i = 0; i < alName.size(); i++)
			{
				String strFileName = (String) alName.get(i);
				// A plain substring test, so only images whose names appear in the content are
				// copied.
				if (s.content.indexOf(strFileName) < 0)
					continue;
				String strUrl = ms.getEditorTempUrl() + strFileName;
				// Content already showing the url is skipped. Replacing the name again would put
				// the url prefix in twice, because the url itself contains the name.
				if (s.content.indexOf(strUrl) >= 0)
					continue;
				byte[] bs = s.getFileBytes(strFileName, strDir);
				if (bs == null)
					continue;
				// The editor path is fetched once, and only when there is a file to write.
				if (strEditorPath == null)
					strEditorPath = ms.getEditorTempPath();
				FileOutputStream fos = null;
				try
				{
					fos = new FileOutputStream(new File(strEditorPath, strFileName));
					fos.write(bs);
				}
				catch (Exception ex)
				{
					// A file that cannot be written is skipped, and the content keeps the bare
					// name.
					continue;
				}
				finally
				{
					try
					{
						if (fos != null)
							fos.close();
					}
					catch (Exception ex)
					{
					}
				}
				// Registered in the session and in hsUrl so that a sent mail and getStoreContent
				// can map the url back to the file name.
				ms.m_hsEditorUpload.put(strUrl, strFileName);
				s.hsUrl.put(strUrl, strFileName);
				s.content = Util.replace(s.content, strFileName, strUrl);
			}
		}
	}
}
