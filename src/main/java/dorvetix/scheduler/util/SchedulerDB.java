/*
 * Opens one pooled connection source for the scheduler database, creates its tables if they are
 * missing, and hands out connections and close helpers to other code. initSchedulerDB uses the
 * configured JDBC driver, URL and credentials when db.scheduler.driver is set, and otherwise an H2
 * file under the mail server path. Both cases then get the same pool settings and run CREATE_SQL.
 * getConnection starts this on first use. cpds is the shared state: it is assigned before
 * createTables runs because createTables draws its connection from it, and once it is non-null,
 * later init calls return at once.
 */
package dorvetix.scheduler.util;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.lang.StringUtils;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import dorvetix.util.SysConts;
import dorvetix.util.Util;
import dorvetix.util.db.conf.DBConf;
import dorvetix.web.MailMain;

/**
 * 日程数据库(日程、提醒事件、共享日历、会议室与设备预约)。
 * dbconf.xml 中设置了 db.scheduler.driver 时使用该数据库(例如 MariaDB),
 * 否则使用邮件服务器目录下的 H2 数据库 schedulerdb/schedulerdb。
 */
public class SchedulerDB {

	private SchedulerDB() {
	}

	/**
	 * JDBC URL chosen by initSchedulerDB; it is kept only for the startup log line.
	 */
	private static String DB_URL = null;

	/**
	 * The single pool; it stays null until initSchedulerDB assigns it, and getConnection checks it
	 * to decide whether to initialize.
	 */
	private static ComboPooledDataSource cpds = null;

	/**
	 * Every statement uses "if not exists", so running them on each start leaves existing tables
	 * and their rows unchanged. Times are bigint values, except in t_events_shared, which uses
	 * timestamps and has no primary key.
	 */
	private static final String[] CREATE_SQL = {
			"create table if not exists t_scheduler(f_id varchar(50) not null primary key, f_start_time bigint, f_end_time bigint,"
					+ " f_subject varchar(255), f_location varchar(255), f_content text, f_share text, f_creator_id varchar(255),"
					+ " f_create_time bigint, f_owner varchar(255), f_owner_domain varchar(255))",
			"create table if not exists t_event(f_id varchar(50) not null primary key, f_starttime bigint, f_endtime bigint,"
					+ " f_repeattype int, f_time int, f_notifytype varchar(255), f_happentime bigint, f_guid varchar(255), f_rcpt text)",
			"create table if not exists t_event_log(f_id varchar(50) not null primary key, f_event_id varchar(50), f_trigger_time bigint)",
			"create table if not exists t_events_shared(event_id varchar(50) not null, start_date timestamp, end_date timestamp,"
					+ " text text, details text, title varchar(255), useruid varchar(255), userdomain varchar(255))",
			"create table if not exists t_device(f_id varchar(50) not null primary key, f_code varchar(255), f_name varchar(255),"
					+ " f_remark text, f_modify_time bigint, f_modifier varchar(255))",
			"create table if not exists t_meeting_room(f_id varchar(50) not null primary key, f_code varchar(255), f_name varchar(255),"
					+ " f_remark text, f_modify_time bigint, f_modifier varchar(255), f_capacity int)",
			"create table if not exists t_device_reserve(f_id varchar(50) not null primary key, f_applicant varchar(255),"
					+ " f_starttime bigint, f_endtime bigint, f_device_id varchar(50), f_modify_time bigint, f_time_interval int,"
					+ " f_notify_type varchar(255), f_remark text, f_status varchar(50), f_approve_time bigint,"
					+ " f_approve_admin varchar(255), f_scheduler_id varchar(50))",
			"create table if not exists t_reserve_participants(f_id varchar(50) not null primary key, f_email varchar(255),"
					+ " f_reserve_id varchar(50))",
			"create table if not exists t_meeting(f_id varchar(50) not null primary key, f_outline varchar(255), f_visibility varchar(255),"
					+ " f_room_id varchar(50), f_applicant varchar(255), f_starttime bigint, f_endtime bigint, f_status varchar(50),"
					+ " f_modify_time bigint, f_time_interval int, f_notify_type varchar(255), f_remark text, f_approve_time bigint,"
					+ " f_approve_admin varchar(255), f_scheduler_id varchar(50), f_notes text)" };

	/**
	 * Synchronized together with the null check, so when two first callers of getConnection race,
	 * only one pool is built.
	 */
	public static synchronized boolean initSchedulerDB() throws Exception {
		if (cpds != null)
			return true;
		ComboPooledDataSource ds = null;
		String driver = null;
		// A failed read of the driver key is handled like an absent key, so the H2 fallback is
		// used.
		try {
			driver = DBConf.getString("db.scheduler.driver");
		} catch (Exception e) {
			driver = null;
		}
		if (!StringUtils.isEmpty(driver)) {
			DB_URL = DBConf.getString("db.scheduler.url");
			// A maxconns value that parses to zero or less gives a pool of 10.
			int maxConns = Util.getInt4String(DBConf.getString("db.scheduler.maxconns"));
			if (maxConns <= 0)
				maxConns = 10;
			ds = new ComboPooledDataSource();
			ds.setDriverClass(driver);
			ds.setJdbcUrl(DB_URL);
			ds.setUser(DBConf.getString("db.scheduler.username"));
			ds.setPassword(DBConf.getString("db.scheduler.password"));
			ds.setMaxPoolSize(maxConns);
		} else {
			// The directory is created first so H2 can make its file there: a home of <home> gives
			// jdbc:h2:<home>/schedulerdb/schedulerdb;MULTI_THREADED=1.
			String path = MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR + "schedulerdb";
			File f = new File(path);
			if (!f.exists())
				f.mkdirs();
			DB_URL = "jdbc:h2:" + path + SysConts.FILE_SEPARATOR + "schedulerdb;MULTI_THREADED=1";
			ds = new ComboPooledDataSource();
			ds.setDriverClass("org.h2.Driver");
			ds.setJdbcUrl(DB_URL);
			ds.setMaxPoolSize(30);
		}
		// These settings apply to both branches: statement caching is off (0), uncommitted work is
		// not committed when a connection closes, and connections idle for more than 60 seconds
		// are dropped.
		ds.setMinPoolSize(1);
		ds.setAcquireIncrement(5);
		ds.setMaxStatements(0);
		ds.setMaxStatementsPerConnection(0);
		ds.setAutoCommitOnClose(false);
		ds.setMaxIdleTime(60);
		System.out.println("init schedulerdb: " + DB_URL);
		cpds = ds;
		createTables();
		return true;
	}

	/**
	 * Runs on a pooled connection in autocommit mode, so each CREATE takes effect on its own. The
	 * statement and the connection are released in finally, and a failing statement's SQLException
	 * passes to the caller.
	 */
	private static void createTables() throws SQLException {
		Connection conn = null;
		Statement stm = null;
		try {
			conn = cpds.getConnection();
			conn.setAutoCommit(true);
			stm = conn.createStatement();
			for (int i = 0; i < CREATE_SQL.length; i++) {
				stm.executeUpdate(CREATE_SQL[i]);
			}
		} finally {
			close(null, stm, conn);
		}
	}

	/**
	 * 取得连接(自动提交)。数据库还没有初始化时先初始化。
	 */
	public static Connection getConnection() throws SQLException {
		// Lazy initialization: an SQLException is rethrown unchanged, and any other failure is
		// wrapped with its message, so callers only handle SQLException.
		if (cpds == null) {
			try {
				initSchedulerDB();
			} catch (SQLException e) {
				throw e;
			} catch (Exception e) {
				throw new SQLException("scheduler db init fail: " + e.getMessage());
			}
		}
		Connection conn = cpds.getConnection();
		// Autocommit is set on every connection handed out, whatever mode an earlier user left on
		// the pooled connection.
		conn.setAutoCommit(true);
		return conn;
	}

	/**
	 * Closes in reverse order of creation. Each null is skipped and each failure is only printed,
	 * so one failing close does not stop the others.
	 */
	public static void close(ResultSet rs, Statement stmt, Connection conn) {
		close(rs);
		close(stmt);
		close(conn);
	}

	public static void close(Statement stmt) {
		if (stmt != null) {
			try {
				stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	public static void close(Connection conn) {
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	public static void close(ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
}
