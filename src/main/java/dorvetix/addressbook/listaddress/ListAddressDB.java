/*
 * Sets up one c3p0 connection pool for the address-book tables, using driver, URL and credentials
 * from DBConf. When no driver is configured it falls back to a local H2 database under the mail
 * server's conf/listaddress directory, copying in old files first. init must run before getConn,
 * because getConn draws from the pool that init builds and reports success or failure to the
 * system alarm.
 */
package dorvetix.addressbook.listaddress;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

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

public class ListAddressDB {
	public static String DB_USER = "";
	public static String DB_PASSWORD = "";
	public static String DB_DRIVER = "";
	public static String DB_URL = "" ;
	private static String DB_PATH =null;
	private static String ALIAS = "listaddress";
	private static ComboPooledDataSource cpds = null;
	public static void init(){
		try {
			DB_DRIVER = DBConf.getString("db.listaddress.driver");
			DB_URL = DBConf.getString("db.listaddress.url");
			DB_USER = DBConf.getString("db.listaddress.username");
			DB_PASSWORD = DBConf.getString("db.listaddress.password");
		}catch(Exception e) {
			e.printStackTrace();
		}
		// 未配置数据库时使用本地H2数据库
		if(StringUtils.isEmpty(DB_DRIVER))
		{		
			moveOldData();
			DB_DRIVER = "org.h2.Driver";
			// The file path has no suffix; H2 adds its own, which is why the lock file and
			// migrated files use .lock.db, .data.db and similar names.
			DB_URL = "jdbc:h2:" + getListAddressDBPath() + ";MULTI_THREADED=1";
			DB_USER = "sa";
			DB_PASSWORD = "<DB_PASSWORD>";
			// Deletes any lock file left behind, so the embedded database can be opened again.
			String strLockFile = getListAddressDBPath()+".lock.db";
			H2Util.deleteLockFile(strLockFile);
		}
		addToConnectionPool();
	}
	
	private static void addToConnectionPool()
	{
		try 
		{
			System.out.println("init "+ALIAS+" connection");
			cpds = new ComboPooledDataSource();
			System.out.println("ListAddressDB db_driver:" + DB_DRIVER);
			cpds.setDriverClass(DB_DRIVER);
			cpds.setJdbcUrl(DB_URL);
			cpds.setUser(DB_USER);
			cpds.setPassword(DB_PASSWORD);

			//连接池中保留的最小连接数
			cpds.setMinPoolSize(1);
			//连接耗尽时一次获取的连接数
			cpds.setAcquireIncrement(5);
			//设置连接池最大数量
			cpds.setMaxPoolSize(30);
			cpds.setMaxIdleTime(60);
			
			cpds.setMaxStatements(0);
			cpds.setMaxStatementsPerConnection(0);
			System.out.println(ALIAS+" init sucessfully");
		} 
		catch(Exception e)
		{
			System.out.println(ALIAS+" init failed!" + ExceptionUtil.getStackTrace(e));
			e.printStackTrace();
		}
		
	}
	
	/**
	 * 从老版本中, 把h2的数据文件移动到新数据库
	 */
	private static void moveOldData()
	{
		// Files are copied from the log-path location only when no data file exists at the target.
		// Each source is deleted only when the copy has the same length.
		try
		{
			File targetDataFile = new File(getListAddressDBPath()+".data.db");
			if(targetDataFile.exists())
				return;
			String sDBpath = ServerConf.getLogPath()+"listaddress";
			File dataFile = new File(sDBpath+".data.db");	
			if(dataFile.exists())
			{
				File targetFile = new File(getListAddressDBPath() + ".data.db");
				Util.copyFile(dataFile, targetFile);
				if(targetFile.exists() && dataFile.length()==targetFile.length())
					dataFile.delete();
			}
			
			File indexFile = new File(sDBpath+".index.db");
			if(indexFile.exists())
			{
				File targetFile = new File(getListAddressDBPath() + ".index.db");
				Util.copyFile(indexFile, targetFile);
				if(indexFile.exists() && targetFile.length()==indexFile.length())
					indexFile.delete();
			}
			
			File traceFile = new File(sDBpath+".trace.db");
			if(traceFile.exists())
			{
				File targetFile = new File(getListAddressDBPath() + ".trace.db");
				Util.copyFile(traceFile, targetFile);
				if(traceFile.exists() && targetFile.length()==traceFile.length())
					traceFile.delete();
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * The result is cached after the first call. For a server path P it creates P/conf/listaddress
	 * and returns P/conf/listaddress/listaddress as the database base name.
	 */
	private static String getListAddressDBPath() 
	{
		if(StringUtils.isEmpty(DB_PATH))
		{
			DB_PATH = MailMain.s_config.getMailServerPath();
			String mailServerPath = DB_PATH;
			DB_PATH = mailServerPath + SysConts.FILE_SEPARATOR + "conf" + SysConts.FILE_SEPARATOR + "listaddress";
			try
			{
				File f = new File(DB_PATH);
				f.mkdirs();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			String dbDir = DB_PATH;
			DB_PATH = dbDir + SysConts.FILE_SEPARATOR + "listaddress";
		}
		return DB_PATH;
	}
	
	/**
	 * Returns null instead of throwing when the pool cannot supply a connection, for example
	 * before init. Callers then fail on first use and treat that as an ordinary error. A real-time
	 * alarm keyed by DB_URL is raised on failure and cleared on the next success.
	 */
	public static Connection getConn() throws Exception
	{
		Connection conn = null;
		try {
			conn = cpds.getConnection();
			SysAlarm.Singleton.removeRealAlarmEvent(DB_URL);
		} catch(Exception e){
			SysAlarm.Singleton.addRealAlarmEvent(DB_URL, 202, ExceptionUtil.getStackTrace(e));
			if( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE )
			{
				MailMain.s_log.log("0", 2, 14732, ALIAS+" 数据库连接池为空。");
			}
			else
			{
				MailMain.s_log.log("0", 2, 14732, ALIAS+" collection pool is null");
			}
		}
		return conn;
	}
	/**
	 * Each resource is closed separately, so a failure closing one does not stop the others; null
	 * arguments are skipped.
	 */
	public static void close(ResultSet rs,Statement st,Connection con){
		 if(rs!=null){ 
	          try {
	             rs.close(); 
	         } catch(Exception e){ 
	        	 e.printStackTrace();
	        } 
		 }
	     if( st!=null ){ 
	          try {
	             st.close(); 
	         } catch(Exception e){ 
	        	 e.printStackTrace();
	        }
	     } 
	     if( con!=null ){ 
	           try {
	             con.close(); 
	         } catch(Exception e){ 
	        	 e.printStackTrace();
	         } 
	     } 
	}
}
