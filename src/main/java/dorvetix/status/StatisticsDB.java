/*
 * Keeps one process-wide c3p0 pool for the mail statistics database and makes sure its tables
 * exist. Either init overload fills the static connection settings, then addToConnectionPool
 * builds the pool and runs checkAllTable. Each check method probes a table with a "where 1=2"
 * select and issues create statements only when that probe throws. The per-day message detail
 * table carries the date in its name, so callers pass a date to checkAndCreateMsgDetail to get and
 * prepare that day's table. All methods share the static cpds pool and m_log, so init must run
 * first; until then getConnection returns null.
 */
package dorvetix.status;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

import dorvetix.alarm.SysAlarm;
import dorvetix.util.ExceptionUtil;
import dorvetix.util.SysConts;
import dorvetix.util.TMConfig;
import dorvetix.util.Util;
import dorvetix.util.db.H2Util;
import dorvetix.util.db.conf.DBConf;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;

import ixletec.log.ILog;

/**
 * 收发统计数据库
 */

public class StatisticsDB
{
	/**
	 * Static settings overwritten by each init call; the pool reads them only at the moment it is
	 * built.
	 */
	public static String DB_USER = ""; // 帐户
	public static String DB_PASSWORD =""; // 密码
	public static String DB_URL = ""; // 连接字符串
	public static String DB_DRIVER =""; // 驱动
	/**
	 * Upper bound for setMaxPoolSize; the config-driven init replaces any result of 0 or less with
	 * 20.
	 */
	public static int DB_MAXCONNS = 20; // 最大连接数
	public static String ALIAS = "statisticsdb";

	public static String TABLE_NAME_USERSTAT = "t_user_daysum";// 用户每日收发统计表
	/**
	 * getMsgDetailTableName appends an eight-digit yyyyMMdd suffix, giving one detail table per
	 * day.
	 */
	public static String TABLE_NAME_MSGDETAIL = "t_msgdetail_";// 每日收发明细表名前缀

	private static ILog m_log = null;// 日志
	
	/**
	 * Stays null when the driver is null or empty; getConnection then returns null instead of
	 * borrowing.
	 */
	private static ComboPooledDataSource cpds = null;

	/**
	 * Explicit-settings init: DB_MAXCONNS keeps its current value, and the pool is built and
	 * tables checked immediately.
	 */
	public static void init(String driver, String url, String user, String password, ILog log)
	{
		m_log = log;
		DB_USER = user;
		DB_PASSWORD = password;
		DB_DRIVER = driver;
		DB_URL = url;

		// 初始化持久层
		addToConnectionPool();
	}
	
	/**
	 * Config-driven init reading the db.statistics.* keys from DBConf; an exception part way
	 * through is printed, and fields not yet read keep their earlier values.
	 */
	public static void init(){
		
		try {
			m_log = MailMain.s_log;
			DB_DRIVER = DBConf.getString("db.statistics.driver");
			DB_URL = DBConf.getString("db.statistics.url");
			DB_USER = DBConf.getString("db.statistics.username");
			DB_PASSWORD = DBConf.getString("db.statistics.password");
			DB_MAXCONNS = Util.getInt4String(DBConf.getString("db.statistics.maxconns"));
			if(DB_MAXCONNS <= 0)
				DB_MAXCONNS =20;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// A non-empty driver keeps the configured URL and credentials; otherwise the embedded H2
		// database from getDefaultDBUrl is used.
		if(!(StringUtils.isEmpty(DB_DRIVER))){
			System.out.println(ALIAS+" use mysql.");
		}else{
			// no statistics database configured: the embedded H2 one in the mail-server home
			DB_DRIVER = "org.h2.Driver";
			DB_URL = getDefaultDBUrl();
		}
	
		// 初始化持久层
		addToConnectionPool();
	}

	/**
	 * With ALIAS "statisticsdb" and mail server path P, creates folder P/statisticsdb if absent
	 * and returns jdbc:h2:P/statisticsdb/statisticsdb.
	 */
	private static String getDefaultDBUrl() 
	{
		String path = MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR + ALIAS;
		
		File dbFile = new File(path);
		if(!dbFile.exists())
		{
			dbFile.mkdirs();
		}
		
		// The second ALIAS segment is the database file base name inside that folder.
		path += SysConts.FILE_SEPARATOR + ALIAS;
		
		// 删除*.lock.db文件
		String strLockFile = path + ".lock.db";
		// Removes the H2 lock file beside the database before the pool connects; this runs on
		// every call.
		H2Util.deleteLockFile(strLockFile);
		
		return "jdbc:h2:" + path;
	}
	
	
	/**
	 * Pool settings: starts with at least 1 connection, grows 5 at a time up to DB_MAXCONNS, drops
	 * connections idle for 60 seconds, and caches no statements (0). A setup exception is only
	 * printed.
	 */
	private static void addToConnectionPool() {
		if (DB_DRIVER == null) return;		
		if (DB_DRIVER.equals("")) return;
		try
		{
			System.out.println("StatisticsDB db_driver:"+DB_DRIVER);
				cpds = new ComboPooledDataSource();
				cpds.setDriverClass(DB_DRIVER);
				cpds.setJdbcUrl(DB_URL);
				cpds.setUser(DB_USER);
				cpds.setPassword(DB_PASSWORD);
				cpds.setMinPoolSize(1);
				cpds.setAcquireIncrement(5);
				cpds.setMaxPoolSize(DB_MAXCONNS);
				cpds.setMaxIdleTime(60);
				cpds.setMaxStatements(0);
				cpds.setMaxStatementsPerConnection(0);
				System.out.println(ALIAS + " init sucessfully!");
		}
		catch( Exception e )
		{
			System.out.println(ALIAS + " init failed!"+e.getMessage());
		}
		// Table checks run even when pool setup threw; anything they throw is discarded, so init
		// itself never fails on schema work.
		try{
		checkAllTable(); // 检查表结构
		}catch (Exception e) {
		}
	}
	
	/**
	 * 取得每日收发明细统计表名
	 * @param date
	 * @return
	 */
	public static String getMsgDetailTableName(Date date)
	{
		// A null date means the current day; the result is the prefix plus year, month and day
		// digits, formatted in the JVM default time zone.
		if (date == null)
		{
			date = new Date();
		}
		String tableName=TABLE_NAME_MSGDETAIL
				+ new SimpleDateFormat("yyyyMMdd").format(date);

		return tableName;
	}
	

	/**
	 * Borrows from the pool. Success clears the real-time alarm keyed by DB_URL. Failure raises
	 * alarm 202 with the stack trace, logs event 4392 in the configured language and returns null
	 * rather than throwing.
	 */
	public static Connection getConnection() throws SQLException {
		if (cpds == null) return null;
		Connection conn = null;
		try {
			conn = cpds.getConnection();
			SysAlarm.Singleton.removeRealAlarmEvent(DB_URL);
		} catch (Exception e) {
			SysAlarm.Singleton.addRealAlarmEvent(DB_URL, 202,ExceptionUtil.getStackTrace(e));
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				m_log.log("0", 1, 4392, "连接池不可用或者 statisticdb 不存在!");
			} else {
				m_log.log("0", 1, 4392,	"Connection pool can not use or statisticdb not exist!");
			}
		}
		return conn;
	}
	
	/**
	 * The empty select fails only when t_user_daysum cannot be read. That failure triggers the
	 * create followed by indexes on username, domain, year, month and day. Success is logged as
	 * 4393. The statement and connection are closed in every case.
	 */
	public static void checkAndCreateUserStat() 
	{
		// 创建收发用户统计表
		
		Connection conn = null;
		Statement stm = null;
		try {
			conn = getConnection();
			stm = conn.createStatement();
			
			String strSql = "select * from " + TABLE_NAME_USERSTAT + " where 1=2";

			stm.executeQuery(strSql);
		} catch (Exception e) {
			String strSql = "create table " + TABLE_NAME_USERSTAT + "("
					+ "f_id varchar(32) primary key,"
					+ "f_username varchar(100)," + "f_domain varchar(100),"
					+ "f_logtime bigint," + "f_year int,"
					+ "f_month int," + "f_day int,"
					+ "f_send int," + "f_sendsize int," + "f_rcpt int,"
					+ "f_rcptsize int," + "f_imap_send int,"
					+ "f_imap_sendsize int," + "f_imap_rcpt int,"
					+ "f_imap_rcptsize int,"
					+ "f_pop3 int," + "f_pop3size int," + "f_smtp int,"
					+ "f_smtpsize int," + "f_bl int,"
					+ "f_blsize int," + "f_virus int,"
					+ "f_virussize int," + "f_spam int," 
					+ "f_spamsize int," + "f_fail int," 
					+ "f_failsize int)"
					// 指定表引擎和数据库编码格式
					+ "ENGINE=MyISAM  DEFAULT CHARSET=utf8";
			// Indexes are created one after another after the table. If any statement throws, the
			// remaining ones are skipped and event 4394 is logged.
			try {
				stm.executeUpdate(strSql);
				
				String createIndexSql="create index index_daysum_username on "+ TABLE_NAME_USERSTAT + " (f_username)";
				stm.executeUpdate(createIndexSql);
				
				createIndexSql="create index index_daysum_domain on "+ TABLE_NAME_USERSTAT + " (f_domain)";
				stm.executeUpdate(createIndexSql);
				
				createIndexSql="create index index_daysum_year on "+ TABLE_NAME_USERSTAT + " (f_year)";
				stm.executeUpdate(createIndexSql);
				
				createIndexSql="create index index_daysum_month on "+ TABLE_NAME_USERSTAT + " (f_month)";
				stm.executeUpdate(createIndexSql);
				
				createIndexSql="create index index_daysum_day on "+ TABLE_NAME_USERSTAT + " (f_day)";
				stm.executeUpdate(createIndexSql);
				
				
				
				if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
					m_log.log("0", 2, 4393, "收发统计表： " + TABLE_NAME_USERSTAT + "创建完成。");
				} else {
					m_log.log("0", 2, 4393, "statistics table:" + TABLE_NAME_USERSTAT + " has created.");
				}
			} catch (SQLException e1) {
				if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
					m_log.log("0", 1, 4394, "收发统计表： " + TABLE_NAME_USERSTAT + "创建异常。");
				} else {
					m_log.log("0", 1, 4394, "statistics create table: " + TABLE_NAME_USERSTAT + " has fail.");
				}
			}
		}finally{
			close(null,stm,conn);
		}
	}
	
	/**
	 * 检查表是否存在
	 * @param tableName
	 * @return
	 */
	private static boolean checkTableExist(String tableName){
		// Returns false for a null name or for any failure, including not getting a connection.
		// Returns true only when the empty select runs.
		if (tableName == null)
			return false;
		
		Connection conn=null;
		Statement stm=null;
		try {
			conn=getConnection();
			stm=conn.createStatement();
			String strSql = "select * from " + tableName + " where 1=2";

			stm.executeQuery(strSql);
		} catch (Exception e) {
			return false;
		}finally{
			close(null,stm,conn);
		}
		return true;
	}
	
	public static void checkAllTable()
	{
		// Checks today's detail table, the daily user summary, the SMS log and the webmail login
		// tables, in that order. Each check opens and closes its own connection.
		Date date=new Date();
		checkAndCreateMsgDetail(date);
		checkAndCreateUserStat();
		createSMSLog();
		checkAndCreateWebmailLogin();
	}
	
	/**
	 * 检查webmail登陆日志表
	 */
	public static void checkAndCreateWebmailLogin(){
		// Probes webmail_login_log and webmail_login_log_detail separately, so either one is
		// created when missing even if the other exists. Creation errors are ignored and nothing
		// is logged. close is reached after both probes.
		Connection conn=null;
		Statement stm=null;
		try {
			conn=getConnection();
			stm=conn.createStatement();
		} catch (SQLException e1) {
		}
			try {
				String strSql="select * from webmail_login_log where 1=2";
				stm.executeQuery(strSql);
			} catch (Exception tabe) {
				String strSql="create table webmail_login_log (username varchar(50),domain varchar(50),login_number bigint,logintime bigint, year int, month int,day int)"; 
				
				try {
					stm.executeUpdate(strSql);
				} catch (SQLException e) {
				}
			}
			
			//webmail登陆日志详细表
			try {
				String strSql="select * from webmail_login_log_detail where 1=2";
				stm.executeQuery(strSql);
			} catch (Exception tabe) {
				String strSql="create table webmail_login_log_detail (username varchar(50),domain varchar(50),logintime bigint, year int, month int,day int)"; 
				try {
					stm.executeUpdate(strSql);
				} catch (SQLException e) {
				}
			}
		
		close(null,stm,conn);
	}
	
	/**
	 * 检查邮件详细表
	 * 
	 * @param date
	 */
	public static String checkAndCreateMsgDetail(Date date) {
		// Returns the day's table name. When the table exists, it also selects msgdid and adds
		// that varchar(64) column if the select throws, so an existing table without it gains the
		// column.
		String tableName =getMsgDetailTableName(date);
		if (tableName == null)
			return "";
		
		Connection conn=null;
		Statement stm=null;
		try {
			conn=getConnection();
			stm = conn.createStatement();
			String strSql = "select * from " + tableName + " where 1=2";

			stm.executeQuery(strSql);
			
			try{
				
				String checkSql=" select msgdid from "+tableName+" where 1=2";
				stm.execute(checkSql);
			}catch ( Exception e) {
				e.printStackTrace();
				//没有msgdid列，增加msgdid列
				String alterTable="alter table "+tableName+" add column msgdid varchar(64)";
				stm.executeUpdate(alterTable);
			}
			
		} catch (Exception e) {

			// A newly created table already includes msgdid, so it needs no later alter. Creation
			// is logged as 4395 on success or 4396 on failure.
			String strSql = "create table " + tableName + "("
					+ "f_id varchar(32) primary key ,"
					+ "f_messageid varchar(255)," + "f_type int,"
					+ "f_logtime bigint,"+"f_message_id varchar(255),"+ "f_from varchar(100)," + "f_to varchar(100),"
					+ "f_orgsender varchar(100),"
					+ "f_orgsenderusername varchar(100),"
					+ "f_orgsenderdomain varchar(100),"
					+ "f_fromusername varchar(100),"
					+ "f_tousername varchar(100),"
					+ "f_fromdomain varchar(100)," + "f_todomain varchar(100),"
					+ "f_clientip varchar(30)," + "f_serverip varchar(30),"
					+ "f_result int," + "f_srtype varchar(100),"
					+ "f_msgsize int," + "f_subject varchar(500)," 
					+ "f_customerid varchar(128)," + "f_xtmlog text," 
					+ "f_faildesc text" +",f_headerfrom varchar(255),f_failtype int,f_readflg int," + "msgdid varchar(64))";

			try {
				stm.executeUpdate(strSql);
				if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
					m_log.log("0", 2, 4395, "收发统计表： " + tableName + "创建完成。");
				} else {
					m_log.log("0", 2, 4395, "statistics table:" + tableName + " has created.");
				}
			} catch (Exception e1) {
				if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
					m_log.log("0", 1, 4396, "收发统计表： " + tableName + "创建异常。");
				} else {
					m_log.log("0", 1, 4396, "statistics create table: " + tableName + " has fail.");
				}
			}
		} catch (Throwable t) {
			
		}finally{
			close( null, stm, conn );
		}
		
		
		return tableName;
	}
	
	/**
	 * Closes each non-null argument in the order result set, statement, connection. Closing a
	 * pooled connection hands it back to c3p0. An SQLException is printed and does not stop the
	 * later closes.
	 */
	public static void close(ResultSet rs, Statement stmt, Connection conn){
		if (rs != null){
            try {
            	rs.close();
            	rs = null;
            }catch (SQLException e){
               e.printStackTrace();
            }
        }
        if (stmt != null){
            try{
               stmt.close();
               stmt = null;
           }catch (SQLException e){
               e.printStackTrace();
           }
        }
        if (conn != null)
        {
            try{
               conn.close();
               conn = null;
           }catch (SQLException e){
               e.printStackTrace();
           }
        }
	}
	
	
	/**
	 * 创建短信日志表
	 */
	public static void createSMSLog(){
		// Creates t_sms_log with indexes on f_tfrom, f_mobile and f_logtime when the probe fails.
		// Any exception is swallowed without logging, including not getting a connection or a
		// failed index.
		Connection conn=null;
		Statement stm=null;
		try {
			conn=getConnection();
			stm=conn.createStatement();
			try{
				String strSql = "select * from t_sms_log where 1=2";
				stm.executeQuery(strSql);
			}catch(Exception tabe){
				String strSql = "create table t_sms_log (f_id varchar(50) primary key ,f_smsid varchar(50),f_tfrom varchar(100),f_mobile varchar(15),f_logtime bigint, f_year int, f_month int,f_day int)"; 
				stm.executeUpdate(strSql);
				
				String createIndexSql="create index index_sms_log_tfrom on t_sms_log (f_tfrom)";
				stm.executeUpdate(createIndexSql);
				
				createIndexSql="create index index_sms_log_mobile on t_sms_log (f_mobile)";
				stm.executeUpdate(createIndexSql);
				
				createIndexSql="create index index_sms_log_logtime on t_sms_log (f_logtime)";
				stm.executeUpdate(createIndexSql);
				
			}
		} catch (Exception e) {
		} finally{
			close(null,stm,conn);
		}
	}

}
