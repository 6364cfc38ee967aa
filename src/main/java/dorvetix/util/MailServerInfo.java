package dorvetix.util;

import java.io.File;

import dorvetix.maildir.MaildirEntry;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;

/**
 * What the system monitor shows about the mail server: its home folder, the mail folders (maildir
 * roots) with their free space, the log folder with its free space, and its version.
 * init() reads the current values.
 */
public class MailServerInfo
{
	/** the log folder */
	public String m_logPath = "";
	/** free space of the log folder's disk in MB, -1 when unknown */
	public long m_logPathFree = -1;
	/** free space of each maildir root, "path: nM" joined with "; " */
	public String m_maildirFree = "";

	private String m_mailpath = "";
	private String m_maildir = "";

	public MailServerInfo()
	{
	}

	public void init()
	{
		m_logPath = Util.nullToEmpty(ServerConf.getLogPath());
		m_logPathFree = IOUtil.getFreeSpaceMB(m_logPath);
		// Without a configuration only the log values are filled in; the mail path and maildir
		// keep their previous values, which are "" on a new instance.
		if (MailMain.s_config == null)
			return;
		m_mailpath = Util.nullToEmpty(MailMain.s_config.getMailServerPath());
		StringBuffer sbDir = new StringBuffer();
		StringBuffer sbFree = new StringBuffer();
		MaildirEntry[] mdes = MailMain.s_config.getMaildirEntrys();
		// A null array gives no entries, and null entries are skipped without adding a separator.
		for (int i = 0; mdes != null && i < mdes.length; i++)
		{
			if (mdes[i] == null)
				continue;
			// The separator goes only between entries, so neither list starts with "; ".
			if (sbDir.length() > 0)
			{
				sbDir.append("; ");
				sbFree.append("; ");
			}
			sbDir.append(mdes[i].m_Path);
			long lFree = IOUtil.getFreeSpaceMB(mdes[i].m_Path);
			// Each entry reads like "/data/mail: 1024M", or "/data/mail: -" when the free space is
			// unknown (negative).
			sbFree.append(mdes[i].m_Path).append(": ").append(lFree < 0 ? "-" : lFree + "M");
		}
		m_maildir = sbDir.toString();
		m_maildirFree = sbFree.toString();
	}

	/** The mail server's home folder. */
	public String getMailpath()
	{
		return m_mailpath;
	}

	/** The maildir roots, joined with "; ". */
	public String getMaildir()
	{
		return m_maildir;
	}

	/**
	 * The version of the installed mail server: the first line of the file "version" in its home
	 * folder when there is one, otherwise the version of this build.
	 */
	public String getMailServerVersion()
	{
		// The empty-path check below is needed because the JDK resolves new File("", "version")
		// against a default folder, not the home folder.
		File f = new File(m_mailpath, "version");
		// Files of 4096 bytes or more are not read, and the build version is used instead.
		if (m_mailpath.length() > 0 && f.isFile() && f.length() < 4096)
		{
			try
			{
				String str = new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8").trim();
				// Only the first line counts; the trim also drops a '\r' left by CRLF endings.
				int i = str.indexOf('\n');
				if (i >= 0)
					str = str.substring(0, i).trim();
				if (str.length() > 0)
					return str;
			}
			catch (Exception e)
			{
			}
		}
		// This fallback covers a missing, oversized, empty or unreadable version file.
		return ServerConf.version + "(" + ServerConf.buildtime + ")";
	}
}
