/*
 * Builds one shared c3p0 connection pool for the user-util database and hands out connections from
 * it. initUserUtilDB must run first, and it reads the db.userutil.* keys through DBConf. If those
 * keys give a non-empty driver, it builds a pool from them. Otherwise, or if reading them throws,
 * it falls back to an embedded H2 database under the given path. getUserUtilDBConn draws
 * connections from the pool and clears or raises a SysAlarm event keyed by the current URL.
 */
package dorvetix.util.db;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import dorvetix.alarm.SysAlarm;
import dorvetix.util.ExceptionUtil;
import dorvetix.util.SysConts;
import dorvetix.util.Util;
import dorvetix.util.db.conf.DBConf;

public class UserUtilDB {
	/**
	 * Runs a sample: it sets up the pool in writable mode, then prints the first column of every
	 * accountutil row.
	 */
	public static void main(String[] args) {
		initUserUtilDB(false, "D:\\turbomail\\conf\\userutildb", false, "");
		try {
			Connection conn = UserUtilDB.getUserUtilDBConn();
			Statement stm = conn.createStatement();
			ResultSet rs = stm.executeQuery("select * from  accountutil");
			while (rs.next()) {
				System.out.println(rs.getString(1));
			}
			rs.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stays null until initUserUtilDB builds a pool. Each later call replaces the pool.
	 */
	private static ComboPooledDataSource m_cpds_UserUtilDB = null;
	/**
	 * Also used as the key for alarm events.
	 */
	private static String DB_URL = "";
	/**
	 * Returns false only when the H2 fallback fails. A failure in the configured branch, including
	 * a NullPointerException when DBConf was never initialised, is printed and then falls through
	 * to H2.
	 */
	public static boolean initUserUtilDB(boolean bReadOnly, String path, boolean bCreate, String strCreate) {
		try {
			// initial driver
			boolean useDefaultDB = true;
			try {
				//如果没有在dbconf.xml中对userutildb进行配置 则会采用系统默认的DB
				String DB_DRIVER = DBConf.getString("db.userutil.driver");
				if(DB_DRIVER!=null&&!DB_DRIVER.equals("")){
					
					DB_URL = DBConf.getString("db.userutil.url");
					String DB_USER = DBConf.getString("db.userutil.username");
					String DB_PASSWORD = DBConf.getString("db.userutil.password");
					
					int DB_MAXCONNS = Util.getInt4String(DBConf.getString("db.userutil.maxconns"));
					// For example, a maxconns value that parses to 0 or -5 becomes 20.
					if(DB_MAXCONNS<=0){
						DB_MAXCONNS = 20;
					}
					
					m_cpds_UserUtilDB = new ComboPooledDataSource();
					System.out.println("userutil db_driver:" + DB_DRIVER);
					m_cpds_UserUtilDB.setDriverClass(DB_DRIVER);
					m_cpds_UserUtilDB.setJdbcUrl(DB_URL);
					m_cpds_UserUtilDB.setUser(DB_USER);
					m_cpds_UserUtilDB.setPassword(DB_PASSWORD);
					m_cpds_UserUtilDB.setMinPoolSize(1);	
					m_cpds_UserUtilDB.setAcquireIncrement(5);
					m_cpds_UserUtilDB.setMaxPoolSize(DB_MAXCONNS);
					m_cpds_UserUtilDB.setMaxIdleTime(60);
					m_cpds_UserUtilDB.setMaxStatements(0);
				    m_cpds_UserUtilDB.setMaxStatementsPerConnection(0);
					System.out.println("init UserUtilDB using mysql.");

					// Set only after every setter above has succeeded, so an exception partway
					// through still leads to the H2 fallback.
					useDefaultDB = false;	
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (useDefaultDB) {
				String dbPath = path;
				File file = new File(dbPath);
				// mkdir creates only the last directory, so the parent directory must already
				// exist.
				if (!file.exists())
					file.mkdir();
				// For example, with path "/data/u" and a "/" separator, the URL becomes
				// "jdbc:h2:/data/u/userutildb;MULTI_THREADED=1".
				dbPath = dbPath + SysConts.FILE_SEPARATOR + "userutildb";
				DB_URL = "jdbc:h2:" + dbPath + ";MULTI_THREADED=1";
				
				// A leftover lock file is removed only in writable mode.
				if (!bReadOnly) {
					String strLockFile = dbPath + ".lock.db";
					H2Util.deleteLockFile(strLockFile);
				}

				Properties db_prop = new Properties();
				db_prop.put("autoReconnect", "true");
				String driver = "org.h2.Driver";
				
				m_cpds_UserUtilDB = new ComboPooledDataSource();
				System.out.println("userutil2 db_driver:" + driver);
				m_cpds_UserUtilDB.setDriverClass(driver);
				m_cpds_UserUtilDB.setJdbcUrl(DB_URL);  
				System.out.println("init UserUtilDB connection");

				m_cpds_UserUtilDB.setMinPoolSize(1);	
				m_cpds_UserUtilDB.setAcquireIncrement(5);
				// The H2 pool has a fixed maximum of 30 connections and is given no user or
				// password.
				m_cpds_UserUtilDB.setMaxPoolSize(30);
				m_cpds_UserUtilDB.setMaxStatements(0);
			    m_cpds_UserUtilDB.setMaxStatementsPerConnection(0);
				m_cpds_UserUtilDB.setMaxIdleTime(60);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	public static Connection getUserUtilDBConn() throws Exception {
		Connection conn = null;
		// Before initialisation, returns null instead of throwing.
		if(m_cpds_UserUtilDB == null )
		    return null;
		try { 
			conn = m_cpds_UserUtilDB.getConnection();
			// Makes every borrowed connection autocommit, whatever its earlier use.
			conn.setAutoCommit(true);
			SysAlarm.Singleton.removeRealAlarmEvent(DB_URL);
		} catch (Exception e) {
			
			// On failure, raises alarm 202 with the stack trace and returns null, not an
			// exception.
			SysAlarm.Singleton.addRealAlarmEvent(DB_URL, 202,
				ExceptionUtil.getStackTrace(e));
			e.printStackTrace();
		}
		return conn;
	}
}
