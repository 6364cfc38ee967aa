/*
 * Serves the Ajax calls for mail tracing: a paged list of traced mails, the delivery details of
 * one mail, the type of its last trace event, and mail recall. Each handler first resolves the
 * MailSession and stops with a failure key if there is no session or no user info. Most handlers
 * then check whether IndexGVars.mailIndexStore is a MailIndexStoreInterfaceImpl_DaldaZo, using
 * DaldaZoTrace on that path and MakeTraceDB otherwise; withdraw always calls DaldaZoTrace. Results
 * go through makeJSON_tracemain_ts, makeJSON or makeJSON_2 and are sent either by
 * AjaxUtil.ajaxSuccess or written straight to the response writer.
 */
package dorvetix.trace;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.ajax.util.AjaxUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import dorvetix.mailindex.IndexGVars;
import dorvetix.mailindex.mailstore.daldazo.MailIndexStoreInterfaceImpl_DaldaZo;
import dorvetix.mailindex.mailstore.daldazo.DaldaZoTrace;
import dorvetix.mailindex.mailstore.daldazo.DaldaZoUtil;
import dorvetix.mailstore.index.MSIndexItem;
import dorvetix.util.FullMailAddress;
import dorvetix.util.IntObj;
import dorvetix.util.MailCoder;
import dorvetix.util.TMConfig;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.ServerConf;
import dorvetix.web.UserAccountAdmin;
import dorvetix.web.UserInfo;
import dorvetix.web.WebUtil;

/**
 * 邮件跟踪相关的Ajax接口、如邮件跟踪结果获取、邮件召回等
 * 
 */
public class MailTraceAjax
{

	/**
	 * 获取邮件跟踪搜索的结果
	 */
	public static void getStatus(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		// 安全性处理
		MailSession ms = WebUtil.getms(req, resp);
		// With no session the reply is info.nologin, and with no user info it is info.loginfail,
		// so every later line can use ms.userinfo.
		if (ms == null) {
			AjaxUtil.ajaxFail(req, resp, "info.nologin", null);
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {
			AjaxUtil.ajaxFail(req, resp, "info.loginfail", null);
			return;
		}

		// Only strTemp, sHasNext and sPrvStartPos keep these starting values; the others are
		// replaced below by request parameters, which may be null.
		String strTemp = "";
		String sStartDate = "";
		String sEndDate = "";
		String sSubject = "";
		String sStartPos = "0";
		String sPerPage = "50";
		String sHasNext = "0";
		String sPrvStartPos = "0";
		String sWildmatch = "";
		String sPage = "0";
		
		Hashtable hsStat = null;
		ArrayList alTraceMain = null;
		int iTotalPage = 0;

		sStartDate = req.getParameter("startDate");
		sEndDate = req.getParameter("endDate");
		sSubject = WebUtil.getParameter(req, true, "subject");
		sStartPos = req.getParameter("startPos");
		sPerPage = req.getParameter("perPage");
		sPage = req.getParameter("page");
		sWildmatch = req.getParameter("wildmatch");
		if (sWildmatch == null) {
			sWildmatch = "";
		}
		// MakeTraceDB keeps these in a Hashtable, which takes no null values
		if (sSubject == null) sSubject = "";
		if (sStartDate == null) sStartDate = "";
		if (sEndDate == null) sEndDate = "";
		if (sPerPage == null) sPerPage = "";

		// getTraceList fills this counter, and the DaldaZo formatter reports it as total.
		IntObj total = new IntObj();
		if (IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo) {
			int ifrom 	= Util.getInt4String(sStartPos);
			int iitems 	= Util.getInt4String(sPerPage);
			Date startDate = null;
			if (sStartDate != null) {
				startDate = Util.getDateFromString(sStartDate.trim());
			}
			Date endDate = null;
			if (sEndDate != null) {
				endDate = Util.getDateFromString(sEndDate.trim());
			}
			
			// Dates become epoch seconds in an int, and a null date gives 0; for example
			// 1,000,000,000,000 ms becomes 1,000,000,000.
			int	istarttime 	= 0;
			if (startDate != null) {
				istarttime = (int) (startDate.getTime() / 1000);
			}
			int	iendtime 		= 0;
			if (endDate != null) {
				iendtime = (int) (endDate.getTime() / 1000);
			}
			
			// If the call throws, the stack trace is printed and alTraceMain stays null, which the
			// formatter turns into total 0.
			try {
				alTraceMain = DaldaZoTrace.getTraceList(ms.userinfo.getUid(), ms.userinfo.domain, 
						sSubject, ifrom, iitems, istarttime, iendtime, null, total);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {

			// Only this path passes sWildmatch and sPage on; the DaldaZo branch ignores both.
			hsStat = MakeTraceDB.getStatus(ms, sSubject, sStartDate, sEndDate, sStartPos,
					sPerPage, sWildmatch, sPage);
		}

		// hsStat is set only on the MakeTraceDB path, so these paging values are copied only
		// there; the DaldaZo path keeps the defaults.
		if (hsStat != null) {
			sStartPos 	= (String) hsStat.get("startPos");
			sHasNext 	= (String) hsStat.get("hasnext");
			sPrvStartPos 	= (String) hsStat.get("prvstartPos");
			String sTotalPage = (String) hsStat.get("totalpage");
			
			iTotalPage = Util.getInt4String(sTotalPage);
		}
		JSONObject jsonObj = null;
		// The store type is checked again, so each formatter gets the result its own branch
		// produced.
		if (IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo) {
			jsonObj = makeJSON_tracemain_ts(alTraceMain, total);
		} else {
			jsonObj = makeJSON(hsStat);
		}
		AjaxUtil.ajaxSuccess(req, resp, jsonObj);
	}
	
	/**
	 * Builds the reply for the DaldaZo path. A null list yields ret_code 0 and total 0 without
	 * an items key. sno counts from 1 within this page, and total comes from the IntObj that
	 * getTraceList filled.
	 */
	public static JSONObject makeJSON_tracemain_ts(ArrayList alTraceMain, IntObj total)
	{
		JSONObject jsonObj = new JSONObject();
		try {
			if (alTraceMain == null) {
				jsonObj.put("ret_code", 0);
				jsonObj.put("total", 0);
				return jsonObj;
			}
			TraceMain 		tm 		= null;	
			int 			iSize 	= alTraceMain.size();
			JSONArray ja = new JSONArray(); 
			
			// Each entry is read as a TraceMain, so the list must hold only that type or the cast
			// throws and the catch below returns a partly filled object.
			for (int i = 0; i < iSize; i++) {
				tm = (TraceMain) alTraceMain.get(i);
				JSONObject jso = new JSONObject();
				
				jso.put("sno", i + 1);
				jso.put("time", tm.Inserttime);
				jso.put("subject", tm.Subject);
				// Each DaldaZo entry always reports one recipient.
				jso.put("rcptnum", 1);
				
				// detail and message_id both carry Message_id.
				jso.put("detail", tm.Message_id);
				jso.put("msgid", tm.Msgid);
				jso.put("message_id", tm.Message_id);
				jso.put("msgdid", tm.MsgDid);
				jso.put("msgtid", tm.MsgTid);
				
				ja.put(jso);
			}
			jsonObj.put("ret_code", 0);
			// total comes from the counter rather than iSize, so it can differ from the number of
			// items on this page.
			jsonObj.put("total", total.i);
			jsonObj.put("items", ja);

			return jsonObj;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonObj;
	}

	/**
	 * 制作搜索结果JSON对象
	 */
	public static JSONObject makeJSON(Hashtable trace)
	{
		JSONObject jsonObj = new JSONObject();
		JSONArray ja = new JSONArray();

		// The table must hold "values", a Vector of String[] rows, and "total", a String.
		Vector vValues = (Vector) trace.get("values");
		String total = (String) trace.get("total");
		try {
			if (vValues != null) {
				Enumeration xenum = vValues.elements();
				String[] sVs = null;
				int iSno = 1;
				while (xenum.hasMoreElements()) {
					// Row index 0 becomes detail, 1 time, 2 subject and 3 rcptnum, so each row
					// needs at least four entries; a shorter row throws and the partial object is
					// returned.
					sVs = (String[]) xenum.nextElement();
					JSONObject jso = new JSONObject();
					jso.put("sno", iSno);
					jso.put("time", sVs[1]);
					jso.put("subject", sVs[2]);
					
					jso.put("rcptnum", sVs[3]);
					
					jso.put("detail", sVs[0]);

					ja.put(jso);
					iSno++;
				}
				jsonObj.put("ret_code", 0);
				// Here total is the string from the table, while the empty case below puts the
				// integer 0.
				jsonObj.put("total", total);
				jsonObj.put("items", ja);
				return jsonObj;
			} else {
				jsonObj.put("ret_code", 0);
				jsonObj.put("total", 0);
				jsonObj.put("items", ja);
			}
		} catch (Exception ex) {
		}

		// After an exception the object may have no ret_code or items.
		return jsonObj;
	}

	/**
	 * 邮件召回
	 */
	public static void withdraw(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		// 安全性处理
		MailSession ms = WebUtil.getms(req, resp);
		if (ms == null) {
			AjaxUtil.ajaxFail(req, resp, "info.nologin", null);
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {
			AjaxUtil.ajaxFail(req, resp, "info.loginfail", null);
			return;
		}

		// The ids and recipient go to DaldaZoTrace.withdraw unchecked.
		String 		message_id 		= req.getParameter("message_id");
		String 		msgdid 		= req.getParameter("msgdid");
		String 		msgtid 		= req.getParameter("msgtid");
		String 		msgid 		= req.getParameter("msgid");
		String 		to 			= req.getParameter("to");
		StringBuffer sbRealwithdrawRcpts = new StringBuffer();
		String strSubject = "";
		
		// The subject is used only in the success log; if the lookup fails or finds nothing it
		// stays empty and the recall still goes ahead.
		try {
			MSIndexItem msii = DaldaZoUtil.getmsg(ms.userinfo.getUid(), ms.userinfo.domain, msgid);
			if (msii != null) {
				strSubject = msii.m_sSubject;
			}
		} catch (Exception ex) {
		}
		
		// A return of 0 counts as success and any other value as failure; sbRealwithdrawRcpts is
		// filled by this call and appears only in the success log.
		int iRet = DaldaZoTrace.withdraw(ms.userinfo.getUid(), ms.userinfo.domain, 
				message_id, msgid, msgdid, msgtid, to, sbRealwithdrawRcpts);
		if (iRet == 0) {
			// ServerConf.i_LOG_LANGUAGE picks the log text; the variant built from Unicode escapes
			// has the same fields as the English one.
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				MailMain.s_log.log(ms.session_id, 2, 10870,
						ms.userinfo.getUseraccount_str() + " \u64a4\u56de\u90ae\u4ef6" + "(message_id:" + message_id + " msgid:" + msgid
								+ " msgdid:" + msgdid 
								+ " msgtid:" + msgtid 
								+ " to:" + to
								+ " \u4e3b\u9898:" + strSubject
								+ " \u5b9e\u9645\u64a4\u56de\u6536\u4ef6\u4eba:" + sbRealwithdrawRcpts.toString()
								+ ")");
			} else {
				MailMain.s_log.log(ms.session_id, 2, 10870,
						ms.userinfo.getUseraccount_str() + " withdraw mail" + "(message_id:" + message_id + " msgid:" + msgid
								+ " msgdid:" + msgdid 
								+ " msgtid:" + msgtid 
								+ " to:" + to
								+ " subject:" + strSubject
								+ " realwithdrawrcpts:" + sbRealwithdrawRcpts.toString()
								+ ")");
			}
			AjaxUtil.ajaxSuccess(req, resp, "info.withdrawsus", null);	
			return ;
		} else {
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				// The failure log uses different level and code arguments from the success log and
				// leaves out the subject and real recipients.
				MailMain.s_log.log(ms.session_id, 1, 10875,
						ms.userinfo.getUseraccount_str() + " \u64a4\u56de\u90ae\u4ef6" + "(message_id:" + message_id + " msgid:" + msgid
								+ " msgdid:" + msgdid 
								+ " msgtid:" + msgtid 
								+ " to:" + to
								+ ") \u5931\u8d25");
			} else {
				MailMain.s_log.log(ms.session_id, 1, 10875,
						ms.userinfo.getUseraccount_str() + " fail to withdraw mail(message_id:" + message_id + " msgid:" + msgid
								+ " msgdid:" + msgdid 
								+ " msgtid:" + msgtid 
								+ " to:" + to
								+ ")");			
			}
			// Failure is still sent through ajaxSuccess, only with the info.withdrawfail key, so
			// the client must look at the message key and not just the success status.
			AjaxUtil.ajaxSuccess(req, resp, "info.withdrawfail", null);	
			return;
		}
	}
	
	/**
	 * 获取邮件最后一次跟踪的类型
	 */
	public static void getLastTraceType(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		// 安全性处理
		MailSession ms = WebUtil.getms(req, resp);
		if (ms == null) {
			AjaxUtil.ajaxFail(req, resp, "info.nologin", null);
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {
			AjaxUtil.ajaxFail(req, resp, "info.loginfail", null);
			return;
		}
		
		String message_id 		= req.getParameter("message_id");
		int 			iType 		= 0;
		// The reply type is -1 when the store is not DaldaZo. It stays 0 if the lookup throws.
		if (IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo) {
			try {
				iType = DaldaZoTrace.getLastTraceType(ms.userinfo.getUid(), ms.userinfo.domain, message_id);
			} catch (Exception e) {
			}
		} else {
			iType = -1;
		}
		
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("ret_code", 0);
			jsonObj.put("type", iType);
			
			// The reply is written straight to the writer, not through AjaxUtil, and a write error
			// is only printed.
			resp.getWriter().write(jsonObj.toString());			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 根据邮件跟踪的ID得到该邮件发送的详细情况<br>
	 */
	public static void getTraceDetail(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException
	{
		// 安全性处理
		MailSession ms = WebUtil.getms(req, resp);
		if (ms == null) {
			AjaxUtil.ajaxFail(req, resp, "info.nologin", null);
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {
			AjaxUtil.ajaxFail(req, resp, "info.loginfail", null);
			return;
		}

		// messageid is used only on the MakeTraceDB path; the DaldaZo branch reads a separate
		// message_id parameter.
		String messageid 		= req.getParameter("messageid");
		String msgtid		= req.getParameter("msgtid");
		String start_str		= WebUtil.getParameter(req,true,"start");	// 分页参数
		int    start 			= 0;
		// start and limit stay 0 when their parameters are absent or empty.
		if(start_str!=null && !start_str.equals("")){
			start 				= Util.getInt4String(start_str);
		}
		String limit_str 		= WebUtil.getParameter(req,true,"limit");	// 分页参数
		int    limit 			= 0;
		if(limit_str!=null && !limit_str.equals("")){
			limit 				= Util.getInt4String(limit_str);
		}
		
		if(messageid!=null){
			msgtid = null;
		}
		
		ArrayList alTD = null;
		if (IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo) {
			try {
				String message_id = req.getParameter("message_id");
				alTD = DaldaZoTrace.getTraceDetailList(ms.userinfo.getUid(), ms.userinfo.domain, message_id);
			} catch (Exception e) {
			}
		} else {
			alTD = MakeTraceDB.getTraceDetail(ms, messageid);
		}
		
		// A null result becomes an empty list, so total is 0, the scan below is skipped, and the
		// flags keep their starting values.
		if (null==alTD) {
			alTD = new ArrayList();
		}
		// total counts every detail before paging; the JSON items come from the page, while the
		// flags below are computed from the full list.
		int total 			= alTD.size();
		List al				= Util.pageList(alTD,start,limit);
		
		//向前台发送信息
		JSONObject jsonObj = makeJSON_2(ms,al);
		boolean isFail = false;
		boolean noWithdraw = true;
		int state = -1;
		// isFail is set if any entry has iType 2, and state is the last entry's iType. noWithdraw
		// becomes false only when nothing failed and the last iType is not 8. Example: types [1,3]
		// give isFail false, state 3, noWithdraw false; [2,3] give true, 3, true.
		for(int i=0;i<total;i++){
			TraceDetail td 	= (TraceDetail)alTD.get(i);
			if(td.iType==2){
				isFail = true;
			}
			if(i==total-1 ){
				state = td.iType;
				if(isFail||td.iType==8){
					
				}else{
					noWithdraw = false;
				}
			}
		}
		try {
			jsonObj.put("total",total);
			jsonObj.put("isFail",isFail);
			jsonObj.put("noWithdraw",noWithdraw);
			jsonObj.put("state",state);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// This reply is also written straight to the writer.
		resp.getWriter().write(jsonObj.toString());
	}

	/**
	 * 将邮件发送的信息格式化成JSON对象<br>
	 */
	private static JSONObject makeJSON_2(MailSession ms,List alDetails)
	{
		// A null list yields just ret_code 0, with no items.
		JSONObject jsonObj = new JSONObject();
		if (alDetails == null) {
			try {
				jsonObj.put("ret_code", 0);
			} catch (Exception e) {
			}
			return jsonObj;
		}
		jsonObj 	= new JSONObject();
		JSONArray ja = new JSONArray();
		try {
			Iterator it = alDetails.iterator();
			JSONObject jso;
			int iSno = 1;
			while (it.hasNext()) {
				jso = new JSONObject();
				TraceDetail td = (TraceDetail) it.next();
				
				// Department and first name are looked up only when the To value parses to an
				// address with an account; otherwise both stay empty.
				FullMailAddress fma = MailCoder.ParseMailFullAddress(td.To);
				String department = "";
				String first_name = "";
				if(fma!=null){
					UserAccount ua = UserAccountAdmin.getUserAccount(fma.m_sAddress);
					if(ua!=null && ua.m_UserDepartments!=null){
						department = ua.m_UserDepartments.getDepartmentNames();
					}
					if(ua!=null && ua.m_UserProfile!=null){
						first_name = ua.m_UserProfile.first_name;
					}
				}
				jso.put("sno", iSno);
				jso.put("time", td.Time);
				jso.put("subject", td.Subject);

				jso.put("to", td.To);
				
				jso.put("first_name", first_name);
				jso.put("toDepartment", department);

				// The read, delete and detail texts always come from MakeTraceDB, on both store
				// paths.
				jso.put("read", MakeTraceDB.getReadString(ms, td.iRead));
				jso.put("delete", MakeTraceDB.getDeleteString(ms, td.iDelete));
				jso.put("detail", MakeTraceDB.getSendString(ms, td.iSend));
				jso.put("type", td.iType);
                // A null Fail is sent as an empty string, so the key is always there.
                if (td.Fail != null) {
                    jso.put("fail", td.Fail);
                } else {
                    jso.put("fail", "");
                }
				ja.put(jso);
				iSno++;
			}
			jsonObj.put("ret_code", 0);
			jsonObj.put("items", ja);
			return jsonObj;

		} catch (Exception ex) {
		}
		// If any entry throws, the object built so far is returned without ret_code or items.
		return jsonObj;
	}
}
