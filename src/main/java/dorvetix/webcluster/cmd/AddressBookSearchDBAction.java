/*
 * Applies address-book search changes sent by another cluster server to this server's
 * AddressBookSearchDB and answers with a JSON object holding retcode 0. Messages whose serverrunid
 * matches this server are acknowledged without touching the store. An "update" either rebuilds a
 * whole AddressBookBean from "sbb."-prefixed keys or passes single "addr_" fields, and a "delete"
 * removes an entry by user account and type. Any exception is printed and the method returns null
 * instead of a reply.
 */
package dorvetix.webcluster.cmd;

import dorvetix.addressbook.search.AddressBookBean;
import dorvetix.addressbook.search.AddressBookSearchDB;
import org.json.JSONObject;
import dorvetix.json.JSONUtil;
import dorvetix.web.MailMain;
import dorvetix.webcluster.ClusterServer;

import ixletec.jsonserver.JSONCommand;

public class AddressBookSearchDBAction implements JSONCommand {
	public JSONObject process(JSONObject jsonParam) {
		JSONObject jsonRet = null;
		try {
			String action = JSONUtil.getStringValue(jsonParam, "action");
			
			String useraccount = JSONUtil.getStringValue(jsonParam, "useraccount");
			String serverrunid = JSONUtil.getStringValue(jsonParam, "serverrunid");
			// A message whose run id matches this server is only acknowledged, so the change is
			// not applied a second time on the server it came from.
			if(ClusterServer.isSameServer(serverrunid)){
				jsonRet = new JSONObject();
				jsonRet.put("retcode", 0);
				return jsonRet;
			}
	
			String paramtype = JSONUtil.getStringValue(jsonParam, "paramtype");
			MailMain.s_log.log("", 4, 1243, "addressbook cluster update:" + useraccount );
			// An action other than "update" or "delete" changes nothing but still gets retcode 0.
			if(action.equals("update")){
				// Only paramtype "abb" carries a full bean under "sbb."-prefixed keys; any other
				// value, including a missing one, falls through to the flat "addr_" fields.
				if("abb".equals(paramtype)){
					AddressBookBean sbb = new AddressBookBean();;
					sbb.userAccount = JSONUtil.getStringValue(jsonParam, "sbb.userAccount");
					sbb.account = JSONUtil.getStringValue(jsonParam, "sbb.account");
					sbb.name = JSONUtil.getStringValue(jsonParam, "sbb.name");
					sbb.address = JSONUtil.getStringValue(jsonParam, "sbb.address");
					sbb.bSysAccount = JSONUtil.getBoolValue(jsonParam, "sbb.bSysAccount");
					sbb.sortno = JSONUtil.getIntValue(jsonParam, "sbb.sortno");
					sbb.orgname = JSONUtil.getStringValue(jsonParam, "sbb.orgname");
					sbb.type = JSONUtil.getIntValue(jsonParam, "sbb.type");
					AddressBookSearchDB.update(sbb);
				}else{
					String addr_useraccount = JSONUtil.getStringValue(jsonParam, "addr_useraccount");
					String addr_account = JSONUtil.getStringValue(jsonParam, "addr_account");
					String addr_name = JSONUtil.getStringValue(jsonParam, "addr_name");
					String addr_address = JSONUtil.getStringValue(jsonParam, "addr_address");
					boolean addr_bSysAccount = JSONUtil.getBoolValue(jsonParam, "addr_bSysAccount");
					AddressBookSearchDB.update(addr_useraccount, addr_account, addr_name, addr_address, addr_bSysAccount, false);
				}
			} else if(action.equals("delete")){
				AddressBookSearchDB.delete(JSONUtil.getStringValue(jsonParam, "addr_useraccount"), JSONUtil.getIntValue(jsonParam, "addr_type"), false);
			}
			// Reached only when no step above threw, so a null return tells the caller the change
			// failed.
			jsonRet = new JSONObject();
			jsonRet.put("retcode", 0);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return jsonRet;
	}
}
