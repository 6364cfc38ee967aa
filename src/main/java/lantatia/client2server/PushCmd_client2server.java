/*
 * Turns a JSON command into a call on the Client2ServerProcess given to the constructor: it copies
 * to, from, message and type into a PushMessage, hands it over, then answers retcode 0.
 */
package lantatia.client2server;

import org.json.JSONObject;
import dorvetix.json.JSONUtil;

import lantatia.PushMessage;

import ixletec.jsonserver.JSONCommand;

public class  PushCmd_client2server implements JSONCommand
{
	public PushCmd_client2server(Client2ServerProcess csp)
	{
		m_Client2ServerProcess = csp;
	}
	private Client2ServerProcess m_Client2ServerProcess = null;
  public JSONObject process(JSONObject jsonParam)
  {
  	JSONObject jsonRet = null;
  	try
  	{
  		String to = JSONUtil.getStringValue(jsonParam,"to");
  		String from = JSONUtil.getStringValue(jsonParam,"from");
  		JSONObject jsonMessage = JSONUtil.getJSONObject(jsonParam,"message");
  		// Without a message object or a processor nothing is passed on, yet the reply is still
  		// retcode 0. The processor's int result is not used, and any exception gives a null reply.
  		if(jsonMessage!=null && m_Client2ServerProcess!=null)
  		{
  			String type = JSONUtil.getStringValue(jsonParam,"type");
  			PushMessage pm  = new PushMessage();
			pm.m_From=from;
			pm.m_To=to;
			pm.m_jsonMessage = jsonMessage;

			pm.m_MsgType = type;
			
			m_Client2ServerProcess.process(pm);
  		}
  		
			jsonRet = new JSONObject();
  		jsonRet.put("retcode",0);
  	}
  	catch(Exception e)
  	{
  		e.printStackTrace();
  	}
  	return jsonRet;
  }
}
