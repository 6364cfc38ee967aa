package dorvetix.util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import dorvetix.web.ServerConf;
import dorvetix.web.UserInfo;

/**
 * The last access of a user, kept in the file "lastaccess" in the user path: the time in
 * milliseconds on the first line and the kind of access (e.g. "web") on the second.
 * m_dTime is null when the user never logged in.
 */
public class LastAccess
{
	public static final String TYPE_WEB = "web";

	public Date m_dTime = null;
	public String m_sType = "";

	public LastAccess()
	{
	}

	private static String getFile(String username, String domain)
	{
		String strPath = UserAccount.getSuitUserPath(username, domain);
		// Without a user path nothing is recorded or read.
		if (strPath == null)
			return null;
		return strPath + SysConts.FILE_SEPARATOR + "lastaccess";
	}

	/** Records now as the last (web) access of the user; off when ServerConf.b_LogLastAccess is false. */
	public static void lastAccess(UserInfo userinfo)
	{
		if (!ServerConf.b_LogLastAccess || userinfo == null)
			return;
		String strFile = getFile(userinfo.getUid(), userinfo.domain);
		if (strFile == null)
			return;
		// This is the same two-line layout getLastAccess reads back: milliseconds first, then the
		// kind.
		String str = System.currentTimeMillis() + "\r\n" + TYPE_WEB + "\r\n";
		try
		{
			// Write failures are ignored and never reach the caller.
			Util.lockWrite(strFile, str.getBytes(SysConts.New_FileCharSet));
		}
		catch (Exception e)
		{
		}
	}

	/** The last access of the account; an empty one (m_dTime null) when there is none. */
	public static LastAccess getLastAccess(UserAccount ua)
	{
		LastAccess la = new LastAccess();
		if (ua == null)
			return la;
		String strFile = getFile(ua.username, ua.m_domain);
		if (strFile == null || !new File(strFile).isFile())
			return la;
		byte[] bs = Util.read(strFile);
		if (bs == null)
			return la;
		// Both CRLF and LF line ends are accepted.
		String[] lines = new String(bs).split("\r?\n");
		if (lines.length > 0)
		{
			String s = lines[0].trim();
			long l = Util.getLong4String(s);
			// When the first line gives no positive number, it is tried as local date text
			// yyyy-MM-dd HH:mm:ss. If that also fails, the time stays null.
			if (l > 0)
				la.m_dTime = new Date(l);
			else if (s.length() > 0)
			{
				try
				{
					la.m_dTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s);
				}
				catch (Exception e)
				{
				}
			}
		}
		if (lines.length > 1)
			la.m_sType = lines[1].trim();
		return la;
	}
}
