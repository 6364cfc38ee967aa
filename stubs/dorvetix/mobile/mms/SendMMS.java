package dorvetix.mobile.mms;

import dorvetix.web.MailMain;

/**
 * STAND-IN for the MMS gateway client (the class named by WM_MMS_SENDCLASS extends this one
 * and talks to the operator's MMS centre). No MMS centre can be had here: send answers
 * failure (-1) and takes no message.
 */
public class SendMMS
{
	public int send(String strGateway, int iPort, String strUrl, String strMobile, String strSubject, String strContent)
	{
		if (MailMain.s_log != null)
			MailMain.s_log.log("0", 1, 1220, "no MMS gateway available (stand-in), message to " + strMobile + " not sent");
		return -1;
	}
}
