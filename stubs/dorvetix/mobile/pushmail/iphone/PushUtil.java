package dorvetix.mobile.pushmail.iphone;

import java.util.ArrayList;

import dorvetix.mobile.pushmail.PushMailDB;
import dorvetix.util.UserAccount;
import dorvetix.web.MailMain;

/**
 * STAND-IN for the Apple push notification sender (APNs with the server's push certificate).
 * Apple push cannot be had here: the tokens of the account are looked up, nothing is sent,
 * and the answer is -1 (not delivered).
 */
public class PushUtil
{
	public static int push(UserAccount ua, String strAlert)
	{
		if (ua == null) return -1;
		return push(ua.getEmailAddress(), strAlert);
	}

	public static int push(String useraccount, String strAlert)
	{
		int iTokens = 0;
		try
		{
			ArrayList al = PushMailDB.getTokens(useraccount);
			iTokens = al.size();
		}
		catch (Exception e)
		{
		}
		if (MailMain.s_log != null)
			MailMain.s_log.log("0", 1, 1220, "no Apple push service available (stand-in), " + iTokens
					+ " device(s) of " + useraccount + " not notified");
		return -1;
	}
}
