/*
 * Handles the check-all command by walking every configured maildir root and treating each entry
 * directly under a root as a domain name. process drives this outer loop and writes a status line
 * for each domain to out. makeUserSearchIndex_Domain then reads the root list from
 * MailMain.s_config again and hands every user directory of that domain, under each root, to
 * Engine.makeUserSearchIndex_User. Replies are CRLF-terminated lines with numeric codes, and the
 * start and end are logged through MailMain.s_log.
 */
package dorvetix.search.aloneserver.cmd.normal;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import dorvetix.maildir.MaildirEntry;
import dorvetix.search.Engine;
import dorvetix.util.SysConts;
import dorvetix.web.MailMain;

import ixletec.jsonserver.NormalCommand;
import ixletec.log.SessionIDAdmin;

/**
 * 检查所有的索引，扫描mail目录，发现未索引的即为其建立索引
 */
public class CheckIndexAllCmd implements NormalCommand {

	public static String m_CmdName = "checkindexall";

	public int process(InputStream in, OutputStream out, String[] params) {
		MailMain.s_log.log(SessionIDAdmin.getSessionID(), 2, 13982,
				"start to checkindexall");

		MaildirEntry[] mdes = MailMain.s_config.getMaildirEntrys();
		try {
			// A null array means the configuration gave no roots: the client gets 501, the method
			// returns 0, and the end-of-command log line is skipped.
			if (mdes == null) {
				out.write("501 fail to read MaildirEntrys\r\n".getBytes());
				return 0;
			}
			for (int u = 0; u < mdes.length; u++) {
				String pathMaildir = mdes[u].m_Path;
				File fMaildir = new File(pathMaildir);
				// A missing or non-directory root only produces a 502 line, and the loop moves on
				// to the next root.
				if (!fMaildir.exists() || !fMaildir.isDirectory()) {
					out.write(("502 fail to read MaildirEntry(" + pathMaildir
							+ "\r\n").getBytes());
					continue;
				}

				// listFiles returns null on an I/O error, so such a root is skipped without any
				// reply line.
				File[] fsTemp = fMaildir.listFiles();
				if (fsTemp == null) {
					continue;
				}
				for (int i = 0; i < fsTemp.length; i++) {
					// The blank separator line is written before every domain except the first one
					// of each root, because i restarts at 0 for each root.
					if (i > 0) {
						out.write("\r\n".getBytes());
					}
					out.write(("200 start to checkindexall domain("
							+ fsTemp[i].getName() + "\r\n").getBytes());

					// Entries are not filtered for directories here, but a plain file name finds
					// no matching directory in makeUserSearchIndex_Domain and produces no user
					// lines.
					makeUserSearchIndex_Domain(fsTemp[i].getName(), out);
				}// end domains for

			}// end mdes for
			out.write("200 success to checkindexall\r\n".getBytes());
		} catch (Exception e) {
			try {
				out.write("506 fail to checkindexall\r\n".getBytes());
				if (MailMain.s_log != null) {
					MailMain.s_log.log(SessionIDAdmin.getSessionID(),
							2, 13210, "end to checkindexall");
				}
				return 0;
			} catch (Exception e1) {
				e.printStackTrace();
			}
		}
		if (MailMain.s_log != null) {
			MailMain.s_log.log(SessionIDAdmin.getSessionID(), 2,
					13210, "end to checkindexall");
		}
		return 0;
	}

	/**
	 * 本质上调用的是makeUserSearchIndex_User方法
	 * @param domainName
	 * 	域名
	 * @param out
	 * 	输出
	 */
	private static void makeUserSearchIndex_Domain(String domainName,
			OutputStream out) {
		// The roots are read again instead of being passed in, so the domain name is looked up
		// under every configured root.
		MaildirEntry[] mdes = MailMain.s_config.getMaildirEntrys();
		if (mdes == null) {
			return;
		}
		for (int u = 0; u < mdes.length; u++) {
			String pathDomain = mdes[u].m_Path + SysConts.FILE_SEPARATOR
					+ domainName;
			File fDomain = new File(pathDomain);
			// Skips a root that lacks this domain directory, so roots listed after it
			// are still visited for this domain.
			if (!fDomain.exists() || !fDomain.isDirectory()) {
				continue;
			}
			File[] fsTemp = fDomain.listFiles();
			if (fsTemp == null) {
				continue;
			}
			for (int i = 0; i < fsTemp.length; i++) {
				try {
					out.write(("200 start to checkindexall user("
							+ fsTemp[i].getName() + "@" + domainName + "\r\n")
							.getBytes());

					// Each entry in the domain directory is taken as a user name and checked with
					// flags false, true, and progress is written straight to out.
					Engine.makeUserSearchIndex_User(domainName, fsTemp[i]
							.getName(), false, true, out);
				} catch (Exception e) {

				}
			} // end users for loop "i"

		} // end for mdes "u"
	}
}
