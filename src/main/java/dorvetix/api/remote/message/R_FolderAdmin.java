/*
 * Sends mail folder and message requests for one user through the remote API. Folder changes and
 * message moves or deletes share call, which maps the reply to a result code. getFolderList also
 * reads the returned folder elements into Folder objects, and msgValues lays out the message
 * requests with one msgid element per id.
 */
package dorvetix.api.remote.message;

import java.util.ArrayList;
import java.util.Enumeration;

import dorvetix.api.remote.Env;
import dorvetix.api.remote.RemoteApiUtil;
import dorvetix.util.ConfParam;
import dorvetix.util.Folder;
import dorvetix.util.Param;
import dorvetix.util.Util;

/**
 * Remote API client for a user's mail folders. Return codes: 0 ok, -1 no reply from the server,
 * 1 the user or folder does not exist, 2 the folder exists already, 3 fail.
 */
public class R_FolderAdmin
{
	public static String m_classname = "R_FolderAdmin";

	public static String ACTION_GetFolderList	= "GetFolderList";
	public static String ACTION_AddFolder		= "AddFolder";
	public static String ACTION_DelFolder		= "DelFolder";
	public static String ACTION_RenameFolder	= "RenameFolder";
	public static String ACTION_DeleteMessage	= "DeleteMessage";
	public static String ACTION_MoveMessage		= "MoveMessage";

	/** Adds the user's folders (FolderName the folder id, FolderDesc its shown name) to alRet. */
	public static int getFolderList(Env env, String username, String domain, ArrayList<Folder> alRet)
	{
		String strXml = RemoteApiUtil.encodeRequest(m_classname, ACTION_GetFolderList, null,
			new String[] { "username", username, "domain", domain });
		ConfParam cp = RemoteApiUtil.executeRequest(env, m_classname, ACTION_GetFolderList, strXml);
		int iRet = RemoteApiUtil.getResultCode(cp);
		// On any non-zero code, alRet is left untouched.
		if (iRet != 0)
			return iRet;
		// Each folder element of the reply becomes one Folder, and a missing name or desc becomes
		// "". alRet is appended to and never cleared.
		for (Enumeration en = cp.GetParamVt("response.property.folder").elements(); en.hasMoreElements();)
		{
			Param p = (Param) en.nextElement();
			Folder f = new Folder();
			f.FolderName = Util.nullToEmpty(p.getSubParamString("name"));
			f.FolderDesc = Util.nullToEmpty(p.getSubParamString("desc"));
			// Both counts share one try. If total is "12" and new is "x", iTotalMsg is 12 and
			// iNewMsg keeps its default; if total itself is missing or not a number, both keep
			// their defaults.
			try
			{
				f.iTotalMsg = Integer.parseInt(p.getSubParamString("total").trim());
				f.iNewMsg = Integer.parseInt(p.getSubParamString("new").trim());
			}
			catch (Exception e)
			{
			}
			alRet.add(f);
		}
		return 0;
	}

	public static int addFolder(Env env, String username, String domain, String foldername)
	{
		return call(env, ACTION_AddFolder, new String[] { "username", username, "domain", domain, "foldername", foldername });
	}

	public static int delFolder(Env env, String username, String domain, String foldername)
	{
		return call(env, ACTION_DelFolder, new String[] { "username", username, "domain", domain, "foldername", foldername });
	}

	public static int renameFolder(Env env, String username, String domain, String foldername, String newfoldername)
	{
		return call(env, ACTION_RenameFolder, new String[] { "username", username, "domain", domain,
			"foldername", foldername, "newfoldername", newfoldername });
	}

	public static int deleteMessage(Env env, String username, String domain, String foldername, String[] msgids)
	{
		return call(env, ACTION_DeleteMessage, msgValues(username, domain, foldername, null, msgids));
	}

	public static int moveMessage(Env env, String username, String domain, String foldername, String tofoldername, String[] msgids)
	{
		return call(env, ACTION_MoveMessage, msgValues(username, domain, foldername, tofoldername, msgids));
	}

	/**
	 * Repeats the element name "msgid" for each id, so ids {"a","b"} give 10 entries in total.
	 * tofoldername is left out when null, which is how deleteMessage calls it.
	 */
	private static String[] msgValues(String username, String domain, String foldername, String tofoldername, String[] msgids)
	{
		ArrayList al = new ArrayList();
		al.add("username"); al.add(username);
		al.add("domain"); al.add(domain);
		al.add("foldername"); al.add(foldername);
		if (tofoldername != null)
		{
			al.add("tofoldername"); al.add(tofoldername);
		}
		// A null or empty msgids sends no msgid element, and the server side then replies with the
		// general fail.
		for (int i = 0; msgids != null && i < msgids.length; i++)
		{
			al.add("msgid"); al.add(msgids[i]);
		}
		return (String[]) al.toArray(new String[al.size()]);
	}

	private static int call(Env env, String action, String[] nameValues)
	{
		String strXml = RemoteApiUtil.encodeRequest(m_classname, action, null, nameValues);
		return RemoteApiUtil.getResultCode(RemoteApiUtil.executeRequest(env, m_classname, action, strXml));
	}
}
