/*
 * Carries one log request to its handler: it reads logtype from the stored JSON, looks up the
 * matching ILogServer in the configured table and passes the whole JSON to it. When no handler is
 * registered for that type, it writes an error line to the server log.
 */
package ixletec.logserver.cmd;

import org.json.JSONObject;
import dorvetix.json.JSONUtil;
import dorvetix.threadpool.ThreadRun;

import ixletec.logserver.AloneServer;
import ixletec.logserver.ILogServer;

public class LogThreadRun implements ThreadRun {

	
	JSONObject m_jsonParam = null;
	public LogThreadRun(JSONObject jsonParam){
		this.m_jsonParam = jsonParam;
	}
	
	public boolean compare(ThreadRun tr) {
		
		return false;
	}

	public boolean isSameName(ThreadRun tr) {
		
		return false;
	}

	/**
	 * Every instance returns this same constant key.
	 */
	public String getKey() {
		
		return "LogThreadRun";
	}

	public void run() {
		int iRet = 0; 
		try{
			String logtype = JSONUtil.getStringValue(m_jsonParam,"logtype");
			
			ILogServer ils = (ILogServer)AloneServer.m_config.m_hsLogServer.get(logtype);
			if( ils != null ){
				iRet = ils.log(m_jsonParam);
			}else{
				AloneServer.m_log.log("0", 1, 1867, "can't find ILogServer for logtype:" + logtype);
			}
		}catch(Exception e){
		}
	}

}
