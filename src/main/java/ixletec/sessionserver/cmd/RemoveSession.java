/*
 * Deletes the entry for the request's sessionid from the shared SessionServerAdmin session table.
 */
package ixletec.sessionserver.cmd;

import org.json.JSONObject;
import dorvetix.json.JSONUtil;

import ixletec.jsonserver.JSONCommand;
import ixletec.sessionserver.SessionServerAdmin;

public class RemoveSession implements JSONCommand 
{
	
	public RemoveSession()
	{
	}

	
	public JSONObject process(JSONObject json) 
	{
		JSONObject jsonRet = null;
		try
		{
			jsonRet = new JSONObject();
			
			String sessionid = JSONUtil.getStringValue(json, "sessionid");
			
			SessionServerAdmin.m_hsSession.remove(sessionid);

			// retcode 0 is sent whether or not the id was present, since the result of remove is
			// not checked.
			jsonRet.put("retcode", 0);
		}catch(Exception e){
			e.printStackTrace();
		}

		return jsonRet;
	}

}
