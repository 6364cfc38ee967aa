/*
 * Serves the AJAX requests for custom folders, and only to the postmaster root; each handler
 * returns at once when getAdminSession has already written a failure. The list is loaded once from
 * conf/customfolder.xml and kept for the life of the process. Listing and editing synchronize on
 * the class, which is the same lock getCustomFolderList holds, and every edit rewrites the whole
 * file. createCustomerFolder walks every domain and user and adds the folder where it is missing,
 * counting the additions.
 */
package dorvetix.customfolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.util.Folder;
import dorvetix.util.SysConts;
import dorvetix.util.UserAccount;
import dorvetix.util.UserAccountList;
import dorvetix.util.Util;
import dorvetix.web.FolderAdmin;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.MessageAdmin;
import dorvetix.web.WebUtil;

/**
 * Administration of the custom folders (conf/customfolder.xml under the mail-server home).
 */
public class CustomFolderAdmin
{
	/**
	 * Nothing here resets this field, so once loaded the list is the one every handler works on.
	 */
	private static CustomFolderList s_cfl = null;

	/**
	 * As a static synchronized method, this locks CustomFolderAdmin.class, the same monitor the
	 * synchronized blocks below use.
	 */
	public static synchronized CustomFolderList getCustomFolderList()
	{
		if (s_cfl == null)
		{
			CustomFolderList cfl = new CustomFolderList();
			cfl.init(MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR + "conf"
					+ SysConts.FILE_SEPARATOR + "customfolder.xml");
			s_cfl = cfl;
		}
		return s_cfl;
	}

	/**
	 * This returns null after it has written the failure response: "info.nologin" without a
	 * session or user, and "info.noright" for anyone but the postmaster root.
	 */
	private static MailSession getAdminSession(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null || ms.userinfo == null)
		{
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return null;
		}
		if (ms.userinfo.isPostmasterRoot() == false)
		{
			AjaxUtil.ajaxFail(request, response, "info.noright", null);
			return null;
		}
		return ms;
	}

	public static void getCustomerFolderList(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		if (getAdminSession(request, response) == null) return;
		CustomFolderList cfl = getCustomFolderList();
		try
		{
			JSONArray ja = new JSONArray();
			// The class lock keeps a concurrent save from changing the list while it is being
			// read.
			synchronized (CustomFolderAdmin.class)
			{
				for (int i = 0; i < cfl.alCustomFolder.size(); i++)
				{
					CustomFolder cf = (CustomFolder) cfl.alCustomFolder.get(i);
					JSONObject jo = new JSONObject();
					jo.put("foldercode", cf.FolderCode);
					jo.put("foldername", cf.FolderName);
					jo.put("where", cf.Where);
					jo.put("create", cf.bCreate);
					ja.put(jo);
				}
			}
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("ret_code", 0);
			jsonObj.put("total", ja.length());
			jsonObj.put("customfolderlist", ja);
			response.getWriter().write(jsonObj.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/** adds or changes a custom folder (foldercode, foldername, where, create); op=del removes it */
	public static void saveCustomerFolder(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		if (getAdminSession(request, response) == null) return;
		String code = WebUtil.getParameter(request, true, "foldercode");
		String name = WebUtil.getParameter(request, true, "foldername");
		String where = WebUtil.getParameter(request, true, "where");
		String op = WebUtil.getParameter(request, true, "op");
		boolean bCreate = Util.getBool4String(WebUtil.getParameter(request, true, "create"));
		// The code becomes a directory name, so it must be non-blank, pass Util.dirSafe and not be
		// rejected by Folder.beBL; all three checks use the trimmed value.
		if (code == null || code.trim().length() == 0 || Util.dirSafe(code.trim()) == false || Folder.beBL(code.trim()))
		{
			AjaxUtil.ajaxFail(request, response, "info.sefail", null);
			return;
		}
		code = code.trim();
		CustomFolderList cfl = getCustomFolderList();
		synchronized (CustomFolderAdmin.class)
		{
			CustomFolder cf = cfl.findByCode(code);
			// Only op "del" removes; any other value, including none, adds or updates.
			if ("del".equals(op))
			{
				// Deleting an unknown code is not an error, and the file is still rewritten.
				if (cf != null) cfl.alCustomFolder.remove(cf);
			}
			else
			{
				if (cf == null)
				{
					cf = new CustomFolder();
					cf.FolderCode = code;
					cfl.alCustomFolder.add(cf);
				}
				// When no name is given, the code is shown: code "projects" with an empty name
				// gets the name "projects".
				cf.FolderName = (name == null || name.length() == 0) ? code : name;
				cf.Where = where == null ? "" : where;
				cf.bCreate = bCreate;
			}
			// The write runs under the class lock, so no other request is editing the list while
			// it is written.
			if (cfl.save() != 0)
			{
				AjaxUtil.ajaxFail(request, response, "info.sefail", null);
				return;
			}
		}
		AjaxUtil.ajaxSuccess(request, response, "info.sesuccess", null);
	}

	/** creates the custom folder (foldercode) in the mailbox of every existing user */
	public static void createCustomerFolder(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		if (getAdminSession(request, response) == null) return;
		String code = WebUtil.getParameter(request, true, "foldercode");
		// The code is trimmed before the lookup, and a missing code finds nothing, which gives
		// "info.foldernotexist".
		CustomFolder cf = getCustomFolderList().findByCode(code == null ? null : code.trim());
		if (cf == null)
		{
			AjaxUtil.ajaxFail(request, response, "info.foldernotexist", null);
			return;
		}
		int iCount = 0;
		Hashtable hsDomain = MessageAdmin.getAllDomainList();
		Enumeration en = hsDomain.keys();
		while (en.hasMoreElements())
		{
			String domain = (String) en.nextElement();
			UserAccountList ual = new UserAccountList();
			try
			{
				// A domain whose user list fails to load is skipped without notice.
				ual.init(domain, UserAccountList.INITTYPE_USER_DOMAINADMIN, "", -1, 0, 0, null, null, null, null);
			}
			catch (Exception e)
			{
				continue;
			}
			for (int i = 0; i < ual.alUserAccount.size(); i++)
			{
				UserAccount ua = (UserAccount) ual.alUserAccount.get(i);
				// Only users who got the folder newly added and saved are counted.
				if (addToUser(ua.m_domain, ua.username, cf)) iCount++;
			}
		}
		try
		{
			Hashtable hs = new Hashtable();
			hs.put("count", Integer.valueOf(iCount));
			AjaxUtil.ajaxSuccess(request, response, "info.sesuccess", null, hs);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private static boolean addToUser(String domain, String uid, CustomFolder cf)
	{
		// Without a folder list for the user, nothing is done and the user is not counted.
		ArrayList alFolder = MessageAdmin.getFolderList(domain, uid, 0);
		if (alFolder == null) return false;
		// Users who already have a folder with this code are skipped, so repeating the request
		// adds nothing for them.
		if (MessageAdmin.findFolder(alFolder, cf.FolderCode) != null) return false;
		// The directory is created first; if that fails, the user's folder list is left unchanged.
		if (FolderAdmin.add(domain, uid, cf.FolderCode) != 0) return false;
		Folder f = new Folder();
		// FolderName holds the code, which is the directory name, while the description and the
		// IMAP name take the display name.
		f.FolderName = cf.FolderCode;
		f.FolderDesc = cf.FolderName;
		f.ImapName = cf.FolderName;
		// The index is one past the current count: a user with 6 folders gets index 7.
		f.FolderIndex = alFolder.size() + 1;
		f.Sub = true;
		alFolder.add(f);
		// This is true only when saving the folder list succeeds; the directory already exists by
		// then.
		return FolderAdmin.save(domain, uid, alFolder) == 0;
	}
}
