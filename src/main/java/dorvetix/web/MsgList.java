/*
 * Serves the folder message lists of the ajax mail client as JSON, and deletes mails picked from
 * search results. Each list handler takes the same path. session() checks the login and mbtype()
 * picks and checks the folder. MessageAdmin.getMsgList then reads index items, an optional filter
 * narrows them, and writeList turns them into one JSON answer with ret_code, total and newmsgs.
 * threadSubject supplies the conversation key for getMailThread. SearchDelmsg instead answers with
 * info pages and marks the session's mail lists as changed.
 */
package dorvetix.web;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.info.XInfo;
import dorvetix.mailindex.IndexItem;
import dorvetix.mailindex.MailIndex;
import dorvetix.util.Folder;
import dorvetix.util.IntObj;
import dorvetix.util.Util;

/**
 * The message lists of a folder for the ajax webmail: a page of the list, the whole list,
 * the unread mails that arrived since the last look, the mails of one conversation; and the
 * deletion of mails picked from search results.
 * Parameters: mbtype (folder, default new), start, limit, sorttype, up.
 */
public class MsgList
{
	/**
	 * Returns the session, or null after it has already sent the nologin failure, so callers only
	 * need to return on null.
	 */
	private static MailSession session(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null || ms.userinfo == null)
		{
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return null;
		}
		return ms;
	}

	/**
	 * A missing or empty folder means the new-mail folder. Null signals a name that Util.dirSafe
	 * rejects, which every caller answers with foldernotexist or msgnotexist.
	 */
	private static String mbtype(HttpServletRequest request)
	{
		String mbtype = request.getParameter("mbtype");
		if (mbtype == null || mbtype.length() == 0) mbtype = Folder.NEW;
		return Util.dirSafe(mbtype) ? mbtype : null;
	}

	/**
	 * When the message has no date, both dates fall back to the index item's modify time, so the
	 * client gets milliseconds either way.
	 */
	private static JSONObject itemToJSON(IndexItem ii) throws Exception
	{
		JSONObject jo = new JSONObject();
		jo.put("msgid", ii.m_sMailFileName);
		jo.put("subject", ii.m_sSubject == null ? "" : ii.m_sSubject);
		jo.put("from", ii.m_sFrom == null ? "" : ii.m_sFrom);
		jo.put("to", ii.m_sTo == null ? "" : ii.m_sTo);
		jo.put("size", ii.m_lSize);
		jo.put("flag", ii.m_iMailFlag);
		jo.put("hasattach", ii.m_bHasAttach);
		jo.put("date", ii.m_dMessageDate == null ? ii.m_lModifyTime : ii.m_dMessageDate.getTime());
		jo.put("receivedate", ii.m_dReceviceDate == null ? ii.m_lModifyTime : ii.m_dReceviceDate.getTime());
		return jo;
	}

	/**
	 * A null list is written as an empty maillist. If anything fails while the JSON is built, the
	 * sefail answer is sent instead. iTotal and iNew pass through unchanged, so each caller
	 * decides whether total is the folder size or the number of items returned.
	 */
	private static void writeList(HttpServletRequest request, HttpServletResponse response, String mbtype,
			ArrayList al, int iTotal, int iNew) throws ServletException, IOException
	{
		try
		{
			JSONArray ja = new JSONArray();
			for (int i = 0; al != null && i < al.size(); i++)
				ja.put(itemToJSON((IndexItem) al.get(i)));
			JSONObject jo = new JSONObject();
			jo.put("ret_code", 0);
			jo.put("mbtype", mbtype);
			jo.put("total", iTotal);
			jo.put("newmsgs", iNew);
			jo.put("maillist", ja);
			response.getWriter().write(jo.toString());
		}
		catch (Exception e)
		{
			AjaxUtil.ajaxFail(request, response, "info.sefail", null);
		}
	}

	/** one page: start (0 based), limit (default the user's page size), sorttype, up */
	public static void getMailList_Ajax(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		MailSession ms = session(request, response);
		if (ms == null) return;
		String mbtype = mbtype(request);
		if (mbtype == null)
		{
			AjaxUtil.ajaxFail(request, response, "info.foldernotexist", null);
			return;
		}
		// A negative start is clamped to 0.
		int iStart = Math.max(0, Util.getInt4String(request.getParameter("start")));
		int iLimit = Util.getInt4String(request.getParameter("limit"));
		// A missing or non-positive limit falls back to the user's page-size setting.
		if (iLimit <= 0) iLimit = ms.userinfo.getItems();
		int iSort = Util.getInt4String(request.getParameter("sorttype"));
		boolean bUp = Util.getBool4String(request.getParameter("up"));
		// the index walks back from its position iFrom, so start 0 is the position iTotal - 1
		int iTotal = MailIndex.getMailIndex(ms.userinfo.getUid(), ms.userinfo.domain, mbtype,
				Folder.getMailIndexType(mbtype)).getMsgCount();
		IntObj ioNew = new IntObj();
		// With 120 mails and start 20, the walk begins at index position 99 and returns up to
		// limit items going backward. A start at or past the total returns an empty page without
		// calling getMsgList.
		ArrayList al = iStart >= iTotal ? new ArrayList() : MessageAdmin.getMsgList(ms, ms.userinfo.domain,
				ms.userinfo.getUid(), mbtype, iTotal - 1 - iStart, iLimit, iSort, bUp, false, true, ioNew, 1);
		writeList(request, response, mbtype, al, iTotal, ioNew.i);
	}

	/** every mail of the folder: sorttype, up */
	public static void getWholeMsgList_Ajax(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		MailSession ms = session(request, response);
		if (ms == null) return;
		String mbtype = mbtype(request);
		if (mbtype == null)
		{
			AjaxUtil.ajaxFail(request, response, "info.foldernotexist", null);
			return;
		}
		int iSort = Util.getInt4String(request.getParameter("sorttype"));
		boolean bUp = Util.getBool4String(request.getParameter("up"));
		// The folder count serves below as the limit, raised to 1 for an empty folder, so the
		// whole folder is requested.
		int iTotal = MessageAdmin.getMsgCount(ms.userinfo.domain, ms.userinfo.getUid(), mbtype);
		IntObj ioNew = new IntObj();
		ArrayList al = MessageAdmin.getMsgList(ms, ms.userinfo.domain, ms.userinfo.getUid(), mbtype, -1,
				Math.max(iTotal, 1), iSort, bUp, false, true, ioNew, 1);
		writeList(request, response, mbtype, al, iTotal, ioNew.i);
	}

	/** the unread mails that reached the folder after lasttime (milliseconds), newest first, at most limit */
	public static void getNewReachMsgList(boolean bAjax, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		MailSession ms = session(request, response);
		if (ms == null) return;
		String mbtype = mbtype(request);
		if (mbtype == null)
		{
			AjaxUtil.ajaxFail(request, response, "info.foldernotexist", null);
			return;
		}
		// A missing or non-numeric lasttime leaves 0, so every unread mail qualifies.
		long lLast = 0L;
		try
		{
			lLast = Long.parseLong(request.getParameter("lasttime"));
		}
		catch (Exception e)
		{
		}
		int iLimit = Util.getInt4String(request.getParameter("limit"));
		if (iLimit <= 0) iLimit = 10;
		IntObj ioNew = new IntObj();
		// Reads a window of five times the limit, but at least 50 items, because the filter below
		// discards read and older mails. For example, limit 10 reads 50 and limit 20 reads 100.
		// Qualifying mails outside that window are not returned.
		ArrayList al = MessageAdmin.getMsgList(ms, ms.userinfo.domain, ms.userinfo.getUid(), mbtype, -1,
				Math.max(iLimit * 5, 50), 0, true, true, true, ioNew);
		ArrayList alRet = new ArrayList();
		for (int i = 0; al != null && i < al.size() && alRet.size() < iLimit; i++)
		{
			IndexItem ii = (IndexItem) al.get(i);
			// Any non-zero flag skips the mail; only flag 0 counts as unread here.
			if (ii.m_iMailFlag != 0) continue;
			// Only mails modified strictly after lasttime pass, so sending the previous poll's
			// time back avoids repeats.
			if (ii.m_lModifyTime <= lLast) continue;
			alRet.add(ii);
		}
		// total is the number of mails returned, not the folder size.
		writeList(request, response, mbtype, alRet, alRet.size(), ioNew.i);
	}

	/** subject without reply/forward prefixes, lower case */
	static String threadSubject(String s)
	{
		// Null gives an empty key, which getMailThread treats as "no conversation".
		if (s == null) return "";
		String t = s.trim();
		// The loop removes stacked prefixes one at a time. For example, "Re: Fw: RE: Budget" loses
		// Re:, then Fw:, then RE:, leaving "budget". Prefixes are matched on a lower-cased copy
		// but cut from the trimmed original.
		while (true)
		{
			String l = t.toLowerCase();
			int iPos = -1;
			// "fwd:" does not match "fw:", because the colon must be the third character, so it
			// falls to the next branch with length 4. Each of the two-character prefixes below is
			// followed by an ASCII or a full-width colon, hence 3.
			if (l.startsWith("re:") || l.startsWith("fw:")) iPos = 3;
			else if (l.startsWith("fwd:")) iPos = 4;
			else if (l.startsWith("\u56de\u590d:") || l.startsWith("\u8f6c\u53d1:")) iPos = 3;
			else if (l.startsWith("\u56de\u590d\uff1a") || l.startsWith("\u8f6c\u53d1\uff1a")) iPos = 3;
			if (iPos < 0) break;
			t = t.substring(iPos).trim();
		}
		return t.toLowerCase();
	}

	/** the mails of the folder that belong to the conversation of msgid (same subject without Re:/Fw:) */
	public static void getMailThread(boolean bAjax, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		MailSession ms = session(request, response);
		if (ms == null) return;
		String mbtype = mbtype(request);
		String strMsgid = request.getParameter("msgid");
		// msgid must pass the same dirSafe check as the folder name before it reaches the index
		// lookup.
		if (mbtype == null || strMsgid == null || Util.dirSafe(strMsgid) == false)
		{
			AjaxUtil.ajaxFail(request, response, "info.msgnotexist", null);
			return;
		}
		IndexItem cur = MessageAdmin.getMsgIndexItem(ms, mbtype, strMsgid);
		if (cur == null)
		{
			AjaxUtil.ajaxFail(request, response, "info.msgnotexist", null);
			return;
		}
		String key = threadSubject(cur.m_sSubject);
		int iTotal = MessageAdmin.getMsgCount(ms.userinfo.domain, ms.userinfo.getUid(), mbtype);
		// Reads the whole folder with sort type 0 and filters it by subject key in memory, so the
		// cost grows with folder size.
		ArrayList al = MessageAdmin.getMsgList(ms, ms.userinfo.domain, ms.userinfo.getUid(), mbtype, -1,
				Math.max(iTotal, 1), 0, true, false, true, null, 1);
		ArrayList alRet = new ArrayList();
		for (int i = 0; al != null && i < al.size(); i++)
		{
			IndexItem ii = (IndexItem) al.get(i);
			// An empty key (no subject, or only prefixes) would match every other subject-less
			// mail, so in that case only the message itself is returned.
			if (key.length() == 0 ? ii.m_sMailFileName.equals(strMsgid) : key.equals(threadSubject(ii.m_sSubject)))
				alRet.add(ii);
		}
		// newmsgs is always 0 for a conversation list.
		writeList(request, response, mbtype, alRet, alRet.size(), 0);
	}

	/** deletes the mails picked in the search results: msgid values "mbtype@@msgid" */
	public static void SearchDelmsg(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null || ms.userinfo == null)
		{
			XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			return;
		}
		// When the user's module disables webmail deletion, an info page is shown and nothing is
		// deleted.
		if (ms.userinfo.account.m_UserModule.disable_webmail_delete)
		{
			XInfo.gotoInfo(ms, request, response, "info.notalloweddeletemail", null, 0);
			return;
		}
		String[] strMsgids = request.getParameterValues("msgid");
		for (int i = 0; strMsgids != null && i < strMsgids.length; i++)
		{
			// For example, "sent@@m1" deletes m1 from folder sent. Values without "@@", or with a
			// part that dirSafe rejects, are skipped silently.
			String[] mailArr = strMsgids[i].split("@@");
			if (mailArr.length < 2 || !Util.dirSafe(mailArr[0]) || !Util.dirSafe(mailArr[1])) continue;
			MessageAdmin.deleteMsg(ms.userinfo.domain, ms.userinfo.getUid(), ms, "0", mailArr[0], new String[] { mailArr[1] });
		}
		// Set even when no value was valid or deleted.
		ms.setMsgsChange(true);
		XInfo.gotoInfo(ms, request, response, "info.searchdelmsg", null, 0);
	}
}
