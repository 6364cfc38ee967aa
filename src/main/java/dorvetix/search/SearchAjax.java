/*
 * Serves the mail-search Ajax requests and writes results as JSON, or fails through
 * AjaxUtil.ajaxFail with a message key. searchMail reads the paging parameters and calls search,
 * which builds a plain or advanced query for Engine.search and stores the result and parameters in
 * the session. rs2JSONObject then turns a result set into a JSON page with one object per hit.
 * comegoMail instead runs two searches: mail from an address to the user, and mail from the user
 * to that address. It joins both lists and pages the combined list itself.
 */
package dorvetix.search;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.ajax.util.AjaxUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import dorvetix.util.Folder;
import dorvetix.util.FullMailAddress;
import dorvetix.util.MailCoder;
import dorvetix.util.TMConfig;
import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.MessageAdmin;
import dorvetix.web.ServerConf;
import dorvetix.web.UserInfo;
import dorvetix.web.WebUtil;

public class SearchAjax {
	
	public static void comegoMail(HttpServletRequest request, HttpServletResponse response) throws ServletException,	IOException {
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return ;
		}
		UserInfo userinfo = ms.userinfo;
		String mailaddr = WebUtil.getParameter(request, true, "mailaddr");
		if (mailaddr.equals("")) {
			AjaxUtil.ajaxFail(request, response, "info.inputempty", null);
			return ;
		}
		// An address that cannot be parsed is reported with the same key as empty input.
		FullMailAddress fma = MailCoder.ParseMailFullAddress(mailaddr);
		if (fma == null) {
			AjaxUtil.ajaxFail(request, response, "info.inputempty", null);
			return ;
		}
		int iStart = Util.getInt4String(WebUtil.getParameter(request, true, "start"));
		// The client sends a 1-based start, and both 0 and 1 map to offset 0. For example,
		// start=11 gives offset 10.
		iStart = (iStart == 0) ? iStart : (iStart - 1);
		Hashtable hsParam = new Hashtable();
		hsParam.put ("sender", fma.m_sAddress);
		hsParam.put ("rcpt", userinfo.getUseraccount_str() );
		// Passed to each search as its item count, so each direction returns up to this many hits
		// before the joined list is paged here.
		int maxItem = 900000;
		SearchResultSet rs = null;
		try {			
			// 发件人为指定邮件地址, 且收件人为用户自己
			rs = Engine.search(userinfo, "", 0, hsParam, null, maxItem, true);
			List tempList = new ArrayList();
			if( rs != null ) {
				tempList.addAll( rs.reLists );
			}
			else{
				// When the first direction finds nothing, an empty result set is created so it can
				// still carry the page and the paging fields.
				rs = new SearchResultSet();
			}

			// 如果发件人包含用户自己, 且收件人为指定邮件地址
			hsParam.put ("sender", userinfo.getUseraccount_str() );
			// Both keys of hsParam are overwritten, so the second query swaps the two addresses of
			// the first.
			hsParam.put ("rcpt", fma.m_sAddress );
			SearchResultSet rsTemp = Engine.search(userinfo, "", 0, hsParam, null, maxItem, true);
			
			// If the second search returns null, only the first-direction list is paged.
			if( rsTemp != null ) {
				tempList.addAll( rsTemp.reLists );
			}
			{
				//防止越界
				int iSize = tempList.size();
				int perPage = ms.userinfo.items;
				// Worked example: with iStart 10, perPage 20 and 25 hits, 30 is not below 25, so
				// the page is items 10 to 25 and end becomes 25. Math.min turns an iStart past the
				// end into an empty page instead of an exception.
				if (iStart + perPage < iSize) {
					rs.reLists = tempList.subList(iStart,iStart + perPage );
				}
				else {
					rs.reLists = tempList.subList(Math.min(iStart, iSize),iSize );
				}
				// total is the combined count of both directions, and start is the 0-based offset.
				rs.setLength( iSize );
				rs.setEnd( (iStart + perPage > iSize) ? iSize : (iStart + perPage) );
				rs.setStart( iStart );				
			}
		}
		catch (java.io.FileNotFoundException fe) {
			// A missing index file gets its own message key; every other error maps to the generic
			// failure.
			AjaxUtil.ajaxFail(request, response, "info.searchfilenotexist", null);
			return ;
		}
		catch (Exception e) {
			AjaxUtil.ajaxFail(request, response, "info.searchfail", null);
			return ;
		}
		// rs2JSONObject reads total, start and end from rs, so the values set above are what the
		// client receives.
		JSONObject jsonObj = SearchAjax.rs2JSONObject(ms, rs, iStart, ms.userinfo.items);
		response.getWriter().write(jsonObj.toString());
	}
	
	/**
	 * Builds ret_code 0, total, start, end, usedtime (always 0 here) and msg, an array with one
	 * object per hit. For a null rs it reports an empty page whose start and end both equal the
	 * start argument. Otherwise every counter comes from rs, and neither start nor pageSize is
	 * used.
	 */
	private static JSONObject rs2JSONObject(MailSession ms, SearchResultSet rs, int start, int pageSize) {
		JSONObject jsonObj = new JSONObject();
		JSONArray ja = new JSONArray();
		int iTotal = 0;
		int iStart = 0;
		int iEnd = 0;
		long iUsedtime = 0;
		SearchEntity tempEntity = null;
		if(rs == null){
    		try {
    			jsonObj.put("ret_code", 0);
    			
    			jsonObj.put("total", iTotal);
    			
    			jsonObj.put("start", start);
    			
    			jsonObj.put("end", start);
    			
    			jsonObj.put("usedtime", iUsedtime);
    			
    			jsonObj.put("msg", ja);
			} 
    		catch (Exception e) {}
    		
    		return jsonObj;
    	}
		iTotal = rs.length();
		iStart = rs.start();
    	iEnd = rs.end();
		if( rs != null ) {
			// The folder list is fetched once, and each hit's folder code is looked up in it. A
			// hit whose folder is not found gets an empty folder name.
			ArrayList al = MessageAdmin.getFolderList(ms, ms.userinfo.domain, ms.userinfo.getUid(), 0);
			Folder tempFolder = null;
			int k = 0;
			String foldername = "";
			int iSize = rs.reLists.size();
			try{				
				for(k = 0; k < iSize; k++) {
					JSONObject jso = new JSONObject();
					
					tempEntity = (SearchEntity)rs.reLists.get(k);
					
					tempFolder = MessageAdmin.findFolder(al, tempEntity.sFolderCode);
					foldername = "";
	
					if (null != tempFolder) {
						foldername = tempFolder.FolderDesc;
					}
					String tabName = Util.htmlspecialchars_equot(tempEntity.sSubject,false, true);
					tabName = Util.fixShowLength(tabName, 6);
					tabName = Util.htmlspecialchars(tabName, false, true, ms.isIE);
					
					jso.put("foldername", foldername);
					
					// msgid joins folder code and message id with "@@", for example "f1" and "m9"
					// give "f1@@m9"; realmsgid and folderCode carry the two parts separately.
					jso.put("msgid", tempEntity.sFolderCode + "@@" + tempEntity.sMsgid);
					jso.put("realmsgid", tempEntity.sMsgid);
					jso.put("folderCode",tempEntity.sFolderCode);
					jso.put("from", tempEntity.sFrom);
					jso.put("to", tempEntity.sTo);
					jso.put("date", tempEntity.sDate);
					jso.put("subject", tempEntity.sSubject);
					jso.put("sAttachment", tempEntity.sAttachment);
					jso.put("content", tempEntity.sContent);
					jso.put("size", tempEntity.sSize);
					jso.put("mail_flag", tempEntity.mail_flag);
					ja.put(jso);
				}
			}catch(Exception e){}
		}
		
		try {
			jsonObj.put("ret_code", 0);
			
			jsonObj.put("total", iTotal);
			
			jsonObj.put("start", iStart);
			
			jsonObj.put("end", iEnd);
			
			jsonObj.put("usedtime", iUsedtime);
			
			jsonObj.put("msg", ja);
		} 
		catch (Exception e) {}
		return jsonObj;
	}
	
	/**
	 * search reports its own failures, so a null result ends the request without writing more. The
	 * session's "searchresult" is read back afterwards; search has just stored rs there, so it is
	 * normally the same object.
	 */
	public static void searchMail(HttpServletRequest request, HttpServletResponse response) throws ServletException,	IOException {
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return ;
		}
		UserInfo userinfo = ms.userinfo;
		
		
		int pageSize = Util.getInt4String(WebUtil.getParameter(request, true, "pageSize"));
		// A pageSize of 0 falls back to the user's items setting.
		pageSize = (pageSize == 0) ? userinfo.items : pageSize;
		int start = Util.getInt4String(WebUtil.getParameter(request, true, "start"));
		// Same conversion as in comegoMail: a 1-based start becomes a 0-based offset, and 0 stays
		// 0.
		start = (start == 0) ? start : (start - 1);
		
		SearchResultSet rs = search(request, response, start, pageSize);
		if(rs == null){
			return ;
		}
		Object obj = ms.getAttribute("searchresult");
		SearchEntity tempEntity = null;
		if( obj != null )
			rs = (SearchResultSet)obj;

		String curquery = "";
		if( rs != null )
			curquery = rs.query;

		JSONObject jsonObj = SearchAjax.rs2JSONObject(ms, rs, start, pageSize);
		
		response.getWriter().write(jsonObj.toString());
	}

	/**
	 * Checks the session and user, logs the search, and builds either a plain query string or an
	 * advanced parameter table. Empty input fails with info.searchempty. On success the result and
	 * the advanced parameters replace earlier ones in the session.
	 */
	private static SearchResultSet search(HttpServletRequest request, HttpServletResponse response, int iStart, int iPagesize) throws ServletException,	IOException {
		String session_id = null;
		MailSession ms = WebUtil.getms(request, response);

		if (ms == null){
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return null;
		}
		
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {
			AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			return null;
		}
		// 判断是否是高级搜索
		boolean bAdvanced = false;
		String advanced = WebUtil.getParameter(request,true,"advanced");
		// Any non-empty "advanced" value selects advanced mode.
		if( advanced != null && !"".equals( advanced ) )
			bAdvanced = true;

		// The log text language follows the server's log-language setting.
		if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
			MailMain.s_log.log("0",3,1250, userinfo.getUid() + "@" + userinfo.domain +" 搜索邮件");
		}
		else {
			MailMain.s_log.log("0",3,1250, userinfo.getUid() + "@" + userinfo.domain +" search mail");
		}

		String subtype = WebUtil.getParameter( request, true, "subtype" );
		if( subtype == null ) subtype = "";

		String or = WebUtil.getParameter( request, true, "or" );
		boolean bOr = Util.getBool4String( or );
		if( or == null ) or = "";

		String strQuery = "";
		Hashtable hsParam = null;

		if( bAdvanced )
		{
			hsParam = new java.util.Hashtable();

			if( !or.equals( "" ) )
				hsParam.put( "or", or );
			String subject = WebUtil.getParameter( request, true, "subject" );
			if( subject == null ) subject = "";
			if( !subject.equals( "" ) )
				hsParam.put( "subject", subject );

			String sender = WebUtil.getParameter( request, true, "sender" );
			// A sender that parses as a full address, such as a display name with an address, is
			// reduced to the bare address; otherwise the raw value is stored. Unlike the other
			// fields, sender and rcpt are stored even when empty.
			FullMailAddress fma = MailCoder.ParseMailFullAddress( sender );
			if(fma != null){
				hsParam.put( "sender",fma.m_sAddress);
			}
			else {
				hsParam.put( "sender",sender );
			}

			String rcpt = WebUtil.getParameter( request, true, "rcpt" );
			fma = MailCoder.ParseMailFullAddress( rcpt );
			if(fma != null){
				hsParam.put( "rcpt",fma.m_sAddress);
			}
			else {
				hsParam.put( "rcpt",rcpt );
			}

			String content = WebUtil.getParameter( request, true, "content" );
			if( content == null ) content = "";
			if( !content.equals( "" ) )
				hsParam.put( "content", content );

			String attname = WebUtil.getParameter( request, true, "attname" );
			if( attname == null ) attname = "";
			if( !attname.equals( "" ) )
				hsParam.put( "attname", attname );

			String hasatt = WebUtil.getParameter( request, true, "hasatt" );
			if( hasatt == null ) hasatt = "";
			if( !hasatt.equals( "" ) )
				hsParam.put( "hasatt", hasatt );

			String starttime = WebUtil.getParameter( request, true, "starttime" );
			if( starttime == null ) starttime = "";
			if( !starttime.equals( "" ) )
				hsParam.put( "starttime", starttime );					

			String endtime = WebUtil.getParameter( request, true, "endtime" );
			if( endtime == null ) endtime = "";
			if( !endtime.equals( "" ) )
				hsParam.put( "endtime", endtime );	
			
			String folder = WebUtil.getParameter( request, true, "folder" );
			if( folder == null ) folder = "";
			if( !folder.equals( "" ) )
				hsParam.put( "folder", folder );	
		}
		else {
			// Paging requests resend the previous query as "curquery", while new searches use
			// "query".
			if (subtype.equals("pagesearch")) {
				strQuery = WebUtil.getParameter(request,true,"curquery");
			}
			else {
				strQuery = WebUtil.getParameter(request,true,"query");
			}

			// Trimming makes a whitespace-only query count as empty.
			strQuery = strQuery.trim();
		}

		// Plain mode needs a non-empty query, and advanced mode needs at least one parameter.
		if( (strQuery.equals( "" ) && !bAdvanced) || (bAdvanced && hsParam.size() == 0) ) {
			AjaxUtil.ajaxFail(request, response, "info.searchempty", null);
			return null;
		}

		SearchResultSet rs = null;
		try{
			// The engine receives the 0-based offset and page size; hsParam is null in plain mode.
			rs = Engine.search(userinfo, strQuery, iStart, hsParam, null, iPagesize, bOr);
		}
		catch (java.io.FileNotFoundException fe) {
			AjaxUtil.ajaxFail(request, response, "info.searchfilenotexist", null);
			return null;
		}
		catch(Exception e) {
			e.printStackTrace();
			AjaxUtil.ajaxFail(request, response, "info.searchfail", null);
			return null;
		}

		// Old entries are cleared first, so a failed search or a plain search leaves no earlier
		// result or adparam behind for later requests.
		ms.removeAttribute("searchresult");
		if( rs != null )
			ms.setAttribute("searchresult", rs);

		ms.removeAttribute("adparam");
		if( hsParam != null )
			ms.setAttribute("adparam", hsParam);
		
		// A null result from the engine is reported as a failure, and the null return tells
		// searchMail to stop.
		if( rs == null )
			AjaxUtil.ajaxFail(request, response, "info.searchfail", null);
		return rs;
	}
}
