package dorvetix.activesync;

import org.json.JSONObject;

import dorvetix.activesync.activesyncDB.ActiveSyncLogManager;
import dorvetix.activesync.pojo.ContactState;
import dorvetix.activesync.pojo.SyncCollection;
import dorvetix.web.MailMain;
import ixletec.jsonserver.JSONCommand;
import ixletec.jsonserver.JSONServer;

/**
 * Stand-in for the separate log server (not in this tree) that answers ActiveSyncDBClient's
 * "logActiveSyncState" command by writing through ActiveSyncLogManager into the ActiveSync DB.
 */
public class LogServerStandIn implements JSONCommand {

	static void start(int port) throws Exception {
		JSONServer server = new JSONServer("log stand-in");
		server.addJSONCmd("logActiveSyncState", new LogServerStandIn());
		server.init(port, 5, null, 60, MailMain.s_log, "log", "log-secret");
	}

	public JSONObject process(JSONObject p) {
		ActiveSyncLogManager m = ActiveSyncLogManager.getInstance(MailMain.s_log);
		String sub = p.optString("subtype");
		int ret;
		if (sub.endsWith("ContactState")) {
			ContactState cs = new ContactState();
			cs.setContact_id(p.optString("contact_id"));
			cs.setModify_time(p.optLong("modify_time"));
			cs.setModify_flag(p.optInt("modify_flag"));
			cs.setContact_type(p.optInt("contact_type"));
			cs.setUseraccount(p.optString("useraccount"));
			ret = sub.startsWith("add") ? m.addSyncContactState(cs)
					: sub.startsWith("update") ? m.updateSyncContactState(cs) : m.deleteSyncContactState(cs);
		} else {
			SyncCollection sc = new SyncCollection();
			sc.setCollectionId(p.optString("collectionId"));
			sc.setSyncKey(p.optString("syncKey"));
			sc.setLastSyncTime(p.optLong("lastSyncTime"));
			sc.setDeviceId(p.optString("deviceId"));
			sc.setUserAccount(p.optString("useraccount"));
			ret = sub.startsWith("add") ? m.addSyncState(sc) : sub.startsWith("update") ? m.updateSyncState(sc) : m.deleteSyncState(sc);
		}
		return new JSONObject().put("retcode", ret);
	}
}
