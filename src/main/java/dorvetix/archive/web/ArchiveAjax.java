/*
 * Handles the archive-mail web requests: searching, viewing one archived message, batch restore,
 * listing archive data files, rebuilding the index and recovering messages. Each handler first
 * gets the MailSession and answers with a failure when there is no login. search stores its result
 * set under "searchresult" and its criteria under "adparam" in the session, and searchMail reads
 * "searchresult" back to build its JSON reply, so search must run first. viewMsg copies a byte
 * range out of an archive data file into a temp file, parses it and keeps the parsed message in
 * the session under "showmsg".
 */
package dorvetix.archive.web;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.archive.ArchiveFile;
import dorvetix.archive.ArchiveSearchEntity;
import dorvetix.archive.ArchiveSearchResultSet;
import dorvetix.archive.aloneserver.client.ArchiveClient;
import dorvetix.info.XInfo;
import org.json.JSONArray;
import org.json.JSONObject;
import dorvetix.mime.Message;
import dorvetix.util.Folder;
import dorvetix.util.IntObj;
import dorvetix.util.SysConts;
import dorvetix.util.TMConfig;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;
import dorvetix.util.comparator.ListObjectComparator;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.ServerConf;
import dorvetix.web.ShowMsg;
import dorvetix.web.UserInfo;
import dorvetix.web.WebUtil;

/**
 * Holds only static handlers; anything that must survive between requests is kept as MailSession
 * attributes.
 */
public class ArchiveAjax
{

	// 查询邮件,根据用户配置决定取用户有无查询归档邮件的权限
	public static void searchMail(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null)
		{
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}
		UserInfo userinfo = ms.userinfo;

		// System administrators always pass; any other user needs enable_view_archive set in the
		// user module.
		if (!ms.userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN)
				&& !userinfo.account.m_UserModule.enable_view_archive)
		{// 普通用户判断是否有权限
			AjaxUtil.ajaxFail(request, response, "info.notright", null);
			return;
		}

		boolean bAdvanced = false;
		String advanced = request.getParameter("advanced");
		// Any non-empty value selects advanced mode, so "advanced=0" also gives true.
		if (advanced != null && !"".equals(advanced))
		{
			bAdvanced = true;
		}

		// Runs the search in Ajax mode. On a back-end failure search has already sent the info
		// page and set the "archivesearchfail" request attribute, so returning here avoids writing
		// a second reply.
		search(true, request, response, bAdvanced); // 查询
		if (request.getAttribute("archivesearchfail") != null)
		{
			return;
		}

		// The result set that search just stored; it is absent when the back end returned null or
		// the search failed.
		Object obj = ms.getAttribute("searchresult");
		ArchiveSearchEntity tempEntity = null;
		ArchiveSearchResultSet rs = null;

		if (obj != null)
		{
			rs = (ArchiveSearchResultSet) obj;

		}
		String curquery = "";
		if (rs != null)
		{
			curquery = rs.query;
		}

		Hashtable hsParam = (Hashtable) ms.getAttribute("adparam");

		JSONObject jsonObj = new JSONObject(); // 返回结果
		JSONArray ja = new JSONArray(); // msg 对应的array

		if (rs != null)
		{
			Folder tempFolder = null;
			// Paging figures come straight from the result set; only the start index is shifted
			// below.
			int iTotal = rs.length();
			int iStart = rs.start();
			int iEnd = rs.end();
			long iUsedtime = rs.usedtime;
			// The start index becomes 1-based only when there are hits, e.g. start 0 with total 45
			// is reported as 1, while an empty result keeps 0.
			if (iTotal > 0)
			{
				iStart++; // 起始序号从1开始
			}

			int iSize = rs.reLists.size();

			try
			{

				for (int k = 0; k < iSize; k++)
				{

					JSONObject jso = new JSONObject();
					tempEntity = (ArchiveSearchEntity) rs.reLists.get(k);
					String sAttachment = "";
					// A null attachment becomes an empty string, because org.json's put with a
					// null value removes the key instead of storing it.
					if (tempEntity.sAttachment != null)
					{
						sAttachment = tempEntity.sAttachment;
					}
					jso.put("msgid", tempEntity.sMsgid);
					jso.put("sDatafile", tempEntity.sDatafile);
					jso.put("realFrom", tempEntity.sRealfrom);
					jso.put("realTo", tempEntity.sRealto);
					jso.put("from", tempEntity.sFrom);
					jso.put("to", tempEntity.sTo);
					jso.put("date", tempEntity.sDate);
					jso.put("compareDate", tempEntity.sCompareDate);
					jso.put("subject", tempEntity.sSubject);
					jso.put("sAttachment", sAttachment);
					jso.put("content", tempEntity.sContent);
					// The stored archive type code is turned into display text through
					// ArchiveClientService, using the session.
					jso.put("sArchivetype", ArchiveClientService.getShowArchivtype(ms, tempEntity.sArchivetype));
					jso.put("size", tempEntity.lSize);
					ja.put(jso);
				}

				jsonObj.put("ret_code", 0); // 0表示成功
				jsonObj.put("total", iTotal);
				jsonObj.put("start", iStart);
				jsonObj.put("end", iEnd);
				jsonObj.put("usedtime", iUsedtime);
				jsonObj.put("msg", ja);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			// With no result set the reply is still a success, with zero counts and an empty msg
			// array.
			try
			{
				jsonObj.put("ret_code", 0); // 0表示成功
				jsonObj.put("total", 0);
				jsonObj.put("start", 0);
				jsonObj.put("end", 0);
				jsonObj.put("usedtime", 0);
				jsonObj.put("msg", ja);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		// The JSON is written in both branches, including when a put above threw and the object is
		// only partly filled.
		response.getWriter().write(jsonObj.toString());
	}

	/**
	 * Non-Ajax entry point; bAjax is passed on to WebUtil.getParameter for every field read in the
	 * other overload.
	 */
	public static void search(HttpServletRequest request, HttpServletResponse response, boolean bAdvanced)
			throws ServletException, IOException
	{
		search(false, request, response, bAdvanced);
	}

	public static void search(boolean bAjax, HttpServletRequest request, HttpServletResponse response, boolean bAdvanced)
			throws ServletException, IOException
	{
		// This overload reports errors through XInfo info pages, not Ajax failure replies, even
		// when searchMail calls it.
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null)
		{
			XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			return;
		}

		UserInfo userinfo = ms.userinfo;
		if (userinfo == null)
		{
			XInfo.gotoInfo(ms, request, response, "info.loginfail", null, 0);
			return;
		}

		String subtype = WebUtil.getParameter(request, bAjax, "subtype");
		if (subtype == null)
		{
			subtype = "";
		}

		String strQuery = "";
		int iStart = 0;
		Hashtable hsParam = null;
		// Advanced mode puts each non-empty criterion into hsParam under its parameter name, so
		// the back end gets only the criteria that were filled in; strQuery stays empty.
		if (bAdvanced)
		{
			hsParam = new Hashtable();

			// A "pagesearch" request is a page turn. The start offset is read raw from the request
			// and converted by Util.getInt4String; otherwise the offset stays 0.
			if (subtype.equals("pagesearch"))
			{
				String strStart = request.getParameter("start");
				iStart = Util.getInt4String(strStart);
			}
			String subject = WebUtil.getParameter(request, bAjax, "subject");
			if (!subject.equals(""))
			{
				hsParam.put("subject", subject);
			}

			String sender = WebUtil.getParameter(request, bAjax, "sender");
			if (!sender.equals(""))
			{
				hsParam.put("sender", sender);
			}

			String rcpt = WebUtil.getParameter(request, bAjax, "rcpt");
			if (!rcpt.equals(""))
			{
				hsParam.put("rcpt", rcpt);
			}

			String realto = WebUtil.getParameter(request, bAjax, "realto");
			if (!realto.equals(""))
			{
				hsParam.put("realto", realto);
			}

			String realfrom = WebUtil.getParameter(request, bAjax, "realfrom");
			if (!realfrom.equals(""))
			{
				hsParam.put("realfrom", realfrom);
			}

			String query = WebUtil.getParameter(request, bAjax, "query");
			if (!query.equals(""))
			{
				hsParam.put("query", query);
			}

			String content = WebUtil.getParameter(request, bAjax, "content");
			if (!content.equals(""))
			{
				hsParam.put("content", content);
			}

			String attname = WebUtil.getParameter(request, bAjax, "attname");
			if (!attname.equals(""))
			{
				hsParam.put("attname", attname);
			}

			String hasatt = WebUtil.getParameter(request, bAjax, "hasatt");
			if (!hasatt.equals(""))
			{
				hsParam.put("hasatt", hasatt);
			}

			String starttime = WebUtil.getParameter(request, bAjax, "starttime");
			if (!starttime.equals(""))
			{
				hsParam.put("starttime", starttime);
			}

			String endtime = WebUtil.getParameter(request, bAjax, "endtime");
			if (!endtime.equals(""))
			{
				hsParam.put("endtime", endtime);
			}

			String archivetype = WebUtil.getParameter(request, bAjax, "archivetype");
			if (!archivetype.equals(""))
			{
				hsParam.put("archivetype", archivetype);
			}

			// The log text language follows the server setting. Advanced searches log the whole
			// criteria table under code 19000, simple searches log the query under 19001.
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
			{
				MailMain.s_log.log("0", 3, 19000, userinfo.getUid() + "@" + userinfo.domain + " 搜索归档邮件, 参数:"
						+ Util.getHashtableDesc(hsParam));
			}
			else
			{
				MailMain.s_log.log("0", 3, 19000, userinfo.getUid() + "@" + userinfo.domain + " search archive,Params:"
						+ Util.getHashtableDesc(hsParam));
			}
		}
		else
		{
			// Simple mode: a page turn re-sends the previous query from "curquery" with the new
			// offset, while a new search reads "query" and starts at 0. hsParam stays null here,
			// which separates the two modes when calling ArchiveClient.
			if (subtype.equals("pagesearch"))
			{
				strQuery = WebUtil.getParameter(request, bAjax, "curquery");
				String strStart = request.getParameter("start");
				iStart = Util.getInt4String(strStart);
			}
			else
			{
				strQuery = WebUtil.getParameter(request, bAjax, "query");
			}

			// The query is trimmed before it is logged and sent, so leading and trailing blanks do
			// not reach the back end.
			strQuery = strQuery.trim();
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
			{
				MailMain.s_log.log("0", 3, 19001, userinfo.getUid() + "@" + userinfo.domain + " 搜索归档邮件, 参数:"
						+ strQuery);
			}
			else
			{
				MailMain.s_log.log("0", 3, 19001, userinfo.getUid() + "@" + userinfo.domain + " search archive,Params:"
						+ strQuery);
			}
		}

		ArchiveSearchResultSet rs = null;
		try
		{
			// The user's page size from getItems is passed along with the query, the offset and
			// the criteria table (null in simple mode).
			rs = ArchiveClient.search(userinfo, strQuery, iStart, hsParam, userinfo.getItems());
		} catch (Exception e)
		{
			e.printStackTrace();
			// The previous result is dropped so searchMail cannot show a stale page, and the
			// request flag tells searchMail that the info page has already been written.
			ms.removeAttribute("searchresult");
			request.setAttribute("archivesearchfail", Boolean.TRUE);
			XInfo.gotoInfo(ms, request, response, "info.searchfail", null, 0);
			return;
		}

		// The old result is always removed first, so a null rs leaves no "searchresult" and
		// searchMail then sends an empty list.
		ms.removeAttribute("searchresult");
		if (rs != null)
		{
			ms.setAttribute("searchresult", rs);
		}

		// A simple search clears "adparam", so only advanced criteria from the latest search stay
		// in the session.
		ms.removeAttribute("adparam");
		if (hsParam != null)
		{
			ms.setAttribute("adparam", hsParam);
		}
	}

	public static void viewMsg(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null)
		{
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}

		UserInfo userinfo = ms.userinfo;
		if (userinfo == null)
		{
			AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			return;
		}

		if (!userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN)
				&& !userinfo.account.m_UserModule.enable_view_archive)
		{// 普通用户判断是否有权限
			AjaxUtil.ajaxFail(request, response, "info.notright", null);
			return;
		}

		// msgid holds the data-file key, the start offset and the end offset, joined by
		// underscores. For example "key_100_250" splits into three parts; fewer than three parts
		// is rejected, and parts after the third are ignored.
		String msgid = request.getParameter("msgid");

		if (msgid == null || msgid.equals(""))
		{
			AjaxUtil.ajaxFail(request, response, "info.noarchive", null);
			return;
		}

		String[] strs = msgid.split("_");
		if (strs == null)
		{
			AjaxUtil.ajaxFail(request, response, "info.noarchive", null);
			return;
		}
		if (strs.length < 3)
		{
			AjaxUtil.ajaxFail(request, response, "info.noarchive", null);
			return;
		}
		// 文件名如：bakup303755739.89-1-20110208225819637.db-1297175900987_460387_464709
		String dataFile = ArchiveClient.findArchiveFile(strs[0]);
		File file = new File(dataFile);
		if (!file.exists())
		{
			AjaxUtil.ajaxFail(request, response, "info.noarchive", null);
			return;
		}
		
		// The end offset must be greater than the start, e.g. 100 and 250 give 150 bytes copied
		// from offset 100; equal or reversed offsets are rejected.
		long lStart = Util.getLong4String(strs[1]);
		long lEnd = Util.getLong4String(strs[2]);

		if (lEnd <= lStart)
		{
			AjaxUtil.ajaxFail(request, response, "info.noarchive", null);
			return;
		}
		// 从dadaFile中取出邮件内容放到一个临时的文件中，然后解析该文件返回
		// 这里的文件类型是正常的邮件文件
		// d:/temp/bakup303755739.89-1-20110208225819637.db-1297175900987_460387_464709
		String strTempFile = ms.getTempPath() + SysConts.FILE_SEPARATOR + msgid;
		// Both paths are made canonical, and the temp file's parent must equal the temp directory
		// itself. A msgid with separators or ".." that would resolve anywhere else, including a
		// subfolder, is rejected before anything is written.
		File tempDir = new File(ms.getTempPath()).getCanonicalFile();
		File tempParent = new File(strTempFile).getCanonicalFile().getParentFile();
		if (tempParent == null || !tempParent.equals(tempDir))
		{
			AjaxUtil.ajaxFail(request, response, "info.noarchive", null);
			return;
		}
		// Copies exactly lEnd - lStart bytes from offset lStart of the data file into the temp
		// file.
		Util.copyFile(dataFile, strTempFile, lStart, lEnd - lStart);
		// d:/temp/bakup303755739.89-1-20110208225819637.db-1297175900987_460387_464709_tp
		Message tempMsg = new dorvetix.mime.Message(Message.MSG_MAIL);
		if (ms != null)
		{
			tempMsg.m_Session_id = ms.session_id;
		}
		tempMsg.m_Mbtype = "";
		// Parsing output goes into a sibling directory with the "_tp" suffix. An existing file or
		// directory of that name is removed and recreated empty, so output from an earlier view of
		// the same msgid does not mix in.
		String strTempPath = strTempFile + "_tp";
		File fileTempPath = new File(strTempPath);
		if (fileTempPath.exists())
		{
			if (fileTempPath.isFile())
			{
				fileTempPath.delete();
			}
			else
			{
				Util.deleteDir(fileTempPath);
			}
		}

		fileTempPath.mkdir();

		try
		{
			// OpenWhole parses the copied mail into the "_tp" directory; 0 means success.
			int iRet = tempMsg.OpenWhole(strTempFile, strTempPath);

			if (iRet == 0)
			{
				// On success the temp file and directory are left in place, and the parsed message
				// is kept in the session as "showmsg" while its header JSON is written as the
				// reply.
				ms.setAttribute("showmsg", tempMsg);
				JSONObject jsonMsg = ShowMsg.getMessageHeader(ms, "archive", tempMsg);

				String strRet = jsonMsg.toString();
				response.getWriter().write(strRet);
				return;
			}
			else
			{
				// On a parse failure or an exception, both the "_tp" directory and the temp copy
				// are deleted before the failure reply.
				Util.deleteDir(fileTempPath);
				File fTemp = new File(strTempFile);
				fTemp.delete();

				AjaxUtil.ajaxFail(request, response, "info.noarchive", null);
				return;
			}

		} catch (Exception e)
		{
			Util.deleteDir(fileTempPath);
			File fTemp = new File(strTempFile);
			fTemp.delete();

			AjaxUtil.ajaxFail(request, response, "info.noarchive", null);
			return;
		}
	}

	public static void getMsg(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException
	{

	}

	/**
	 * 批量恢复归档邮件
	 * 
	 * @param request
	 *            :
	 *            传递的的参数包括：intertype：为ajax时以ajax方式返回结果
	 *            starttime：恢复的邮件归档开始时间
	 *            endtime：恢复的邮件归档结束时间
	 *            archivetype：需要恢复哪些归档类型的邮件
	 *            user：恢复谁的邮件，传递的形式为：user1@domain,user2,user3,user4@domain
	 *            restoretype、restoredir：恢复方式和恢复目录
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	public static void patchRestore(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null)
		{
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}

		UserInfo userinfo = ms.userinfo;
		if (userinfo == null)
		{
			AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			return;
		}
		if (!userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN)
				&& !userinfo.account.m_UserModule.enable_view_archive)
		{
			AjaxUtil.ajaxFail(request, response, "info.notright", null);
			return;
		}
		// Only the exact value "ajax" selects a JSON reply; anything else, including a missing
		// value, gives an info page.
		String intertype = request.getParameter("intertype");
		if (intertype == null)
		{
			intertype = "";
		}
		String starttime = request.getParameter("starttime");
		// A single space is treated the same as a missing time and becomes an empty string.
		if (starttime == null || " ".equals(starttime))
		{
			starttime = "";
		}
		String endtime = request.getParameter("endtime");
		if (endtime == null || " ".equals(endtime))
		{
			endtime = "";
		}
		String archivetype = request.getParameter("archivetype");
		if (archivetype == null)
		{
			archivetype = "";
		}

		String user = request.getParameter("user");
		if (user == null)
		{
			user = "";
		}

		String restoretype = request.getParameter("restoretype");
		// restoretype and restoredir are passed on unchanged and may be null.
		String restoredir = request.getParameter("restoredir");

		int iRet = ArchiveClient.patchrestore(starttime, endtime, archivetype, user, restoretype, restoredir);

		if (3 == iRet)
		{
			if ("ajax".equals(intertype))
				AjaxUtil.ajaxFail(request, response, "info.patchrestorefail", null);
			else
				XInfo.gotoInfo(ms, request, response, "info.patchrestorefail", null, 0);
		}
		else
		{// 返回3表示失败，其余视为成功
			if (intertype.equals("ajax"))
				AjaxUtil.ajaxSuccess(request, response, "info.patchrestoresus", null);
			else
			{
				XInfo.gotoInfo(ms, request, response, "info.patchrestoresus", null, 0);
			}
		}
	}

	public static void getFileList(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null)
		{
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}

		UserInfo userinfo = ms.userinfo;
		if (userinfo == null)
		{
			AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			return;
		}
		int total = 0;

		String starttime = request.getParameter("starttime");
		// Time parameters are converted by Util.formatRequest according to the OS and
		// SysConts.New_InCharSet; a null result becomes an empty string afterwards.
		starttime = Util.formatRequest(starttime, MailMain.s_os, SysConts.New_InCharSet);
		if (starttime == null)
		{
			starttime = "";
		}
		String endtime = request.getParameter("endtime");
		endtime = Util.formatRequest(endtime, MailMain.s_os, SysConts.New_InCharSet);
		if (endtime == null)
		{
			endtime = "";
		}
		int items = userinfo.getItems();
		// A missing or zero page size falls back to the user's items setting.
		int filesperpage = Util.getInt4String(WebUtil.getParameter(request, true, "filesperpage"));
		filesperpage = (filesperpage == 0) ? items : filesperpage;

		int i_page = Util.getInt4String(WebUtil.getParameter(request, true, "page"));

		// Pages are 1-based: page 3 with 20 per page gives items 40 to 60. A missing or zero page
		// gives a negative start, which is clamped to 0, i.e. the first page.
		int start_item = (i_page - 1) * filesperpage;
		if (start_item <= 0)
		{
			start_item = 0;
		}
		int end_item = filesperpage + start_item;

		List list = new ArrayList();

		IntObj intRet = new IntObj();
		try
		{
			// If the call throws, the list stays the empty ArrayList and total is whatever intRet
			// already holds.
			list = ArchiveClient.getFileList(String.valueOf(start_item), String.valueOf(end_item), starttime, endtime,
					intRet);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		total = intRet.i;
		JSONObject jsonObj = new JSONObject();
		JSONArray ja = new JSONArray();
		ArchiveFile af = null;

		Comparator comparator = null;
		String sortBy[] =
		{ "archiveBeginTime" };
		int orderByWay = -1;
		// sortBy是一个数组，可以传多个字段排序
		comparator = new ListObjectComparator(sortBy, orderByWay);
		Collections.sort(list, comparator);
		try
		{
			for (int i = 0; i < list.size(); i++)
			{
				JSONObject jso = new JSONObject();
				af = (ArchiveFile) list.get(i);
				jso.put("fileName", af.fileName);
				// The archive time is shown as the begin and end times joined by "--".
				jso.put("archiveTime", af.archiveBeginTime + "--" + af.archiveEndTime);
				jso.put("fileSize", af.fileSizeDesc);
				jso.put("mailCount", af.mailCount);
				ja.put(jso);
			}
			jsonObj.put("ret_code", 0); // 0表示成功
			jsonObj.put("total", total);
			jsonObj.put("start_index", String.valueOf(start_item));
			jsonObj.put("fileList", ja);
		} catch (Exception e)
		{
		}

		response.getWriter().write(jsonObj.toString());

	}

	public static void rebuildIndex(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null)
		{
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}

		UserInfo userinfo = ms.userinfo;
		if (userinfo == null)
		{
			AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			return;
		}

		// Only the login is checked here; the rest of the request is handled by
		// ArchiveClientService.
		ArchiveClientService.rebuildarchiveindex(request, response);

	}

	public static void recover(boolean bAjax, HttpServletRequest request, HttpServletResponse response,
			boolean bOnlyrecoverrcpt) throws ServletException, IOException
	{

		MailSession ms = WebUtil.getms(request, response);
		if (ms == null)
		{
			XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			return;
		}

		UserInfo userinfo = ms.userinfo;
		if (userinfo == null)
		{
			XInfo.gotoInfo(ms, request, response, "info.loginfail", null, 0);
			return;
		}

		// Starts as a failure code, so an exception before ArchiveClient.recover returns is
		// reported as a failed recovery.
		int iRet = 1;

		try
		{
			String[] msgids = request.getParameterValues("msgid");

			String[] receiverLists = request.getParameterValues("receiverList");

			// Missing parameters become empty arrays, which turn into empty strings below.
			if (msgids == null)
				msgids = new String[0];
			if (receiverLists == null)
				receiverLists = new String[0];

			// Values are joined with a trailing comma, e.g. ids "a" and "b" become "a,b,";
			// receivers are joined the same way.
			StringBuffer tmpMsgid = new StringBuffer();
			for (int i = 0; i < msgids.length; i++)
			{
				tmpMsgid.append(msgids[i]);
				tmpMsgid.append(",");
			}

			StringBuffer tmpReceiver = new StringBuffer();
			for (int i = 0; i < receiverLists.length; i++)
			{
				tmpReceiver.append(receiverLists[i]);
				tmpReceiver.append(",");
			}

			String realto = WebUtil.getParameter(request, bAjax, "realto");

			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
			{
				MailMain.s_log.log("0", 3, 1309251738, userinfo.getUid() + "@" + userinfo.domain + "恢复归档邮件, 参数:realto ="
						+ realto + " tmpReceiver=" + tmpReceiver);
			}
			else
			{
				MailMain.s_log.log("0", 3, 1309251738, userinfo.getUid() + "@" + userinfo.domain
						+ " recover archive,Params:realto =" + realto + " tmpReceiver=" + tmpReceiver);
			}

			// bOnlyrecoverrcpt is passed through unchanged; only a return of 0 counts as success.
			iRet = ArchiveClient.recover(userinfo, tmpMsgid.toString(), realto, tmpReceiver.toString(),
					bOnlyrecoverrcpt);
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		if (iRet == 0)
		{
			if (bAjax)
			{
				AjaxUtil.ajaxSuccess(request, response, "info.archiverecoversuccess", null);
			}
			else
			{
				// The non-Ajax result pages are built without the session, unlike the login
				// failure page above.
				XInfo.gotoInfo(null, request, response, "info.archiverecoversuccess", null, 0);
			}
		}
		else
		{
			if (bAjax)
			{
				AjaxUtil.ajaxFail(request, response, "info.archiverecoverfail", null);
			}
			else
			{
				XInfo.gotoInfo(null, request, response, "info.archiverecoverfail", null, 0);
			}
		}

	}

}
