/*
 * Sets up a c3p0 connection pool for the bookmark tree table and makes sure its schema exists.
 * initBookmarkTreeDB must run first: it builds the shared pool from the db.bookmark.* settings
 * when a driver is set, otherwise from an embedded H2 database, then calls checkDBUpdate.
 * getConnection borrows from that pool and reports the outcome to SysAlarm.
 */
package dorvetix.bookmark.util;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

import dorvetix.alarm.SysAlarm;
import dorvetix.util.ExceptionUtil;
import dorvetix.util.SysConts;
import dorvetix.util.Util;
import dorvetix.util.db.H2Util;
import dorvetix.util.db.conf.DBConf;
import dorvetix.web.MailMain;

public class BookmarkTreeDB {
	private BookmarkTreeDB(){
	}
	/**
	 * URL of the active database, reused as the SysAlarm key, so raising and clearing the alarm in
	 * getConnection refer to the same entry.
	 */
	private static String DB_URL = null;
	/**
	 * Stays null until initBookmarkTreeDB assigns it; an earlier getConnection fails inside its
	 * try and returns null.
	 */
	private static ComboPooledDataSource cpds = null;

	public static boolean initBookmarkTreeDB() throws Exception {
		try {

			boolean useDefaultDB = true;

			// An exception while reading the settings before the driver check leaves useDefaultDB
			// true, so startup falls back to H2.
			try {
				String DB_DRIVER = DBConf.getString("db.bookmark.driver");
				DB_URL = DBConf.getString("db.bookmark.url");
				String DB_USER = DBConf.getString("db.bookmark.username");
				String DB_PASSWORD = DBConf.getString("db.bookmark.password");

				int DB_MAXCONNS = Util.getInt4String(DBConf
						.getString("db.bookmark.maxconns"));
				// A maxconns value that parses to zero or below is replaced by 10.
				if (DB_MAXCONNS <= 0) {
					DB_MAXCONNS = 10;
				}
				if (!StringUtils.isEmpty(DB_DRIVER)) {
					useDefaultDB = false;
					cpds = new ComboPooledDataSource();

					System.out.println("BookmarkTreeDB db_driver:" + DB_DRIVER);

					Properties db_prop = new Properties();
					db_prop.put("autoReconnect", "true");
					cpds.setProperties(db_prop);
					cpds.setDriverClass(DB_DRIVER);
					cpds.setJdbcUrl(DB_URL);
					cpds.setUser(DB_USER);
					cpds.setPassword(DB_PASSWORD);

					cpds.setMinPoolSize(1);
					cpds.setAcquireIncrement(5);
					cpds.setMaxPoolSize(DB_MAXCONNS);
					cpds.setAutoCommitOnClose(false);
					cpds.setMaxIdleTime(60);

					cpds.setMaxStatements(0);
					cpds.setMaxStatementsPerConnection(0);
					System.out.println("init bookmarktreedb using mysql.");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// For a mail server path /srv/mail with separator /, this yields
			// jdbc:h2:/srv/mail/bookmarkdb/bookmarktreedb/bookmarktreedb;MULTI_THREADED=1. Each
			// directory level is created separately because mkdir makes no missing parents.
			if (useDefaultDB) {
				String bookMarkPath = MailMain.s_config.getMailServerPath();
				bookMarkPath = bookMarkPath + SysConts.FILE_SEPARATOR + "bookmarkdb";
				File file = new File(bookMarkPath);
				if (!file.exists()) {
					file.mkdir();
				}
				bookMarkPath = bookMarkPath + SysConts.FILE_SEPARATOR + "bookmarktreedb";
				file = new File(bookMarkPath);
				if (!file.exists()) {
					file.mkdir();
				}
				bookMarkPath = bookMarkPath + SysConts.FILE_SEPARATOR
						+ "bookmarktreedb";
				DB_URL = "jdbc:h2:" + bookMarkPath + ";MULTI_THREADED=1";
				String strLockFile = bookMarkPath + ".lock.db";
				// The old lock file is handed to H2Util.deleteLockFile before the pool first opens
				// the database.
				H2Util.deleteLockFile(strLockFile);

				Properties db_prop = new Properties();
				db_prop.put("autoReconnect", "true");
				String driver = "org.h2.Driver";
				cpds = new ComboPooledDataSource();
				cpds.setDriverClass(driver);
				System.out.println("BookmarkTreeDB2 db_driver:" + driver);
				cpds.setJdbcUrl(DB_URL);
				System.out.println("init bookmarktreedb connection");
				cpds.setMinPoolSize(1);
				cpds.setAcquireIncrement(5);
				cpds.setMaxPoolSize(30);
				cpds.setMaxIdleTime(60);
				cpds.setMaxStatements(0);
				cpds.setMaxStatementsPerConnection(0);
			}

			checkDBUpdate();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static Connection getConnection() throws SQLException {

		Connection conn = null;
		try {
			conn = cpds.getConnection();
			// Every connection handed out is put in auto-commit mode, whatever state the pool held
			// it in.
			conn.setAutoCommit(true);
			// Success clears the alarm for this URL. A failure raises it with code 202 and the
			// stack trace, and returns null instead of throwing.
			SysAlarm.Singleton.removeRealAlarmEvent(DB_URL);
		} catch (Exception e) {
			SysAlarm.Singleton.addRealAlarmEvent(DB_URL, 202, ExceptionUtil
					.getStackTrace(e));
		}
		return conn;
	}

	private static String CreateSQL = "create table t_bookmarktree(id int primary key auto_increment not null,"
			+ "name varchar(255) not null,"
			+ "username  varchar(100)  not null,"
			+ "domain  varchar(100)  not null,"
			+ "isleaf  varchar(2)  not null,"
			+ "moveflag int,"
			+ "pid  int not null,"
			+ "f_pid  varchar(50) not null,"
			+ "f_id  varchar(50) not null"+ ")";
	/**
	 * Root row with pid and f_pid 0 and f_id 1; it is inserted only right after the table is
	 * created.
	 */
	private static String inser = "insert into t_bookmarktree(name, username, domain, isleaf, moveflag, pid,f_id,f_pid) "
			+ " values ('我的移动书签', '', '', 'Y', 1, 0,1,0)";


	/**
	 * Each probe's 1= 2 condition matches no rows, so it throws only when the table or column is
	 * missing. The f_id probe runs before the create: on a fresh database its alter fails and is
	 * printed, and the new table already has f_id and f_pid. On an older table, f_id and f_pid are
	 * copied from id and pid, and row 1 is set to f_pid 0, f_id 1.
	 */
	private static synchronized void checkDBUpdate()  {
		Connection conn = null;
		Statement stm = null;
		boolean bHasModify = false;
		try {
			// If getConnection returned null, createStatement throws here and the whole check is
			// skipped.
			conn = getConnection();
			stm = conn.createStatement();
		} catch (Exception e1) {
			e1.printStackTrace();
			return;
		}

		try {
			stm.executeQuery("select id from t_bookmarktree where 1= 2");
		} catch (Exception e) {
			e.printStackTrace();
			bHasModify = true;
		}
		try {
			stm.executeQuery("select f_id from t_bookmarktree where 1= 2");
		} catch (Exception e) {
			try {
				stm.executeUpdate(" alter table t_bookmarktree add f_id varchar(50) ");
				stm.executeUpdate(" update t_bookmarktree set f_id=id ");
				stm.executeUpdate(" alter table t_bookmarktree add f_pid varchar(50) ");
				stm.executeUpdate(" update t_bookmarktree set f_pid=pid ");
				stm.executeUpdate(" update t_bookmarktree set f_pid=0 ,f_id=1 where id=1");
			} catch (Exception ee) {
				ee.printStackTrace();
			}

		}
		
		if (bHasModify) {
			try {
				stm.executeUpdate(CreateSQL);
				stm.executeUpdate(inser);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		try {
			stm.close();
			conn.close();
		} catch (Exception e) {
		}

	}


	/**
	 * These overloads ignore null and print a SQLException instead of rethrowing it, so they can
	 * be called one after another in cleanup.
	 */
	public static void close(PreparedStatement pstmt) {
		if (pstmt != null) {
			try {
				pstmt.close();
				pstmt = null;
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	public static void close(Statement stmt) {
		if (stmt != null) {
			try {
				stmt.close();
				stmt = null;
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	public static void close(Connection conn) {
		if (conn != null) {
			try {
				conn.close();
				conn = null;
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	public static void close(ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
				rs = null;
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

}
