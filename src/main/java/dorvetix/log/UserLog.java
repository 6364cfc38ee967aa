package dorvetix.log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import dorvetix.util.SysConts;
import dorvetix.util.TMConfig;
import dorvetix.util.Util;
import dorvetix.web.ServerConf;
import dorvetix.web.UserInfo;

/**
 * Per user action log, read back by UserLogView. Files live in
 * <log path>/userlog/<domain>/<user>/ and are named <user>@<domain>YYYY-MM-DD.log; each line is
 * "time\t[MESSAGE]\ttext" (the ip of the session follows the text when known).
 */
public class UserLog
{
	public static final String	LOG_DIR	= "userlog";

	/**
	 * One lock guards all user and domain log writes, so appends from concurrent requests in this
	 * JVM do not interleave.
	 */
	private static Object		s_lock	= new Object();

	public static String getUserlogPath(String username, String domain)
	{
		return ServerConf.getLogPath() + LOG_DIR + SysConts.FILE_SEPARATOR + domain.toLowerCase() + SysConts.FILE_SEPARATOR
				+ username.toLowerCase();
	}

	public static void log(UserInfo userinfo, String msg)
	{
		if (userinfo == null)
			return;
		String sMsg = msg;
		// The ip is added only when it is known and not already in the text.
		if (userinfo.ip != null && !userinfo.ip.equals("") && (msg == null || msg.indexOf(userinfo.ip) == -1))
			sMsg = msg + " (" + userinfo.ip + ")";
		log(userinfo.getUid(), userinfo.domain, sMsg);
	}

	public static void log(String username, String domain, String msg)
	{
		// This switch turns off every user log line. DomainLog calls writeLine directly and is not
		// affected.
		if (TMConfig.WM_DISABLED_USER_LOG)
			return;
		// Lines without a user or a domain are dropped.
		if (username == null || domain == null || username.equals("") || domain.equals(""))
			return;
		writeLine(getUserlogPath(username, domain), username.toLowerCase() + "@" + domain.toLowerCase(), msg);
	}

	/**
	 * Appends one line to <path>/<prefix>YYYY-MM-DD.log, creating the directories when needed.
	 * Shared with DomainLog.
	 */
	static void writeLine(String path, String prefix, String msg)
	{
		if (msg == null)
			msg = "";
		// one record is one line: line breaks inside the text would break the reader
		msg = Util.replace(Util.replace(msg, "\r", " "), "\n", " ");
		Date now = new Date();
		// getYear counts from 1900 and getMonth from 0, hence the +1900 and +1. The day is taken
		// in local time.
		String sDay = (now.getYear() + 1900) + "-" + Util.formatDateNum(String.valueOf(now.getMonth() + 1)) + "-"
				+ Util.formatDateNum(String.valueOf(now.getDate()));
		StringBuffer sb = new StringBuffer();
		// The time is followed by a tab so that LogReader.fits can read it as the text before the
		// first tab.
		sb.append(Util.toLocalDate(now)).append("\t[MESSAGE]\t").append(msg).append("\r\n");
		FileOutputStream fos = null;
		// The lock also covers mkdirs, so two writers do not race on the same new directory or
		// file.
		synchronized (s_lock)
		{
			try
			{
				File dir = new File(path);
				if (!dir.exists())
					dir.mkdirs();
				// The file is opened in append mode. A new day's file is created with its first
				// line.
				fos = new FileOutputStream(path + SysConts.FILE_SEPARATOR + prefix + sDay + ".log", true);
				fos.write(sb.toString().getBytes(SysConts.New_FileCharSet));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (fos != null)
					try
					{
						fos.close();
					}
					catch (Exception e)
					{
					}
			}
		}
	}
}
