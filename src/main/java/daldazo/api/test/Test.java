package daldazo.api.test;

import org.json.JSONObject;
import dorvetix.util.IntObj;

import daldazo.api.LoginRequest;
import daldazo.api.RetObject;
import daldazo.api.Session;
import daldazo.api.cmdjson.CmdJson;

public class Test 
{

	/**
	 * Manual check against a local server: opens a session, logs in, then sends one addmsg
	 * command. None of the return codes are checked.
	 */
	public static void main(String[] args) 
	{
		Session ses = new Session(null);
		int iRet = ses.open("127.0.0.1", 9666, "admin","admin", true);
		LoginRequest lr = new LoginRequest();
		RetObject sbReturn = new RetObject();
		iRet = ses.execute(lr, sbReturn);
		IntObj ioRet = new IntObj();
		try 
		{
			JSONObject jsonParam = new JSONObject();
			jsonParam.put("useraccount", "a1@a.com");
			jsonParam.put("sender", "a2@a.com");
			jsonParam.put("msgid", "msgid xxx");
			jsonParam.put("msgfile", "sdfsf");
			jsonParam.put("mbtype", "new");
			jsonParam.put("messagetype", 0);
			CmdJson.execute(ses, "addmsg", jsonParam, ioRet);
			int i = 9;
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
		ses.close();

	}

}
