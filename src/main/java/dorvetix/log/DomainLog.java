package dorvetix.log;

import java.io.File;

import dorvetix.util.SysConts;
import dorvetix.util.Util;
import dorvetix.web.ServerConf;
import dorvetix.web.UserInfo;

/**
 * Per domain (security) log of administrative actions, read back by DomainLogView. Files live in
 * <log path>/domainlog/<domain>/ and are named <domain>YYYY-MM-DD.log; each line is
 * "time\t[MESSAGE]\ttext".
 */
public class DomainLog
{
	public static final String	LOG_DIR	= "domainlog";

	/** Makes the directory that holds the domain logs. */
	public static void init()
	{
		try
		{
			// A plain file in the way is deleted so that mkdirs can create the directory. Failures
			// are only printed.
			File f = new File(ServerConf.getLogPath() + LOG_DIR);
			if (f.exists() && !f.isDirectory())
				f.delete();
			if (!f.exists())
				f.mkdirs();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static String getDomainlogPath(String domain)
	{
		// The domain is lower-cased so that every spelling of a domain shares one directory.
		// domain must not be null.
		return ServerConf.getLogPath() + LOG_DIR + SysConts.FILE_SEPARATOR + domain.toLowerCase();
	}

	public static void log(UserInfo userinfo, String domain, String msg)
	{
		// Nothing is logged without a domain. Unlike UserLog, the ip is appended even when the
		// text already holds it.
		if (domain == null || domain.equals(""))
			return;
		String sMsg = msg;
		if (userinfo != null && userinfo.ip != null && !userinfo.ip.equals(""))
			sMsg = msg + " (" + userinfo.ip + ")";
		UserLog.writeLine(getDomainlogPath(domain), domain.toLowerCase(), sMsg);
	}

	/** Removes the log files of a domain that is deleted. */
	public static void deleteDomainLogPath(String domain)
	{
		if (domain == null || domain.trim().equals(""))
			return;
		try
		{
			// The name is trimmed the same way as the domain that is checked above.
			File f = new File(getDomainlogPath(domain.trim()));
			if (f.exists())
				Util.deleteDir(f);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
