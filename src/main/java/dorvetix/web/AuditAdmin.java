/*
 * Serves audit-log queries and audit-type lookups as AJAX responses. Each handler first resolves
 * the mail session and its user info, and sends the client to an info page if either is missing.
 * The two log queries read category, date-range and paging parameters from the request. They join
 * the category parts into one type key, parse the range into Dates and ask AuditLogManager for one
 * page of entries. The user query always uses the caller's own account, while the admin query
 * takes any account but requires the system administrator user type. The type lookup reads the
 * child types of a location from AuditTypeConf.
 */
package dorvetix.web;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.info.XInfo;
import dorvetix.util.TMConfig;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;

import ixletec.audit.AuditLogManager;
import ixletec.audit.AuditTypeConf;

/**
 * The methods related to Audit Administration
 *
 */
public class AuditAdmin {

	/**
	 * usually called by user, get user audit log
	 * @param bAjax
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	public static void getUserAuditLog(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {
			XInfo.gotoInfo(ms, request, response, "info.loginfail", null, 0);
			return;
		}
		
		// The account is built from the session as username@domain and never taken from the
		// request, so this handler only returns the caller's own entries.
		String account = ms.userinfo.account.username +"@"+ ms.userinfo.domain;
		
		String bigType = request.getParameter("logBigType");
		String smallType1 = request.getParameter("logSmallType1");
		String smallType2 = request.getParameter("logSmallType2");
		String startDate = request.getParameter("startDate");
		String startTime = request.getParameter("startTime");
		
		String endDate = request.getParameter("endDate");
		String endTime = request.getParameter("endTime");
		
		// The page size, start index and reverse flag are passed to getAudit unchanged.
		int perPage = Util.getInt4String(request.getParameter("perPage"));
		int lastOneIndex = Util.getInt4String(request.getParameter("start")); 
		boolean reverse = Util.getBool4String(request.getParameter("reverse"));	
		
		// The big type and first small type are required; if either is missing, the query fails
		// before any date parsing or lookup.
		if (Util.checkStrIsNullStr(bigType) || Util.checkStrIsNullStr(smallType1)) {
			AjaxUtil.ajaxFail(request, response, ms.resource.getString("info.serverinfofail.desc"), null);
			return ;
		}
		if (Util.checkStrIsNullStr(startDate) || Util.checkStrIsNullStr(startTime) ||
				Util.checkStrIsNullStr(endDate) || Util.checkStrIsNullStr(endTime)) {
			
			AjaxUtil.ajaxFail(request, response, ms.resource.getString("info.serverinfofail.desc"), null);
			return ;
		}
		
		// A blank or "0" second small type means no sub-category, so it adds nothing to the key;
		// for example bigType "2", smallType1 "05" and smallType2 "0" give type "205".
		if (smallType2 == null || smallType2.trim().length() == 0 ||
				smallType2.equals("0")) {
			smallType2 = "";
		}

		// The three parts are trimmed and concatenated with no separator, so the key's meaning
		// depends on each part's length.
		String type = bigType.trim()+smallType1.trim()+smallType2.trim();
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date bDate = null;
		Date eDate = null;
		try{
			// The first character of each time value is cut off before the value is joined to its
			// date with a space, so what remains must match HH:mm:ss for the pattern to parse.
			bDate = sdf.parse(startDate.trim() + " "+ startTime.substring(1).trim());
			eDate = sdf.parse(endDate.trim() + " "+ endTime.substring(1).trim());
		}
		catch (ParseException e) {
			// If either bound fails to parse, both bounds fall back to the current moment, so the
			// query runs over a single instant instead of failing.
			e.printStackTrace();
			bDate = new Date();
			eDate = new Date();
		}
		
		// The manager instance is fetched with the server log before the static getAudit call, and
		// the returned instance is not used.
		AuditLogManager.getInstance(MailMain.s_log);
		List<Map<String, String>> auditDataList = AuditLogManager.getAudit(account, type, bDate, eDate, perPage, lastOneIndex, reverse);
		
		
		/* the last map ia total number */
		Map<String, String> map = auditDataList.get(auditDataList.size() - 1);
		// getAudit appends a final map that holds the total count; it is read above and then
		// removed here, so only log rows are sent as auditData.
		auditDataList.remove(auditDataList.size() - 1);
		
			
		// The reply carries the page of rows under "auditData" and the total count string under
		// "total".
		Hashtable jsonTable = new Hashtable();
		jsonTable.put("auditData", auditDataList);
		jsonTable.put("total", map.get("total"));
		
		AjaxUtil.ajaxSuccess(request, response, "", "", jsonTable);
	}
	
	/**
	 * usually called by system administartor, get some user audit log by account
	 * @param bAjax
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	public static void pMGetAuidtLogByAcc(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {
			XInfo.gotoInfo(ms, request, response, "info.loginfail", null, 0);
			return;
		}
		// Only a system administrator may read another account's log; any other user gets the same
		// no-login info page as a logged-out client.
		if (!(userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN)))	//user must be system administrator
		{
			XInfo.gotoInfo(ms, request, response, "info.nologin", null, 0);
			return;
		}
		
		// The target account comes from the request and is required by the check below.
		String account = request.getParameter("userAccount");
				
		String bigType = request.getParameter("logBigType");
		String smallType1 = request.getParameter("logSmallType1");
		String smallType2 = request.getParameter("logSmallType2");
		String startDate = request.getParameter("startDate");
		String startTime = request.getParameter("startTime");
		String endDate = request.getParameter("endDate");
		String endTime = request.getParameter("endTime");
		
		int perPage = Util.getInt4String(request.getParameter("perPage"));
		int lastOneIndex = Util.getInt4String(request.getParameter("start")); 
		boolean reverse = Util.getBool4String(request.getParameter("reverse"));
		
		if (Util.checkStrIsNullStr(account)
				|| Util.checkStrIsNullStr(bigType)
				|| Util.checkStrIsNullStr(smallType1)) {
			
			AjaxUtil.ajaxFail(request, response, ms.resource.getString("info.serverinfofail.desc"), null);
			return ;
		}
		
		if (Util.checkStrIsNullStr(startDate) || Util.checkStrIsNullStr(startTime) ||
				Util.checkStrIsNullStr(endDate) || Util.checkStrIsNullStr(endTime)) {
			
			AjaxUtil.ajaxFail(request, response, ms.resource.getString("info.serverinfofail.desc"), null);
			return ;
		}
		
		// Unlike the user query, "0" is not cleared here, so bigType "2", smallType1 "05" and
		// smallType2 "0" give type "2050" rather than "205".
		if (smallType2 == null || smallType2.trim().length() == 0) {
			smallType2 = "";
		}
		String type = bigType.trim()+smallType1.trim()+smallType2.trim();
		

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		/* 将String转换成date类型 */
		Date bDate = null;
		Date eDate = null;
		try{
			// The parsing here works the same way as in getUserAuditLog: the first character of
			// the time is dropped, and on a parse failure both bounds become the current moment.
			bDate = sdf.parse(startDate.trim() + " "+ startTime.substring(1).trim());
			eDate = sdf.parse(endDate.trim() + " "+ endTime.substring(1).trim());
		}
		catch (ParseException e) {
			e.printStackTrace();
			bDate = new Date();
			eDate = new Date();
		}
		

		AuditLogManager.getInstance(MailMain.s_log);
		List<Map<String, String>> auditDataList = AuditLogManager.getAudit(account, type, bDate, eDate, perPage, lastOneIndex, reverse);
		
		/* the last map ia total number */
		Map<String, String> map = auditDataList.get(auditDataList.size() - 1);
		// The trailing total map is removed so that only rows reach auditData.
		auditDataList.remove(auditDataList.size() - 1);
		
			
		Hashtable jsonTable = new Hashtable();
		jsonTable.put("auditData", auditDataList);
		jsonTable.put("total", map.get("total"));
		
		AjaxUtil.ajaxSuccess(request, response, "", "", jsonTable);
		

	}
	
	/**
	 * get audit log type from the configure file
	 * @param bAjax
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	public static void getAuditLogType(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {
			XInfo.gotoInfo(ms, request, response, "info.loginfail", null, 0);
			return;
		}
		
		String getTypeRoot = request.getParameter("location");
		if (Util.checkStrIsNullStr(getTypeRoot))
		{
			AjaxUtil.ajaxFail(request, response, ms.resource.getString("info.serverinfofail.desc"), null);
			return;
		}
		
		List<String> returnList = null;
		try
		{
			// The configuration is initialised on every call before its children are read.
			AuditTypeConf.init();
			returnList = AuditTypeConf.getChildrenType(getTypeRoot);
		}catch(Exception e)
		{
			e.printStackTrace();
			// On failure the log message uses the language set in the server configuration, and
			// returnList stays null, so the check below sends the failure reply.
			if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
			{
				MailMain.s_log.log(ms.session_id, 1, 4395, "从审计配置文件获取类型失败！请检查turbomail/conf/audittype.xml !");
			}else
			{
				MailMain.s_log.log(ms.session_id, 1, 4395, "fail to load audit type from audit configuration file! Please check audittype.xml !");
			}
		}
		
		// An empty child list is treated the same as a load failure and gives a failure with an
		// empty message.
		if (returnList == null || returnList.isEmpty())
		{
			AjaxUtil.ajaxFail(request, response, "", null);
			return;
		}
		
		Hashtable jsonTable = new Hashtable();
		jsonTable.put("type", returnList);
		
		AjaxUtil.ajaxSuccess(request, response, "", "", jsonTable);
	}
}
