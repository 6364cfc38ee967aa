package dorvetix.util;

import java.io.File;

import dorvetix.web.ServerConf;
import dorvetix.web.UserInfo;

/**
 * When a user last changed the password, kept in the file "lastchangepassword" in the user path
 * (the time in milliseconds). The password must be changed every
 * ServerConf.i_SEC_PASSWORD_CHANGE_PERIOD days (0 or less: never). A user without the file is
 * counted from the first time it is asked for.
 */
public class LastChangePassword
{
	/**
	 * One day in milliseconds: 86,400,000.
	 */
	private static final long DAY = 24L * 3600L * 1000L;

	private static String getFile(UserInfo userinfo)
	{
		String strPath = UserAccount.getSuitUserPath(userinfo.getUid(), userinfo.domain);
		if (strPath == null)
			return null;
		return strPath + SysConts.FILE_SEPARATOR + "lastchangepassword";
	}

	/** Records now as the time the user changed the password. */
	public static void lastChangePassword(UserInfo userinfo)
	{
		write(getFile(userinfo), System.currentTimeMillis());
	}

	/**
	 * A null file (no user path) writes nothing, and write failures are ignored.
	 */
	static void write(String strFile, long lTime)
	{
		if (strFile == null)
			return;
		try
		{
			Util.lockWrite(strFile, String.valueOf(lTime).getBytes(SysConts.New_FileCharSet));
		}
		catch (Exception e)
		{
		}
	}

	/** The time in the file, or 0 when there is none. */
	static long read(String strFile)
	{
		if (strFile == null || !new File(strFile).isFile())
			return 0;
		byte[] bs = Util.read(strFile);
		if (bs == null)
			return 0;
		return Util.getLong4String(new String(bs).trim());
	}

	/** The time of the last change; a user without a record starts counting now. */
	public static long getLastChangeTime(UserInfo userinfo)
	{
		String strFile = getFile(userinfo);
		long l = read(strFile);
		// The first check writes now, so a user without a record gets a full period counted from
		// then.
		if (l <= 0)
		{
			l = System.currentTimeMillis();
			write(strFile, l);
		}
		return l;
	}

	/**
	 * True when the change period is on and more than that many days (plus iMoreDays) have
	 * passed since the last change.
	 */
	public static boolean isTooLongToChange(UserInfo userinfo, int iMoreDays)
	{
		int iPeriod = ServerConf.i_SEC_PASSWORD_CHANGE_PERIOD;
		if (iPeriod <= 0)
			return false;
		long lLast = getLastChangeTime(userinfo);
		// The long cast keeps the day sum out of int arithmetic; e.g. period 90 and iMoreDays 7
		// give true after 97 days.
		return System.currentTimeMillis() > lLast + (iPeriod + (long) iMoreDays) * DAY;
	}

	/** True when the change period has passed without a change (the user is then locked). */
	public static boolean isChangePwdInPeriod(UserInfo userinfo)
	{
		return isTooLongToChange(userinfo, 0);
	}

	/**
	 * True when the change period is on and the password runs out within iDays days (or already
	 * has): the time to remind the user.
	 */
	public static boolean isChangepwd(UserInfo userinfo, int iDays)
	{
		int iPeriod = ServerConf.i_SEC_PASSWORD_CHANGE_PERIOD;
		if (iPeriod <= 0)
			return false;
		long lLast = getLastChangeTime(userinfo);
		// e.g. period 90 and iDays 7 remind from day 83 on. An iDays of 90 or more reminds at
		// once. Because of >=, the reminder starts exactly at that time.
		return System.currentTimeMillis() >= lLast + ((long) iPeriod - iDays) * DAY;
	}
}
