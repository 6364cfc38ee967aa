/*
 * Holds the connection pool for the ActiveSync state database and makes sure its two state tables
 * exist. Either init reads the driver, URL and credentials, from DBConf or from its arguments. It
 * then calls addToConnectionPool to build a c3p0 pool and initTable to probe each table and create
 * it when the probe fails. The static fields are shared by every caller, so init must run before
 * getConnection, which returns null while no pool exists. Callers take connections from
 * getConnection and hand them back through close, and each acquisition attempt raises or clears a
 * system alarm keyed by the database URL.
 */
package dorvetix.activesync.activesyncDB;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import dorvetix.alarm.SysAlarm;
import dorvetix.util.ExceptionUtil;
import dorvetix.util.TMConfig;
import dorvetix.util.Util;
import dorvetix.util.db.conf.DBConf;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;

import ixletec.log.ILog;

/**
 * ActiveSync 服务器数据库管理
 * 
 * 
 */
public class ActiveSyncDB {
    /**
     * Connection settings filled in by init; they stay empty until then.
     */
    public static String DB_USER = "";
    public static String DB_PASSWORD = "";
    /**
     * Upper bound on the pool size handed to c3p0.
     */
    public static int DB_MAXCONNS = 20;
    public static String DB_URL = "";
    public static String DB_DRIVER = "";
    public static String ALIAS = "ActiveSyncDB";
    /**
     * Stays null until addToConnectionPool runs with a driver set; getConnection returns null
     * while it is null.
     */
    private static ComboPooledDataSource cpds = null;
    private static ILog m_log = null;


    /**
     * Loads settings from DBConf under the db.activesync keys and takes the logger from MailMain.
     * A failure while reading is printed, and the method goes on to the blank check with whatever
     * values were read.
     */
    public static void init() {
        try {
            DB_DRIVER = DBConf.getString("db.activesync.driver");
            DB_URL = DBConf.getString("db.activesync.url");
            DB_USER = DBConf.getString("db.activesync.username");
            DB_PASSWORD = DBConf.getString("db.activesync.password");
            m_log = MailMain.s_log;
        } catch (Exception e) {
            System.out.println(ALIAS + " init failed!" + ExceptionUtil.getStackTrace(e));
            e.printStackTrace();
        }
        // Without a driver or URL no pool or table is set up; the failure is logged in Chinese or
        // English according to ServerConf.i_LOG_LANGUAGE.
        if (Util.checkStrIsNullStr(DB_DRIVER) || Util.checkStrIsNullStr(DB_URL)) {
            if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
                m_log.log("0", 1, 0x2af8,
                        "\u6570\u636e\u5e93\u914d\u7f6e\u6587\u4ef6\u9700\u66f4\u65b0\uff0c\u542f\u52a8\u6570\u636e\u5e93\u5ba1\u8ba1\u529f\u80fd\u5931\u8d25\uff01");
            } else {
                m_log.log("0", 1, 0x2af8, "DBConf.xml needs update , fail to start audit database!");
            }
            return;
        }

        addToConnectionPool();

        initTable();
    }

    /**
     * Variant for callers that supply the settings and logger directly; it skips DBConf and the
     * blank check, and a blank driver only makes addToConnectionPool return without a pool.
     */
    public static void init(String driver, String url, String user, String password, ILog log) {

        m_log = log;
        DB_DRIVER = driver;
        DB_URL = url;
        DB_USER = user;
        DB_PASSWORD = password;

        addToConnectionPool();

        initTable();
    }

    private static void addToConnectionPool() {
        if (Util.checkStrIsNullStr(DB_DRIVER)) {
            return;
        }

        try {
            System.out.println((new StringBuilder("init ")).append(ALIAS).append(" connection")
                    .toString());
            cpds = new ComboPooledDataSource();
            System.out.println((new StringBuilder(String.valueOf(ALIAS))).append(" db_driver:")
                    .append(DB_DRIVER).toString());
            cpds.setDriverClass(DB_DRIVER);
            cpds.setJdbcUrl(DB_URL);
            cpds.setUser(DB_USER);
            cpds.setPassword(DB_PASSWORD);
            // The pool keeps at least one connection, grows three at a time up to DB_MAXCONNS,
            // closes connections idle for 60 seconds, and caches no prepared statements, since 0
            // turns statement caching off.
            cpds.setMinPoolSize(1);
            cpds.setAcquireIncrement(3);
            cpds.setMaxPoolSize(DB_MAXCONNS);
            cpds.setMaxIdleTime(60);
            cpds.setMaxStatements(0);
            cpds.setMaxStatementsPerConnection(0);
        } catch (Exception e) {
            System.out.println((new StringBuilder(String.valueOf(ALIAS))).append(" init failed!")
                    .append(ExceptionUtil.getStackTrace(e)).toString());
            e.printStackTrace();
        }
    }

    /**
     * Each table is probed with a query whose WHERE 1=2 matches no row, so it succeeds exactly
     * when the table exists; a failing probe is taken as a missing table and answered with CREATE
     * TABLE.
     */
    private static void initTable() {
        Connection connection = null;
        PreparedStatement pst = null;

        try {
            connection = getConnection();
            // No pool means no connection, so table setup is skipped.
            if (connection == null) {
                return;
            }

            String sql = "select 1 from t_active_sync_state where 1=2";
            pst = connection.prepareStatement(sql);
            pst.execute();

        } catch (Exception e) {
            try {
                // table missing: release the failed connection before creating it on a fresh one
                close(null, pst, connection);
                connection = getConnection();
                // The DDL uses MySQL syntax (AUTO_INCREMENT, ENGINE, DEFAULT CHARSET), so the
                // configured database has to accept it.
                String sql = "CREATE TABLE t_active_sync_state"
                        + "( f_id INT NOT NULL AUTO_INCREMENT , f_collection_id VARCHAR(64) , f_sync_key VARCHAR(64) , f_last_sync_time BIGINT(20) , f_device_id VARCHAR(255) , f_useraccount VARCHAR(255) "
                        + " ,  PRIMARY KEY ( f_id ) " + " ) ENGINE=MyISAM DEFAULT CHARSET=utf8 ; ";

                pst = connection.prepareStatement(sql);
                pst.execute();
            } catch (Exception ee) {
                System.out.println((new StringBuilder(String.valueOf(ALIAS))).append(
                        " init failed!" + ExceptionUtil.getStackTrace(ee)).toString());

                // A failed CREATE is only printed and logged, and the method still goes on to the
                // second table.
                if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
                    m_log.log("0", 1, 0x2af9,
                            "\u5efa\u7acbActiveSync\u540c\u6b65\u72b6\u6001\u8868\u5931\u8d25\uff01");
                } else {
                    m_log.log("0", 1, 0x2af9,
                            "create ActiveSync t_active_sync_state table fail!");
                }
                ee.printStackTrace();
            }
        }

        try {
            // The second probe reuses whichever connection the first block left open, either the
            // probing one or the one opened for CREATE.
            String sql = "select 1 from t_active_sync_contact_state where 1=2";
            pst = connection.prepareStatement(sql);
            pst.execute();

        } catch (SQLException e) {
            try {
                close(null, pst, connection);
                connection = getConnection();
                String sql = "CREATE TABLE t_active_sync_contact_state"
                        + "( f_id INT NOT NULL AUTO_INCREMENT , f_contact_id VARCHAR(255) , f_modify_time BIGINT(20) , f_modify_flag INT(1) , f_contact_type INT(1) , f_useraccount VARCHAR(255) , PRIMARY KEY ( f_id ) "
                        + " ) ENGINE=MyISAM DEFAULT CHARSET=utf8 ; ";

                pst = connection.prepareStatement(sql);
                pst.execute();
            } catch (Exception ee) {
                System.out.println((new StringBuilder(String.valueOf(ALIAS))).append(
                        " init failed!" + ExceptionUtil.getStackTrace(ee)).toString());

                if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
                    m_log.log("0", 1, 0x2afa,
                            "\u5efa\u7acbActiveSync\u901a\u8baf\u5f55\u540c\u6b65\u72b6\u6001\u8868\u5931\u8d25\uff01");
                } else {
                    m_log.log("0", 1, 0x2afa,
                            "create ActiveSync t_active_sync_contact_state table fail!");
                }
                ee.printStackTrace();
            }
        }

        // Releases the last statement and connection; the success message is printed even when a
        // table could not be created.
        close(null, pst, connection);

        System.out.println((new StringBuilder(String.valueOf(ALIAS))).append(
                " init sucessfully").toString());
    }

    /**
     * Declares Exception but catches acquisition failures itself. On failure it records alarm 202
     * against DB_URL, logs, and returns null, so callers must check for null. A successful
     * acquisition clears that alarm, so the alarm follows the latest attempt.
     */
    public static Connection getConnection() throws Exception {
        if (cpds == null) {
            return null;
        }
        Connection conn = null;
        try {
            conn = cpds.getConnection();
            SysAlarm.Singleton.removeRealAlarmEvent(DB_URL);
        } catch (Exception e) {
            SysAlarm.Singleton.addRealAlarmEvent(DB_URL, 202, ExceptionUtil.getStackTrace(e));
            if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
                m_log.log("0", 1, 0x2afb,
                        "\u4ece\u5ba1\u8ba1\u8fde\u63a5\u6c60\u4e2d\u83b7\u53d6\u8fde\u63a5\u5931\u8d25\uff01");
            } else {
                m_log.log("0", 1, 0x2afb, "get audit connection from data source fail!");
            }
        }
        return conn;
    }

    /**
     * Closes each non-null resource in result-set, statement, connection order, each in its own
     * try so one failing close does not skip the rest; any argument may be null. Closing a pooled
     * connection returns it to the pool.
     */
    public static void close(ResultSet rs, PreparedStatement pst, Connection conn) {
        if (rs != null) {
            try {
                rs.close();
                rs = null;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        if (pst != null) {
            try {
                pst.close();
                pst = null;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        if (conn != null) {
            try {
                conn.close();
                conn = null;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
}
