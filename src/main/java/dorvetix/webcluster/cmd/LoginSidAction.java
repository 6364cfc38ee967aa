/*
 * Applies a session id sent by another cluster node to this server's local store. The command
 * reads the action, domain, username, sid and timeout from the request JSON. Requests with action
 * "set" are saved through SidLoginAdmin, keyed by sid. The reply is {"retcode":0}, or null if an
 * exception occurs.
 */
package dorvetix.webcluster.cmd;

import dorvetix.auth.SidLogin;
import dorvetix.auth.SidLoginAdmin;
import org.json.JSONObject;
import dorvetix.json.JSONUtil;
import dorvetix.web.MailMain;
import dorvetix.webcluster.ClusterServer;

import ixletec.jsonserver.JSONCommand;

public class LoginSidAction implements JSONCommand {
	public JSONObject process(JSONObject jsonParam) {
		JSONObject jsonRet = null;
		try {
			String action = JSONUtil.getStringValue(jsonParam, "action");
			String domain = JSONUtil.getStringValue(jsonParam, "domain");
			String username = JSONUtil.getStringValue(jsonParam, "username");
			String sid = JSONUtil.getStringValue(jsonParam, "sid");
			long lTimeout = JSONUtil.getLongValue(jsonParam, "timeout");
			MailMain.s_log.log("0", 2, 17820, "LoginSidAction action: " + action + " useraccount" + username + "@" + domain );			

			String serverrunid = JSONUtil.getStringValue(jsonParam, "serverrunid");
			// When ClusterServer.isSameServer accepts the request's serverrunid, the command
			// replies with retcode 0 and stores nothing.
			if(ClusterServer.isSameServer(serverrunid)){
				jsonRet = new JSONObject();
				jsonRet.put("retcode", 0);
				return jsonRet;
			}
			
			// Only "set" stores a record; a null or other action still gets retcode 0 with no
			// change.
			if(action!=null && action.equals("set")) {
				SidLogin sl = new SidLogin();
				sl.domain = domain;
				sl.username = username;
				sl.sid = sid;
				sl.ltimeout = lTimeout;				
				SidLoginAdmin.putSidLogin(sl.sid, sl);
			}

			jsonRet = new JSONObject();
			jsonRet.put("retcode", 0);
		}catch(Exception e) {
			// A failure before the reply object is built leaves jsonRet null, which becomes the
			// return value.
			e.printStackTrace();
		}
		return jsonRet;
	}
}
