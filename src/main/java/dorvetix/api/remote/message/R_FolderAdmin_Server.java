/*
 * Serves folder listing, creation, deletion and renaming, plus deleting and moving messages, for
 * the mailbox named in request.property.username and domain. Each handler parses the XML, checks
 * its inputs, opens a simple session through open, and closes it in a finally block through close.
 * Folders are looked up first by shown name and then by code. Message calls check the folder codes
 * and ids with safeName before opening a session. A null return means the XML did not parse, and
 * RemoteAPIServer answers that with fail.
 */
package dorvetix.api.remote.message;

import java.util.ArrayList;
import java.util.Vector;

import dorvetix.api.remote.RemoteAPIServer;
import dorvetix.util.ConfParam;
import dorvetix.util.Folder;
import dorvetix.util.Param;
import dorvetix.util.Util;
import dorvetix.web.FolderAdmin;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.MessageAdmin;

/**
 * Server side of R_FolderAdmin: a user's mail folders and moving or deleting their messages.
 * Folders made through the API are named by their shown name (FolderDesc); a new folder gets a
 * generated folder code, like one made in the web mail. Messages are named by folder code.
 */
public class R_FolderAdmin_Server extends R_FolderAdmin
{
	public static String doGetFolderList(String strXml)
	{
		ConfParam cp = new ConfParam();
		// A null return here is turned into the general fail by RemoteAPIServer.
		if (cp.OpenString(strXml) == 1) return null;
		MailSession ms = open(cp);
		if (ms == null) return result("notexist");
		try
		{
			ArrayList alFolder = MessageAdmin.getFolderList(ms, ms.userinfo.domain, ms.userinfo.getUid(), 0);
			if (alFolder == null) return RemoteAPIServer.getGeneralFail();
			StringBuffer sbXml = new StringBuffer();
			sbXml.append("<response><result>ok</result><property>");
			for (int i = 0; i < alFolder.size(); i++)
			{
				Folder f = (Folder) alFolder.get(i);
				sbXml.append("<folder>");
				// Names and descriptions are escaped; the counts are plain integers.
				sbXml.append("<name>").append(Util.htmlspecialchars(f.FolderName, false, false)).append("</name>");
				sbXml.append("<desc>").append(Util.htmlspecialchars(f.FolderDesc, false, false)).append("</desc>");
				sbXml.append("<total>").append(f.iTotalMsg).append("</total>");
				sbXml.append("<new>").append(f.iNewMsg).append("</new>");
				sbXml.append("</folder>");
			}
			sbXml.append("</property></response>");
			return sbXml.toString();
		}
		finally
		{
			// Runs on every return inside the try, so each opened session is closed.
			close(ms);
		}
	}

	public static String doAddFolder(String strXml)
	{
		ConfParam cp = new ConfParam();
		if (cp.OpenString(strXml) == 1) return null;
		String strDesc = cp.GetParamString("request.property.foldername").trim();
		// An empty name fails before any session is opened.
		if (strDesc.length() == 0) return RemoteAPIServer.getGeneralFail();
		MailSession ms = open(cp);
		if (ms == null) return result("notexist");
		try
		{
			String domain = ms.userinfo.domain;
			String username = ms.userinfo.getUid();
			ArrayList alFolder = MessageAdmin.getFolderList(ms, domain, username, 0);
			if (alFolder == null) return RemoteAPIServer.getGeneralFail();
			// find also matches folder codes, so a new shown name equal to an existing code also
			// gives "exist".
			if (find(alFolder, strDesc) != null) return result("exist");
			Folder f = new Folder();
			f.FolderDesc = strDesc;
			f.ImapName = strDesc;
			f.Sub = true;
			f.FolderIndex = alFolder.size() + 1;
			// The code is taken from the current milliseconds and bumped by one until it is
			// unused: if 1000 is taken, 1001 is tried.
			String folderName = String.valueOf(System.currentTimeMillis());
			while (MessageAdmin.findFolder(alFolder, folderName) != null)
				folderName = String.valueOf(Long.parseLong(folderName) + 1);
			f.FolderName = folderName;
			alFolder.add(f);
			// The folder is added before the list is saved, and a failed add skips the save.
			if (FolderAdmin.add(domain, username, folderName) != 0 || FolderAdmin.save(domain, username, alFolder) != 0)
				return RemoteAPIServer.getGeneralFail();
			MailMain.s_ApiLog.log("0", 4, 2010, username + "@" + domain + " add folder " + strDesc);
			return RemoteAPIServer.getGeneralOk();
		}
		finally
		{
			close(ms);
		}
	}

	public static String doDelFolder(String strXml)
	{
		ConfParam cp = new ConfParam();
		if (cp.OpenString(strXml) == 1) return null;
		String strName = cp.GetParamString("request.property.foldername").trim();
		MailSession ms = open(cp);
		if (ms == null) return result("notexist");
		try
		{
			String domain = ms.userinfo.domain;
			String username = ms.userinfo.getUid();
			ArrayList alFolder = MessageAdmin.getFolderList(ms, domain, username, 0);
			// A null folder list makes find return null, which gives "notexist".
			Folder f = find(alFolder, strName);
			if (f == null) return result("notexist");
			if (Folder.beBL(f.FolderName)) return RemoteAPIServer.getGeneralFail();
			// The folder is dropped from the list first, and the list is saved only after
			// FolderAdmin.del returns 0.
			alFolder.remove(f);
			if (FolderAdmin.del(ms.userinfo, domain, username, f.FolderName) != 0)
				return RemoteAPIServer.getGeneralFail();
			FolderAdmin.save(domain, username, alFolder);
			MailMain.s_ApiLog.log("0", 4, 2010, username + "@" + domain + " delete folder " + strName);
			return RemoteAPIServer.getGeneralOk();
		}
		finally
		{
			close(ms);
		}
	}

	public static String doRenameFolder(String strXml)
	{
		ConfParam cp = new ConfParam();
		if (cp.OpenString(strXml) == 1) return null;
		String strName = cp.GetParamString("request.property.foldername").trim();
		String strNewDesc = cp.GetParamString("request.property.newfoldername").trim();
		if (strNewDesc.length() == 0) return RemoteAPIServer.getGeneralFail();
		MailSession ms = open(cp);
		if (ms == null) return result("notexist");
		try
		{
			String domain = ms.userinfo.domain;
			String username = ms.userinfo.getUid();
			ArrayList alFolder = MessageAdmin.getFolderList(ms, domain, username, 0);
			Folder f = find(alFolder, strName);
			if (f == null) return result("notexist");
			if (Folder.beBL(f.FolderName)) return RemoteAPIServer.getGeneralFail();
			Folder same = MessageAdmin.findFolderDesc(alFolder, strNewDesc);
			// Renaming a folder to its own current shown name passes, because same is f.
			if (same != null && same != f) return result("exist");
			// Only the shown and IMAP names change; the folder code, and with it the stored
			// messages, stay put.
			f.FolderDesc = strNewDesc;
			f.ImapName = strNewDesc;
			if (FolderAdmin.save(domain, username, alFolder) != 0)
				return RemoteAPIServer.getGeneralFail();
			MailMain.s_ApiLog.log("0", 4, 2010, username + "@" + domain + " rename folder " + strName + " to " + strNewDesc);
			return RemoteAPIServer.getGeneralOk();
		}
		finally
		{
			close(ms);
		}
	}

	public static String doDeleteMessage(String strXml)
	{
		ConfParam cp = new ConfParam();
		if (cp.OpenString(strXml) == 1) return null;
		String folder = cp.GetParamString("request.property.foldername");
		String[] msgids = getMsgids(cp);
		// The folder here is a code, not a shown name, and it is not resolved through find.
		if (!safeName(folder) || msgids == null) return RemoteAPIServer.getGeneralFail();
		MailSession ms = open(cp);
		if (ms == null) return result("notexist");
		try
		{
			MessageAdmin.deleteMsg(ms.userinfo.domain, ms.userinfo.getUid(), ms, "", folder, msgids);
			return RemoteAPIServer.getGeneralOk();
		}
		finally
		{
			close(ms);
		}
	}

	public static String doMoveMessage(String strXml)
	{
		ConfParam cp = new ConfParam();
		if (cp.OpenString(strXml) == 1) return null;
		String folder = cp.GetParamString("request.property.foldername");
		String tofolder = cp.GetParamString("request.property.tofoldername");
		String[] msgids = getMsgids(cp);
		if (!safeName(folder) || !safeName(tofolder) || msgids == null) return RemoteAPIServer.getGeneralFail();
		MailSession ms = open(cp);
		if (ms == null) return result("notexist");
		try
		{
			ArrayList alFolder = MessageAdmin.getFolderList(ms, ms.userinfo.domain, ms.userinfo.getUid(), 0);
			// Only the target is checked against the list; the source folder is passed on as
			// given.
			if (MessageAdmin.findFolder(alFolder, tofolder) == null) return result("notexist");
			MessageAdmin.moveMsg(ms.userinfo.domain, ms.userinfo.getUid(), ms, "", folder, tofolder, msgids);
			return RemoteAPIServer.getGeneralOk();
		}
		finally
		{
			close(ms);
		}
	}

	/** A session on the mailbox of request.property.username@domain, or null when there is no such user. */
	static MailSession open(ConfParam cp)
	{
		// Both values come straight from the request; a missing one reads as "".
		return MailSession.makeSimpleSession(cp.GetParamString("request.property.domain"), cp.GetParamString("request.property.username"));
	}

	static void close(MailSession ms)
	{
		// Callers only reach this after checking ms for null; the session is dropped from the
		// session admin before logOut.
		MailMain.s_sessionadmin.logout(ms.session_id);
		ms.logOut(false, false);
	}

	/** A folder code or message id: one plain path component. */
	static boolean safeName(String name)
	{
		// "x/../y" fails on '/', and ".." alone fails here. Only names that pass all of these
		// checks are handed to Util.dirSafe.
		if (name == null || name.length() == 0 || name.equals(".") || name.equals(".."))
			return false;
		return name.indexOf('/') < 0 && name.indexOf('\\') < 0 && Util.dirSafe(name);
	}

	static String result(String res)
	{
		// The word is inserted unescaped; the callers pass fixed words.
		return "<response><result>" + res + "</result></response>";
	}

	/** The folder named by its shown name, else by its code. */
	private static Folder find(ArrayList alFolder, String name)
	{
		if (alFolder == null) return null;
		// When one folder's shown name equals another folder's code, the shown name wins.
		Folder f = MessageAdmin.findFolderDesc(alFolder, name);
		if (f == null) f = MessageAdmin.findFolder(alFolder, name);
		return f;
	}

	private static String[] getMsgids(ConfParam cp)
	{
		Vector v = cp.GetParamVt("request.property.msgid");
		// No msgid gives null, and so does a single id that fails safeName, so one bad id rejects
		// the whole call.
		if (v.size() == 0) return null;
		String[] msgids = new String[v.size()];
		for (int i = 0; i < msgids.length; i++)
		{
			msgids[i] = ((Param) v.get(i)).ParamValue;
			if (!safeName(msgids[i])) return null;
		}
		return msgids;
	}
}
