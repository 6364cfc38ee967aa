/*
 * Holds a message's to, from and type strings plus a JSON body, all public and initially null.
 */
package lantatia;

import org.json.JSONObject;

public class PushMessage
{
	public String m_To=null;
	public String m_From=null;
	public String m_MsgType=null;
	
	public JSONObject m_jsonMessage=null;
}
