/*
 * Authenticates mail users against Active Directory and mirrors them into the local mail store.
 * auth first tries the admin login for domain "root", then rejects empty passwords and unknown
 * mail domains. Next it makes a simple bind as the prefixed user at the AD domain derived from the
 * configured base DN, and checks that the directory holds username@domain. Bind errors are mapped
 * to result codes from the AD sub-code in the error message. On success it creates a local account
 * with the domain's defaults, or stores the new password on the existing one. Codes: 0 ok, 2
 * password reset required, 3 domain or local account failure, 4 no such user or mailbox, 5 bind
 * failure, 6 empty password.
 */
package dorvetix.auth.custom;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.directory.InitialDirContext;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;

import dorvetix.auth.WebAuthInterface;
import dorvetix.i18n.ResourceManager;
import dorvetix.ldap.LDAPUtil;
import dorvetix.util.ExceptionUtil;
import dorvetix.util.TMConfig;
import dorvetix.util.UserAccount;
import dorvetix.util.UserModule;
import dorvetix.util.UserProfile;
import dorvetix.web.Domain;
import dorvetix.web.DomainAdmin;
import dorvetix.web.DomainList;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;
import dorvetix.web.UserAccountAdmin;
import dorvetix.web.UserInfo;

/**  ActiveDirectory 认证管理 */
public class ADAuth implements WebAuthInterface {
	
	/**  Creates a mail account for the user, using the domain's default settings.
	 */
	public boolean makeNewUser( String username, String domain , String password)
	{
		// now make user account;
		DomainList dl = DomainList.getDomainList();
		// The domain is expected to exist; its fields are read below without a null check.
		Domain tempDomain = dl.find( domain );
		
		UserAccount ua=null;
			
		ua = new UserAccount();
		ua.username = username;
		ua.setPassword_sys( password );
		ua.usertype = UserAccount.usertype_USER;
		ua.m_domain = domain;
		ua.m_UserProfile = new UserProfile( ua.username, ua.m_domain );

		ua.m_UserModule = new UserModule( ua.username, domain );	
		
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
			// Only an exception from makeUserAccount makes this method return false.
			e.printStackTrace();
			return false;
		}
			return true;
	}
	
	/**
	 * Joins the dc components in order: "dc=example,dc=com" gives "example.com", and other
	 * components such as "ou=x" are skipped. A null input returns null. There must be at least one
	 * dc component, and each component needs an "=", or substring throws.
	 */
	public String getADDomain(String baseDn)
	{
		// e.g. dc=example,dc=com
		if (baseDn == null)
		{
			return null;
		}
		
		String[] strs = baseDn.split(",");
		String part = null;
		String param = null;
		String value = null;
		String domain = "";
		if (strs != null)
		{		
			for (int i = 0; i < strs.length; i++)
			{
				part = strs[i];
				part = part.trim();
				
				int iIndex = part.indexOf("=");
				param = part.substring(0, iIndex);
				param = param.trim();
				value = part.substring(iIndex+1);
				value = value.trim();
				if (param.toLowerCase().equals("dc"))
				{
					domain += value+".";
				}
			}
		}	
		domain = domain.substring(0, domain.length()-1);
		
		return domain;
	}
	
	public Control[] connCtls = null;
	
	public int auth( String username, String domain , String password) {
		int iRet=0;
		
		// If the admin login fails for "root", control falls through to the normal AD path below.
		if(domain.equals("root"))
		{
			UserInfo userinfo = MailMain.s_auth.auth( username , password ,domain );
			if ( userinfo != null )//if root(admin) login this system
				return 0;
		}

		// Blocks a simple bind with empty credentials, which LDAP servers may accept as an
		// unauthenticated bind.
		if(password==null) //password must is not null
			return 6;
		if(password.equals("")) //password must is not ""
			return 6;

		String ldapUsername = username;
		Domain tempDomain = DomainAdmin.getDomain(domain);
		if (tempDomain == null)
		{
			if( ServerConf.i_LOG_LANGUAGE== TMConfig.LOG_LANGUAGE_CHINESE )
				MailMain.s_log.log( "0", 1, 1702, "域 ("+domain+") 不存在");
			else
				MailMain.s_log.log( "0", 1, 1702, "domain ("+domain+") don't exist");
			return 3;
		}
		try 
		{
			Hashtable env = new Hashtable();
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		    // At 389, the LDAP default port, the URL leaves the port out.
		    if (MailMain.m_tmc.LDAP_PORT == 389)
		    	env.put(Context.PROVIDER_URL, "ldap://" + ServerConf.LDAP_SERVER);
		    else
		    	env.put(Context.PROVIDER_URL, "ldap://" + ServerConf.LDAP_SERVER + ":" + ServerConf.LDAP_PORT);
		    
		    if(tempDomain.ldap_user_prefix != null 
		    		&& !"".equals(tempDomain.ldap_user_prefix))
		    {
		    	ldapUsername = tempDomain.ldap_user_prefix+username;
		    }
		    
		    String ldapDomain = getADDomain(ServerConf.LDAP_BASE_DN);		    
		    // The user@domain principal form lets AD resolve the account from the logon name and
		    // domain, without a full DN.
		    env.put(Context.SECURITY_PRINCIPAL, ldapUsername + "@" + ldapDomain);	
		    env.put(Context.SECURITY_AUTHENTICATION, "simple");
		    if (!password.equals(""))
		    {
		    	env.put(Context.SECURITY_CREDENTIALS, password);
		    }
		    
		    InitialLdapContext ctx = null;
		    InitialDirContext dir = null;

			try
			{
				// Building the context performs the bind, so bad credentials throw here and land
				// in the catch below.
				ctx = new InitialLdapContext(env, null);
				// The lookup uses the local mail address, not the AD principal.
				if (!LDAPUtil.checkMailExist(ctx, username+"@"+domain))
				{
					ctx.close();
					ctx = null;
					return 4;
				}
				ctx.close();
				ctx = null;
				
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// AD puts a data sub-code in the message: 775 is a locked account, 52e is bad
				// credentials, 525 is no such user, and 773 means the password must be reset. A
				// null message throws into the outer catch, which returns 5.
				if (e.getMessage().indexOf("775") >= 0){
					iRet = 5;
					if( ServerConf.i_LOG_LANGUAGE== TMConfig.LOG_LANGUAGE_CHINESE )
						MailMain.s_log.log("0", 1, 1700, "活动目录用户("+ldapUsername+"@"+ldapDomain+") 被锁定");
					else
						MailMain.s_log.log("0", 1, 1700, "AD useraccount("+ldapUsername+"@"+ldapDomain+") was be locked");
				}else if (e.getMessage().indexOf("52e") >= 0){
					iRet = 5;
					if( ServerConf.i_LOG_LANGUAGE== TMConfig.LOG_LANGUAGE_CHINESE )
						MailMain.s_log.log("0", 1, 1700, "证书不正确！");
					else
						MailMain.s_log.log("0", 1, 1700, "certificate is not correct");						
				}else if (e.getMessage().indexOf("525") >= 0){
					iRet = 4;
					if( ServerConf.i_LOG_LANGUAGE== TMConfig.LOG_LANGUAGE_CHINESE )
						MailMain.s_log.log("0", 1, 1700, "活动目录用户("+ldapUsername+"@"+ldapDomain+") 不存在");
					else
						MailMain.s_log.log("0", 1, 1700, "AD useraccount("+ldapUsername+"@"+ldapDomain+") not exist");
				}else if (e.getMessage().indexOf("773") >= 0){
					iRet = 2;
					if( ServerConf.i_LOG_LANGUAGE== TMConfig.LOG_LANGUAGE_CHINESE )
						MailMain.s_log.log("0", 1, 1700, "用户("+ldapUsername+"@"+ldapDomain+") 必须重设密码");
					else
						MailMain.s_log.log("0", 1, 1700, "AD useraccount("+ldapUsername+"@"+ldapDomain+") must reset the password");
				}else{
					iRet = 5;
					if( ServerConf.i_LOG_LANGUAGE== TMConfig.LOG_LANGUAGE_CHINESE )
						MailMain.s_log.log("0", 1, 1701, "活动目录账号("+ldapUsername+"@"+ldapDomain+") 是不可用账户, 原因:"+ExceptionUtil.getStackTrace(e));
					else
						MailMain.s_log.log("0", 1, 1701, "AD useraccount("+ldapUsername+"@"+ldapDomain+") is invailed user, errormsg:"+ExceptionUtil.getStackTrace(e));							
				}
					
				return iRet; 
			}
			if (ctx!=null){
				try{
					ctx.close();
				}catch(Exception ei){
				}
			}
				    
				    
		} catch (Exception e) {		   
		    // Any other failure during setup, including one inside the error mapping, yields 5.
		    e.printStackTrace();
		    return 5;
		} 
		
		// Reached only after a successful bind and mailbox check.
		if(!UserAccountAdmin.existUserPath( domain, username ))
		{
			if (!makeNewUser(username,domain,password))
				iRet = 3;
		}else{
			UserAccount ua=null;
			ua = UserAccountAdmin.getUserAccount( domain, username );
			// The password that just bound is stored on the local account, and saveProfile's
			// return value becomes the result.
			ua.setPassword_sys(password);
			
			iRet = 0;
			try
			{
				iRet = ua.saveProfile( true ,true);
			}
			catch(Exception e)
			{
				iRet = 3;
			 }
		}
		return iRet;

	}
	
}
