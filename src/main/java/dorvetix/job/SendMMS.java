package dorvetix.job;

import dorvetix.web.ServerConf;

/**
 * The MMS gateway that the MMS job uses (set at startup from WM_MMS_SENDCLASS) and the test send
 * of the admin page.
 */
public class SendMMS
{
	public static dorvetix.mobile.mms.SendMMS	m_SendMMS	= null;

	/** Sends one MMS; the gateway's result, 0 on success, -1 when no gateway is configured or it failed. */
	public static int testMMS(String mobile, String subject, String content)
	{
		if (m_SendMMS == null)
			return -1;
		try
		{
			return m_SendMMS.send(ServerConf.s_WM_MMS_GATEWAY, ServerConf.i_WM_MMS_PORT, ServerConf.s_WM_MMS_URL, mobile, subject,
					content);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return -1;
		}
	}
}
