/*
 * Sends search-index requests for one mail user: searching, adding or deleting an indexed message,
 * and rebuilding a user's index. Each call builds a JSON parameter object and sends it through the
 * shared helper `m_cjh` under a command name. For search, add and delete, when `m_cjh` is null and
 * `ServerConf.b_alone_search_server` is false, the matching command object runs in this process
 * instead. `init` must run first for any request to go to the remote server. Failures come back as
 * null or -1, and exceptions are caught and printed rather than thrown.
 */
package dorvetix.search.aloneserver.client;

import java.util.Hashtable;

import org.json.JSONObject;
import dorvetix.json.JSONUtil;
import dorvetix.search.SearchResultSet;
import dorvetix.search.aloneserver.cmd.AdddocCmd;
import dorvetix.search.aloneserver.cmd.DeldocCmd;
import dorvetix.search.aloneserver.cmd.SearchCmd;
import dorvetix.util.IntObj;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;
import dorvetix.web.UserInfo;

import ixletec.jsonserver.client.CmdJsonHelp;

public class SearchClient {

	/**
	 * Connection helper to the search server; it stays null until `init` runs, and that null,
	 * together with the alone-server flag, selects the in-process commands.
	 */
	static CmdJsonHelp m_cjh = null;
	/** the commands of the inner search server (SYS_SEARCHSERVER_TYPE 0), run in this process */
	private static AdddocCmd m_innerAdddoc = new AdddocCmd();
	private static DeldocCmd m_innerDeldoc = new DeldocCmd();
	
	/**
	 * Takes the server address, port, credentials and worker thread count from `ServerConf`, and
	 * gives the helper the main mail log.
	 */
	public static void init() {
		m_cjh = new CmdJsonHelp("SearchClient");
		m_cjh.setEnv(ServerConf.s_SEARCHCLIENT_SERVER_IP,
				ServerConf.i_SEARCHCLIENT_SERVER_PORT,
				ServerConf.s_SEARCHCLIENT_USERNAME,
				ServerConf.s_SEARCHCLIENT_PASSWORD,
				ServerConf.i_SEARCHCLIENT_THREAD_NUM, MailMain.s_log);
	}
	
	
	/**
	 * Null username or domain is simply left out of the request; the reply is read but never
	 * reported, so the method returns normally whether the rebuild started, was refused or failed.
	 */
	public static void rebuildUserSearchIndex(String username,String domain)throws Exception
	{
		try {
			MailMain.s_log.log("0", 2, 1240,"rebuild user("+username+"@"+domain+" search index");
			JSONObject jsonParam = new JSONObject();
			IntObj ioRet = new IntObj();		
			if( username != null )jsonParam.put("username", username);
			if( domain != null )jsonParam.put("domain", domain);
			
			JSONObject jsonRet = m_cjh.execute("rebuildusersearchindex", jsonParam, ioRet);
			if (jsonRet == null) {
				return;
			}
			int iRetCode = jsonRet.getInt("retcode");
			if (iRetCode == 0) {
				return ;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ;
	}
	/**
	 * Returns null for a null user, a null reply, a nonzero retcode or any exception; `hsParam` is
	 * converted to a nested JSON object under "params".
	 */
	public static SearchResultSet search(UserInfo userinfo, String strQuery,
			int iStart,Hashtable hsParam,String sFolderName,int iPageSize,boolean bOr) throws Exception {
		if (userinfo == null)
			return null;		
		SearchResultSet srs = null;
		try {
			JSONObject jsonParam = new JSONObject();
			IntObj ioRet = new IntObj();		
			jsonParam.put("username", userinfo.getUid());
			jsonParam.put("domain", userinfo.domain);
			
			if( strQuery != null )jsonParam.put("query", strQuery);
			jsonParam.put("start", iStart);
			jsonParam.put("params", JSONUtil.hs2JSONObject(hsParam));
			if( sFolderName != null )jsonParam.put("foldername", sFolderName);
			jsonParam.put("pagesize", iPageSize);
			jsonParam.put("or", bOr);
		
			// the inner search server (no client started) searches in this process
			JSONObject jsonRet = (m_cjh == null && !ServerConf.b_alone_search_server) ? new SearchCmd().process(jsonParam)
					: m_cjh.execute("search", jsonParam, ioRet);
			if (jsonRet == null) {
				return null;
			}
			int iRetCode = jsonRet.getInt("retcode");
			if (iRetCode != 0) {
				return null;
			}
			// The server sends the result set as a nested JSON object, which is rebuilt here into
			// a `SearchResultSet`.
			JSONObject jsonEntry = jsonRet.getJSONObject("SearchResultSet");
			srs = SearchResultSet.toSearchResultSet(jsonEntry);
		} catch (Exception e) {
		}
		return srs;
	}
	
	/**
	 * `msgid` may hold several ids separated by ';', because `DeldocCmd` splits it; the result is
	 * -1 when there is no reply or an exception occurs, otherwise the server's retcode.
	 */
	public static int deleteDoc(String username,String domain,String mbtype,String msgid){
		int iRet = -1;
		try {
			JSONObject jsonParam = new JSONObject();
			IntObj ioRet = new IntObj();	
			
			jsonParam.put("username", username);
			jsonParam.put("domain", domain);
			jsonParam.put("mbtype", mbtype);
			jsonParam.put("msgid", msgid);
		
			JSONObject jsonRet = (m_cjh == null && !ServerConf.b_alone_search_server) ? m_innerDeldoc.process(jsonParam)
					: m_cjh.execute("deldoc", jsonParam, ioRet);
			if (jsonRet == null) {
				return iRet;
			}
			iRet = jsonRet.getInt("retcode");				
		} catch (Exception e) {
			e.printStackTrace();
		}
		return iRet;
	}
	
	
	/**
	 * Same request shape and return rules as `deleteDoc`, for one message.
	 */
	public static int addDoc(String username,String domain,String mbtype,String msgid){
		int iRet = -1;
		try {
			JSONObject jsonParam = new JSONObject();
			IntObj ioRet = new IntObj();	
			
			jsonParam.put("username", username);
			jsonParam.put("domain", domain);
			jsonParam.put("mbtype", mbtype);
			jsonParam.put("msgid", msgid);
		
			JSONObject jsonRet = (m_cjh == null && !ServerConf.b_alone_search_server) ? m_innerAdddoc.process(jsonParam)
					: m_cjh.execute("adddoc", jsonParam, ioRet);
			if (jsonRet == null) {
				return iRet;
			}
			iRet = jsonRet.getInt("retcode");				
		} catch (Exception e) {
			e.printStackTrace();
		}
		return iRet;
	}
}
