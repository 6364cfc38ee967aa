/*
 * Handles "rebuildall [account]". It walks every configured maildir root and treats each
 * subdirectory as a domain. For each domain it calls makeUserSearchIndex_Domain, which rebuilds
 * every user through Engine.makeUserSearchIndex_User with flags true, false and a null stream. The
 * optional account is a user name to resume after: users are skipped up to and including the first
 * entry whose name matches it, ignoring case. Per-user lines report elapsed milliseconds and
 * message counts, and each domain line reports their sum.
 */
package dorvetix.search.aloneserver.cmd.normal;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import dorvetix.maildir.MaildirEntry;
import dorvetix.search.Engine;
import dorvetix.util.SysConts;
import dorvetix.web.MailMain;

import ixletec.jsonserver.NormalCommand;
import ixletec.log.SessionIDAdmin;

/**
 * 强制重建所有域下面所有用户的索引
 * 
 */
public class RebuildAllIndexCmd implements NormalCommand {

	public static String m_CmdName = "rebuildall";

	public int process(InputStream in, OutputStream out, String[] params) {
		MailMain.s_log.log(SessionIDAdmin.getSessionID(), 2, 131633,
				"start to rebuildall");

		MaildirEntry[] mdes = MailMain.s_config.getMaildirEntrys();
		try {
			if (mdes == null) {
				out.write("501 fail to read MaildirEntrys\r\n".getBytes());
				return 0;
			}
			String sAccount = "";
			// The account parameter is optional; without it, or when it is empty, every user is
			// rebuilt.
			if (params != null && params.length > 1) {
				sAccount = params[1];
			}
			for (int u = 0; u < mdes.length; u++) {
				String pathMaildir = mdes[u].m_Path;
				File fMaildir = new File(pathMaildir);
				// A missing root is skipped without writing any line to the client.
				if (!fMaildir.exists() || !fMaildir.isDirectory()) {
					continue;
				}

				File[] fsTemp = fMaildir.listFiles();
				if (fsTemp == null) {
					continue;
				}
				for (int i = 0; i < fsTemp.length; i++) {
					// Only directories count as domains, so plain files under a root produce no
					// domain lines.
					if (!fsTemp[i].exists() || !fsTemp[i].isDirectory()) {
						continue;
					}
					out.write(("200 start to rebuildall domain("
							+ fsTemp[i].getName() + ")\r\n").getBytes());

					// The domain count is the sum of the positive per-user results. For example,
					// users returning 3, -1 and 5 give msgs:8.
					int iMakeCount = makeUserSearchIndex_Domain(fsTemp[i].getName(), out,
							sAccount);
					out.write(("200 end to rebuildall domain("
							+ fsTemp[i].getName() + " msgs:" + iMakeCount + ")\r\n\r\n")
							.getBytes());
				}// end domains for

			}// end mdes for
			out.write("200 success to rebuildall\r\n".getBytes());
		} catch (Exception e) {
			try {
				out.write("506 fail to rebuildall\r\n".getBytes());
			} catch (Exception e1) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	/**
	 * 重建域下用户的索引；sAccount不为空时，跳过该用户及其之前的用户
	 */
	private static int makeUserSearchIndex_Domain(String domainName, OutputStream out,
			String sAccount) {
		// The roots are read again, so the domain name is looked up under every configured root.
		MaildirEntry[] mdes = MailMain.s_config.getMaildirEntrys();
		if (mdes == null) {
			return 0;
		}
		long lStarttime = 0;
		long lEndtime = 0;

		int iTotalMakeCount = 0;

		for (int u = 0; u < mdes.length; u++) {
			String pathDomain = mdes[u].m_Path + SysConts.FILE_SEPARATOR
					+ domainName;
			File fDomain = new File(pathDomain);
			// A root that lacks the domain is skipped; the other roots are still processed.
			if (!fDomain.exists() || !fDomain.isDirectory()) {
				continue;
			}
			File[] fsTemp = fDomain.listFiles();
			// The skip flag is set again for each root in each domain call. For example, with
			// account "bob", a domain directory that has no entry named bob has all of its users
			// skipped.
			boolean bContinue = false;
			if (sAccount != null && !"".equals(sAccount)) {
				bContinue = true;
			}
			if (fsTemp == null) {
				continue;
			}
			for (int i = 0; i < fsTemp.length; i++) {
				try {
					if (bContinue) {
						// The matching user itself is not rebuilt; rebuilding starts with the next
						// entry. The order of that listing is whatever listFiles returns, which is
						// not guaranteed to be sorted.
						if (sAccount.equalsIgnoreCase(fsTemp[i].getName())) {
							bContinue = false;
						}
					} else {

						lStarttime = System.currentTimeMillis();
						out.write(("200 start to rebuildall user("
								+ fsTemp[i].getName() + "@" + domainName + ")\r\n")
								.getBytes());

						// A null stream is passed, so no engine progress reaches the client; only
						// the start and success lines written here do.
						int iMakeCount = Engine.makeUserSearchIndex_User(domainName,
								fsTemp[i].getName(), true, false, null);
						// Negative results are left out of the total but still appear in that
						// user's own msgs field.
						if (iMakeCount > 0) {
							iTotalMakeCount = iTotalMakeCount + iMakeCount;
						}

						lEndtime = System.currentTimeMillis();

						out.write(("200 success to rebuildall user("
								+ fsTemp[i].getName() + "@" + domainName + " time:"
								+ (lEndtime - lStarttime) + " msgs:" + iMakeCount + ")\r\n")
								.getBytes());
					}
				} catch (Exception e) {
					try {
						out.write(("500 error to rebuildall user("
								+ fsTemp[i].getName() + "@" + domainName + ") error:"
								+ e.getMessage() + "\r\n").getBytes());
					} catch (IOException e1) {

						e1.printStackTrace();
					}
				}
			} // end users for loop "i"

		} // end for mdes "u"
		return iTotalMakeCount;
	}
}
