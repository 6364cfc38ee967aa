/*
 * Keeps iOS device tokens in the t_isotoken table behind a c3p0 pool held in a static field. init
 * must run first: it reads the db.isotoken settings, builds the pool and creates the table when a
 * probe query fails. Until the pool exists, getToken returns null and the other methods return 0
 * without touching the database. addToken replaces the row for a user, domain and token type,
 * getToken reads it back, and removeToken deletes by type and token.
 */
package lantatia.client2;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import dorvetix.alarm.SysAlarm;
import dorvetix.dbpool.DBUtil;
import dorvetix.util.ExceptionUtil;
import dorvetix.util.Util;
import dorvetix.util.db.conf.DBConf;

public class IOSToken {
	public boolean m_bInit = false;
	public static String DB_USER = "";
	public static String DB_PASSWORD = "";
	public static int DB_MAXCONNS = 20;
	public static String DB_URL = "";
	public static String DB_DRIVER = "";
	private static ComboPooledDataSource cpds = null;
	
	/**
	 * Returns null when there is no pool or no connection can be taken; a success clears, and a
	 * failure raises with code 202 and the stack trace, a real-time alarm keyed by DB_URL.
	 */
	public static Connection getConnection(){
		Connection conn = null;
		if(cpds==null){
			return conn;
		}
		try{
			conn = cpds.getConnection(); 
			SysAlarm.Singleton.removeRealAlarmEvent(DB_URL );
		}catch(Exception e){
			SysAlarm.Singleton.addRealAlarmEvent(DB_URL,
					202, 
			ExceptionUtil.getStackTrace(e));
		}
		return conn;
	}
	
	public static void init(){
        DB_DRIVER = DBConf.getString("db.isotoken.driver");
		DB_URL = DBConf.getString("db.isotoken.url");
		DB_USER = DBConf.getString("db.isotoken.username");
		DB_PASSWORD = DBConf.getString("db.isotoken.password");
		// Any result of zero or less becomes 20.
		DB_MAXCONNS = Util.getInt4String(DBConf.getString("db.isotoken.maxconns"));
		if(DB_MAXCONNS <=0 ){
			DB_MAXCONNS = 20;
		}
		// Without a driver class no pool is built, so later lookups return null or 0.
		if(DB_DRIVER==null || "".equals(DB_DRIVER)){
			return ;
		}
		try{
			System.out.println("init isotoken connection");
			cpds = new ComboPooledDataSource();
			System.out.println("isotoken db_driver:" + DB_DRIVER);
			cpds.setDriverClass(DB_DRIVER);
			cpds.setJdbcUrl(DB_URL);
			cpds.setUser(DB_USER);
			cpds.setPassword(DB_PASSWORD);
        // 最小连接池连接数
			cpds.setMinPoolSize(1);
			// Grows three connections at a time up to DB_MAXCONNS, drops connections idle for 60
			// seconds, and with both statement limits at 0 caches no prepared statements.
			cpds.setAcquireIncrement(3);
			cpds.setMaxPoolSize(DB_MAXCONNS);
			cpds.setMaxIdleTime(60);
			cpds.setMaxStatements(0);
			cpds.setMaxStatementsPerConnection(0);
			System.out.println("isotoken db init sucessfully");
		} catch (Exception e) {
			System.out.println("isotoken db init failed!"+ExceptionUtil.getStackTrace(e));
			e.printStackTrace();
			// A failed set-up leaves cpds null, so the probe below gets no connection and no table
			// is created.
			cpds = null;
		}	

		Connection conn = getConnection();
		// Any failure of this probe, such as a missing table, is taken as the table being absent
		// and triggers the create statement.
		String checkSql = "select count(1) from t_isotoken";
		Statement stmt = null;
		try{
			stmt = conn.createStatement();
			stmt.execute(checkSql);
		}catch(Exception e){
			String createSql = "create table t_isotoken(f_username varchar(50),f_domain varchar(50),f_ttype varchar(50),f_token varchar(128),f_modifytime bigint)";
			// no statement when the connection could not be obtained
			if (stmt != null) {
				try {
					stmt.executeUpdate(createSql);
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
			}
		}
		DBUtil.close(null, stmt, conn);
	}
	
	
	/**
	 * Returns null without a pool, and an empty string when no row matches or a swallowed database
	 * error occurs; if several rows match, the last one read wins. Result set, statement and
	 * connection are closed in separate blocks so one failing close does not stop the others.
	 */
	public static String getToken(String username,String domain,String ttype){
		if(cpds==null){
			return null;
		}
		Connection conn = null;
		ResultSet rs = null;
		PreparedStatement stm = null;
		String retToken = "";
		try {
			conn=getConnection();
			String strSql = "select f_username,f_domain,f_ttype,f_token,f_modifytime from t_isotoken ";

			strSql = strSql +"where f_username=? and f_domain=? and f_ttype=?";

			stm =conn.prepareStatement(strSql);
			stm.setString(1, username);
			stm.setString(2, domain);
			stm.setString(3, ttype);
			rs = stm.executeQuery();

			while(rs.next()){
				retToken = rs.getString("f_token");
			}
		}catch(Exception e){
		
		}
		try{
			if (rs != null) {
				rs.close();
			}
		}catch(Exception e){
			
		}
		try{
			if (stm != null) {
				stm.close();
			}
		}catch(Exception e){
			
		}
		
		try{
			if (conn != null) {
				conn.close();
			}
		}catch(Exception e){
			
		}
		return retToken;
	}
	
	/**
	 * Deletes any row for the same type, user and domain before inserting, so each triple keeps
	 * one token stamped with the current time in milliseconds; errors are printed and 0 is still
	 * returned.
	 */
	public static int addToken(String username,String domain,String ttype,String token){
		if(cpds==null){
			return 0;
		}
		if(username==null || username == domain || username == ttype){
			return 0;
		}
		Connection conn = null;
		ResultSet rs = null;
		PreparedStatement stm = null;
		String retToken = "";
		try {
			conn=getConnection();
			String strSql = "delete from t_isotoken where f_ttype=? and f_username=?  and  f_domain=? ";
			stm =conn.prepareStatement(strSql);
			stm.setString(1, ttype);
			stm.setString(2, username);
			stm.setString(3, domain);
			stm.executeUpdate();
			stm.close();
			stm = null;
			strSql = "insert into t_isotoken (f_username,f_domain,f_ttype,f_token,f_modifytime) values(?,?,?,?,?)";
			long lCurTime = System.currentTimeMillis();
			PreparedStatement ps = null;
			ps = conn.prepareStatement(strSql);
			ps.setString(1, username);
			ps.setString(2, domain);
			ps.setString(3, ttype);
			ps.setString(4, token);
			ps.setLong(5, lCurTime);
			ps.executeUpdate();
			ps.close();
			ps = null;
		}catch(Exception e){
			e.printStackTrace();
		}
		try{
			if (stm != null) {
				stm.close();
			}
		}catch(Exception e){
			
		}
		
		try{
			if (conn != null) {
				conn.close();
			}
		}catch(Exception e){
			
		}
		return 0;
	}
	
	/**
	 * Deletes every row with this token for the given type, whichever user or domain it belongs
	 * to; always returns 0.
	 */
	public static int removeToken(String ttype,String token){
		if(cpds==null){
			return 0;
		}
		Connection conn = null;
		ResultSet rs = null;
		PreparedStatement stm = null;
		String retToken = "";
		try {
			conn=getConnection();
			String strSql = "delete from t_isotoken where f_ttype=? and f_token=?";
			stm =conn.prepareStatement(strSql);
			stm.setString(1, ttype);
			stm.setString(2, token);
			stm.executeUpdate();
		}catch(Exception e){
			e.printStackTrace();
		}
		try{
			if (stm != null) {
				stm.close();
			}
		}catch(Exception e){
			
		}
		
		try{
			if (conn != null) {
				conn.close();
			}
		}catch(Exception e){
			
		}
		return 0;
	}

}
