/*
 * Sends an account and password as an authuser request through CtrlSessionAdmin.m_cjh and turns
 * the reply into an integer code.
 */
package dorvetix.control;

import org.json.JSONObject;
import dorvetix.util.IntObj;

public class AuthUser extends Request
{
	private String m_useraccount = null;
	private String m_password = null;
	public AuthUser(String useraccount, String password)
	{
		m_useraccount = useraccount;
		m_password = password;
	}
	
	/**
	 * Returns 0 when no handler is set, 2 for a null account or password, and 1 when the call
	 * throws or returns null. Otherwise it returns the reply's retcode, or 0 when retcode is
	 * missing.
	 */
	public int execute(StringBuffer sbReturn)
	{
		if (CtrlSessionAdmin.m_cjh == null)
		{
			return 0;
		}
		
		if (m_useraccount == null)
		{
			return 2;
		}
		if (m_password == null)
		{
			return 2;
		}
		
		JSONObject jsonRet = null;
		IntObj ioRet = new IntObj();
		try
		{
			JSONObject jsonParam = new JSONObject();
			jsonParam.put("useraccount", m_useraccount);
			jsonParam.put("password", m_password);
			jsonRet = CtrlSessionAdmin.m_cjh.execute("authuser", null, null, jsonParam, ioRet);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		if (jsonRet == null)
		{
			return 1;
		}
		
		int iRetCode = 0;
		try
		{
			iRetCode = jsonRet.getInt("retcode");
		}
		catch (Exception e)
		{
		}
		
		return iRetCode;
	}
}
