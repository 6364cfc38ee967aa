package dorvetix.gateway;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashSet;

import dorvetix.util.SysConts;
import dorvetix.util.Util;
import dorvetix.web.MailMain;

/**
 * In gateway mode the mailboxes live on the mail servers behind the gateway; the accounts known
 * there are listed in conf/gwuserlist.txt, one address per line ("#" starts a comment). The list
 * is read again when the file changes.
 */
public class GWUserList
{
	private static GWUserList	m_list		= null;

	private HashSet				m_hsAccount	= new HashSet();
	private long				m_lModified	= 0;

	public static synchronized GWUserList getGWUserList()
	{
		File f = new File(MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR + "conf" + SysConts.FILE_SEPARATOR
				+ "gwuserlist.txt");
		// Rereads when the file's modification time differs from the cached one. A missing file
		// reports 0, so deleting the file gives an empty list on the next call.
		if (m_list == null || f.lastModified() != m_list.m_lModified)
		{
			GWUserList gl = new GWUserList();
			gl.m_lModified = f.lastModified();
			if (f.exists())
			{
				try
				{
					FileInputStream fis = new FileInputStream(f);
					String s;
					try
					{
						s = new String(Util.readAll(fis), SysConts.New_FileCharSet);
					}
					finally
					{
						fis.close();
					}
					String[] lines = s.split("[\r\n]+");
					for (int i = 0; i < lines.length; i++)
					{
						String line = lines[i].trim();
						if (line.equals("") || line.startsWith("#"))
							continue;
						// Kept lowercased to match the trimmed, lowercased lookup in
						// containAccount.
						gl.m_hsAccount.add(line.toLowerCase());
					}
				}
				catch (Exception e)
				{
					// After a read error the list holds what was read before it. That list is
					// cached under the file's time, so the file is not read again until it
					// changes.
					e.printStackTrace();
				}
			}
			m_list = gl;
		}
		return m_list;
	}

	public boolean containAccount(String account)
	{
		if (account == null)
			return false;
		return m_hsAccount.contains(account.trim().toLowerCase());
	}
}
