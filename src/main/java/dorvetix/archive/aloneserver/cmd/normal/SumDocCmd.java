/*
 * Handles the "sumdoc" command. It counts archived documents for an account by running two
 * searches on ArchiveEngine.m_LIndexServer, one on the "to" field and one on "from". The combined
 * hit count is written as a status line.
 */
package dorvetix.archive.aloneserver.cmd.normal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import dorvetix.archive.ArchiveEngine;
import dorvetix.search.Engine;

import ixletec.jsonserver.NormalCommand;
import ixletec.lucene.IndexQuery;
import ixletec.lucene.IndexResultSet;

public class SumDocCmd implements NormalCommand {

	public static String m_CmdName = "sumdoc";

	public int process(InputStream in, OutputStream out, String[] params) {

		try {
			if (params == null || params.length < 2) {
				out.write("501 params error\r\n".getBytes());
				return -1;
			}
			String sAccount = params[1];
			// Only the presence of '@' is checked; a name without it gets 501 and return code -2.
			int index = sAccount.indexOf("@");
			if (index < 0) {
				out.write("501 email error \r\n".getBytes());
				return -2;
			}

			IndexResultSet irs = null;
			IndexQuery iqto = new IndexQuery();
			IndexQuery iqfrom = new IndexQuery();
			List results = new ArrayList();

			iqto.addQuery("to", sAccount, 0);
			irs = ArchiveEngine.m_LIndexServer.search(ArchiveEngine.m_ArchiveKey, iqto,
					"showdate", 0, 99999999, -1);

			iqfrom.addQuery("from", sAccount, 0);
			IndexResultSet irs2 = ArchiveEngine.m_LIndexServer.search(ArchiveEngine.m_ArchiveKey, iqfrom,
					"comparedate", 0, 99999999, -1);

			// Both lists are appended without removing duplicates, so a document matching both
			// fields is counted once per list. For example, 3 "to" hits and 2 "from" hits give
			// "200 total : 5".
			results.addAll(irs.m_alDoc);
			results.addAll(irs2.m_alDoc);

			int iSize = results.size();
			StringBuffer sbResult = new StringBuffer();
			if (iSize > 0) {
				sbResult.append(new StringBuilder().append("200 total : ").append(iSize).append("\r\n")
						.toString());
			} else {
				out.write("201 no data found \r\n".getBytes());
			}

			// The total line is encoded as GBK. When nothing matched, the 201 line was already
			// written and the buffer here is empty.
			out.write(sbResult.toString().getBytes("GBK"));
		} catch (Exception e) {
			e.printStackTrace();

			try {
				out.write(new StringBuilder().append("504 ").append(e.getMessage()).append(" \r\n")
						.toString().getBytes());
			} catch (IOException e1) {
				e1.printStackTrace();
			}

		}

		return 0;
	}
}
