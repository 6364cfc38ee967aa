/*
 * Records and reads ActiveSync sync state in two tables: t_active_sync_state holds one sync key
 * and last sync time per account, device and collection, and t_active_sync_contact_state holds
 * per-contact change records. Every method opens its own connection from ActiveSyncDB, runs a
 * single prepared statement and closes everything in finally, so calls share no connection or
 * transaction. Write methods return 0 on success and 1 on null input or any exception. The two
 * read methods are static and return null for null input. On a database error they return the rows
 * gathered so far, which may be an empty list. Contact rows whose f_modify_time is -1 are pending
 * until updateSyncContactState stamps them with a real time.
 */
package dorvetix.activesync.activesyncDB;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import dorvetix.activesync.pojo.ContactState;
import dorvetix.activesync.pojo.SyncCollection;
import dorvetix.util.Util;

import ixletec.log.ILog;

/**
 * 目前主要用于处理，activesync的状态监测
 */
public class ActiveSyncLogManager {

    //单例模式
    private static final ActiveSyncLogManager alm = new ActiveSyncLogManager();

    /**
     *  取得单例实例，传入的日志对象为空时返回null
     */
    public synchronized static ActiveSyncLogManager getInstance(ILog log) {
        // The log argument is only tested for null: any non-null log gets the same shared
        // instance, and a null log gets null instead of the instance.
        if(null != log) {
            return alm;
        } else {
            return null;
        }
    }
    //构造函数私有化
    private ActiveSyncLogManager() {

    }

    /*
    * 添加一个集合同步信息到表中
    * */
    public int addSyncState(SyncCollection syncCollection) {
        // Null input is reported as failure (1), the same code a database error produces, so
        // callers cannot tell the two apart.
        if(null == syncCollection) {
            return 1;
        }
        Connection conn = null;
        PreparedStatement pst = null;
        try {
            conn = ActiveSyncDB.getConnection();
            // The placeholders are bound in column order: 1 collection id, 2 sync key, 3 last sync
            // time, 4 device id, 5 user account.
            String sql = "INSERT INTO t_active_sync_state (f_collection_id,f_sync_key,f_last_sync_time,f_device_id,f_useraccount) VALUES (?,?,?,?,?) ";
            pst = conn.prepareStatement(sql);

            pst.setString(1 , syncCollection.getCollectionId());
            pst.setString(2 , syncCollection.getSyncKey());
            pst.setLong(3 , syncCollection.getLastSyncTime());
            pst.setString(4,syncCollection.getDeviceId());
            pst.setString(5,syncCollection.getUserAccount());

            pst.execute();

        } catch (Exception e) {
            // Rollback is only tried when a connection was obtained; if the rollback itself fails,
            // that is printed and the method still returns 1.
            if (null != conn) {
                try {
                    conn.rollback();
                } catch (SQLException e1) {
                    e1.printStackTrace();
                }
            }
            e.printStackTrace();
            return 1;
        } finally {
            // Inserts produce no result set, so null is passed. The finally block also runs after
            // the return 1 in the catch, so the statement and connection are closed on both paths.
            ActiveSyncDB.close(null,pst,conn);
        }
        return 0;
    }

    /*
   * 添加一个联系人同步信息到表中
   * */
    public int addSyncContactState(ContactState contactState) {
        if(null == contactState) {
            return 1;
        }
        Connection conn = null;
        PreparedStatement pst = null;
        try {
            conn = ActiveSyncDB.getConnection();
            // One row per contact change, with its time, flag, type and owning account. The flag
            // and type are the values the read and update queries below filter on.
            String sql = "INSERT INTO t_active_sync_contact_state (f_contact_id,f_modify_time,f_modify_flag,f_contact_type,f_useraccount) VALUES (?,?,?,?,?) ";
            pst = conn.prepareStatement(sql);

            pst.setString(1 , contactState.getContact_id());
            pst.setLong(2 , contactState.getModify_time());
            pst.setInt(3 , contactState.getModify_flag());
            pst.setInt(4 , contactState.getContact_type());
            pst.setString(5 , contactState.getUseraccount());

            pst.execute();

        } catch (Exception e) {
            if (null != conn) {
                try {
                    conn.rollback();
                } catch (SQLException e1) {
                    e1.printStackTrace();
                }
            }
            e.printStackTrace();
            return 1;
        } finally {
            ActiveSyncDB.close(null,pst,conn);
        }
        return 0;
    }

    /**
     * update the sync state
     */
    public int updateSyncState(SyncCollection syncCollection) {
        if(null == syncCollection) {
            return 1;
        }
        Connection conn = null;
        PreparedStatement pst = null;
        try {
            conn = ActiveSyncDB.getConnection();

            // The row is matched on account, device and collection together. If nothing matches,
            // no row changes and the method still returns 0, because the result of execute is not
            // inspected.
            String sql = "UPDATE t_active_sync_state SET f_sync_key = ? , f_last_sync_time = ? WHERE f_useraccount = ? AND f_device_id = ? AND f_collection_id = ? ";
            pst = conn.prepareStatement(sql);

            pst.setString(1 , syncCollection.getSyncKey());
            pst.setLong(2 , syncCollection.getLastSyncTime());
            pst.setString(3 , syncCollection.getUserAccount());
            pst.setString(4 , syncCollection.getDeviceId());
            pst.setString(5 , syncCollection.getCollectionId());

            pst.execute();
        } catch (Exception e) {
            if (null != conn) {
                try {
                    conn.rollback();
                } catch (SQLException e1) {
                    e1.printStackTrace();
                }
            }
            e.printStackTrace();
            return 1;
        } finally {
            ActiveSyncDB.close(null,pst,conn);
        }
        return 0;
    }

    /**
     * update the contact sync state
     */
    public int updateSyncContactState(ContactState contactState) {
        if(null == contactState) {
            return 1;
        }
        Connection conn = null;
        PreparedStatement pst = null;
        try {
            conn = ActiveSyncDB.getConnection();

            //同步时把新建的联系人归档
            String sql = "UPDATE t_active_sync_contact_state SET f_modify_time = ? WHERE f_modify_time = -1 AND f_useraccount = ? AND f_contact_type = ? AND f_modify_flag = ? ";
            // Only the pending rows (time -1) for this account, contact type and modify flag are
            // stamped, all at once, with the given time; the contact id in the argument is not
            // read.
            pst = conn.prepareStatement(sql);

            pst.setLong(1 , contactState.getModify_time());
            pst.setString(2 , contactState.getUseraccount());
            pst.setInt(3,contactState.getContact_type());
            pst.setInt(4,contactState.getModify_flag());

            pst.execute();
        } catch (Exception e) {
            if (null != conn) {
                try {
                    conn.rollback();
                } catch (SQLException e1) {
                    e1.printStackTrace();
                }
            }
            e.printStackTrace();
            return 1;
        } finally {
            ActiveSyncDB.close(null,pst,conn);
        }
        return 0;
    }

    /**
     * get the sync state By userAccount And collcetionId(includes also deviceId !)
     */
    public static List<SyncCollection> getSyncState(SyncCollection syncCollection) {
        // Static, so it can be called without getInstance.
        if(null == syncCollection) {
            return null;
        }
        List<SyncCollection> result = new ArrayList<SyncCollection>();
        Connection conn = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            conn = ActiveSyncDB.getConnection();

            StringBuffer sql = new StringBuffer("SELECT f_id , f_collection_id , f_sync_key , f_last_sync_time , f_device_id , f_useraccount FROM t_active_sync_state ");
            //根据account 和 collection 查询 按同步时间从大到小排序
            sql.append("WHERE f_useraccount = ? AND f_collection_id = ? ");

            // The device filter is added only when Util.checkStrIsNullStr rejects the device id,
            // and this flag keeps the bindings in step with the SQL. With device id "dev1" there
            // are three placeholders and index 3 is bound; without one there are two.
            boolean isQueryByDeviceId = false;
            if(!Util.checkStrIsNullStr(syncCollection.getDeviceId())){
                sql.append("AND f_device_id = ? ");
                isQueryByDeviceId = true;
            }
            // Newest first, so element 0 of the result is the most recent sync for that account
            // and collection.
            sql.append("ORDER BY  f_last_sync_time DESC ");

            pst = conn.prepareStatement(sql.toString());

            pst.setString(1 , syncCollection.getUserAccount());
            pst.setString(2 , syncCollection.getCollectionId());
            if (isQueryByDeviceId) {
                pst.setString(3,syncCollection.getDeviceId());
            }

            rs = pst.executeQuery();

            while (rs.next()) {
                SyncCollection retSyncCollection = new SyncCollection();
                retSyncCollection.setSyncStateDBId(rs.getInt("f_id"));
                retSyncCollection.setCollectionId(rs.getString("f_collection_id"));
                retSyncCollection.setSyncKey(rs.getString("f_sync_key"));
                retSyncCollection.setLastSyncTime(rs.getLong("f_last_sync_time"));
                retSyncCollection.setDeviceId(rs.getString("f_device_id"));
                retSyncCollection.setUserAccount(rs.getString("f_useraccount"));
                result.add(retSyncCollection);
            }
        } catch (Exception e) {
            // The exception is swallowed and the list built so far is returned, so an error looks
            // like fewer rows or no rows.
            e.printStackTrace();
        } finally {
            ActiveSyncDB.close(rs,pst,conn);
        }
        return result;
    }

    /**
     * get the contact sync state by contactState
     */
    public static List<ContactState> getSyncContactState(ContactState contactState) {
        if(null == contactState) {
            return null;
        }
        List<ContactState> result = new ArrayList<ContactState>();
        Connection conn = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            conn = ActiveSyncDB.getConnection();

            StringBuffer sql = new StringBuffer("SELECT f_id , f_contact_id , f_modify_time , f_modify_flag , f_contact_type , f_useraccount FROM t_active_sync_contact_state ");
            sql.append("WHERE f_modify_time >= ? ");

            // A modify flag of 0 means "any flag": no flag condition is added.
            boolean isGetOneModifyFlag = contactState.getModify_flag() != 0;
            if (isGetOneModifyFlag) {
                sql.append("AND f_modify_flag = ? ");
            }

            // Type 2 rows are selected for every account. Any other type value is queried as type
            // 1 and restricted to the given account.
            boolean isOrgContact = contactState.getContact_type() == 2;
            if (isOrgContact) {
                sql.append("AND f_contact_type = 2 ");
            } else {
                sql.append("AND f_contact_type = 1 AND f_useraccount = ? ");
            }

            sql.append(" ORDER BY  f_modify_time DESC ");

            pst = conn.prepareStatement(sql.toString());

            // Because the filter is >=, rows still pending at -1 come back only when the given
            // time is -1 or lower.
            pst.setLong(1 , contactState.getModify_time());
            if (isGetOneModifyFlag) {
                pst.setInt(2 , contactState.getModify_flag());
            }

            // The account placeholder's index depends on whether the flag placeholder exists. With
            // flag 3 and type 1 the order is time (1), flag (2), account (3); with flag 0 the
            // account is index 2.
            if (!isOrgContact) {
                if (isGetOneModifyFlag) {
                    pst.setString(3 , contactState.getUseraccount());
                } else {
                    pst.setString(2 , contactState.getUseraccount());
                }
            }
            rs = pst.executeQuery();

            while (rs.next()) {
                ContactState retContactState = new ContactState();
                retContactState.setId(rs.getInt("f_id"));
                retContactState.setContact_id(rs.getString("f_contact_id"));
                retContactState.setModify_time(rs.getLong("f_modify_time"));
                retContactState.setModify_flag(rs.getInt("f_modify_flag"));
                retContactState.setContact_type(rs.getInt("f_contact_type"));
                retContactState.setUseraccount(rs.getString("f_useraccount"));

                result.add(retContactState);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ActiveSyncDB.close(rs,pst,conn);
        }
        return result;
    }

    /**
     * delete the sync state by lastSyncTime
     */
    public int deleteSyncState(SyncCollection syncCollection) {
        if(null == syncCollection){
            return 1;
        }
        Connection conn = null;
        PreparedStatement pst = null;
        try {
            conn = ActiveSyncDB.getConnection();

            // Deletes rows for every account, device and collection whose last sync time is at or
            // before the cutoff; only getLastSyncTime of the argument is read.
            String sql = "DELETE from t_active_sync_state WHERE f_last_sync_time  <= ? ";
            pst = conn.prepareStatement(sql);
            pst.setLong(1 , syncCollection.getLastSyncTime());

            pst.execute();
        } catch (Exception e) {
            if (null != conn) {
                try {
                    conn.rollback();
                } catch (SQLException e1) {
                    e1.printStackTrace();
                }
            }
            e.printStackTrace();
            return 1;
        } finally {
            ActiveSyncDB.close(null,pst,conn);
        }
        return 0;
    }

    /**
     * delete the sync contact state by modifyTime
     */
    public int deleteSyncContactState(ContactState contactState) {
        if(null == contactState){
            return 1;
        }
        Connection conn = null;
        PreparedStatement pst = null;
        try {
            conn = ActiveSyncDB.getConnection();

            // Applies across all accounts and types; pending rows at -1 are removed by any cutoff
            // of -1 or more.
            String sql = "DELETE from t_active_sync_contact_state WHERE f_modify_time <= ? ";
            pst = conn.prepareStatement(sql);
            pst.setLong(1 , contactState.getModify_time());

            pst.execute();
        } catch (Exception e) {
            if (null != conn) {
                try {
                    conn.rollback();
                } catch (SQLException e1) {
                    e1.printStackTrace();
                }
            }
            e.printStackTrace();
            return 1;
        } finally {
            ActiveSyncDB.close(null,pst,conn);
        }
        return 0;
    }

}
