/*
 * Handles "checkindex <user@domain>". It splits the account at the first '@' and rejects parts
 * that could step out of a directory. It then passes the pair to Engine.makeUserSearchIndex_User
 * with flags false, true and the client stream. Replies are framed by a 300 start line and a 200
 * end line.
 */
package dorvetix.search.aloneserver.cmd.normal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import dorvetix.search.Engine;
import dorvetix.web.MailMain;

import ixletec.jsonserver.NormalCommand;
import ixletec.log.SessionIDAdmin;

/**
 * 检测账号的索引情况，如果发现文件不一致就重建索引
 *
 */
public class CheckIndexCmd implements NormalCommand {

	public static String m_CmdName = "checkindex";

	public int process(InputStream in, OutputStream out, String[] params) {

		try {
			if (params == null) {
				out.write("501 params error\r\n".getBytes());
				return -1;
			}
			// If params has no second element, the caught exception leaves sAccount empty, and the
			// check below answers 504.
			String sAccount = "";
			try {
				sAccount = params[1];
			} catch (Exception e) {
				e.printStackTrace();
			}

			MailMain.s_log.log(SessionIDAdmin.getSessionID(), 2,
					1311131618, "start to check index(" + sAccount + ")");
			try {
				if (sAccount == null || "".equals(sAccount)) {
					out.write("504 fail to checkindex\r\n".getBytes());
					return 0;
				}
				out.write(("300 start to checkindex(" + sAccount + ")\r\n")
						.getBytes());
				// Without an '@', indexOf returns -1 and substring(0, -1) throws. The inner catch
				// turns this into a 509 line with the exception message, and the 200 end line is
				// still written after it.
				int index = sAccount.indexOf("@");
				String userName = sAccount.substring(0, index);
				String domain = sAccount.substring(index + 1, sAccount.length());
				if (!isPlainName(userName) || !isPlainName(domain)) {
					out.write("504 fail to checkindex\r\n".getBytes());
					return 0;
				}
				Engine.makeUserSearchIndex_User(domain, userName, false, true,
						out);

				MailMain.s_log.log(SessionIDAdmin.getSessionID(),
						2, 132043, "end to checkindex(" + sAccount
								+ ")");
			} catch (Exception e) {
				e.printStackTrace();
				try {
					out.write(("509 " + e.getMessage() + " \r\n").getBytes());
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				MailMain.s_log.log(SessionIDAdmin.getSessionID(),
						1, 132045, e);
			}
			out.write(("200 end to checkindex(" + sAccount + ")\r\n")
					.getBytes());

			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			try {
				out
						.write(("501 " + e.getMessage() + " \r\n").getBytes());
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return 0;
	}

	private static boolean isPlainName(String name) {
		return name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& !".".equals(name) && !"..".equals(name);
	}

}
