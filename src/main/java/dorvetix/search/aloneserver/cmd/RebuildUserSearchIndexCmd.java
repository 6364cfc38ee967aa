/*
 * Rebuilds the search index for one account, or for all accounts when both username and domain are
 * missing or empty. Requests for the same account key are serialized through a shared map: a
 * request arriving while that key is rebuilding is logged and does nothing. The rebuild runs
 * synchronously inside `process`. The returned object is null in every case.
 */
package dorvetix.search.aloneserver.cmd;

import java.util.Hashtable;

import org.json.JSONObject;
import dorvetix.json.JSONUtil;
import dorvetix.search.Engine;
import dorvetix.web.MailMain;

import ixletec.jsonserver.JSONCommand;
import ixletec.log.SessionIDAdmin;

public class RebuildUserSearchIndexCmd implements JSONCommand {

	/**
	 * Account keys currently rebuilding; every access synchronizes on the map itself.
	 */
	private static Hashtable m_hsMaking = new Hashtable();
	
	public JSONObject process(JSONObject jsonParam) {
		JSONObject jsonRet = null;
		try {
			String username = JSONUtil.getStringValue(jsonParam, "username");
			String domain = JSONUtil.getStringValue(jsonParam, "domain");
			if( username == null )username = "";
			if( domain == null )domain = "";
			String strMakeAccount = username+"@"+domain;
			
			
			System.out.println("Start to xrebuild index:"+strMakeAccount);
			MailMain.s_log.log(SessionIDAdmin.getSessionID(), 
					2, 1897, "start to rebuild index("+strMakeAccount+")");
		
			boolean bCanMake = true;
			// Check and insert happen under one lock so two concurrent requests for the same key
			// cannot both start.
			synchronized( m_hsMaking ){
				if( m_hsMaking.containsKey(strMakeAccount) ){
					bCanMake = false;
					MailMain.s_log.log("0", 2, 1898, "("+strMakeAccount+") is in xrebuild");
				}
				else
					m_hsMaking.put(strMakeAccount, strMakeAccount);
			}			
			if( bCanMake ){
				try{
				// Nulls were turned into empty strings, so only both-empty gives "@", which
				// rebuilds every user; username "u" with no domain gives "u@" and a single-user
				// rebuild.
				if( strMakeAccount.equals("@") ){
					Engine.makeAllUserSearchIndex(true,false);
				}else
					Engine.makeUserSearchIndex_User(domain, username, true,false,null);
				
				MailMain.s_log.log(
						SessionIDAdmin.getSessionID(), 2, 
						1899,"end to rebuild search index("+strMakeAccount+")");
				
				}catch( Exception ee ){
					ee.printStackTrace();
					MailMain.s_log.log(SessionIDAdmin.getSessionID(), 
						1, 18991, ee);
				}
				// Removal follows the catch so a failed rebuild does not block later requests for
				// that key.
				synchronized( m_hsMaking ){
					m_hsMaking.remove(strMakeAccount);
				}				
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonRet;
	}

}
