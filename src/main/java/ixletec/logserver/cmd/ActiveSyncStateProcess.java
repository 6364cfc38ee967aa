/*
 * Turns one sync-state command into a database write. The subtype picks which record is built from
 * the parameters: a contact state or a sync-collection state. It then picks the add, update or
 * delete call of ActiveSyncLogManager. The manager's return code goes back to the sender as
 * retcode.
 */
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
	public synchronized JSONObject process(JSONObject jsonParam) {
		ActiveSyncLogManager logManager = ActiveSyncLogManager.getInstance(AloneServer.m_log);
		String subtype = jsonParam.optString("subtype");
		// Stays 1 when the subtype names no known operation, for example an empty or misspelled
		// subtype, so the sender sees a failure.
		int ret = 1;
		// Any subtype ending in ContactState takes this branch; every other subtype, including a
		// missing one (optString gives ""), goes to the SyncCollection branch.
		if (subtype.endsWith("ContactState")) {
			ContactState cs = new ContactState();
			// Missing fields do not throw: the opt getters give "" for strings and 0 for numbers.
			cs.setContact_id(jsonParam.optString("contact_id"));
			cs.setModify_time(jsonParam.optLong("modify_time"));
			cs.setModify_flag(jsonParam.optInt("modify_flag"));
			cs.setContact_type(jsonParam.optInt("contact_type"));
			cs.setUseraccount(jsonParam.optString("useraccount"));
			if (subtype.equals("addSyncContactState"))
				ret = logManager.addSyncContactState(cs);
			else if (subtype.equals("updateSyncContactState"))
				ret = logManager.updateSyncContactState(cs);
			else if (subtype.equals("deleteSyncContactState"))
				ret = logManager.deleteSyncContactState(cs);
		} else {
			SyncCollection sc = new SyncCollection();
			sc.setCollectionId(jsonParam.optString("collectionId"));
			sc.setSyncKey(jsonParam.optString("syncKey"));
			sc.setLastSyncTime(jsonParam.optLong("lastSyncTime"));
			sc.setDeviceId(jsonParam.optString("deviceId"));
			sc.setUserAccount(jsonParam.optString("useraccount"));
			if (subtype.equals("addSyncState"))
				ret = logManager.addSyncState(sc);
			else if (subtype.equals("updateSyncState"))
				ret = logManager.updateSyncState(sc);
			else if (subtype.equals("deleteSyncState"))
				ret = logManager.deleteSyncState(sc);
		}
		return new JSONObject().put("retcode", ret);
	}
}
