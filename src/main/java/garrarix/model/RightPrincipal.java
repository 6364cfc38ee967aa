package garrarix.model;

import org.json.JSONObject;

/**
 * One right given in the rights server: the right (rightname) with its detail ("r", "rw"...,
 * see RightDetail) and up to five parameters (e.g. department ids), given to a principal (an
 * account, or a group of accounts) by createaccount at createtime.
 */
public class RightPrincipal {
	public static final int PrincipalType_Account = 0;
	public static final int PrincipalType_Group = 1;

	public String principal = null;
	public int type = PrincipalType_Account;
	public String rightname = null;
	public String rightdetail = null;
	public String createaccount = null;
	public long createtime = 0;
	public String param1 = "";
	public String param2 = "";
	public String param3 = "";
	public String param4 = "";
	public String param5 = "";

	/** the form the rights server takes and gives (setrightprincipal / getmyright) */
	public JSONObject getJSON() {
		// org.json drops a key whose value is null, so a null principal, right or rightdetail
		// leaves that key out. The other strings are sent as "" so their keys are always present.
		JSONObject json = new JSONObject();
		json.put("principal", principal);
		json.put("type", type);
		// The key here is "right", not "rightname".
		json.put("right", rightname);
		json.put("rightdetail", rightdetail);
		json.put("createaccount", createaccount == null ? "" : createaccount);
		json.put("createtime", createtime);
		json.put("param1", param1 == null ? "" : param1);
		json.put("param2", param2 == null ? "" : param2);
		json.put("param3", param3 == null ? "" : param3);
		json.put("param4", param4 == null ? "" : param4);
		json.put("param5", param5 == null ? "" : param5);
		return json;
	}
}
