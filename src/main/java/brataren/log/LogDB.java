/*
 * Sets up a c3p0 connection pool for one database and then makes sure the t_xmppmsg message table
 * exists. The settings live in static fields, which are either passed to init(driver, url, user,
 * password, log) or read from DBConf by init(). One of the init methods must run before
 * getConnection, because getConnection returns null until a pool exists. Pool failures raise a
 * system alarm keyed by the database URL, and pool successes clear it. close releases the result
 * set, the statement and the connection, in that order.
 */
package brataren.log;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.lang.StringUtils;

import dorvetix.alarm.SysAlarm;
import dorvetix.util.ExceptionUtil;
import dorvetix.util.TMConfig;
import dorvetix.util.Util;
import dorvetix.util.db.conf.DBConf;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;

import ixletec.log.ILog;

public class LogDB 
{
	public static String DB_USER = "";
    public static String DB_PASSWORD = "";
    public static String DB_URL = "";
    public static String DB_DRIVER = "";
    public static int DB_MAXCONNS = 20;
    private static ILog m_log = null;
    public static String ALIAS = "brataren";
    
    private static ComboPooledDataSource cpds = null;
    
    
	/**
	 * XMPPLogAdmin.addXMPPMsg binds these ten placeholders by position, so the values must follow
	 * the order of the column list here.
	 */
	public static String	m_insertSQL			=   "insert into t_xmppmsg(f_id,f_username,f_domain,f_fromorto,f_sessionid,f_type,f_bugnum,f_time,f_text,f_body) values(?,?,?,?,?,?,?,?,?,?)";
	
	
	/**
	 * Takes its settings from the caller rather than DBConf. DB_MAXCONNS is not set here, so the
	 * pool keeps its current value: 20, unless init() changed it.
	 */
	public static void init(String driver,String url,String user,String password,ILog log)
	{
		m_log = log;
		DB_USER = user;
		DB_PASSWORD = password;
		DB_DRIVER = driver;
		DB_URL = url;
		
		addToConnectionPool();
	}
	
	
	
	public static void init()
    {
		try
		{
			m_log = MailMain.s_log;
			
			DB_DRIVER	=	DBConf.getString("db.brataren.driver");
			DB_URL	=	DBConf.getString("db.brataren.url");
			DB_USER	=	DBConf.getString("db.brataren.username");
			DB_PASSWORD	=	DBConf.getString("db.brataren.password");        
			// A value of zero or below falls back to 20 connections; for example, a configured 0
			// becomes 20.
			DB_MAXCONNS = Util.getInt4String(DBConf.getString("db.brataren.maxconns"));
			 if (DB_MAXCONNS <= 0)
		        {
		        	DB_MAXCONNS = 20;
		        }
		}
		catch (Exception ex)
		{
			// A failure while reading settings is only printed. Fields not yet read keep their
			// earlier values, and the pool is still attempted below.
			ex.printStackTrace();
		}
        if (!StringUtils.isEmpty(DB_DRIVER))
        {
        	System.out.println(ALIAS + " use mysql.");
        }
                
        addToConnectionPool();
    }
	
	
	private static void addToConnectionPool()
	{
		// With no driver configured the pool stays null, so getConnection returns null and
		// addXMPPMsg skips its write.
		if (DB_DRIVER == null)
		{
			return;
		}
		
		if (DB_DRIVER.equals(""))
		{
			return;
		}
		
		try
		{
			System.out.println("TurboIMDB db_driver:" + DB_DRIVER);
			
			cpds = new ComboPooledDataSource();
			cpds.setDriverClass(DB_DRIVER); //loads the jdbc driver            
			cpds.setJdbcUrl(DB_URL);
			cpds.setUser(DB_USER);
            cpds.setPassword(DB_PASSWORD);
            
            // the settings below are optional -- c3p0 can work with defaults
            cpds.setMinPoolSize(1); //连接池中保留的最小连接数
            cpds.setAcquireIncrement(5);//当连接池中的连接耗尽的时候c3p0一次同时获取的连接数
            cpds.setMaxPoolSize(DB_MAXCONNS);//连接池中保留的最大连接数。
            cpds.setMaxIdleTime(60);//最大空闲时间,60秒内未使用则连接被丢弃。若为0则永不丢弃。Default: 0 
            

            System.out.println(ALIAS +" init sucessfully!");
            // Success clears any earlier alarm raised under the same URL key, so the alarm follows
            // the pool's current state.
            SysAlarm.Singleton.removeRealAlarmEvent(DB_URL);
            
            
		}
		catch (Exception ex)
		{
			// Code 202 is the same alarm code that getConnection uses, and the stack trace becomes
			// the alarm text.
			SysAlarm.Singleton.addRealAlarmEvent(DB_URL,202,ExceptionUtil.getStackTrace(ex));
			System.out.println(ALIAS +" init failed!" + ex.getMessage());
		}
            
		// The table check runs even if pool setup failed, and any exception from it is dropped.
		try
		{
			checkAllTable();
		}
		catch (Exception ex)
		{
			
		}
		
	
	}
	
	
	private static void checkAllTable()
	{
		checkXMPPMsgTable();
	}
    
	public static Connection getConnection() throws SQLException
    {
    	if (cpds == null)
    	{
    		return null;
    	}
    	
    	Connection conn = null;
    	try
    	{
    		conn = cpds.getConnection();
    		// A successful checkout clears the URL alarm. A failed one raises it again, logs
    		// message 3982 in the configured language and returns null.
    		SysAlarm.Singleton.removeRealAlarmEvent(DB_URL);
    	}
    	catch (Exception ex1)
    	{
    		//连接池异常，或者数据库没有statistics表
    		SysAlarm.Singleton.addRealAlarmEvent(DB_URL,202,ExceptionUtil.getStackTrace(ex1));
			
    		if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
    			m_log.log("0", 1, 3982, "连接池不可用或者 statisticdb 不存在!");
        	}else{
        		m_log.log("0", 1, 3982, "Connection pool can not use or statisticdb not exist!");
        	}
    		
    	}
    	
    	return conn;
    }
	
	
	
	
	

	
	/**
	 * 检测即时通讯消息表，如果没有表则创建表
	 * 由于能创建的表首先是能够看到表的，也就是说是可以执行 select * from tablename 语句的。所以，
	 * 判断执行该语句是否正常就可以判断表是否存在。
	 *
	 */
	private static void checkXMPPMsgTable()
	{
        Connection conn = null;
        Statement stm = null;
        
        try
        {
            
        	conn = getConnection();
            // If getConnection returned null or the probe fails for any reason, control falls to
            // the catch block and a create is attempted.
            stm = conn.createStatement();
            String strSql = null;
           
            //检查表是否存在
            strSql = "select * from t_xmppmsg where 1=2";
            // The condition 1=2 matches no rows, so this query only checks that the table is
            // visible and readable.
            stm.executeQuery(strSql);
            
        }
        catch (Exception ex)
        {        	
        	//创建
        	//f_username  用户名
        	//f_domain  域名
        	//f_fromorto  发送或接收
        	//f_sessionid sessionid
        	//f_type 消息类型
        	//f_text  消息内容
            String strSql = "create table t_xmppmsg "+
            				"(f_id varchar(64) primary key ,"+
            				"f_username varchar(255),"+
            				"f_domain varchar(255),"+
            				"f_fromorto varchar(255),"+
            				"f_sessionid varchar(255),"+
            				"f_type int,"+
            				"f_bugnum int,"+
            				"f_time int,"+
            				"f_text text,"+
            				"f_body text)";
        	
        	try
            {
                // Reuses the statement from the probe. Success logs message 3983 and any failure
                // logs 3984.
                stm.executeUpdate(strSql);
                if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
	            	m_log.log("0", 2, 3983, "即时通讯消息表： t_xmppmsg创建完成。");
	            }else{
	            	m_log.log("0", 2, 3983, "xmppmsg table:t_xmppmsg has created.");
	            }
                
            }
            catch (Exception e1)
            {
            	if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
	            	m_log.log("0", 1, 3984, "即时通讯消息表： t_xmppmsg创建异常。");
	            }else{
	            	m_log.log("0", 1, 3984, "statistics create table: t_xmppmsg create fail.");
	            }
				
            }
        	
        }
        finally
        {
        	// Runs on every path and passes whichever of the statement and connection were
        	// obtained.
        	close(null,stm,conn);
        }
	}
	
	
	/**
	 * Each resource is closed on its own and nulls are skipped. A failure closing one is printed
	 * without stopping the others, and closing the connection hands it back to the c3p0 pool.
	 */
	public static void close(ResultSet rs,Statement stmt,Connection conn)
    {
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
            catch (SQLException ex1)
            {
            	ex1.printStackTrace();
            }
        }
        if (conn != null)
        {
            try
            {
                conn.close();
                conn = null;
            }
            catch (SQLException ex2)
            {
            	ex2.printStackTrace();
            }
        }
    }
}
