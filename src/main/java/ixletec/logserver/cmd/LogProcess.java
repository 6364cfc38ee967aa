/*
 * Hands each JSON request to the shared thread pool as a LogThreadRun and answers retcode 0 once
 * it is handed over; if that throws, it returns null.
 */
package ixletec.logserver.cmd;

import org.json.JSONObject;

import ixletec.jsonserver.JSONCommand;
import ixletec.logserver.AloneServer;

public class LogProcess implements JSONCommand{
	public JSONObject process(JSONObject jsonParam){ 
		JSONObject jsonRet = null;
		try{
			LogThreadRun ltr = new LogThreadRun(jsonParam);
			AloneServer.m_ThreadPool.addThreadRun(ltr);
			jsonRet = new JSONObject();
			jsonRet.put("retcode", 0);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return jsonRet;		
	} 
	
}
