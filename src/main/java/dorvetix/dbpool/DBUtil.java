package dorvetix.dbpool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import dorvetix.alarm.SysAlarm;
import dorvetix.util.ExceptionUtil;
import dorvetix.util.TMConfig;

/**
 * The c3p0 connection pool of the account database (the DBAUTH settings of the system
 * configuration, used in AUTHCENTER mode). Until init has built a pool, getConnection gives null.
 */
public class DBUtil {
	private static ComboPooledDataSource cpds = null;

	private static String DB_URL = "";

	/**
	 * An empty DB_URL returns at once and leaves any existing pool in place. A failure raises
	 * alarm 202 under DB_URL and is rethrown.
	 */
	public static synchronized void init(TMConfig tmc) throws Exception {
		if (tmc.DB_URL == null || tmc.DB_URL.trim().length() == 0) {
			return;
		}
		DB_URL = tmc.DB_URL.trim();
		String driver = tmc.DB_DRIVER == null ? "" : tmc.DB_DRIVER.trim();
		String url = DB_URL;
		try {
			Class.forName(driver);
		} catch (ClassNotFoundException e) {
			// the MySQL driver is not shipped: MariaDB Connector/J serves jdbc:mysql URLs when told so
			if (url.startsWith("jdbc:mysql:")) {
				driver = "org.mariadb.jdbc.Driver";
				url = url + (url.indexOf('?') >= 0 ? "&" : "?") + "permitMysqlScheme";
			} else {
				SysAlarm.Singleton.addRealAlarmEvent(DB_URL, 202, ExceptionUtil.getStackTrace(e));
				throw e;
			}
		}
		ComboPooledDataSource ds = new ComboPooledDataSource();
		try {
			ds.setDriverClass(driver);
			ds.setJdbcUrl(url);
			ds.setUser(tmc.DB_USER);
			ds.setPassword(tmc.DB_PASSWORD);
			// Starts with one connection and grows by one. A non-positive idle or checkout timeout
			// gives 0, which c3p0 takes as no limit.
			ds.setMinPoolSize(1);
			ds.setAcquireIncrement(1);
			ds.setMaxPoolSize(tmc.DB_MAXCONN > 0 ? tmc.DB_MAXCONN : 10);
			// seconds an idle connection is kept
			ds.setMaxIdleTime(tmc.DB_IDLETIMEOUT > 0 ? tmc.DB_IDLETIMEOUT : 0);
			// seconds a connection may stay checked out before the pool takes it back
			ds.setUnreturnedConnectionTimeout(tmc.DB_CHECKOUTTIMEOUT > 0 ? tmc.DB_CHECKOUTTIMEOUT : 0);
			// Every checkout tests the connection, so a broken one is not handed out.
			ds.setTestConnectionOnCheckout(true);
		} catch (Exception e) {
			SysAlarm.Singleton.addRealAlarmEvent(DB_URL, 202, ExceptionUtil.getStackTrace(e));
			throw e;
		}
		// The old pool is closed only after the new one is fully set up, so a failed init keeps
		// the working pool.
		if (cpds != null) {
			cpds.close();
		}
		cpds = ds;
		// Clears the alarm that an earlier failure raised.
		SysAlarm.Singleton.removeRealAlarmEvent(DB_URL);
	}

	/**
	 * A pooled connection, or null when there is no pool or the database cannot be reached (a
	 * real-time alarm 202 then stands until a connection succeeds again).
	 */
	public static Connection getConnection() {
		// Read once, so a concurrent init that swaps the pool cannot change it between the null
		// check and use.
		ComboPooledDataSource ds = cpds;
		if (ds == null) {
			return null;
		}
		try {
			Connection conn = ds.getConnection();
			SysAlarm.Singleton.removeRealAlarmEvent(DB_URL);
			return conn;
		} catch (SQLException e) {
			SysAlarm.Singleton.addRealAlarmEvent(DB_URL, 202, ExceptionUtil.getStackTrace(e));
			return null;
		}
	}

	/** Closes what is not null, ignoring errors; the connection goes back to the pool. */
	public static void close(ResultSet rs, Statement stm, Connection conn) {
		if (rs != null) {
			try {
				rs.close();
			} catch (Exception e) {
			}
		}
		if (stm != null) {
			try {
				stm.close();
			} catch (Exception e) {
			}
		}
		if (conn != null) {
			try {
				conn.close();
			} catch (Exception e) {
			}
		}
	}
}
