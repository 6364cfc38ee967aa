/*
 * Runs a search against one user's index. `process` unpacks the request and calls `search`, which
 * builds an `IndexQuery` and runs it on `Engine.m_LIndexServer` sorted by "comparedate". `process`
 * then wraps the result as a `SearchResultSet` JSON object with retcode 0. With no params map, the
 * query string is matched across seven fields; with params, each given field adds its own clause.
 * On an exception `process` logs it and returns null.
 */
package dorvetix.search.aloneserver.cmd;

import java.io.File;
import java.util.Date;
import java.util.Hashtable;

import org.json.JSONObject;
import dorvetix.json.JSONUtil;
import dorvetix.search.Engine;
import dorvetix.search.SearchResultSet;
import dorvetix.util.ExceptionUtil;
import dorvetix.util.FullMailAddress;
import dorvetix.util.MailCoder;
import dorvetix.util.SysConts;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.UserInfo;

import ixletec.jsonserver.JSONCommand;
import ixletec.log.SessionIDAdmin;
import ixletec.lucene.IndexQuery;
import ixletec.lucene.IndexResultSet;

public class SearchCmd implements JSONCommand {
	
	public JSONObject process(JSONObject jsonParam){
		JSONObject jsonRet = null;
		try{
			String username = JSONUtil.getStringValue(jsonParam, "username");
			String domain = JSONUtil.getStringValue(jsonParam, "domain");
			String foldername = JSONUtil.getStringValue(jsonParam, "foldername");
			String query = JSONUtil.getStringValue(jsonParam, "query");
			int iStart =  JSONUtil.getIntValue(jsonParam, "start");
			int iPagesize = JSONUtil.getIntValue(jsonParam, "pagesize");
			boolean bOr = JSONUtil.getBoolValue(jsonParam, "or");
			JSONObject jsonParams = JSONUtil.getJSONObject(jsonParam, "params");
			Hashtable hsParams = JSONUtil.JSONObject2hs(jsonParams);
			IndexResultSet irs = search(username, domain, query, iStart, hsParams, foldername, iPagesize, bOr);
			// `irs` may be null when the user path or index directory is missing or the search
			// threw; it is wrapped as is.
			SearchResultSet srs = new SearchResultSet(irs);
			JSONObject jsonSRS = srs.toJson();
			jsonRet = new JSONObject();
			jsonRet.put("retcode", 0);
			jsonRet.put("SearchResultSet", jsonSRS);
		} catch (Exception e) {
			e.printStackTrace();
			MailMain.s_log.log(SessionIDAdmin.getSessionID(), 1, 17231,e);	
		}
		return jsonRet;
	}
	
	private static IndexResultSet search(String username,String domain, String strQuery,int iStart,Hashtable hsParam,String sFolderName,int iPageSize,boolean bOr) throws Exception {
		// Zero or negative page size falls back to 20.
		if( iPageSize<=0 )iPageSize = 20;
		String userPath = UserAccount.getSuitUserPath(username, domain);
		if (userPath == null) {
			return null;
		}
		UserInfo userinfo = UserInfo.getSimpleUserInfo(username, domain);
		String indexPath = userPath + SysConts.FILE_SEPARATOR + "index";
		MailMain.s_log.log(SessionIDAdmin.getSessionID(), 2, 1760, "search user("+username+"@"+domain+") query("+strQuery+")");
		
	   
		// No index directory for the user means nothing to search, so null is returned.
		File indexDir = new File(indexPath);
		if (!indexDir.exists())
			return null;	   
	    IndexResultSet irs = null;
		try{
			IndexQuery iq = new IndexQuery();
			boolean hasQuery = false;
			// Free-text mode adds the same string with occur 0 to content, subject, from,
			// fullfrom, to, fullto and attachment; a non-blank folder name, after trimming, adds a
			// "foldercode" restriction.
			if (hsParam == null) {
				iq.addQuery("content", strQuery, 0);
				iq.addQuery("subject", strQuery, 0);
				iq.addQuery("from", strQuery, 0);
				iq.addQuery("fullfrom", strQuery, 0);
				iq.addQuery("to", strQuery, 0);
				iq.addQuery("fullto", strQuery, 0);
				iq.addQuery("attachment", strQuery, 0);
				hasQuery = true;
				if (sFolderName != null) {
					sFolderName = sFolderName.trim();
					if (!sFolderName.equals(""))
						iq.addParentTermQuery("foldercode", sFolderName,1, 1);
				}
			} else {
				// `bOr` switches occur from 1 to 0 only for the content, subject and fallback
				// clauses; sender, rcpt, attname, folder and hasatt always use 1.
				int oc = 1;
				if (bOr)
					oc = 0;
				String strTemp = (String) hsParam.get("content");
				if (strTemp != null && !"".equals(strTemp)) {
					iq.addQuery("content", strTemp, oc);
					hasQuery = true;
				}

				strTemp = (String) hsParam.get("subject");
				if (strTemp != null && !"".equals(strTemp)) {
					iq.addQuery("subject", strTemp, oc);
					hasQuery = true;
				}
				// A parseable full address searches "from" by its address part; otherwise a
				// leading "@" searches "fromdomain" without it, so "@example.com" becomes
				// "example.com", and any other text searches "fullfrom".
				strTemp = (String) hsParam.get("sender");
				if (strTemp != null && !strTemp.equals("")) {
					FullMailAddress mfa = MailCoder.ParseMailFullAddress(strTemp);
					if (mfa != null){
						iq.addQuery("from", mfa.m_sAddress, 1);
						hasQuery = true;
					}
					else {
						int iAt = strTemp.indexOf("@");
						if( iAt == 0 ){  //域名搜索
							iq.addQuery("fromdomain", strTemp.substring(1),1);
							hasQuery = true;
						}else{
							iq.addQuery("fullfrom", strTemp, 1);
							hasQuery = true;
						}
					}
				}
				// Both a parsed address and raw text go to the "to" field.
				strTemp = (String) hsParam.get("rcpt");
				if (strTemp != null && !strTemp.equals("")) {
					FullMailAddress mfa = MailCoder.ParseMailFullAddress(strTemp);
					if (mfa != null){
						iq.addQuery("to", mfa.m_sAddress, 1);
						hasQuery = true;
					}
					else {		
						iq.addQuery("to", strTemp,1);
						hasQuery = true;
					}
				}
				strTemp = (String) hsParam.get("attname");
				if (strTemp != null && !"".equals(strTemp)) {
					iq.addQuery("attachment", strTemp, 1);
					hasQuery = true;
				}
				strTemp = (String) hsParam.get("folder");
				if (strTemp != null && !"".equals(strTemp)) {
					iq.addQuery("foldercode", strTemp, 1);
					hasQuery = true;
				}
				strTemp = (String) hsParam.get("hasatt");
				if (strTemp != null && !"".equals(strTemp)) {
					iq.addQuery("hasatt", strTemp, 1);
					hasQuery = true;
				}
				//如果查询为空时使用对自己的查询
				if( ! hasQuery ){
					iq.addTermQuery("to", userinfo.getUseraccount_str(), oc);
					hasQuery = true;
					iq.addTermQuery("useraccount", userinfo.getUseraccount_str(), oc);
					hasQuery = true;
				}
				// Both bounds are trimmed. A missing or unparseable end becomes the current date,
				// while an unparseable start throws to the outer catch and yields null; the range
				// on "comparedate" includes both ends.
				String strStarttime = (String)hsParam.get("starttime");
				String strEndtime = (String)hsParam.get("endtime");  
				if( strStarttime != null )strStarttime = strStarttime.trim();
				if( strEndtime != null )strEndtime = strEndtime.trim();
				if ( (strStarttime != null) || ( strEndtime != null ) ){
					String strStart = null;
					String strEnd = null;
					if ( strStarttime != null )strStart=Util.formatDate(Util.getDateFromString(strStarttime));
					if( strEndtime != null ){
						try{ strEnd=Util.formatDate(Util.getDateFromString(strEndtime));}
						catch(Exception de){strEnd = Util.formatDate(new Date());}
					} else strEnd = Util.formatDate(new Date());
					iq.addTermRangQuery("comparedate",strStart,strEnd,true,true);	    		
				}
			}
			// Elapsed milliseconds of the index search are stored on the result.
			long usedtime = new Date().getTime();
			usedtime = System.currentTimeMillis();
			// The index is addressed by "username@domain", with `iStart` as the offset and
			// `iPageSize` as the page length.
			irs = Engine.m_LIndexServer.search(username+"@"+domain, iq,"comparedate", iStart, iPageSize, -1);
			usedtime = System.currentTimeMillis()-usedtime;
			irs.m_usedtime = usedtime;
									
		}catch(Exception e){
			e.printStackTrace();
			MailMain.s_log.log(SessionIDAdmin.getSessionID(), 2, 1761, "search exception("+ExceptionUtil.getStackTrace(e)+") user("+username+"@"+domain+") query("+strQuery+")");
		}
		return irs;
    }
}
