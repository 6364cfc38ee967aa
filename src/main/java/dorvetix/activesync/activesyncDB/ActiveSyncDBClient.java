/*
 * Records ActiveSync sync state remotely, not through ActiveSyncDB. Every method packs one record
 * into a JSON object, tagged with a subtype naming the operation and with the target table. It
 * sends that object as the logActiveSyncState command through a CmdJsonHelp client pointed at the
 * logClient server in ServerConf. init must run first to build that shared client. All five
 * methods return 0 only when the reply carries retcode 0, and 1 otherwise: a null reply, a reply
 * without retcode, or any swallowed exception.
 */
package dorvetix.activesync.activesyncDB;

import dorvetix.activesync.pojo.ContactState;
import dorvetix.activesync.pojo.SyncCollection;
import org.json.JSONObject;
import dorvetix.util.IntObj;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;

import ixletec.jsonserver.client.CmdJsonHelp;

/**
 * ActiveSync sync state records, sent through the logClient server
 *
 *
 */
public class ActiveSyncDBClient {
    /**
     * Shared by all methods and built by init; before init, every call hits a NullPointerException
     * inside its try and so returns 1.
     */
    static CmdJsonHelp m_cjh = null;

    /**
     * Uses the logClient host, port, credentials and thread count from ServerConf, together with
     * MailMain's logger.
     */
    public static void init() {
        m_cjh = new CmdJsonHelp("ActiveSyncDBClient");
        m_cjh.setEnv(ServerConf.s_LOGCLIENT_SERVER_IP, ServerConf.i_LOGCLIENT_SERVER_PORT,
                ServerConf.s_LOGCLIENT_USERNAME, ServerConf.s_LOGCLIENT_PASSWORD,
                ServerConf.i_LOGCLIENT_THREAD_NUM, MailMain.s_log);

    }

    /**
     * Sends the collection id, sync key, last sync time, device id and account under camelCase
     * keys. Example: a reply of {retcode:0} gives 0, {retcode:3} gives 1, and a null reply leaves
     * iRet at its starting 1.
     */
    public static int addSyncState(SyncCollection syncCollection) {
        int iRet = 1;
        try {
            JSONObject jsonParam = new JSONObject();
            IntObj ioRet = new IntObj();
            jsonParam.put("subtype", "addSyncState");
            jsonParam.put("tableName", "t_active_sync_state");
            jsonParam.put("collectionId", syncCollection.getCollectionId());
            jsonParam.put("syncKey", syncCollection.getSyncKey());
            jsonParam.put("lastSyncTime", syncCollection.getLastSyncTime());
            jsonParam.put("deviceId", syncCollection.getDeviceId());
            jsonParam.put("useraccount", syncCollection.getUserAccount());
            JSONObject jsonRet = m_cjh.execute("logActiveSyncState", null, null, jsonParam, ioRet);
            if (jsonRet != null) {
                // getInt throws when retcode is missing or not numeric, and the empty catch then
                // leaves iRet at 1.
                iRet = jsonRet.getInt("retcode");
            }
        } catch (Exception ex) {

        }
        // Collapses every nonzero code to 1, so callers cannot tell remote failure codes apart.
        if (iRet == 0)
            return 0;

        return 1;
    }

    /**
     * Contact records go out under snake_case keys (contact_id, modify_time, modify_flag,
     * contact_type), unlike the camelCase keys of the sync-state methods, so the server receives
     * each table's fields under these exact names.
     */
    public static int addSyncContactState(ContactState contactState) {
        int iRet = 1;
        try {
            JSONObject jsonParam = new JSONObject();
            IntObj ioRet = new IntObj();
            jsonParam.put("subtype", "addSyncContactState");
            jsonParam.put("tableName", "t_active_sync_contact_state");
            jsonParam.put("contact_id", contactState.getContact_id());
            jsonParam.put("modify_time", contactState.getModify_time());
            jsonParam.put("modify_flag", contactState.getModify_flag());
            jsonParam.put("contact_type", contactState.getContact_type());
            jsonParam.put("useraccount", contactState.getUseraccount());
            JSONObject jsonRet = m_cjh.execute("logActiveSyncState", null, null, jsonParam, ioRet);
            if (jsonRet != null) {
                iRet = jsonRet.getInt("retcode");
            }
        } catch (Exception ex) {

        }
        if (iRet == 0)
            return 0;

        return 1;
    }

    /**
     * Sends the same fields as addSyncState; only the subtype tells the server to update rather
     * than insert.
     */
    public static int updateSyncState(SyncCollection syncCollection) {
        int iRet = 1;
        try {
            JSONObject jsonParam = new JSONObject();
            IntObj ioRet = new IntObj();
            jsonParam.put("subtype", "updateSyncState");
            jsonParam.put("tableName", "t_active_sync_state");
            jsonParam.put("collectionId", syncCollection.getCollectionId());
            jsonParam.put("syncKey", syncCollection.getSyncKey());
            jsonParam.put("lastSyncTime", syncCollection.getLastSyncTime());
            jsonParam.put("deviceId", syncCollection.getDeviceId());
            jsonParam.put("useraccount", syncCollection.getUserAccount());
            JSONObject jsonRet = m_cjh.execute("logActiveSyncState", null, null, jsonParam, ioRet);
            if (jsonRet != null) {
                iRet = jsonRet.getInt("retcode");
            }
        } catch (Exception ex) {

        }
        if (iRet == 0)
            return 0;

        return 1;
    }

    /**
     * Same payload as addSyncContactState, with subtype updateSyncContactState.
     */
    public static int updateSyncContactState(ContactState contactState) {
        int iRet = 1;
        try {
            JSONObject jsonParam = new JSONObject();
            IntObj ioRet = new IntObj();
            jsonParam.put("subtype", "updateSyncContactState");
            jsonParam.put("tableName", "t_active_sync_contact_state");
            jsonParam.put("contact_id", contactState.getContact_id());
            jsonParam.put("modify_time", contactState.getModify_time());
            jsonParam.put("modify_flag", contactState.getModify_flag());
            jsonParam.put("contact_type", contactState.getContact_type());
            jsonParam.put("useraccount", contactState.getUseraccount());
            JSONObject jsonRet = m_cjh.execute("logActiveSyncState", null, null, jsonParam, ioRet);
            if (jsonRet != null) {
                iRet = jsonRet.getInt("retcode");
            }
        } catch (Exception ex) {

        }
        if (iRet == 0)
            return 0;

        return 1;
    }

    /**
     * Sends the full contact record, not only its id, with subtype deleteSyncContactState.
     */
    public static int deleteSyncContactState(ContactState contactState) {
        int iRet = 1;
        try {
            JSONObject jsonParam = new JSONObject();
            IntObj ioRet = new IntObj();
            jsonParam.put("subtype", "deleteSyncContactState");
            jsonParam.put("tableName", "t_active_sync_contact_state");
            jsonParam.put("contact_id", contactState.getContact_id());
            jsonParam.put("modify_time", contactState.getModify_time());
            jsonParam.put("modify_flag", contactState.getModify_flag());
            jsonParam.put("contact_type", contactState.getContact_type());
            jsonParam.put("useraccount", contactState.getUseraccount());
            JSONObject jsonRet = m_cjh.execute("logActiveSyncState", null, null, jsonParam, ioRet);
            if (jsonRet != null) {
                iRet = jsonRet.getInt("retcode");
            }
        } catch (Exception ex) {

        }
        if (iRet == 0)
            return 0;

        return 1;
    }

}
