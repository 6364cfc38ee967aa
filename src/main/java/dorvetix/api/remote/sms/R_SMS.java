package dorvetix.api.remote.sms;

import java.util.ArrayList;
import java.util.Enumeration;

import dorvetix.api.remote.Env;
import dorvetix.api.remote.RemoteApiUtil;
import dorvetix.mobile.sms.SMS;
import dorvetix.util.ConfParam;
import dorvetix.util.Param;
import dorvetix.util.Util;

/**
 * Remote API client that fetches the short messages waiting on the server for an outside SMS
 * gateway (each &lt;sms&gt; with id, account, mobile, content, time). Returns the number of
 * messages added to alRet, -1 when the server gave no reply, -3 for another result than ok.
 */
public class R_SMS
{
	public static String m_classname = "R_SMS";
	public static String ACTION_GetSMS = "GetSMS";

	public static int getSMS(Env env, ArrayList<SMS> alRet)
	{
		String strXml = RemoteApiUtil.encodeRequest(m_classname, ACTION_GetSMS, null, null);
		ConfParam cp = RemoteApiUtil.executeRequest(env, m_classname, ACTION_GetSMS, strXml);
		int iRet = RemoteApiUtil.getResultCode(cp);
		// A negative code (no reply) becomes -1. Any other non-zero code becomes -3.
		if (iRet != 0)
			return iRet < 0 ? -1 : -3;
		int iCount = 0;
		for (Enumeration en = cp.GetParamVt("response.property.sms").elements(); en.hasMoreElements();)
		{
			Param p = (Param) en.nextElement();
			SMS sms = new SMS();
			// If id does not parse, time is not parsed either. The message is still added, with
			// these fields left as SMS sets them.
			try
			{
				sms.id = Long.parseLong(Util.nullToEmpty(p.getSubParamString("id")).trim());
				sms.time = Long.parseLong(Util.nullToEmpty(p.getSubParamString("time")).trim());
			}
			catch (Exception e)
			{
			}
			// Missing text fields become empty strings.
			sms.account = Util.nullToEmpty(p.getSubParamString("account"));
			sms.mobile = Util.nullToEmpty(p.getSubParamString("mobile"));
			sms.content = Util.nullToEmpty(p.getSubParamString("content"));
			alRet.add(sms);
			iCount++;
		}
		return iCount;
	}
}
