/*
 * Owns the c3p0 connection pool for the audit database and makes sure the t_audit table exists.
 * Each init variant stores the driver, URL and credentials in the static fields, builds the pool,
 * then probes for the table and creates it when it is missing. The no-argument variant reads these
 * settings from DBConf and stops early when the driver or URL is blank. After that, getConnection
 * hands out pooled connections and raises or clears a SysAlarm event keyed by the URL, and close
 * releases whatever a caller opened.
 */
package ixletec.audit;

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

public class AuditDB
{
  public static String DB_USER = "";
  public static String DB_PASSWORD = "";
  /**
   * Read only when the pool is built, so a change must come before init.
   */
  public static int DB_MAXCONNS = 20;
  public static String DB_URL = "";
  public static String DB_DRIVER = "";

  public static String ALIAS = "auditdb";

  /**
   * Stays null until addToConnectionPool runs with a non-blank driver, and while it is null,
   * getConnection returns null.
   */
  private static ComboPooledDataSource cpds = null;
  private static ILog m_log = null;

  public static void init()
  {
    try
    {
      DB_DRIVER = DBConf.getString("db.audit.driver");
      DB_URL = DBConf.getString("db.audit.url");
      DB_USER = DBConf.getString("db.audit.username");
      DB_PASSWORD = DBConf.getString("db.audit.password");
      m_log = MailMain.s_log;
    }
    catch (Exception e)
    {
      System.out.println(ALIAS + " init failed!" + ExceptionUtil.getStackTrace(e));
      e.printStackTrace();
    }

    // A blank driver or URL leaves the pool unbuilt and the table unchecked, after logging message
    // 4391 in the configured language.
    if ((Util.checkStrIsNullStr(DB_DRIVER)) || (Util.checkStrIsNullStr(DB_URL)))
    {
      if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
        m_log.log("0", 1, 4391, "数据库配置文件需更新，启动数据库审计功能失败！");
      else {
        m_log.log("0", 1, 4391, "DBConf.xml needs update , fail to start audit database!");
      }

      return;
    }
    addToConnectionPool();
    initTable();
  }

  /**
   * Takes its settings directly, so it skips both DBConf and the blank-URL check.
   * addToConnectionPool still skips a blank driver.
   */
  public static void init(String driver, String url, String user, String password, ILog log)
  {
    m_log = log;
    DB_DRIVER = driver;
    DB_URL = url;
    DB_USER = user;
    DB_PASSWORD = password;
    addToConnectionPool();
    initTable();
  }

  private static void addToConnectionPool()
  {
    if (Util.checkStrIsNullStr(DB_DRIVER)) {
      return;
    }
    try {
      System.out.println("init auditDB connection");
      cpds = new ComboPooledDataSource();
      System.out.println("auditDB db_driver:" + DB_DRIVER);
      cpds.setDriverClass(DB_DRIVER);
      cpds.setJdbcUrl(DB_URL);
      cpds.setUser(DB_USER);
      cpds.setPassword(DB_PASSWORD);
      // The pool starts at one connection, grows three at a time up to DB_MAXCONNS, drops
      // connections idle for 60 seconds, and caches no prepared statements, because 0 turns
      // statement caching off.
      cpds.setMinPoolSize(1);
      cpds.setAcquireIncrement(3);
      cpds.setMaxPoolSize(DB_MAXCONNS);
      cpds.setMaxIdleTime(60);
      cpds.setMaxStatements(0);
      cpds.setMaxStatementsPerConnection(0);
    }
    catch (Exception e) {
      System.out.println(ALIAS + " init failed!" + ExceptionUtil.getStackTrace(e));
      e.printStackTrace();
    }
  }

  private static void initTable()
  {
    Connection connection = null;
    PreparedStatement pst = null;
    try {
      connection = getConnection();
      if (connection == null) return;
      // probe for the table; create it when the probe fails
      String sql = "select 1 from t_audit where 1=2";
      pst = connection.prepareStatement(sql);
      pst.execute();
    }
    catch (Exception e) {
      // Any probe failure, not only a missing table, leads to this CREATE TABLE attempt on a fresh
      // connection. If creation also fails, message 4397 is logged and init carries on.
      try {
        connection = getConnection();
        String sql = "CREATE TABLE t_audit (f_account VARCHAR(255) NOT NULL , f_time BIGINT(20) NOT NULL , f_loginip VARCHAR(64) NOT NULL , f_type VARCHAR(255) NOT NULL , f_id VARCHAR(255) NOT NULL , f_sessionid VARCHAR(64) NOT NULL , f_content BLOB NOT NULL ) ENGINE=MyISAM DEFAULT CHARSET=utf8 ";
        pst = connection.prepareStatement(sql);
        pst.execute();
      }
      catch (Exception e1) {
        System.out.println(ALIAS + " init failed!" + ExceptionUtil.getStackTrace(e1));
        if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
          m_log.log("0", 1, 4397, "建立审计表失败！");
        else {
          m_log.log("0", 1, 4397, "create audit table fail!");
        }

        e1.printStackTrace();
      }
    }
    finally
    {
      close(null, pst, connection);
      System.out.println(ALIAS + " init sucessfully");
    }
  }

  /**
   * Returns null instead of throwing when the pool was never built or no connection can be had, so
   * callers must handle null.
   */
  public static Connection getConnection() throws Exception
  {
    if (cpds == null) {
      return null;
    }

    Connection conn = null;
    try
    {
      conn = cpds.getConnection();
      // A successful checkout clears the real-time alarm keyed by DB_URL, and a failure raises it
      // with code 202 and the stack trace. The alarm therefore tracks the latest attempt.
      SysAlarm.Singleton.removeRealAlarmEvent(DB_URL);
    }
    catch (Exception e) {
      SysAlarm.Singleton.addRealAlarmEvent(DB_URL, 202, ExceptionUtil.getStackTrace(e));
      if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
        m_log.log("0", 1, 4398, "从审计连接池中获取连接失败！");
      else {
        m_log.log("0", 1, 4398, "get audit connection from data source fail!");
      }
    }

    return conn;
  }

  /**
   * Closes the result set, statement and connection in that order and skips each one that is null.
   * A failed close is printed and does not stop the closes after it.
   */
  public static void close(ResultSet rs, PreparedStatement pst, Connection conn)
  {
    if (rs != null)
      try {
        rs.close();
        rs = null;
      } catch (SQLException e) {
        e.printStackTrace();
      }
    if (pst != null)
      try {
        pst.close();
        pst = null;
      } catch (SQLException e) {
        e.printStackTrace();
      }
    if (conn != null)
      try {
        conn.close();
        conn = null;
      } catch (SQLException e) {
        e.printStackTrace();
      }
  }
}
