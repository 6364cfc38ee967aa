/*
 * Asks a watchdog service, through one shared JSON command client, for its server names or to
 * restart a named server. Each public call runs init first. init creates the client once and
 * reapplies the address and credentials from MailMain.m_tmc on every call, so changed settings
 * take effect on the next request.
 */
package ixletec.watchdog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import dorvetix.util.IntObj;
import dorvetix.web.MailMain;

import ixletec.jsonserver.client.CmdJsonHelp_single;

public class WatchdogAdmin {

	static CmdJsonHelp_single m_JonsClient = null;
	
	private static void init(){
		if(m_JonsClient == null){
			m_JonsClient = new CmdJsonHelp_single("Watchdog_Client");	
		}
		
		m_JonsClient.setEnv(
				MailMain.m_tmc.WATCHDOGCLIENT_SERVER_IP, 
				MailMain.m_tmc.WATCHDOGCLIENT_SERVER_PORT, 
				MailMain.m_tmc.WATCHDOGCLIENT_USERNAME, 
				MailMain.m_tmc.WATCHDOGCLIENT_PASSWORD,null);
	}
	
	public static ArrayList getAllServer(){
		init();
		ArrayList alServername = new ArrayList();
		JSONObject jsonParam = new JSONObject();	
		try{		
			IntObj ioRet = new IntObj();
			JSONObject jsonRet = m_JonsClient.execute("watchdog_getallserver", jsonParam, ioRet);
			// A reply without a servername array throws here; any failure prints the trace and
			// returns the names gathered so far, possibly none.
			JSONArray jaServername = jsonRet.getJSONArray("servername");
			int iSize = jaServername.length();
			for(int i = 0; i < iSize; i++){
				String servername = (String)jaServername.get(i);
				alServername.add(servername);
			}
			return alServername;
		}catch(Exception e){
			e.printStackTrace();
		}
		return alServername;
	}
	
	public static int restartServer(String serverName){
		init();
		ArrayList alServername = new ArrayList();
		JSONObject jsonParam = new JSONObject();	
		try{		
			jsonParam.put("servername", serverName);
			IntObj ioRet = new IntObj();
			// The reply is not inspected: 0 means the call raised no exception, and 1 means it
			// did.
			JSONObject jsonRet = m_JonsClient.execute("watchdog_restartserver", jsonParam, ioRet);
		}catch(Exception e){
			e.printStackTrace();
			return 1;
		}
		return 0;
	}
	
}
