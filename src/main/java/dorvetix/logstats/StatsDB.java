/*
 * Supplies JDBC connections for the statistics data. init() reads the stats.db_* settings and,
 * when a driver is named, builds a c3p0 pool that getConn() hands connections from; without a
 * pool, getConn() opens an embedded H2 database under the log path. init() must run before
 * getConn() for the pool to be used.
 */
package dorvetix.logstats;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.sql.Connection;
import java.sql.DriverManager;

import dorvetix.util.SysConts;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;

public class StatsDB {
	public static String DB_USER="sa";
	public static String DB_PASSWORD="tm";
	public static String DB_DRIVER="org.h2.Driver";
	public static String DB_URL ="org.h2.Driver";

	static {
		try {
			// Loads the H2 driver when the class loads so the fallback URL in getConn can be
			// opened; a load failure is ignored.
			Class.forName("org.h2.Driver");
		} catch( Exception e ) {		
		}
	}
	
	private static ComboPooledDataSource cpds = null;
	
	public static void init() {
		String db_driver = (String)MailMain.s_config.conf.get("stats.db_driver");
		if( db_driver == null )db_driver = "";
		// A missing or empty stats.db_driver leaves cpds null, so getConn uses the H2 fallback.
		if( !db_driver.equals("") ) {
			try {
				Class.forName(db_driver);
				cpds = new ComboPooledDataSource();
				cpds.setDriverClass(db_driver);
				String url = (String)MailMain.s_config.conf.get("stats.db_url");
				String username = (String)MailMain.s_config.conf.get("stats.db_username");
				String password = (String)MailMain.s_config.conf.get("stats.db_password");
				cpds.setJdbcUrl(url);
				cpds.setUser(username);
				cpds.setPassword(password);
				// The pool keeps 5 to 10 connections, grows 5 at a time and drops connections idle
				// for 60 seconds.
				cpds.setMinPoolSize(5);
				cpds.setAcquireIncrement(5);
				cpds.setMaxPoolSize(10);
				cpds.setMaxIdleTime(60);
			} catch( Exception e ) {	
				e.printStackTrace();
			}
		}
	}
	
	public static Connection getConn() throws Exception {
		Connection conn = null;
		if(cpds==null) {
			// no pool configured: fall back to the embedded H2 database under the log path
			String sLogpath = ServerConf.getLogPath() + "msgdetail" + SysConts.FILE_SEPARATOR + "db";
			sLogpath = sLogpath + SysConts.FILE_SEPARATOR + "stats";
			String url = "jdbc:h2:" + sLogpath;
			conn = DriverManager.getConnection(url, DB_USER, DB_PASSWORD);			
		}else{
			try{			
				// A pool failure is printed and null is returned, so callers must check the
				// result.
				conn = cpds.getConnection();
			} catch( Exception e ) {
				e.printStackTrace();
			}
		}
		return conn;
	}
}
