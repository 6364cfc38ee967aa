/*
 * Refreshes this node's copy of a user account when another cluster node reports a change to it.
 * Requests whose serverrunid ClusterServer.isSameServer accepts are answered at once with retcode
 * 0. For the four change actions, the account is loaded and both its address-book search entry and
 * its profile are updated.
 */
package dorvetix.webcluster.cmd;

import org.json.JSONObject;
import dorvetix.json.JSONUtil;
import dorvetix.util.UserAccount;
import dorvetix.util.UserUtil;
import dorvetix.web.MailMain;
import dorvetix.web.UserAccountAdmin;
import dorvetix.webcluster.ClusterServer;

import ixletec.jsonserver.JSONCommand;

public class UserAction implements JSONCommand {
	public JSONObject process(JSONObject jsonParam) {
		JSONObject jsonRet = null;
		try {
			String action = JSONUtil.getStringValue(jsonParam, "action");
			
			String useraccount = JSONUtil.getStringValue(jsonParam, "useraccount");
			String serverrunid = JSONUtil.getStringValue(jsonParam, "serverrunid");
			if(ClusterServer.isSameServer(serverrunid)){
				jsonRet = new JSONObject();
				jsonRet.put("retcode", 0);
				return jsonRet;
			}
			MailMain.s_log.log("0", 4, 132345, "UserAction cluster useraccount:" + useraccount  + " action:" + action + " serverrunid:" + serverrunid);			

			// Any other or null action, and an unknown account, skip the refresh but still return
			// retcode 0.
			if(action!=null && (action.equals("add") || action.equals("delete") || action.equals("update") || action.equals("updategroupuser"))) {
				UserAccount ua = UserAccountAdmin.getUserAccount(useraccount);
				if(ua!=null){
					// The address-book search entry is updated before UserUtil.update applies the
					// account's own m_UserProfile.
					UserAccountAdmin.updateAddressBookSearchDB(ua);
					UserUtil.update(ua, ua.m_UserProfile);
				}
			}

			jsonRet = new JSONObject();
			jsonRet.put("retcode", 0);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return jsonRet;
	}
}
