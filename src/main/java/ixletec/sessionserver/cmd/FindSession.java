/*
 * Looks up the session string that AddSession stored under the request's sessionid in the shared
 * SessionServerAdmin table.
 */
package ixletec.sessionserver.cmd;

import org.json.JSONObject;
import dorvetix.json.JSONUtil;

import ixletec.jsonserver.JSONCommand;
import ixletec.sessionserver.SessionServerAdmin;

public class FindSession implements JSONCommand 
{
	
	public FindSession()
	{
	}

	
	public JSONObject process(JSONObject json) 
	{
		JSONObject jsonRet = null;
		try
		{
			jsonRet = new JSONObject();
			
			String sessionid = JSONUtil.getStringValue(json, "sessionid");
			
			String session = (String)SessionServerAdmin.m_hsSession.get(sessionid);
			
			// An unknown id answers retcode 1 with no session field, while a hit returns the
			// stored string with retcode 0.
			if(session == null)
				jsonRet.put("retcode", 1);
			else
			{
				jsonRet.put("session", session);
				jsonRet.put("retcode", 0);
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		return jsonRet;
	}

}
