/*
 * Handles a JSON archive-search request. It reads the account, the query, the paging values and an
 * optional params object, logs the search, and runs it through ArchiveEngine.search. The hits are
 * wrapped in an ArchiveSearchResultSet, whose JSON form is returned under "SearchResultSet" with
 * retcode 0. On any exception it logs and prints the error and returns null instead of a reply.
 */
package dorvetix.archive.aloneserver.cmd;

import java.util.Hashtable;

import dorvetix.archive.ArchiveEngine;
import dorvetix.archive.ArchiveSearchResultSet;
import org.json.JSONObject;
import dorvetix.json.JSONUtil;
import dorvetix.util.TMConfig;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;

import ixletec.jsonserver.JSONCommand;
import ixletec.log.SessionIDAdmin;
import ixletec.lucene.IndexResultSet;

public class SearchArchiveCmd implements JSONCommand {

	public JSONObject process(JSONObject jsonParam) {
		JSONObject jsonRet = null;
		try {
			String username = JSONUtil.getStringValue(jsonParam, "username");
			String domain = JSONUtil.getStringValue(jsonParam, "domain");
			String query = JSONUtil.getStringValue(jsonParam, "query");
			int iStart = JSONUtil.getIntValue(jsonParam, "start");
			int iPagesize = JSONUtil.getIntValue(jsonParam, "pagesize");
			JSONObject jsonParams = JSONUtil.getJSONObject(jsonParam, "params");

			// The converted params table decides which log message is written, and it is also
			// passed to the search alongside the plain query string.
			Hashtable hsParams = JSONUtil.JSONObject2hs(jsonParams);

			String logUseraccount = new StringBuilder(" (useraccount:").append(username).append("@")
					.append(domain).append(")").toString();

			// A non-null params table causes the parameters to be logged; otherwise the query
			// string is logged. Each branch picks Chinese or English wording from
			// ServerConf.i_LOG_LANGUAGE.
			if (hsParams != null) {
				if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
					MailMain.s_ArchiveServerLog.log(SessionIDAdmin.getSessionID(),
							2, 1308090940, new StringBuilder().append(username)
									.append("搜索归档索引 参数：").append(hsParams).append(logUseraccount).toString());
				} else {
					MailMain.s_ArchiveServerLog.log(
							SessionIDAdmin.getSessionID(),
							2,
							1308090940,
							new StringBuilder().append(username).append("search archive with params:")
									.append(hsParams).append(logUseraccount).toString());
				}
			} else {
				if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
					MailMain.s_ArchiveServerLog.log(SessionIDAdmin.getSessionID(),
							2, 1308090341, new StringBuilder().append(username)
									.append("搜索归档索引 查询：").append(query).append(logUseraccount).toString());
				} else {
					MailMain.s_ArchiveServerLog.log(
							SessionIDAdmin.getSessionID(),
							2,
							1308090341,
							new StringBuilder().append(username).append("search archive with query:")
									.append(query).append(logUseraccount).toString());
				}
			}

			IndexResultSet irs = ArchiveEngine.search(SessionIDAdmin.getSessionID(), username, domain, query,
					iStart, iPagesize, hsParams);
			ArchiveSearchResultSet srs = new ArchiveSearchResultSet(irs);

			// jsonRet is created only after the search returns, so a failing search leaves it
			// null. If toJson gives null, the reply carries only retcode 0.
			jsonRet = new JSONObject();
			jsonRet.put("retcode", 0);
			if (srs != null) {
				JSONObject jsonSRS = srs.toJson();
				if (jsonSRS != null) {
					jsonRet.put("SearchResultSet", jsonSRS);
				}
			}
		} catch (Exception e) {
			MailMain.s_ArchiveServerLog.log(SessionIDAdmin.getSessionID(), 2, 189871, e);
			e.printStackTrace();
		}

		return jsonRet;
	}
}
