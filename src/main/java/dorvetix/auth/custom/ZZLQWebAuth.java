/*
 * Authenticates mail users against a username/password table in an external database, and creates
 * or updates their local mail accounts. auth sends domain "root" to the system's own admin login.
 * For any other domain it reads the first matching row of oa_userinfo through the configured JDBC
 * driver and compares both values exactly. On a match the account is placed in the default domain,
 * whatever domain was passed. It is created there from the domain defaults if missing, or has its
 * stored password replaced. Returns 0 on success, 3 on a failed root login and 1 on any other
 * failure.
 */
package dorvetix.auth.custom;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import dorvetix.auth.WebAuthInterface;
import dorvetix.i18n.ResourceManager;
import dorvetix.util.UserAccount;
import dorvetix.util.UserModule;
import dorvetix.util.UserProfile;
import dorvetix.web.Domain;
import dorvetix.web.DomainAdmin;
import dorvetix.web.DomainList;
import dorvetix.web.MailMain;
import dorvetix.web.UserAccountAdmin;
import dorvetix.web.UserInfo;

/** 
 *  连接OA DB的认证模块.
 *  对于只有用户名和密码的OA系统,则连接该DB来判断用户是否能登陆， 并且如果该用户不存在，则创建该用户帐号到邮件系统。
 *  OA_userinfo(username,password)
 */
public class ZZLQWebAuth implements WebAuthInterface {
	
	/**
	 * A standalone routine that inserts one row over a fixed connection; auth does not call it.
	 */
	public static void main(String[] args)
	{
		// test insert into sqlserver
		try{
			Class.forName( "com.microsoft.sqlserver.jdbc.SQLServerDriver" );
			 Properties db_prop = new Properties();
			 db_prop.put("user", "sa");
			 db_prop.put("password", "<DB_PASSWORD>");
			 db_prop.put("autoReconnect", "true");
			 db_prop.put("useUnicode", "true");
			 db_prop.put("characterEncoding", "GBK"); 
			 String url = "jdbc:sqlserver://192.168.18.88:1433;databaseName=turbomaildb;";
			 Connection conn = DriverManager.getConnection(url,db_prop);
			 Statement stm = conn.createStatement();
			 stm.executeUpdate("insert into oa_userinfo(username) values('1')");
			 // close db connect
			 stm.close();
			 conn.close();
		}catch( Exception e1 ){
			e1.printStackTrace();
		}
	}
	
	/**
	 * Unlike the other makeNewUser variants, this one returns true only when makeUserAccount
	 * returns 0.
	 */
	public boolean makeNewUser( String username, String domain , String password)
	{
		// now make user account;
		DomainList dl = DomainList.getDomainList();
		Domain tempDomain = dl.find( domain );
		
		UserAccount ua=null;
			
		ua = new UserAccount();
		ua.username = username;
		ua.setPassword_sys( password );
		ua.usertype = UserAccount.usertype_USER;
		ua.m_domain = domain;
		ua.m_UserProfile = new UserProfile( ua.username, ua.m_domain );

		ua.m_UserModule = new UserModule( ua.username, ua.m_domain );	
		
		ua.m_UserProfile.first_name = username;
			
		//set user profile like domain
		ua.enable = tempDomain.enable;
		ua.enable_smtp = tempDomain.enable_smtp;
		ua.enable_pop3 = tempDomain.enable_pop3;
		ua.enable_imap4 = tempDomain.enable_imap4;
		ua.enable_webaccess = tempDomain.enable_webaccess;
		ua.enable_localdomain = tempDomain.enable_localdomain;
		ua.max_mailbox_size = tempDomain.max_mailbox_size;
		ua.max_mailbox_msgs = tempDomain.max_mailbox_msgs;
		// make userdir
		int iRet = 0;
		try
		{
			iRet = ua.makeUserAccount( ResourceManager.m_DefResource );
		}
		catch(Exception e)
		{
			return false;
		}
		return iRet == 0;
	}
	
	public int auth( String username, String domain , String password)
	{
		String db_username="",db_password="";
		
		// For "root" the result comes only from the admin login, with no database check.
		if(domain.equals("root"))
		{
			UserInfo userinfo = MailMain.s_auth.auth( username , password ,domain );
			if ( userinfo != null )//if root(admin) login this system
				return 0;
			else
				return 3;
		}
		Connection conn = null;
		PreparedStatement stm = null;
		try
		{
			// The driver class, credentials and URL all come from the shared MailMain.m_tmc
			// configuration.
			Class.forName( MailMain.m_tmc.DB_DRIVER );
			 Properties db_prop = new Properties();
			 db_prop.put("user", MailMain.m_tmc.DB_USER );
			 db_prop.put("password", MailMain.m_tmc.DB_PASSWORD );
			 db_prop.put("autoReconnect", "true");
			 
			 String url = MailMain.m_tmc.DB_URL;
			 conn = DriverManager.getConnection(url,db_prop);
			 // The username is bound as a parameter, and only the first matching row is read.
			 stm = conn.prepareStatement("select username,password from oa_userinfo where username=?");
			 stm.setString(1, username);
			 ResultSet rs = stm.executeQuery();
			 if( rs.next() )
			 {
				 db_username = rs.getString( "username" );
				 db_password = rs.getString( "password" );
		      }
		}catch( Exception e1 ){
			// A database error is printed and leaves both values "", which the blank-username
			// check below turns into 1.
			e1.printStackTrace();
		}finally{
			 // close db connect
			 try { if( stm != null ) stm.close(); } catch( Exception e2 ){}
			 try { if( conn != null ) conn.close(); } catch( Exception e2 ){}
		}
		// A null or blank username column counts as "no such user".
		if( db_username==null )
			return 1;
		db_username=db_username.trim();
		if( db_username.equals("") )
			return 1;
		// A null stored password is treated as "", so an empty supplied password then matches.
		if( db_password==null )
			db_password="";
		// The comparison is case-sensitive; only the stored username is trimmed, so input "bob "
		// does not match a stored "bob".
		if( username.equals( db_username ) && password.equals(db_password) )
		{
			// The account always lives in the default domain; the domain argument is not used
			// here.
			Domain tempDomain = DomainAdmin.getDefaultDomain();
			String str_domain=tempDomain.DomainName;
			if(!UserAccountAdmin.existUserPath( str_domain, username ))
			{
				if( !makeNewUser(username,str_domain,password) )
					return 1;
			}else{
				UserAccount ua=null;
				ua = UserAccountAdmin.getUserAccount( str_domain, username );
				ua.setPassword_sys(password);
				int iRet = 0;
				try
				{
					iRet = ua.saveProfile( true, true );
				}
				catch(Exception e)
				{
					iRet = 1;
				 }
			}
			
			return 0;
		}
		
		
		return 1;
	}
}
