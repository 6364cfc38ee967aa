package dorvetix.mobile.sms;

import dorvetix.web.MailMain;

/**
 * STAND-IN for the built-in SMS gateway (a GSM modem driven through the native SendSMS library
 * on the configured serial port and SMSC). No modem or native library can be had here: this
 * stand-in takes no message and every send answers failure (-1), so the callers keep their
 * retry/log paths.
 */
public class SendSMS implements SendSMSInterface, SendSMSInterfaceExt
{
	public SendSMS()
	{
	}

	public int send(String strMobile, String strContent)
	{
		log(strMobile);
		return -1;
	}

	public int send(String strAccount, String strMobile, String strContent)
	{
		log(strMobile);
		return -1;
	}

	private static void log(String strMobile)
	{
		if (MailMain.s_log != null)
			MailMain.s_log.log("0", 1, 1220, "no SMS gateway available (stand-in), message to " + strMobile + " not sent");
	}
}
