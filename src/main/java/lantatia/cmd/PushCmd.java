/*
 * Queues a push message on the shared PushServer engine from a JSON command holding to, from,
 * message and type.
 */
package lantatia.cmd;

import org.json.JSONObject;
import dorvetix.json.JSONUtil;

import lantatia.PushMessage;
import lantatia.PushServer;

import ixletec.jsonserver.JSONCommand;

public class PushCmd implements JSONCommand
{

  public JSONObject process(JSONObject jsonParam)
  {
  	JSONObject jsonRet = null;
  	try
  	{
  		String to = JSONUtil.getStringValue(jsonParam,"to");
  		String from = JSONUtil.getStringValue(jsonParam,"from");
  		JSONObject jsonMessage = JSONUtil.getJSONObject(jsonParam,"message");
  		if(jsonMessage!=null)
  		{
	    	String type = JSONUtil.getStringValue(jsonParam,"type");
	    	// A missing message or an empty type skips the queue but still answers retcode 0; only
	    	// an exception, which is printed, makes the reply null.
	    	if(type!=null && !type.equals(""))
	    	{
			    PushMessage pm  = new PushMessage();
					pm.m_From=from;
					pm.m_To=to;
					pm.m_jsonMessage = jsonMessage;
		
					pm.m_MsgType = type;
					PushServer.m_PushEngine.addMessage(pm);
      	}			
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
