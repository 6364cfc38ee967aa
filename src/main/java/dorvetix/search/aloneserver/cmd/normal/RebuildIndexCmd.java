/*
 * Handles "rebuild <user@domain>". It validates the account, then calls
 * Engine.makeUserSearchIndex_User with flags true, false and the client stream, framed by 200
 * start and end lines. Unlike rebuildall, any progress the engine writes goes straight to the
 * client.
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
 * 强制重建用户的索引
 *
 */
public class RebuildIndexCmd implements NormalCommand {

	public static String m_CmdName = "rebuild";

	public int process(InputStream in, OutputStream out, String[] params) {
		MailMain.s_log.log(SessionIDAdmin.getSessionID(), 2, 1326413,
				"start to rebuild");
		try {
			// A missing account gets a reply line with no status code and returns -1.
			if (params == null || params.length < 2) {
				out.write("params error \r\n".getBytes());
				return -1;
			}
			String sAccount = params[1];
			int index = sAccount.indexOf("@");
			if (index < 0) {
				out.write("501 email error \r\n".getBytes());
				return -2;
			}
			String domain = sAccount.substring(index + 1, sAccount.length());
			String username = sAccount.substring(0, index);
			// Parts containing a slash or backslash, or equal to "." or "..", are rejected before
			// they reach the engine.
			if (!isPlainName(username) || !isPlainName(domain)) {
				out.write("501 email error \r\n".getBytes());
				return -2;
			}
			out.write(("200 start to rebuild " + sAccount + " \r\n").getBytes());

			Engine.makeUserSearchIndex_User(domain, username, true, false, out);
			out.write(("200 end to rebuild " + sAccount + " \r\n").getBytes());
		} catch (Exception e) {
			e.printStackTrace();
			try {
				out.write(("500 error to rebuild error=" + e.getMessage() + " \r\n")
						.getBytes());
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		return 0;
	}

	private static boolean isPlainName(String name) {
		return name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& !".".equals(name) && !"..".equals(name);
	}
}
