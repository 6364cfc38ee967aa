package dorvetix.util;

import java.util.Calendar;

import dorvetix.web.UserInfo;

/**
 * When the change-password reminder was last sent to a user, kept in the file
 * "lastsendpasswordnotify" in the user path (the time in milliseconds), so that a user gets at
 * most one reminder a day.
 */
public class LastSendPasswordNotify
{
	private static String getFile(UserInfo userinfo)
	{
		String strPath = UserAccount.getSuitUserPath(userinfo.getUid(), userinfo.domain);
		if (strPath == null)
			return null;
		return strPath + SysConts.FILE_SEPARATOR + "lastsendpasswordnotify";
	}

	/** Records now as the time a reminder was sent. */
	public static void LastSendPasswordNotify(UserInfo userinfo)
	{
		// Uses the same plain-millisecond format as LastChangePassword.
		LastChangePassword.write(getFile(userinfo), System.currentTimeMillis());
	}

	/**
	 * True when a reminder may be sent: none was sent today, or the last one was sent before the
	 * password was last changed.
	 */
	public static boolean isSendPasswordNotify(UserInfo userinfo)
	{
		long lLast = LastChangePassword.read(getFile(userinfo));
		if (lLast <= 0)
			return true;
		// This is local midnight today; a reminder sent before it allows another one.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		long lToday = c.getTimeInMillis();
		long lChanged = LastChangePassword.getLastChangeTime(userinfo);
		// A password change after the last reminder allows a new one the same day.
		// getLastChangeTime also starts the change record when it is missing.
		return lLast < lToday || lLast < lChanged;
	}
}
