/*
 * Requests one page of a send queue through CtrlSessionAdmin.m_cjh_im. It appends the reply's
 * retstr to the caller's buffer and stores the reply's total length, start index and page length
 * in the public fields; it always returns 0.
 */
package dorvetix.control;

import org.json.JSONObject;
import dorvetix.util.IntObj;

public class GetXMPPSendQueue extends Request
{
	public int m_iTotalLen = 0;
	public int m_iStartIndex = 0;
	public String m_UserAccount = null;
	public int m_iCurLen = 0;
	public GetXMPPSendQueue(int iStartIndex, int iCurLen, String useraccount)
	{
		m_iStartIndex = iStartIndex;
		m_iCurLen = iCurLen;
		m_UserAccount = useraccount;
	}
	
	/**
	 * Because this flag is static, failure logging is throttled across all instances: only the
	 * first failure after a success is printed.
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

			jsonParam.put("startindex", m_iStartIndex);
			jsonParam.put("curlen", m_iCurLen);
			// A null account leaves the useraccount key out of the request.
			if(m_UserAccount!=null)
			{
				jsonParam.put("useraccount", m_UserAccount);
			}
			JSONObject jsonRet = CtrlSessionAdmin.m_cjh_im.execute("getxmppsendqueue", null, null, jsonParam, ioRet);

			m_iTotalLen = jsonRet.getInt("totallen");
			m_iStartIndex = jsonRet.getInt("startindex");
			m_iCurLen = jsonRet.getInt("curlen");
			sbReturn.append(jsonRet.getString("retstr"));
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
