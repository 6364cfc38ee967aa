/*
 * Stores a client-supplied session string under its session id in the shared SessionServerAdmin
 * session table and answers with retcode 0.
 */
package ixletec.sessionserver.cmd;

import org.json.JSONObject;
import dorvetix.json.JSONUtil;

import ixletec.jsonserver.JSONCommand;
import ixletec.sessionserver.SessionServerAdmin;

public class AddSession implements JSONCommand 
{

	public AddSession()
	{
	}

	
	public JSONObject process(JSONObject json) 
	{
		JSONObject jsonRet = null;
		try
		{
			// The reply object is built before any field is read, so if a later step throws, the
			// trace is printed and an empty object with no retcode is returned.
			jsonRet = new JSONObject();
			
			String sessionid = JSONUtil.getStringValue(json, "sessionid");
			String session = JSONUtil.getStringValue(json, "session");

			SessionServerAdmin.m_hsSession.put(sessionid, session);

			jsonRet.put("retcode", 0);

		} catch (Exception e)
		{
			e.printStackTrace();

		}

		return jsonRet;
	}

}
