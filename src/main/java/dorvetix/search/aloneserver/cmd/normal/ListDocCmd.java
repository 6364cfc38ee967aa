/*
 * Handles "listdoc <user@domain>". It runs the same account and index-directory checks as finddoc,
 * then queries the useraccount field with the full account string. It writes one line per matching
 * document with its msgid and subject, followed by a total count. The closing 200 line sits in its
 * own try block, so it follows both the normal path and the error path, but not the early returns.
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
import ixletec.lucene.IndexResultSet;

/**
 * 将所有的doc信息打印出来
 *
 */
public class ListDocCmd implements NormalCommand {

	public static String m_CmdName = "listdoc";

	public int process(InputStream in, OutputStream out, String[] params) {
		try {
			if (params == null || params.length < 2) {
				out.write("501 params error\r\n".getBytes());
				return -1;
			}
			String sAccount = params[1];
			int index = sAccount.indexOf("@");
			if (index < 0) {
				out.write("502 email error \r\n".getBytes());
				return -2;
			}
			String userName = sAccount.substring(0, index);
			String domain = sAccount.substring(index + 1, sAccount.length());
			if (!isPlainName(userName) || !isPlainName(domain)) {
				out.write("502 email error \r\n".getBytes());
				return -2;
			}

			String userPath = UserAccount.getSuitUserPath(userName, domain);
			String indexPath = userPath + SysConts.FILE_SEPARATOR + "index";
			File indexDir = new File(indexPath);
			if (!indexDir.exists()) {
				out.write("503 index dir not exist \r\n".getBytes());
				return -3;
			}
			out.write("300 searching ... \r\n".getBytes());
			// The term is the account exactly as typed, so only documents whose stored useraccount
			// value is identical will match.
			Term t = new Term("useraccount", sAccount);
			TermQuery query = new TermQuery(t);
			IndexResultSet irs = Engine.m_LIndexServer.searchDoc(sAccount,
					query, 0, 9999999, -1);
			int iSize = irs.m_alDoc.size();
			StringBuffer sbResult = new StringBuffer();
			IndexDoc idoc = null;
			if (iSize > 0) {
				for (int i = 0; i < iSize; i++) {
					idoc = (IndexDoc) irs.m_alDoc.get(i);
					// Lines are written as they are built instead of being buffered. They are
					// numbered from 0, for example "0 msgid:... subject:...", and each is encoded
					// as GBK.
					out.write((i + " msgid:"
							+ idoc.getFieldValue("msgid")
							+ " subject:"
							+ idoc.getFieldValue("subject")
							+ "\r\n").getBytes("GBK"));
				}
			} else {
				out.write("301 no data found\r\n".getBytes());
			}
			// The total is written even when nothing matched, which gives "301 no data found"
			// followed by "total = 0".
			sbResult.append("total = " + iSize + "\r\n");
			out.write(sbResult.toString().getBytes("GBK"));

		} catch (Exception e) {
			e.printStackTrace();
			try {
				// The error line carries no status code, only the bare exception message.
				out.write((e.getMessage() + " \r\n").getBytes());
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		// This write has its own try so that a failure on the final line is ignored and 0 is still
		// returned.
		try {
			out.write("200 end to listdoc\r\n".getBytes());
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * Returns false for names containing a slash or backslash and for "." or "..", so each part
	 * stays a single path component.
	 */
	private static boolean isPlainName(String name) {
		return name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& !".".equals(name) && !"..".equals(name);
	}

}
