package ixletec.logserver.cmd;

import org.json.JSONObject;

import dorvetix.activesync.activesyncDB.ActiveSyncLogManager;
import dorvetix.activesync.pojo.ContactState;
import dorvetix.activesync.pojo.SyncCollection;

import ixletec.jsonserver.JSONCommand;
import ixletec.logserver.AloneServer;

/**
 * The command logActiveSyncState that the web app's ActiveSyncDBClient sends: writes the ActiveSync
 * sync state through ActiveSyncLogManager into the database of LOGSERVER.DB_*.
 */
public class ActiveSyncStateProcess implements JSONCommand {
	// ActiveSyncLogManager keeps its connection in static fields: one write at a time
	public synchronized JSONObject process(JSONObject p) {
		ActiveSyncLogManager m = ActiveSyncLogManager.getInstance(AloneServer.m_log);
		String sub = p.optString("subtype");
		int ret = 1;
		if (sub.endsWith("ContactState")) {
			ContactState cs = new ContactState();
			cs.setContact_id(p.optString("contact_id"));
			cs.setModify_time(p.optLong("modify_time"));
			cs.setModify_flag(p.optInt("modify_flag"));
			cs.setContact_type(p.optInt("contact_type"));
			cs.setUseraccount(p.optString("useraccount"));
			if (sub.equals("addSyncContactState"))
				ret = m.addSyncContactState(cs);
			else if (sub.equals("updateSyncContactState"))
				ret = m.updateSyncContactState(cs);
			else if (sub.equals("deleteSyncContactState"))
				ret = m.deleteSyncContactState(cs);
		} else {
			SyncCollection sc = new SyncCollection();
			sc.setCollectionId(p.optString("collectionId"));
			sc.setSyncKey(p.optString("syncKey"));
			sc.setLastSyncTime(p.optLong("lastSyncTime"));
			sc.setDeviceId(p.optString("deviceId"));
			sc.setUserAccount(p.optString("useraccount"));
			if (sub.equals("addSyncState"))
				ret = m.addSyncState(sc);
			else if (sub.equals("updateSyncState"))
				ret = m.updateSyncState(sc);
			else if (sub.equals("deleteSyncState"))
				ret = m.deleteSyncState(sc);
		}
		return new JSONObject().put("retcode", ret);
	}
}
