/*
 * Imports user accounts from an LDAP directory into the local mail system. init opens a pooled
 * LDAP context through getConnectionFromPool and searches the whole subtree under the configured
 * base DN for eyouuser entries. It builds a UserAccount for each uid that does not already exist,
 * passing its stored password through getPassword first. The Convertor hooks for path lookup, user
 * creation and mail conversion return empty or zero results, so all the work here happens during
 * init.
 */
package dorvetix.init.convertor;

import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import dorvetix.i18n.Resource;
import dorvetix.util.Base64Decoder;
import dorvetix.util.MD5;
import dorvetix.util.TMConfig;
import dorvetix.util.UserAccount;
import dorvetix.util.UserModule;
import dorvetix.util.UserProfile;
import dorvetix.web.Domain;
import dorvetix.web.DomainAdmin;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;
import dorvetix.web.UserInfo;

public class Convertor4EYou_users implements Convertor {
	
	private String m_path = null;
	private String m_cond = null;
	
	public String getName() {
		return "EYou_users";
	}	
	
	/**
	 * Returns 0 without creating anything; accounts for this source are created only inside init.
	 */
	public int createUser(String username, String domain, String defaultPassword) {
		return 0;
	}
	public Hashtable getUserPath(String domain) {
		return new Hashtable();
	}
	public void init(String path, String cond, String defaultdomain, String defaultPassword) {
		m_path = path;
		m_cond = cond;
		
		Resource resource = MailMain.i18n_resmgr.getDefault("");

		// Any NamingException from connecting or searching ends the whole import after it is
		// printed.
		try {
	      LdapContext ctx = getConnectionFromPool();
	  
	      SearchControls searchCtls = new SearchControls();
	      searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
	      
	      String searchFilter = "(objectClass=eyouuser)";
	      String searchBase = ServerConf.LDAP_BASE_DN;
	      // Counts every attribute value read across all entries, because the inner value loop
	      // increments it, so the printed number is a value total and not an entry count.
	      int totalResults = 0;
	      String[] returnedAtts = {"uid", "domain", "username", "userPassword", "quota", "letters"};
	      searchCtls.setReturningAttributes(returnedAtts);
	      NamingEnumeration answer = ctx.search(searchBase, searchFilter, searchCtls);
	      
	      String str_defaultdomain = null;
	      // Entries without a domain attribute fall back to this default domain name, which stays
	      // null when DomainAdmin reports no default domain.
	      Domain dom = DomainAdmin.getDefaultDomain();
	      if (dom != null) {
	    	  str_defaultdomain = dom.DomainName;
	      }
	      
	      while (answer.hasMoreElements()) {
	    	  SearchResult sr = (SearchResult)answer.next();
	    	  System.out.println("************************************************");
	    	  System.out.println(sr.getName());
	    	  
				String strUserName	= "";
				
				String displayName		= "";
				String domain			= "";
				String password			= "";
				
	    	  Attributes Attrs = sr.getAttributes();
	    	  if (Attrs != null) {
	    		  try {
	    			  for (NamingEnumeration ne = Attrs.getAll();ne.hasMore();) {
	    				  Attribute Attr = (Attribute)ne.next();
	    				  System.out.println("  AttributeID="+ Attr.getID().toString());
	    				  String id = Attr.getID().toString();
	    				  // Attributes are walked value by value, so for a multi-valued attribute
	    				  // the last value read is the one kept.
	    				  for (NamingEnumeration e = Attr.getAll();e.hasMore();totalResults++) {
	    					  String value = e.next().toString();
	    					  // 密码值不输出到日志
	    					  System.out.println("    AttributeValues="+ (id.equals("userPassword") ? "******" : value));
	    					  
	    					  if (id.equals("uid")) {
	    						  strUserName = value;
	    					  } else if (id.equals("username")) {
	    						  displayName = value;
	    					  } else if (id.equals("domain")) {
	    						  domain = value;
	    					  } else if (id.equals("userPassword")) {
	    						  password = value;
	    					  }
	    				  }
	    			  }
	    			  
	    				  if (strUserName.equals(""))			continue;
	    				  if (domain.equals(""))				domain = str_defaultdomain;
	    				  
	    				  // existUser is checked against the resolved domain, so a uid already
	    				  // present in the default domain also blocks an entry that had no domain
	    				  // of its own.
	    				  if(strUserName.equals("") || UserAccount.existUser(strUserName, domain)) {
	    					  continue;
	    				  }
	    				  
	    				  UserAccount ua = new UserAccount();
	
	    				  ua.m_UserProfile = new UserProfile(strUserName, domain);
	    				  ua.m_UserModule = new UserModule(strUserName, domain);
	
	    				  // After conversion, a {md5} value holds a hex digest and goes through
	    				  // setPassword; every other form goes through setPassword_sys.
	    				  password = getPassword(password);
	    				  	    				// 设置用户密码
	    				  if (password.startsWith("{md5}")) {
	    					  ua.setPassword(password);
	    				  } else {
	    					  ua.setPassword_sys(password);							// {md5}-打头的为密文的密码,       {plain}-打头的为明文的密码
	    				  }
	    				  
	    				  // Only first_name, taken from the username attribute, carries directory
	    				  // data; the other profile fields start blank and items is set to 50.
	    				  ua.m_UserProfile.last_name = "";						// 姓
	    				  ua.m_UserProfile.organization = "";					// 公司／机构
	    				  ua.m_UserProfile.department = "";						// 部门
	    				  ua.m_UserProfile.address = "";						// 地址
	    				  ua.m_UserProfile.telephone = "";						// 电话
	    				  ua.m_UserProfile.mobile = "";						// 手机
	    				  ua.m_UserProfile.city = "";
	    				  ua.m_UserProfile.state_province = "";
	    				  ua.m_UserProfile.postalcode = "";
	    				  ua.m_UserProfile.country = "";
	    				  ua.m_UserProfile.items = 50;
	
	    				  ua.m_UserProfile.first_name = displayName;				// 名
	    				  ua.enable				= "true";
	    				  ua.enable_smtp			= "true";
	    				  ua.enable_pop3			= "true";
	    				  ua.enable_imap4			= "true";
	    				  ua.enable_webaccess		= "true";
	    				  ua.enable_localdomain	= "false";
	    				  ua.usertype				= UserAccount.usertype_USER;
	
	    				  ua.m_domain				= domain;  					// 域名
	    				  ua.username				= strUserName;
	    				  ua.max_mailbox_msgs		= -1;			// 邮箱最大邮件数目
	    				  ua.max_mailbox_size		= -1;				// 邮箱最大大小 (byte)
	    				  
	    				  int iRet = 0;
	    				  try {
	    					  // The success entry under code 10130 is written whenever
	    					  // makeUserAccount returns without throwing, in Chinese or English
	    					  // according to ServerConf.i_LOG_LANGUAGE; a thrown exception only
	    					  // prints a stack trace and the loop moves on.
	    					  iRet = ua.makeUserAccount(resource, false);
	    					  if (ServerConf.i_LOG_LANGUAGE==TMConfig.LOG_LANGUAGE_CHINESE) {
    							  MailMain.s_log.log("", 2, 10130,
    									  "成功创建用户(" + strUserName + "@" + domain + ")");
    						  } else {
    							  MailMain.s_log.log("", 2, 10130,
    									  "success to create user(" + strUserName + "@" + domain + ")");
    						  }
	    				  } catch (Exception e) {
	    					  e.printStackTrace();
	    				  }
	    			  
	    		  } catch (NamingException e)
	    		  {
	    			  // A NamingException while reading one entry's attributes is printed, and
	    			  // only that entry is dropped; the search loop continues.
	    			  System.out.println("Throw Exception : "+ e);
	    		  }
	    	  }
	      }
		
		System.out.println("Number: "+ totalResults);
		ctx.close();
		} catch (NamingException e) {
			e.printStackTrace();
			System.out.println("Throw Exception :  "+ e);
		}
	}
	
	
	/**
	 * Returns an empty ConvertResult; no mailbox data is converted for this source.
	 */
	public ConvertResult convert(UserInfo userinfo) {
		String email = userinfo.getDefaultMailAddress();
		
		return new ConvertResult();
	}
	
	/**
	 * Runs getPassword and MD5.getHashString on fixed sample inputs without printing or keeping
	 * the results.
	 */
	public static void main (String[] args) {
		//            {md5}-打头的为密文的密码
		String strPassword = "{md5}WU+AOzgKQTlu1j3KOVA1Qg==";
		getPassword(strPassword);

		String aaaaa = MD5.getHashString("aaaaa");
		aaaaa = "";
	}
	
	// {md5}+base64 的密码转换为 {md5}+十六进制串, 其他原样返回
	public static String getPassword(String strPassword) {
		// Strips the {md5} prefix, base64-decodes the rest, re-encodes those raw bytes as hex with
		// MD5.toHex and restores the prefix. ISO-8859-1 maps each byte to one char, so the bytes
		// pass through the String unchanged. A value without the prefix comes back as it is, and
		// if a step throws, the value reached so far is returned.
		try {
			if (!strPassword.startsWith("{md5}"))		return strPassword;
			strPassword = strPassword.substring(5);
			byte[] bs = strPassword.getBytes("iso-8859-1");
			Base64Decoder b64Decoder = new Base64Decoder();
			byte[] bs64 = b64Decoder.decode(bs);
			strPassword = new String(bs64, "iso-8859-1");
			
			byte[] bsBin = strPassword.getBytes("iso-8859-1");
			strPassword = MD5.toHex(bsBin);
			strPassword = "{md5}" + strPassword;
		} catch (Exception e) {
			
		}
		return strPassword;
	}
	
//     Initial Context
	public static LdapContext getConnectionFromPool() throws NamingException
	{
		// Each call builds a new InitialLdapContext bound as ServerConf.LDAP_ADMIN_DN with simple
		// authentication. The connect.pool property lets the JDK LDAP provider reuse the
		// underlying connection, referrals are followed, and the caller must close the returned
		// context.
		Properties env = new Properties();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, "ldap://" + ServerConf.LDAP_SERVER + ":" + ServerConf.LDAP_PORT);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, ServerConf.LDAP_ADMIN_DN);
		env.put(Context.SECURITY_CREDENTIALS, ServerConf.LDAP_PASSWORD);
		env.put("com.sun.jndi.ldap.connect.pool", "true");
		env.put(Context.REFERRAL, "follow");
		
		LdapContext mainCtx = new InitialLdapContext(env, null);
		
		return mainCtx;
	}
	
	public void close() {
		
	}

	
	public void init(String path, String cond, String defaultdomain,
			String defaultPassword, String db_driver, String db_url,
			String db_user, String db_pass) {
		
	}
	
}
