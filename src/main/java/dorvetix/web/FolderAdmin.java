/*
 * Manages a user's mail folders on disk: the folder directories under the user path and the
 * folder.xml list. getFolderPath maps a folder name to its directory. add uses it to create a
 * folder, and del uses it to remove the directory after MessageAdmin has deleted the messages.
 * save rebuilds folder.xml from Folder objects and swaps it in through a temporary file.
 * getFolderList_Ajax returns the session user's folders with their counts as JSON, leaving out the
 * exception, spam and virus folders when the server configuration hides them.
 */
package dorvetix.web;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.util.Folder;
import dorvetix.util.SysConts;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;

/**
 * The user's mail folders: the folder directories under Maildir and the folder list file
 * folder.xml (the same format UserAccount writes when it creates the account).
 */
public class FolderAdmin
{
	/** the directory that holds the messages of a folder (box folders lie beside Maildir) */
	public static String getFolderPath(String strUserName, String strDomain, String mbtype)
	{
		// Box folders sit directly under the user path and other folders under Maildir. For
		// example, with user path U and a non-box folder "work", the result is U/Maildir/work.
		String userPath = UserAccount.getSuitUserPath(strUserName, strDomain);
		if (userPath == null || mbtype == null) return null;
		if (Folder.beBox(mbtype))
			return userPath + SysConts.FILE_SEPARATOR + mbtype;
		return userPath + SysConts.FILE_SEPARATOR + "Maildir" + SysConts.FILE_SEPARATOR + mbtype;
	}

	/** creates the directory of a new folder; 0 when it exists afterwards */
	public static int add(String strDomain, String strUserName, String strFolderName)
	{
		if (strFolderName == null || strFolderName.length() == 0) return 1;
		// Names that Util.dirSafe refuses are rejected before they are joined into a path.
		if (Util.dirSafe(strFolderName) == false) return 1;
		String path = getFolderPath(strUserName, strDomain, strFolderName);
		if (path == null) return 1;
		File f = new File(path);
		// An existing directory counts as success, so adding the same folder again returns 0; an
		// existing plain file with that name returns 1.
		if (f.exists()) return f.isDirectory() ? 0 : 1;
		return f.mkdirs() ? 0 : 1;
	}

	/** deletes the messages of a folder and then its directory */
	public static int del(UserInfo userinfo, String strDomain, String strUserName, String strFolderName)
	{
		if (strFolderName == null || strFolderName.length() == 0) return 1;
		if (Util.dirSafe(strFolderName) == false) return 1;
		// Folders for which Folder.beBL is true are refused; the same test sets the sysfolder flag
		// in the Ajax list.
		if (Folder.beBL(strFolderName)) return 1;
		// Messages are removed through MessageAdmin first, then the directory itself; the result
		// of this call is not checked.
		MessageAdmin.deleteMsg_Folder(strDomain, strUserName, userinfo, "", strFolderName);
		String path = getFolderPath(strUserName, strDomain, strFolderName);
		if (path == null) return 1;
		try
		{
			Util.deleteDir(new File(path), true);
		}
		catch (IOException e)
		{
			return 1;
		}
		return 0;
	}

	/** writes the folder list file of the user */
	public static int save(String strDomain, String strUserName, ArrayList alFolder)
	{
		String userPath = UserAccount.getSuitUserPath(strUserName, strDomain);
		if (userPath == null || alFolder == null) return 1;
		String strFolderFile = userPath + SysConts.FILE_SEPARATOR + "folder.xml";
		StringBuffer sbContent = new StringBuffer();
		sbContent.append("<?xml version=\"1.0\" encoding=\"");
		sbContent.append(SysConts.New_FileCharSet);
		sbContent.append("\"?>\r\n");
		sbContent.append("<folderlist>\r\n");
		for (int i = 0; i < alFolder.size(); i++)
		{
			Folder tempFolder = (Folder) alFolder.get(i);
			// Null entries and entries without a name are skipped, so the written list can be
			// shorter than alFolder.
			if (tempFolder == null || tempFolder.FolderName == null) continue;
			sbContent.append("   <folder folderindex=\"");
			sbContent.append(tempFolder.FolderIndex);
			sbContent.append("\" foldercode=\"");
			sbContent.append(Util.htmlspecialchars(tempFolder.FolderName, false, false));
			sbContent.append("\" foldername=\"");
			// When no description is set, the folder name is also written as foldername.
			sbContent.append(Util.htmlspecialchars(tempFolder.FolderDesc == null ? tempFolder.FolderName : tempFolder.FolderDesc, false, false));
			sbContent.append("\"");
			if (tempFolder.ImapName != null)
			{
				sbContent.append(" imapname=\"");
				sbContent.append(Util.htmlspecialchars(tempFolder.ImapName, false, false));
				sbContent.append("\"");
			}
			sbContent.append(" sub=\"");
			sbContent.append(tempFolder.Sub ? "true" : "false");
			sbContent.append("\"/>\r\n");
		}
		sbContent.append("</folderlist>");
		// The content is first written to folder.xml.tmp and then renamed over folder.xml, so a
		// failed write leaves the old list in place, because the old file is deleted only just
		// before the rename.
		File tmp = new File(strFolderFile + ".tmp");
		RandomAccessFile raf = null;
		try
		{
			tmp.delete();
			raf = new RandomAccessFile(tmp, "rw");
			raf.write(sbContent.toString().getBytes(SysConts.New_FileCharSet));
			raf.close();
			// Clearing raf after a successful close keeps the finally block from closing it a
			// second time.
			raf = null;
			File f = new File(strFolderFile);
			f.delete();
			// A failed rename returns 1, and by that point folder.xml has already been deleted.
			if (tmp.renameTo(f) == false) return 1;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return 1;
		}
		finally
		{
			if (raf != null) try { raf.close(); } catch (Exception e) {}
		}
		return 0;
	}

	/** the folders of the session's user with their message counts */
	public static void getFolderList_Ajax(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null)
		{
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}
		// The trailing 1 is passed straight to MessageAdmin.getFolderList, and a null result is
		// treated as an empty list.
		ArrayList alFolder = MessageAdmin.getFolderList(ms, ms.userinfo.domain, ms.userinfo.getUid(), 1);
		if (alFolder == null) alFolder = new ArrayList();
		try
		{
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("ret_code", 0);
			JSONArray ja = new JSONArray();
			for (int i = 0; i < alFolder.size(); i++)
			{
				Folder tempFolder = (Folder) alFolder.get(i);
				// Hidden system folders are dropped before counting, so total covers only the
				// folders actually sent.
				if (ServerConf.b_WM_MAILBOX_HIDE_EXCEPTION && tempFolder.FolderName.equals("exception")) continue;
				if (ServerConf.b_WM_MAILBOX_HIDE_SPAMBOX && tempFolder.FolderName.equals("spam")) continue;
				if (ServerConf.b_WM_MAILBOX_HIDE_VIRUSBOX && tempFolder.FolderName.equals("virus")) continue;
				JSONObject jsonFolder = new JSONObject();
				jsonFolder.put("foldername", tempFolder.FolderName);
				jsonFolder.put("folderdesc", tempFolder.FolderDesc);
				jsonFolder.put("folderindex", tempFolder.FolderIndex);
				jsonFolder.put("newmsgs", tempFolder.iNewMsg);
				jsonFolder.put("readmsgs", tempFolder.iReadMsg);
				jsonFolder.put("totalmsgs", tempFolder.iTotalMsg);
				jsonFolder.put("sysfolder", Folder.beBL(tempFolder.FolderName));
				ja.put(jsonFolder);
			}
			jsonObj.put("total", ja.length());
			jsonObj.put("folderlist", ja);
			response.getWriter().write(jsonObj.toString());
		}
		catch (Exception e)
		{
			// Errors are only logged, and no failure reply is written in that case.
			e.printStackTrace();
		}
	}
}
