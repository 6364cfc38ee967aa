/*
 * Handles "finddoc <user@domain> <msgid>". It validates the account and checks that the user's
 * index directory exists. It then runs an exact TermQuery on the msgid field through
 * Engine.m_LIndexServer and prints every field of every hit. Each early rejection writes its own
 * status line and returns its own negative code; every other path returns 0.
 */
package dorvetix.search.aloneserver.cmd.normal;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.TermQuery;

import dorvetix.search.Engine;
import dorvetix.util.SysConts;
import dorvetix.util.UserAccount;

import ixletec.jsonserver.NormalCommand;
import ixletec.lucene.IndexDoc;
import ixletec.lucene.IndexField;
import ixletec.lucene.IndexResultSet;

/**
 * 通过邮件的id查询邮件信息 参数：查询的邮件账户（user@mail.example) 邮件id finddoc user@mail.example msgid
 */
public class FindDocCmd implements NormalCommand {

	public static String m_CmdName = "finddoc";

	public int process(InputStream in, OutputStream out, String[] params) {

		try {
			// Only params[1] and params[2] are read, so at least three elements are required.
			if (params == null || params.length < 3) {
				out.write("params error \r\n".getBytes());
				return -1;
			}
			String sAccount = params[1];
			String sMsdId = params[2];
			int index = sAccount.indexOf("@");
			if (index < 0) {
				out.write("501 email error \r\n".getBytes());
				return -2;
			}
			String userName = sAccount.substring(0, index);
			String domain = sAccount.substring(index + 1, sAccount.length());
			if (!isPlainName(userName) || !isPlainName(domain)) {
				out.write("501 email error \r\n".getBytes());
				return -2;
			}

			// The index is expected in an "index" subdirectory of the path UserAccount chooses for
			// the user. If that subdirectory is absent, nothing is searched and -3 is returned.
			String userPath = UserAccount.getSuitUserPath(userName, domain);
			String indexPath = userPath + SysConts.FILE_SEPARATOR + "index";
			File indexDir = new File(indexPath);
			if (!indexDir.exists()) {
				out.write("502 index dir not exist \r\n".getBytes());
				return -3;
			}
			out.write("300 searching ... \r\n".getBytes());
			// A TermQuery does not analyse its text, so the msgid has to equal the stored term
			// exactly.
			Term t = new Term("msgid", sMsdId);
			TermQuery query = new TermQuery(t);
			IndexResultSet irs = Engine.m_LIndexServer.searchDoc(sAccount,
					query, 0, 9999999, -1);
			int iSize = irs.m_alDoc.size();
			int iFieldSize = 0;
			StringBuffer sbResult = new StringBuffer();
			IndexDoc idoc = null;

			IndexField iField = null;
			if (iSize > 0) {
				for (int i = 0; i < iSize; i++) {
					idoc = (IndexDoc) irs.m_alDoc.get(i);
					iFieldSize = idoc.getM_alField().size();
					// Each hit becomes "doc num:i" followed by name:value lines. Because the last
					// field line already ends in CRLF, the extra CRLF CRLF leaves two empty lines
					// between hits.
					if (i > 0) {
						sbResult.append("\r\n\r\n");
					}
					sbResult.append("doc num:" + i + "\r\n");
					for (int j = 0; j < iFieldSize; j++) {
						iField = (IndexField) idoc.getM_alField().get(j);
						sbResult.append(iField.m_name + ":" + iField.m_strValue
								+ "\r\n");
					}
				}
			} else {
				out.write("300 no data found\r\n".getBytes());
			}
			// The document text is encoded as GBK, while the status lines use the platform default
			// charset. With no hits the buffer is empty, and only the 300 and 200 lines reach the
			// client.
			out.write(sbResult.toString().getBytes("GBK"));
			out.write("200 end to finddoc\r\n".getBytes());

		} catch (Exception e) {
			// Failures during the search or during output end with a 503 line, and the method
			// still returns 0.
			e.printStackTrace();
			try {
				out.write(("503 " + e.getMessage() + " \r\n").getBytes());
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		return 0;
	}

	/**
	 * This is the same rule used by the other account commands: it rejects slashes, backslashes,
	 * "." and "..".
	 */
	private static boolean isPlainName(String name) {
		return name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& !".".equals(name) && !"..".equals(name);
	}

}
