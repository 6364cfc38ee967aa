/*
 * Asks CtrlSessionAdmin.m_cjh_im for one account's client log with an xmpp_getclientlog request
 * and appends the log text to the caller's buffer; it always returns 0.
 */
package dorvetix.control;

import org.json.JSONObject;
import dorvetix.util.IntObj;

public class GetXMPPClientLog extends Request
{
	public int m_iTotalLen = 0;
	public int m_iStartIndex = 0;
	public String m_UserAccount = null;
	public int m_iCurLen = 0;
	public GetXMPPClientLog(String useraccount)
	{		
		m_UserAccount = useraccount;
	}
	
	/**
	 * This flag is shared by all instances. After one failure is printed, later failures stay
	 * silent until a call succeeds and sets it back to true.
	 */
	private static boolean m_bLogException = true;
	
	public int execute(StringBuffer sbReturn)
	{
		if (CtrlSessionAdmin.m_ServerIP.equals(""))
		{
			return 0;
		}
		
		String strReturn = "";
		
		try
		{
			IntObj ioRet = new IntObj();
			JSONObject jsonParam = new JSONObject();

			jsonParam.put("useraccount", m_UserAccount);
			JSONObject jsonRet = CtrlSessionAdmin.m_cjh_im.execute("xmpp_getclientlog", null, null, jsonParam, ioRet);
			String strLog = jsonRet.getString("log");
			sbReturn.append(strLog);
			m_bLogException = true;
		}
		catch (Exception e)
		{
			if (m_bLogException)
			{
				e.printStackTrace();
				m_bLogException = false;
			}
		}
		
		return 0;
	}
}
