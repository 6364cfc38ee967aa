/*
 * Handles the folder actions of the mail pages. Each public action has a plain form entry and an
 * overload taking bAjax, which picks whether answers go out as an AJAX result or as the info page
 * that links back to folderlist.jsp. Every action first gets the logged-in session through
 * getSession and stops when it returns null, then reads its parameters through getParam and loads
 * the user's folder list from MessageAdmin. It changes that in-memory list, persists it through
 * FolderAdmin and answers through reply. Folders are matched either by their code (FolderName, the
 * mbtype parameter) or by their shown name (FolderDesc).
 */
package dorvetix.web;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.info.XInfo;
import dorvetix.util.Folder;
import dorvetix.util.SysConts;
import dorvetix.util.Util;

/**
 * Adds, renames, deletes and empties the user's own mail folders.
 * Request parameters: foldername (the name shown to the user), mbtype (the folder's code).
 */
public class EditFolder
{
	/**
	 * The page that non-AJAX answers link back to; reply joins it to the session's style path, so
	 * each style gets its own folder list page.
	 */
	private static final String RETURN_PAGE = "folderlist.jsp";

	/**
	 * These four form entries are the same as the bAjax overloads called with false, so their
	 * result is shown on the info page and never as an AJAX answer.
	 */
	public static void add(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		add(false, request, response);
	}

	public static void rename(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		rename(false, request, response);
	}

	public static void del(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		del(false, request, response);
	}

	public static void clean(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		clean(false, request, response);
	}

	public static void add(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = getSession(bAjax, request, response);
		// When getSession returns null it has already written the not-logged-in answer, so nothing
		// more may be written to the response.
		if (ms == null) return;
		String strDesc = getParam(request, "foldername");
		// A name of only spaces counts as empty. The check uses a trimmed copy, and the stored
		// name is trimmed on the next line.
		if (strDesc == null || strDesc.trim().length() == 0)
		{
			reply(bAjax, ms, request, response, false, "info.foldernameempty");
			return;
		}
		strDesc = strDesc.trim();
		// The last argument 0 is passed to getFolderList as is. A null list is answered with
		// info.effail before any lookup, because findFolderDesc and size() need a list.
		ArrayList alFolder = MessageAdmin.getFolderList(ms, ms.userinfo.domain, ms.userinfo.getUid(), 0);
		if (alFolder == null)
		{
			reply(bAjax, ms, request, response, false, "info.effail");
			return;
		}
		// Shown names are compared through findFolderDesc, so a second folder with the same name
		// is refused with info.folderexist.
		if (MessageAdmin.findFolderDesc(alFolder, strDesc) != null)
		{
			reply(bAjax, ms, request, response, false, "info.folderexist");
			return;
		}
		Folder tempFolder = new Folder();
		tempFolder.FolderDesc = strDesc;
		// The new folder goes last: with 5 folders in the list it gets index 6.
		tempFolder.FolderIndex = alFolder.size() + 1;
		// The code is the current time in milliseconds as text. If that code is already in the
		// list it is counted up by one until it is free, so if 1000 were taken, 1001 would be
		// tried next.
		String folderName = String.valueOf(System.currentTimeMillis());
		while (MessageAdmin.findFolder(alFolder, folderName) != null)
			folderName = String.valueOf(Long.parseLong(folderName) + 1);
		tempFolder.FolderName = folderName;
		// The IMAP name follows the shown name, not the generated code.
		tempFolder.ImapName = strDesc;
		tempFolder.Sub = true;
		// The folder joins the list before anything is stored, so save writes the full list
		// including it.
		alFolder.add(tempFolder);
		// add creates the folder under its code first. Because of the short-circuit ||, save runs
		// only when add returned 0, and a non-zero result from either call is answered as a
		// failure.
		if (FolderAdmin.add(ms.userinfo.domain, ms.userinfo.getUid(), folderName) != 0
				|| FolderAdmin.save(ms.userinfo.domain, ms.userinfo.getUid(), alFolder) != 0)
		{
			reply(bAjax, ms, request, response, false, "info.effail");
			return;
		}
		reply(bAjax, ms, request, response, true, "info.efsuccess");
	}

	public static void rename(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = getSession(bAjax, request, response);
		if (ms == null) return;
		String mbtype = getParam(request, "mbtype");
		String strDesc = getParam(request, "foldername");
		if (strDesc == null || strDesc.trim().length() == 0)
		{
			reply(bAjax, ms, request, response, false, "info.foldernameempty");
			return;
		}
		strDesc = strDesc.trim();
		// A missing mbtype and a code for which Folder.beBL is true get the same answer, so such
		// folders cannot be renamed.
		if (mbtype == null || Folder.beBL(mbtype))
		{
			reply(bAjax, ms, request, response, false, "info.bebl");
			return;
		}
		ArrayList alFolder = MessageAdmin.getFolderList(ms, ms.userinfo.domain, ms.userinfo.getUid(), 0);
		Folder tempFolder = MessageAdmin.findFolder(alFolder, mbtype);
		if (tempFolder == null)
		{
			reply(bAjax, ms, request, response, false, "info.foldernotexist");
			return;
		}
		Folder same = MessageAdmin.findFolderDesc(alFolder, strDesc);
		// Finding the folder's own current name is allowed, so saving a folder under its present
		// name still succeeds.
		if (same != null && same != tempFolder)
		{
			reply(bAjax, ms, request, response, false, "info.folderexist");
			return;
		}
		// The shown name and the IMAP name both change, while the code (FolderName) is kept.
		tempFolder.FolderDesc = strDesc;
		tempFolder.ImapName = strDesc;
		if (FolderAdmin.save(ms.userinfo.domain, ms.userinfo.getUid(), alFolder) != 0)
		{
			reply(bAjax, ms, request, response, false, "info.effail");
			return;
		}
		reply(bAjax, ms, request, response, true, "info.efsuccess");
	}

	public static void del(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = getSession(bAjax, request, response);
		if (ms == null) return;
		String mbtype = getParam(request, "mbtype");
		if (mbtype == null || Folder.beBL(mbtype))
		{
			reply(bAjax, ms, request, response, false, "info.bebl");
			return;
		}
		ArrayList alFolder = MessageAdmin.getFolderList(ms, ms.userinfo.domain, ms.userinfo.getUid(), 0);
		Folder tempFolder = MessageAdmin.findFolder(alFolder, mbtype);
		if (tempFolder == null)
		{
			reply(bAjax, ms, request, response, false, "info.foldernotexist");
			return;
		}
		// The folder leaves the in-memory list first. The list is saved only after FolderAdmin.del
		// returns 0, so on failure the stored list is not rewritten.
		alFolder.remove(tempFolder);
		if (FolderAdmin.del(ms.userinfo, ms.userinfo.domain, ms.userinfo.getUid(), mbtype) != 0)
		{
			reply(bAjax, ms, request, response, false, "info.effail");
			return;
		}
		FolderAdmin.save(ms.userinfo.domain, ms.userinfo.getUid(), alFolder);
		reply(bAjax, ms, request, response, true, "info.efsuccess");
	}

	/** removes every message of a folder, the folder stays */
	public static void clean(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = getSession(bAjax, request, response);
		if (ms == null) return;
		String mbtype = getParam(request, "mbtype");
		// Besides being present, the code has to pass Util.dirSafe. Otherwise it is answered as a
		// folder that does not exist.
		if (mbtype == null || Util.dirSafe(mbtype) == false)
		{
			reply(bAjax, ms, request, response, false, "info.foldernotexist");
			return;
		}
		ArrayList alFolder = MessageAdmin.getFolderList(ms, ms.userinfo.domain, ms.userinfo.getUid(), 0);
		// A code passes if it is in the user's list or if Folder.beBox accepts it, so boxes that
		// beBox accepts can be emptied even though they are not in the list.
		if (MessageAdmin.findFolder(alFolder, mbtype) == null && Folder.beBox(mbtype) == false)
		{
			reply(bAjax, ms, request, response, false, "info.foldernotexist");
			return;
		}
		MessageAdmin.deleteMsg_Folder(ms.userinfo.domain, ms.userinfo.getUid(), ms.userinfo, "", mbtype, ms.session_id);
		reply(bAjax, ms, request, response, true, "info.efsuccess");
	}

	/**
	 * Returns null for an absent parameter. Otherwise the raw value is passed through
	 * Util.formatRequest with the server's OS setting and input charset before any check sees it.
	 */
	private static String getParam(HttpServletRequest request, String name)
	{
		String str = request.getParameter(name);
		if (str == null) return null;
		return Util.formatRequest(str, MailMain.s_os, SysConts.New_InCharSet);
	}

	/**
	 * Returns the request's session. When there is no session, or it has no user, it answers
	 * info.nologin (as an AJAX failure, or on the info page without a session) and returns null,
	 * and callers must stop on null.
	 */
	private static MailSession getSession(boolean bAjax, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null || ms.userinfo == null)
		{
			if (bAjax)
				AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			else
				XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			return null;
		}
		return ms;
	}

	/**
	 * Answers with the message key. AJAX requests get success or failure according to bOk. Form
	 * requests ignore bOk and always go to the info page with the key and a link to folderlist.jsp
	 * under the user's style path.
	 */
	private static void reply(boolean bAjax, MailSession ms, HttpServletRequest request, HttpServletResponse response,
			boolean bOk, String info) throws ServletException, IOException
	{
		if (bAjax)
		{
			if (bOk)
				AjaxUtil.ajaxSuccess(request, response, info, null);
			else
				AjaxUtil.ajaxFail(request, response, info, null);
		}
		else
		{
			XInfo.gotoInfo(ms, request, response, info, ms.style_path + RETURN_PAGE, 0);
		}
	}
}
