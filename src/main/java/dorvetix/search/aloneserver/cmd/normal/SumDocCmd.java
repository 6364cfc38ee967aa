/*
 * Handles "sumdoc <user@domain>". It runs the same account and index-directory checks as listdoc
 * and the same useraccount TermQuery, but reports only the number of hits. Negative return codes
 * mark rejections made before any search. Errors after that only print the exception message and
 * return 0.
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
import ixletec.lucene.IndexResultSet;

/**
 * 查询邮件总数
 * 
 * 参数：查询的邮件账户（user@mail.example)
 * 
 * sumdoc user@mail.example
 */
public class SumDocCmd implements NormalCommand {

	public static String m_CmdName = "sumdoc";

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
			Term t = new Term("useraccount", sAccount);
			TermQuery query = new TermQuery(t);
			IndexResultSet irs = Engine.m_LIndexServer.searchDoc(sAccount,
					query, 0, 9999999, -1);
			// The count is the size of the fetched result list, so every matching document is
			// loaded just to be counted.
			int iSize = irs.m_alDoc.size();
			StringBuffer sbResult = new StringBuffer();

			if (iSize > 0) {

				// For example, 42 hits give "200 total:42". With zero hits only "504 no data
				// found" is sent, because the buffer written below stays empty.
				sbResult.append("200 total:" + iSize + "\r\n");
			} else {
				out.write("504 no data found\r\n".getBytes());
			}
			out.write(sbResult.toString().getBytes("GBK"));
		} catch (Exception e) {
			e.printStackTrace();
			try {
				// The error line has no status code, only the exception message.
				out.write((e.getMessage() + " \r\n").getBytes());
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		return 0;
	}

	/**
	 * This is the same path-part rule as the other account commands: it rejects slashes,
	 * backslashes, "." and "..".
	 */
	private static boolean isPlainName(String name) {
		return name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& !".".equals(name) && !"..".equals(name);
	}

}
