/*
 * Reads the bulletin database settings from DBConf and builds one shared c3p0 pool from them. If
 * the driver or URL is missing, it falls back to an embedded H2 file database under the bulletin
 * path. init must run before getConnection: until then cpds is null, so getConnection fails,
 * raises an alarm and returns null. Callers hand each connection back through close together with
 * its statement and result set.
 */
package dorvetix.bulletin;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import dorvetix.alarm.SysAlarm;
import dorvetix.util.ExceptionUtil;
import dorvetix.util.SysConts;
import dorvetix.util.Util;
import dorvetix.util.db.H2Util;
import dorvetix.util.db.conf.DBConf;

/**
 * 
 * @处理db连接池
 */
public class BulletinDB {
	
	public static String DB_USER = "";
	public static String DB_PASSWORD = "";
	public static int DB_MAXCONNS = 20;
	public static String DB_URL = "";
	public static String DB_DRIVER = "";
	public static String ALIAS = "bulletindb";
	
	/**
	 * Shared pool created by addToConnectionPool. Each call to init replaces it with a new
	 * instance.
	 */
	private static ComboPooledDataSource cpds = null;
	
	public static void init()
	{
		try{
			  //读取配置文件，数据库连接信息
			  DB_DRIVER = DBConf.getString("db.bulletin.driver");
			  DB_URL = DBConf.getString("db.bulletin.url");
			  DB_USER = DBConf.getString("db.bulletin.username");
			  DB_PASSWORD = DBConf.getString("db.bulletin.password");
			  // A non-positive or unparsable count falls back to 20 pool connections.
			  DB_MAXCONNS = Util.getInt4String(DBConf.getString("db.bulletin.maxconns"));
			  if(DB_MAXCONNS<=0)
			  {
				  DB_MAXCONNS = 20;
			  }
		  
		  }catch(Exception e)
		  {
			  e.printStackTrace();
		  }
		  // Either a missing driver or a missing URL switches every setting to the embedded H2
		  // database, so a configured user and password are discarded too.
		  if(DB_DRIVER==null||"".equals(DB_DRIVER)||DB_URL==null||"".equals(DB_URL))
		  {
			  DB_DRIVER = "org.h2.Driver";
			  // The database files sit under the bulletin path, in db/bulletin. MULTI_THREADED=1
			  // is an H2 option on the URL.
			  DB_URL = "jdbc:h2:"+BulletinUtil.getBulletinPath()+SysConts.FILE_SEPARATOR+"db"+SysConts.FILE_SEPARATOR+"bulletin;MULTI_THREADED=1";
			  DB_USER = "sa";
			  DB_PASSWORD = "tm";
			  //			连接前删除假死的数据库文件
			  String strLockFile = BulletinUtil.getBulletinPath()+SysConts.FILE_SEPARATOR+"db"+SysConts.FILE_SEPARATOR+"bulletin.lock.db";
			  H2Util.deleteLockFile(strLockFile);				  
		  }
		  //添加到连接池
		  addToConnectionPool();
	}
	/**
	 * 
	 * @添加到数据库连接池
	 *  
	 */
	private static void addToConnectionPool()
	{	
		try {
			System.out.println("init BulletinDB connection");
			cpds = new ComboPooledDataSource();
			System.out.println("BulletinDB db_driver:"+DB_DRIVER);
			cpds.setDriverClass(DB_DRIVER); //loads the jdbc driver			
			cpds.setJdbcUrl(DB_URL);
			cpds.setUser(DB_USER);
			cpds.setPassword(DB_PASSWORD);
			// the settings below are optional -- c3p0 can work with defaults
			cpds.setMinPoolSize(1);
			cpds.setAcquireIncrement(3);
			cpds.setMaxPoolSize(DB_MAXCONNS);
			// Idle connections are dropped after 60 seconds. The pool keeps at least one
			// connection.
			cpds.setMaxIdleTime(60);
			// Zero turns off c3p0 statement caching, both globally and per connection.
			cpds.setMaxStatements(0);
			cpds.setMaxStatementsPerConnection(0);
			System.out.println(ALIAS+" init sucessfully");
		} catch (Exception ex) {
			System.out.println(ALIAS+" init failed!"+ExceptionUtil.getStackTrace(ex));
			ex.printStackTrace();
		}
	}
	
	/**
	 * 
	 * @获取数据库连接
	 * @return 连接失败时返回null
	 */
	public static Connection getConnection() throws Exception
	{
		  Connection conn = null;
		  try{
			  // The alarm is keyed by DB_URL. A success clears it, and a failure raises it with
			  // code 202 and the stack trace. Callers must check for null.
			  conn = cpds.getConnection();
			  //清除自身死掉连接池告警
			  SysAlarm.Singleton.removeRealAlarmEvent(DB_URL);
		  }catch(Exception e)
		  {
			  //数据库连接告警
			  SysAlarm.Singleton.addRealAlarmEvent(DB_URL, 202,ExceptionUtil.getStackTrace(e));
		  }
		  return conn;
	}
		
	
	/**
	 * 
	 * @关闭数据库连接
	 * @param rs
	 * @param stmt
	 * @param conn
	 */
	public static void close(ResultSet rs,Statement stmt,Connection conn)	
	{
		// Closes in reverse order of acquisition. Each close has its own try, so one failure does
		// not stop the rest. Setting a parameter to null only affects the local copy.
		if (rs != null)
		{
			try
			{
				rs.close();
				rs = null;
			}
			catch (SQLException ex)
			{
				ex.printStackTrace();
			}
		}
		
		if (stmt != null)
		{
			try
			{
				stmt.close();
				stmt = null;
			}
			catch (SQLException ex)
			{
				ex.printStackTrace();
			}
		}
		
		if (conn != null)
		{
			try
			{
				conn.close();
				conn = null;
			}
			catch (SQLException ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
}
