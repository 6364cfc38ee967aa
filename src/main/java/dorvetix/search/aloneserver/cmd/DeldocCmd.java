/*
 * Removes messages from a user's search index. `process` splits the msgid parameter on ';' and
 * hands the ids to `deldoc`. `deldoc` builds one "msguid" term per id in the `mbtype@msgid@@` form
 * and deletes them all with a single `SearchServer.delTerms` call. Retcode 0 is returned whenever
 * no exception escapes `process`.
 */
package dorvetix.search.aloneserver.cmd;

import org.json.JSONObject;
import dorvetix.json.JSONUtil;
import dorvetix.search.server.SearchServer;
import dorvetix.web.MailMain;
import dorvetix.web.UserInfo;

import ixletec.jsonserver.JSONCommand;
import ixletec.log.SessionIDAdmin;
import ixletec.lucene.IndexField;

public class DeldocCmd implements JSONCommand{
	public JSONObject process(JSONObject jsonParam){
		JSONObject jsonRet = null;
		try{
			String username = JSONUtil.getStringValue(jsonParam, "username");
			String domain = JSONUtil.getStringValue(jsonParam, "domain");
			String foldername = JSONUtil.getStringValue(jsonParam, "mbtype");
			String msgid = JSONUtil.getStringValue(jsonParam, "msgid");
			String[] msgids = null;
			// For example "a;b" gives ["a","b"]; a null msgid leaves the array null and `deldoc`
			// deletes nothing.
			if( msgid != null)msgids = msgid.split(";");
			deldoc(username, domain, foldername, msgids);
			jsonRet = new JSONObject();
			jsonRet.put("retcode", 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonRet;
	}
	
	public void deldoc(String username,String domain,String mbtype,String[] msgids) {
		if( msgids == null)return ;
		IndexField[] terms = new IndexField[msgids.length];
		String msguid = "";
		IndexField term = null;
		try {
			for(int i=0;i<msgids.length;i++) {
				// For example mbtype "inbox" and id "a" give "inbox@a@@", matching the suffix of
				// the key `AdddocCmd` builds.
				msguid = mbtype+"@"+msgids[i]+"@@";
				term = new IndexField("msguid",msguid);
				terms[i] = term;
			}
			// Only the last built key appears in this log line.
			MailMain.s_log.log(SessionIDAdmin.getSessionID(), 2, 1765, "deldoc user("+username+"@"+domain+") msguid("+msguid+")");			
		} catch (Exception e) {
			e.printStackTrace();
			MailMain.s_log.log(SessionIDAdmin.getSessionID(),1, 17651,"fail to deldoc user("+username+"@"+domain+") msguid("+msguid+")");
			MailMain.s_log.log(SessionIDAdmin.getSessionID(),1, 17652,e);
		}
		
		UserInfo userinfo = UserInfo.getSimpleUserInfo(username, domain);
		SearchServer.delTerms(userinfo,terms);
	}

}
