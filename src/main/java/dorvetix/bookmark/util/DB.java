/*
 * Sets up a c3p0 connection pool for the bookmark table and creates or migrates its schema.
 * initBookmarkDB must run before getConnection. It reads the same db.bookmark.* settings as the
 * tree pool, so a configured driver points both at one database. With no driver it falls back to a
 * separate embedded H2 file and then runs checkDBUpdate. getConnection reports each checkout to
 * SysAlarm under the database URL. The close overloads release JDBC resources without throwing.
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

public class DB {
	private DB(){
	}
	/**
	 * Active database URL, also the SysAlarm key used by getConnection.
	 */
	private static String DB_URL = null;
	/**
	 * Null until initBookmarkDB assigns it.
	 */
	private static ComboPooledDataSource cpds = null;

	public static boolean initBookmarkDB() throws Exception {
		try {

			boolean useDefaultDB = true;

			try {
				String DB_DRIVER = DBConf.getString("db.bookmark.driver");
				DB_URL = DBConf.getString("db.bookmark.url");
				String DB_USER = DBConf.getString("db.bookmark.username");
				String DB_PASSWORD = DBConf.getString("db.bookmark.password");

				int DB_MAXCONNS = Util.getInt4String(DBConf
						.getString("db.bookmark.maxconns"));
				if (DB_MAXCONNS <= 0) {
					DB_MAXCONNS = 10;
				}
				// Only a non-empty driver selects the configured pool. An exception thrown earlier
				// leaves useDefaultDB true and selects H2.
				if (!StringUtils.isEmpty(DB_DRIVER)) {
					useDefaultDB = false;
					cpds = new ComboPooledDataSource();

					System.out.println("BookmarkDB db_driver:" + DB_DRIVER);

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
					cpds.setMaxStatements(0);
					cpds.setMaxStatementsPerConnection(0);
					cpds.setAutoCommitOnClose(false);
					cpds.setMaxIdleTime(60);
					System.out.println("init bookmarkdb using mysql.");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// For a mail server path /srv/mail with separator /, the database file base is
			// /srv/mail/bookmarkdb/bookmarkdb and its lock file is
			// /srv/mail/bookmarkdb/bookmarkdb.lock.db. The outer directory is shared with the tree
			// database.
			if (useDefaultDB) {
				String bookMarkPath = MailMain.s_config.getMailServerPath();
				bookMarkPath = bookMarkPath + SysConts.FILE_SEPARATOR
						+ "bookmarkdb";
				File file = new File(bookMarkPath);
				if (!file.exists()) {
					file.mkdir();
				}

				bookMarkPath = bookMarkPath + SysConts.FILE_SEPARATOR
						+ "bookmarkdb";
				DB_URL = "jdbc:h2:" + bookMarkPath + ";MULTI_THREADED=1";
				String strLockFile = bookMarkPath + ".lock.db";
				H2Util.deleteLockFile(strLockFile);

				Properties db_prop = new Properties();
				db_prop.put("autoReconnect", "true");
				String driver = "org.h2.Driver";
				cpds = new ComboPooledDataSource();
				cpds.setDriverClass(driver);
				System.out.println("BookmarkDB2 db_driver:" + driver);
				cpds.setJdbcUrl(DB_URL);
				System.out.println("init bookmarkdb connection");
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
			// An uninitialised pool throws here too; the catch turns that into an alarm and a null
			// return.
			conn = cpds.getConnection();
			conn.setAutoCommit(true);
			SysAlarm.Singleton.removeRealAlarmEvent(DB_URL);
		} catch (Exception e) {
			SysAlarm.Singleton.addRealAlarmEvent(DB_URL, 202, ExceptionUtil
					.getStackTrace(e));
		}
		return conn;
	}

	/**
	 * A fresh table gets bookmarktreeid, f_id and f_bookmarktreeid directly, so the later
	 * migration probes find them and skip their alters.
	 */
	private static String CreateSQL = "create table t_bookmark(id int primary key auto_increment not null,"
			+ "name varchar(255) not null,"
			+ "content  text  not null,"
			+ "createdate datetime,"
			+ "useruid varchar(255) not null,"
			+ "userdomain\tvarchar(255) not null,"
			+ "f_id\tvarchar(50) not null,"
			+ "f_bookmarktreeid\tvarchar(50) not null,"
			+ "bookmarktreeid\tint)";

	/**
	 * The steps must run in this order. The table is created first. Next comes bookmarktreeid,
	 * because the last step copies it into f_bookmarktreeid. Each step probes with a query that
	 * matches no rows, so only a missing table or column throws.
	 */
	private static synchronized void checkDBUpdate()  {
		Connection conn = null;
		Statement stm = null;
		boolean bHasModify = false;
		try {
			conn = getConnection();
			stm = conn.createStatement();
		} catch (Exception e1) {
			e1.printStackTrace();
			return;
		}

		try {
			stm.executeQuery("select id from t_bookmark where 1= 2");
		} catch (Exception e) {
			e.printStackTrace();
			bHasModify = true;
		}

		if (bHasModify) {
			try {
				stm.executeUpdate(CreateSQL);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The flag is reset because it still holds the result of the table probe; otherwise a
		// newly created table would also get the alter.
		bHasModify = false;
		try {
			stm.executeQuery("select bookmarktreeid from t_bookmark where 1= 2");
		} catch (Exception e2) {
			e2.printStackTrace();
			bHasModify = true;
		}

		if (bHasModify) {
			try {
				// Existing rows get bookmarktreeid 1 through the column default.
				stm.executeUpdate("alter table t_bookmark add bookmarktreeid int default 1");
			} catch (Exception e3) {
				e3.printStackTrace();
			}
		}

		// f_bookmarktreeid and f_id are filled from the integer columns. If one statement fails,
		// the rest of this block is skipped and the error is only printed.
		try {
			stm.executeQuery("select f_id from t_bookmark where 1= 2");
		} catch (Exception e) {
			try {
				stm.executeUpdate(" alter table t_bookmark add f_bookmarktreeid varchar(50) ");
				stm.executeUpdate(" update t_bookmark set f_bookmarktreeid=bookmarktreeid ");
				stm.executeUpdate(" alter table t_bookmark add f_id varchar(50) ");
				stm.executeUpdate(" update t_bookmark set f_id=id ");
			} catch (Exception ee) {
				ee.printStackTrace();
			}

		}

		try {
			stm.close();
			conn.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Each close ignores null and prints, not rethrows, a SQLException.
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
