/*
 * Manages mail user accounts: it creates them, loads them through a cache, resolves friendly names
 * for addresses, deletes or disables users, reads mailbox usage, rebuilds account files and serves
 * two admin/Ajax requests. getUserAccount(domain, user) is the central lookup that most other
 * methods use. It keeps loaded accounts in the shared ghsUserAccount map under a lowercased
 * "user@domain" key, and reloads an entry when the account, profile or group reports a change. The
 * two delete paths call the database or LDAP removal helpers, clear the cache, remove the user
 * directory and index tables, and strip the user from groups, aliases and organization lists.
 * Alias and organization changes are saved once at the end of the batch, not per user.
 */
package dorvetix.web;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.naming.directory.DirContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.addressbook.AddressFolder;
import dorvetix.addressbook.AddressList;
import dorvetix.addressbook.search.AddressBookBean;
import dorvetix.addressbook.search.AddressBookSearchDB;
import dorvetix.ajax.util.AjaxUtil;
import dorvetix.alias.Alias;
import dorvetix.alias.AliasList;
import dorvetix.auth.MD5SidAdmin;
import dorvetix.cache.CachePool;
import dorvetix.dbpool.DBUtil;
import dorvetix.distribute.NodeUsers;
import dorvetix.distribute.User;
import dorvetix.i18n.ResourceManager;
import dorvetix.info.XInfo;
import dorvetix.init.ConvertUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import dorvetix.ldap.LDAPUtil;
import dorvetix.maildir.MaildirEntry;
import dorvetix.mailindex.IndexGVars;
import dorvetix.mailindex.mailstore.IndexInMailStore;
import dorvetix.mailindex.mailstore.daldazo.MailIndexStoreInterfaceImpl_DaldaZo;
import dorvetix.mailindex.mailstore.daldazo.DaldaZoUtil;
import dorvetix.mailstore.util.ServerInfo;
import dorvetix.organization.Department;
import dorvetix.organization.OrgMain;
import dorvetix.organization.OrgUserList;
import dorvetix.util.FullMailAddress;
import dorvetix.util.MailCoder;
import dorvetix.util.SysConts;
import dorvetix.util.TMConfig;
import dorvetix.util.UserAccount;
import dorvetix.util.UserAccountList;
import dorvetix.util.UserAddrBook;
import dorvetix.util.UserModule;
import dorvetix.util.UserProfile;
import dorvetix.util.UserSpace;
import dorvetix.util.UserUtil;
import dorvetix.util.Util;
import dorvetix.virtual.VirtualDomain;
import dorvetix.virtual.VirtualDomains;
import dorvetix.webcluster.client.ClusterUserNotify;

public class UserAccountAdmin
{
  
	/***********************************************************
   功    能:   创建一个用户(UserAccount)，姓名取用户账号
   入    口:	 String username      ,//用户账号
              String domain        ,//域名
   		        String defaultPassword,//一个初始的密码
                int    max_mailbox_size,//邮箱的最大容量
                int    max_mailbox_msgs //邮箱的最大邮件数
   出    口:	 int 返回结果
        3: 建立账号时出错
  **********************************************************/
  public static int CreateUserAccount(
                                      String username       ,//用户账号
                                      String domain         ,//域名
                                      String defaultPassword,//一个初始的密码
                                      int max_mailbox_size  ,//邮箱的最大容量
                                      int max_mailbox_msgs
                                     )
  {
  	// Uses the account name as the first name, so "bob" gets a profile first_name of "bob".
  	return CreateUserAccount(username, domain, username, defaultPassword, max_mailbox_size, max_mailbox_msgs);
  }
  
  /***********************************************************
  功    能:   创建一个用户(UserAccount)
  入    口:	 String username      ,//用户账号
             String domain        ,//域名
             String firstname     ,//姓名
  		        String defaultPassword,//一个初始的密码，已带{md5}、{crypt}、{md5crypt}、{smd5}前缀的直接保存
               int    max_mailbox_size,//邮箱的最大容量
               int    max_mailbox_msgs //邮箱的最大邮件数
  出    口:	 int 返回结果
       3: 建立账号时出错
 **********************************************************/
 public static int CreateUserAccount(
                                     String username       ,//用户账号
                                     String domain         ,//域名
                                     String firstname      ,
                                     String defaultPassword,//一个初始的密码
                                     int max_mailbox_size  ,//邮箱的最大容量
                                     int max_mailbox_msgs
                                    )

  {

    UserAccount ua = null;

    ua = new UserAccount();
    ua.username = username;

    // A password that already starts with one of the hash prefixes is stored unchanged through
    // setPassword. Any other value goes through setPassword_sys at the else branch, so "{md5}..."
    // is kept as given while "secret" is processed by setPassword_sys.
    if (defaultPassword.startsWith("{md5}")) {
    	ua.setPassword(defaultPassword);
    }
    else if (defaultPassword.startsWith("{crypt}")) {
    	ua.setPassword(defaultPassword);
    }
    else if (defaultPassword.startsWith("{md5crypt}")) {
    	ua.setPassword(defaultPassword);
    }
    else if (defaultPassword.startsWith("{smd5}")) {
    	ua.setPassword(defaultPassword);
    }
    else {
    	ua.setPassword_sys(defaultPassword);
    }
    
    ua.usertype = UserAccount.usertype_USER;

    ua.m_domain = domain;

    ua.m_UserProfile = new UserProfile(username, domain);
    ua.m_UserProfile.first_name = firstname;

    ua.m_UserModule = new UserModule(username,domain); //建立用户模块定制对象
    
    ua.max_mailbox_msgs = max_mailbox_msgs;
    ua.max_mailbox_size = max_mailbox_size;
    
    // New accounts start enabled for login, IMAP4, POP3, SMTP and web access, all as the string
    // "true".
    ua.enable = "true";
    ua.enable_imap4 = "true";
    ua.enable_pop3 = "true";
    ua.enable_smtp = "true";
    ua.enable_webaccess = "true";

    try
    {
      // Returns makeUserAccount's own result code. Any exception it throws is mapped to 3, the
      // documented creation-error code.
      int iRet = ua.makeUserAccount(ResourceManager.m_DefResource);
      
      return iRet;
    }
    catch (Exception e)
    {
      return 3;
    }

  }

  
  
  public static UserAccount getUserAccount(String mailAccount){
  	UserAccount userAccount=null;
  	if(mailAccount==null){
  		return userAccount;
  	}
  	int iIndex = mailAccount.indexOf("@");
  	if(iIndex==-1){
  		return userAccount;
  	}
  	String strUserName = mailAccount.substring(0,iIndex);
  	if (strUserName==null)
  		return userAccount;
  	String strDomain   = mailAccount.substring(iIndex+1);
  	if (strDomain==null)
  		return userAccount;
  	strDomain=strDomain.toLowerCase();
  	strUserName=strUserName.toLowerCase();
  	userAccount=getUserAccount(strDomain,strUserName);
  	return userAccount;
  }
  
  /**
   * Resolves a display name in this order: department or public address-book folder alias name,
   * then the local user's first_name, then the display part of the parsed address, then the
   * original string unchanged. An unparseable address is returned as given.
   */
  public static String getFiendlyName(String orgAddress){
	  FullMailAddress fma = MailCoder.ParseMailFullAddress(orgAddress);
	  if(fma==null){
		  return orgAddress;
	  }
	  //别名：部门或公共地址簿
	  AliasList al=null;
	  al=AliasList.getAliasList();
	  // The alias table is keyed by the bare address, not the full "Name <addr>" form.
	  Alias alias = al.getAlias(fma.m_sAddress);
	  if(alias!=null){
    	if(alias.type == Alias.TYPE_DEPARTMENT){
    		OrgMain om=OrgMain.getOrgMain();
    		Department d=om.findDepartment(alias.useraccount);
    		if(d!=null){
    			return d.Name;
    		}
    	}else if(alias.type == Alias.TYPE_ADDRESSBOOK){
    		AddressList addrl=UserAddrBook.getPublicAddresslist();
    		if(addrl!=null){
    			AddressFolder af = addrl.findAddressFolder_sid(alias.useraccount);
    			if(af!=null){
    				return af.m_FolderName;
    			}
    		}
    	}
    }
	  UserAccount ua = null;
	  // For a known user, an account that cannot be loaded or has an empty first_name falls back
	  // to the address's own display name, and then to the original string.
	  if(UserAccount.existUser(fma.m_sAddress)){
		  ua = getUserAccount(fma.m_sAddress);
		  if(ua==null){
			  if (fma.m_sName==null ||
					   fma.m_sName.equals("")){
			  }
			  else{
				  return fma.m_sName;
			  }
			  return orgAddress;
		  }
		  if(ua.m_UserProfile.first_name.equals("")){
	    	  if (fma.m_sName==null ||
					   fma.m_sName.equals("")){
			  }
			  else{
				  return fma.m_sName;
			  }
			  return orgAddress;
		  }
		  return ua.m_UserProfile.first_name;
	  }
	  if (fma.m_sName==null ||
			   fma.m_sName.equals("")){
	  }
	  else{
		  return fma.m_sName;
	  }
	  return orgAddress;
  }

  /**
   * Follows the same alias and user resolution as getFiendlyName, but every fallback returns the
   * username taken from the original address by Util.getUsername. It never returns the address's
   * display name.
   */
  public static String getUserFiendlyName(String orgAddress){
	  FullMailAddress fma = MailCoder.ParseMailFullAddress(orgAddress);
	  String username = Util.getUsername(orgAddress);
	  if(fma==null){
		  return username;
	  }
	  //别名：部门或公共地址簿
	  AliasList al=null;
	  al=AliasList.getAliasList();
	  Alias alias = al.getAlias(fma.m_sAddress);
	  if(alias!=null){
	    	if(alias.type == Alias.TYPE_DEPARTMENT){
	    		OrgMain om=OrgMain.getOrgMain();
	    		Department d=om.findDepartment(alias.useraccount);
	    		if(d!=null){
	    			return d.Name;
	    		}
	    	}else if(alias.type == Alias.TYPE_ADDRESSBOOK){
	    		AddressList addrl=null;
	    		// Tries the cached public address book first. The cache is keyed by the
	    		// address.xml path in the first maildir and given the file's last-modified time.
	    		// When the file is gone, its cache entry is removed. A null result falls back to
	    		// UserAddrBook.getPublicAddresslist.
	    		String strListFile=MailMain.s_config.getFirstMaildir()+SysConts.FILE_SEPARATOR;
				strListFile=strListFile+"address.xml";
				File file = new File(strListFile);
				if(file.exists()){
					addrl=(AddressList)CachePool.m_cmPublicAddrBook.getCacheObj(strListFile,file.lastModified());
				}else{	
					CachePool.m_cmPublicAddrBook.removeCacheObj(strListFile);
				}
				if(addrl==null){
	    		   addrl=UserAddrBook.getPublicAddresslist();
				}
	    		AddressFolder af=null;
	    		if(addrl!=null){
	    			af = addrl.findAddressFolder_sid(alias.useraccount);
	    		}
	    		if(af!=null){
	    			return af.m_FolderName;
	    		}
	    	}
	    }
	  UserAccount ua = null;
	  if(UserAccount.existUser(fma.m_sAddress)){
		  ua = getUserAccount(fma.m_sAddress);
		  if(ua==null){
			  return username;
		  }
		  if(ua.m_UserProfile.first_name.equals("")){
	    	  return username;
		  }
		  return ua.m_UserProfile.first_name;
	  }
	  
	  return username;
  }  
  
  /**
   * Splits "user@domain" with Util.getUsernameDomain. Index 1 is passed as the domain and index 0
   * as the username. Unsplittable input yields false.
   */
  public static boolean existUserPath(String useraccount){
  	String[] usernamedomain = Util.getUsernameDomain(useraccount);
		if(usernamedomain==null){
			return false;
		}
  	return existUserPath(usernamedomain[1],usernamedomain[0]);
  }
  
  /**********************************************************
   功    能:   判断用户目录是否存在(包括虚拟域对应的真实域)
   入    口:	 String strDomain  域名
             String strUserName用户名
   			   
   出    口:	 boolean 返回结果
               true：存在
               false：不存在
  **********************************************************/
  public static boolean existUserPath(String strDomain,String strUserName)
  {
  	// A null suitable path means the user cannot be located, so the method reports false.
  	String strUserPath = UserAccount.getSuitUserPath(strUserName,strDomain);
  	if (strUserPath==null)
  		return false;
    File f = new File(strUserPath);
    // When the direct path is missing, the domain is looked up as a virtual domain and the user
    // path under its real domain is checked instead. An unknown virtual domain or missing real
    // domain gives false.
    if (!f.exists())
    {
    	Domain domain = null;
    	VirtualDomain vd = null;
    	VirtualDomains vds = VirtualDomains.getVirtualDomains();
	  	vd = vds.findDomain(strDomain);
	  	if (vd!=null){
	  	  domain = DomainAdmin.getDomain(vd.realname);
	  	}
	  	
	  	if(domain!=null){
	  		strUserPath = UserAccount.getSuitUserPath(strUserName,domain.DomainName);
	  		File fv = new File(strUserPath);
	  		
	  		if (fv.exists())
		  		return true;
	  	}
    	return false;
    }
    else if (f.isFile())
    {
    	return false;
    }
    return true;
  }


	/**
	 * Cache of loaded accounts, keyed by lowercased "user@domain". Only getUserAccount adds
	 * entries, and only for accounts loaded from local storage. Entries are dropped when a change
	 * is detected or through removeUserAccount_cache.
	 */
	private static Hashtable ghsUserAccount = new Hashtable();
	
	/**
	 * Clears the account from both the MD5SidAdmin cache and the local map. Exceptions are
	 * swallowed, so callers always continue.
	 */
	public static void removeUserAccount_cache(String strUserAccount)
    {
		try {
			MD5SidAdmin.clearUserAccount(strUserAccount);//清除缓存的账号
			ghsUserAccount.remove(strUserAccount);
		} catch (Exception e) {
		}
   }
	
  /***********************************************************
  功    能:   获取用户(带缓存)
  入    口:	 String strDomain  域名
            String strUserName用户名

  出    口:	 UserAccount 用户对象，找不到时返回null
 **********************************************************/

  public static synchronized UserAccount getUserAccount(String strDomain,String strUserName)
  {
  	String strUserAccount = strUserName + "@" + strDomain;
  		strUserAccount = strUserAccount.toLowerCase();
  	UserAccount ua = null;
  	ua = (UserAccount)ghsUserAccount.get(strUserAccount);
	boolean bUpdate = false;
	boolean binCache = true;
	if(ua!=null){
		// An entry is stale if the account, its profile, its group or the group's user list
		// reports an update. The stale entry is removed and bUpdate is set, so the autocomplete
		// index is refreshed after reloading.
		if(ua.isUpdated() || ua.m_UserProfile.isUpdated() || (ua.m_Group!=null && ua.m_Group.isUpdated()) 
				|| (ua.m_Group!=null && ua.m_Group.isGroupUserUpdated())){
					ghsUserAccount.remove(strUserAccount);
					bUpdate = true;
		}else{
		    return ua;//缓存未过期
		}
  	}else{
  		binCache = false;
  	}
  	
  	String userPath = UserAccount.getSuitUserPath(strUserName,strDomain);
  	if(userPath!=null) {
        ua = new UserAccount();
        String strModulePath = userPath + SysConts.FILE_SEPARATOR + "module.xml";
        try{
          // Auth type 0 loads the account through mysqlInit. Every other auth type reads
          // account.xml and profile.xml from the user directory. Both paths use module.xml from
          // that directory.
          if (ServerConf.i_AUTHTYPE==0){
        	  ua.mysqlInit(strDomain,strUserName,true,strModulePath);
          }else {
        	String strAccountPath = 
      		UserAccount.getSuitUserPath(strUserName,strDomain) + SysConts.FILE_SEPARATOR + "account.xml";
          	String strProfilePath =
      		UserAccount.getSuitUserPath(strUserName,strDomain) + SysConts.FILE_SEPARATOR + "profile.xml";
          	ua.m_domain = strDomain;
          	ua.username = strUserName;
          	ua.init(strAccountPath,strProfilePath,strModulePath);
          }
          // Only successfully loaded local accounts are cached. A load exception is logged,
          // printed and leaves ua null, which triggers the distributed lookup below.
          ghsUserAccount.put(strUserAccount,ua);
        }
        catch(Exception e)
        {
          if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
            MailMain.s_log.log("0", 1, 1140, "获取账号出错( "+strUserName+"@"+strDomain+")");
          else
            MailMain.s_log.log("0", 1, 1140, "can not get UserAccount " + strUserName+"@"+strDomain);

          String eMsg = e.getMessage();
          System.out.println("fail to init account(" + strUserName + "@" + strDomain + ") ,exception:" + eMsg);
          ua = null;
        }
  	}
  	// The user is looked up among distributed node users. A match gets a minimal account (enabled,
  	// SMTP on) filled by nodeUserInit. Such remote accounts are never cached, so each call repeats
  	// this lookup.
  	if (ua == null)//不在本地服务器上，开始到其它分布式服务器上找
  	{
  		try{
  			NodeUsers nodeusers = NodeUsers.getNodeUsers();
  			if(nodeusers!=null){
  				User user = nodeusers.findUser(strUserName,strDomain);
  				if(user!=null){
  					ua = new UserAccount();
					ua.m_domain = strDomain;
				    ua.username = strUserName;
				    ua.enable = "true";
				    ua.enable_smtp = "true";
				    ua.nodeUserInit();
  				}
  			}
  		}catch(Exception e)
  	    {
  			e.printStackTrace();
	          if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
	            MailMain.s_log.log("0", 1, 1140, "获取分布式节点上的账号出错( "+strUserName+"@"+strDomain+")");
	          else
	            MailMain.s_log.log("0", 1, 1140, "can not get distribute node UserAccount " + strUserName+"@"+strDomain);
	  // An exception during the node lookup returns null at once, skipping the address-book and
	  // cache cleanup below.
	  return null;
  	    }
  	}
    // When no account exists anywhere, its address-book search entry of type 1 and any cached
    // copies are removed. A successful reload of a stale entry refreshes the autocomplete index.
    if(ua==null){
    	AddressBookSearchDB.delete(strUserName+"@"+strDomain,1);//删除地址簿(添加类型)
    	removeUserAccount_cache(strUserName+"@"+strDomain);
    }else{
        if(bUpdate)//更新
    	  updateAddressBookSearchDB(ua);
   }
  	return ua;
  }
  
  /**
   * 根据用户信息 更新自动完成索引
   * @param ua 用户帐户信息
   */
  public static void updateAddressBookSearchDB(UserAccount ua){
	  if(ua==null){
		  return;
	  }
	  String useraccount=ua.username+"@"+ua.m_domain;
	  String first_name="";
	  String absName="";
	  if(ua!=null){
		  if(ua.m_UserProfile!=null){
			  first_name=ua.m_UserProfile.first_name;
		  }
	  }
	  if(first_name!=null && first_name.equals("")){
		  absName=useraccount;
	  }else{
		  absName="\""+ua.m_UserProfile.first_name+"\" <"+useraccount+">";
	  }
	  AddressBookSearchDB.update(useraccount, ua.m_domain, ua.username, absName, true);
  }

  //删除用户，来自管理员
  public static int deleteUser(String [] strUserNames)
  {
    // Passes an empty domain; each entry in the array carries its own "user@domain".
    return deleteUser("",strUserNames);
  }

  /**********************************************************
  功    能:   批量删除用户，包括删除目录
  入    口:	 String [] strUserNames  用户名数组 [...]@[domain]
  出    口:    int 0：已删除用户 1：没有有效的用户
  **********************************************************/
	public static int deleteUser(String strDomain, String [] strUserNames)
  {
		if (strUserNames==null)
      return 0;
		
	  String strUserPath = "";
	  File f = null;
	
	  int iIndex = -1;
	  String strTempUser = "";
	  String strTempDomain = "";
	
	  OrgUserList oul = null;
	  if (ServerConf.SYSTEM_ENABLE_ORGANIZATION) {
		  oul = OrgUserList.getOrgUserList();
	  }
	  
	  UserAccountList ualGroup=new UserAccountList();
	  UserAccount uaGroup=null;
	  try{
		  // Loads the account list used to strip deleted users from groups. If loading fails the
		  // list becomes null and group cleanup is skipped for the whole batch.
		  ualGroup.init("",1,"",0,100000,0,null,null,null,null);
	  }catch(Exception egroup){
		  egroup.printStackTrace();
		  ualGroup=null;
	  }
	  
	  // Backend records are removed for the whole array before any per-user cleanup. Type 0
	  // deletes database rows, type 2 removes LDAP entries, and type 4 passes each parsed account
	  // to LDAPUtil.addelUser. Database errors are only printed.
	  if(ServerConf.i_AUTHTYPE == 0){
		  try{
			  mysqlDeleteUser(strDomain,strUserNames);
		  }catch(Exception e){
			  e.printStackTrace();
		  }
	  }
	  else if(ServerConf.i_AUTHTYPE == 2){
		  ldapDeleteUser(strDomain,strUserNames);
	  }
	  else if(ServerConf.i_AUTHTYPE == 4 && strUserNames!=null && strUserNames.length>0) {
		  for(int i=0;i<strUserNames.length;i++){
			  String[] arr = strUserNames[i].split("@");
			  if(arr.length>=2){
				UserAccount ua = getUserAccount(arr[1],arr[0]);				  
				LDAPUtil.addelUser(ua);  
			  }
		  }
	  }
	  
	  AliasList al=AliasList.getAliasList();
	  
	  boolean bHasUsers=false;
	  for (int i = 0; i < strUserNames.length; i++)
	  {
			iIndex = strUserNames[i].indexOf("@");
			// Entries without '@' or ending in '@' are skipped, as are ones with an empty user or
			// domain part. For example, "nobody" and "bob@" are skipped.
			if (iIndex == -1 || iIndex+1 == strUserNames[i].length())
				continue;
			strTempUser = strUserNames[i].substring(0,iIndex);
			strTempDomain = strUserNames[i].substring(iIndex+1);
			
			if (strTempUser.equals("") || strTempDomain.equals(""))
				continue;
			strUserPath = UserAccount.getSuitUserPath(strTempUser,strTempDomain);
		    if (ServerConf.i_AUTHTYPE == 4) {
		          UserAccount ua = getUserAccount(strTempDomain,strTempUser);
		          LDAPUtil.addelUser(ua);
		    }
		    bHasUsers=true;
		    // The cache is cleared before the directory is removed, so a later lookup does not
		    // return the deleted account from memory.
		    removeUserAccount_cache(strTempUser+"@"+strTempDomain);
		    if (IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo) {
					try {
						// The DaldaZo handle for the lowercased address is closed before the
						// directory is removed, so the store holds nothing open inside it.
						// Failures are ignored.
						DaldaZoUtil.close((strTempUser + "@" + strTempDomain).toLowerCase());
					} catch (Exception e) {

					}
			}
		    
		    f = new File(strUserPath);
	
		    //删除用户目录，失败时最多重试几次
		    try{
		      // Directory removal is retried while the directory still exists. Tracing the counter
		      // gives at most five deleteDir calls: one first, then four in the loop, with three
		      // 200 ms sleeps between them. After that the loop stops even if the directory
		      // remains.
		      Util.deleteDir(f);
		      
		      int iCount=0;		      
		      while(f.exists()){
		      	
		      	Util.deleteDir(f);
		      	iCount++;
		      	if(iCount>3)
		      		break;
		      	
		      	Thread.sleep(200);
		      }
		      
		    }
		    catch(Exception e){
		      e.printStackTrace();
		    }
	
		    if(MailMain.s_config.b_UserUtile){
	    		UserUtil.delete(strTempDomain, strTempUser);
	    	}
	    	
		    if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
		        MailMain.s_log.log("0", 2, 12014, "删除用户("+strTempUser+"@"+strTempDomain+")");
		    else
		    	MailMain.s_log.log("0", 2, 12014, "delete user("+strTempUser+"@"+strTempDomain+")");
		    
		    // Index tables are dropped from the local mail store when enabled and from the
		    // configured index store, both keyed by the current mailstore id.
		    if (ServerConf.b_LocalMailStore)
		    {
		    	IndexInMailStore.deleteIndexTable(ServerInfo.getMailstoreId(),strTempUser,strTempDomain);
		    }
		    if (IndexGVars.mailIndexStore!=null)
		    {
		    	IndexGVars.mailIndexStore.deleteTable(ServerInfo.getMailstoreId(),strTempUser,strTempDomain);
		    }
		    
		    // The optional m_UAI hook is told about the deletion. Its failures are printed and do
		    // not stop the batch.
		    if (UserAccount.m_UAI!=null)
		    {
		    	try
		    	{
		    		UserAccount.m_UAI.deleteUser(strTempUser,strTempDomain);
		    	}
		    	catch(Exception e)
		    	{
		    		e.printStackTrace();
		    	}
		    }
		    if (ServerConf.SYSTEM_ENABLE_ORGANIZATION) {
		    	oul.delOrgUser(strTempUser+"@"+strTempDomain);
		    }
		    
		    //从所有组中移除该用户
		    if(ualGroup!=null){
		    	// Each group member list gets the entry string exactly as supplied. A group is
		    	// saved only when its deleteUser reports a removal, and save errors are ignored.
		    	int iGroupSize=ualGroup.alUserAccount.size();
		    	for(int k=0;k<iGroupSize;k++){
		    		uaGroup=(UserAccount)ualGroup.alUserAccount.get(k);
		    		if(uaGroup.m_Group!=null){
		    			if(uaGroup.m_Group.deleteUser(strUserNames[i])){
		    				try{
		    					uaGroup.m_Group.save();
		    				}catch(Exception e){
		    					
		    				}
		    			}
		    		}
		    	}
		    }
		    if(al!=null){
		    	al.clearAliasbyUseraccount(strTempUser+"@"+strTempDomain);
		    }
		    
		   //通知集群
		    ClusterUserNotify.notify(strTempUser+"@"+strTempDomain, ClusterUserNotify.ActionType_delete);
		    
	  } //end for(int i=0;i<strUserNames.length;i++)
	  
	  
	  // The alias and organization lists are saved once after all users, so a failure partway
	  // through the loop leaves earlier in-memory changes unsaved.
	  try {
		  if(al!=null){
		    al.save();
		  }
	    } catch (Exception e) { 
	
	  }
	  
	  if (ServerConf.SYSTEM_ENABLE_ORGANIZATION && oul!=null) {
	  	oul.save();
	  }
	  
	  // Autocomplete entries of every address type and the account records are removed for the
	  // whole input array, including entries the loop skipped.
	  if (ServerConf.b_WM_ENABLE_USERACCOUNT_AUTOCOMPLETE) {
		  //更新自动完成
		  AddressBookSearchDB.delete(strUserNames,AddressBookBean.ADDRESS_TYPE_ALL);
			AddressBookSearchDB.deleteaccount(strUserNames);
	  }
	  
	  // All users are flagged for refresh whether or not anything was deleted.
	  ControlAdmin.Setallusersneedrefresh();
	  if(bHasUsers)
		  return 0;
	  else
		  return 1;
  }
  
  /**
   * Wraps a single bare username into an array for the batch version.
   */
  public static void deleteUserFromName(String strDomain,String strUserName)
  {
  	String strs[]=new String[1];
  	strs[0]=strUserName;
  	deleteUserFromName(strDomain,strs);
  }

  /**
   * Takes bare usernames sharing one domain. Unlike deleteUser, it only removes users that
   * getUserAccount finds. For each one it first saves enable="false", then clears caches, removes
   * the directory and cleans up indexes, groups and aliases. Backend records are removed after the
   * loop.
   */
  public static void deleteUserFromName(String strDomain,String [] strUserNames)
  {
	  if(strUserNames == null)
	    return;
	  String strUserPath = "";
	  File f = null;
	
	  String strTempUser = "";
	  String strTempDomain = "";
	
	  OrgUserList oul = null;
	  if (ServerConf.SYSTEM_ENABLE_ORGANIZATION) {
	  	oul = OrgUserList.getOrgUserList();
	  }
	  UserAccountList ualGroup=new UserAccountList();
	  UserAccount uaGroup=null;
	  try{
	  	ualGroup.init("",1,"",0,100000,0,null,null,null,null);
	  }catch(Exception egroup){
	  	ualGroup=null;
	  }
	  
	  AliasList al=AliasList.getAliasList();
	  
	  String[] useraccounts = null;
	  if (ServerConf.b_WM_ENABLE_USERACCOUNT_AUTOCOMPLETE) {
		  // Sized to the input and filled before the empty-name check, so every index holds
		  // "name@domain", including skipped names.
		  useraccounts = new String[strUserNames.length];
	  }
	  
	  for (int i = 0; i < strUserNames.length; i++)
	  {
	  	strTempUser=strUserNames[i];
	  	strTempDomain=strDomain;
	  	if(useraccounts!=null){//为地址簿自动完成准备帐号
	  		useraccounts[i] = strTempUser+"@"+strTempDomain;
	  	}
	  	if (strTempUser.equals("") || strTempDomain.equals(""))
	  		continue;
	  	
	  	UserAccount ua = getUserAccount(strTempDomain,strTempUser);
	  	if (ua!=null){
			// The disabled state is saved before the files are removed. A save failure is ignored
			// and deletion goes ahead.
			ua.enable = "false";
			try{
				ua.saveProfile(false,true);//保存禁用状态
			}catch(Exception e){
				
			}
			removeUserAccount_cache(strTempUser+"@"+strTempDomain);
			if (IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo) {
						try {
							DaldaZoUtil.close((strTempUser + "@" + strTempDomain).toLowerCase());
						} catch (Exception e) {

						}
					}	
	  		
	   //删除用户目录，失败时最多重试几次
	   strUserPath = UserAccount.getSuitUserPath(strTempUser,strTempDomain);
	   f = new File(strUserPath);
	   try{
	     // Uses the same bounded retry as deleteUser: at most five deleteDir calls with 200 ms
	     // pauses.
	     Util.deleteDir(f);
	     
	     int iCount=0;
	      while(f.exists()){
	      	
	      	Util.deleteDir(f);
	      	iCount++;
	      	if(iCount>3)
	      		break;
	      	
	      	Thread.sleep(200);
	      }
	   }
	   catch(Exception e){
	     e.printStackTrace();
	   }
	
	   if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
	       MailMain.s_log.log("0", 2, 12015, "删除用户("+strTempUser+"@"+strTempDomain+")");
	   else
	    	MailMain.s_log.log("0", 2, 12015, "delete user("+strTempUser+"@"+strTempDomain+")");
	
	   if (MailMain.s_config.b_UserUtile)
			 UserUtil.delete(strTempDomain, strTempUser);
	  	 
	   if (ServerConf.b_LocalMailStore) {
		   IndexInMailStore.deleteIndexTable(ServerInfo.getMailstoreId(),strTempUser,strTempDomain);
	   }
	   if (IndexGVars.mailIndexStore!=null) {
	        IndexGVars.mailIndexStore.deleteTable(ServerInfo.getMailstoreId(),strTempUser,strTempDomain);
	   }
	   if (UserAccount.m_UAI!=null) {
		   try {
			   UserAccount.m_UAI.deleteUser(strTempUser,strTempDomain);
		   } catch(Exception e) {
			   e.printStackTrace();
	       }
	   }
	   if (ServerConf.SYSTEM_ENABLE_ORGANIZATION) {
		   oul.delOrgUser(strTempUser+"@"+strTempDomain);
	   }
	   
	   if(ualGroup!=null) {
		   int iGroupSize=ualGroup.alUserAccount.size();
		   for(int k=0;k<iGroupSize;k++) {
			   uaGroup=(UserAccount)ualGroup.alUserAccount.get(k);
			   if(uaGroup.m_Group!=null){
				   // Here groups are stripped of the composed "user@domain" rather than the raw
				   // input string.
				   if(uaGroup.m_Group.deleteUser(strTempUser+"@"+strTempDomain)){
					   try {
						   uaGroup.m_Group.save();
					   } catch (Exception e) {
                        
                      }
				   }
			   }
		   }
	   }
	
	   if(al!=null) {
		   al.clearAliasbyUseraccount(strTempUser+"@"+strTempDomain);
	   }
	  	}
	  
	  }
	  try {
	    if(al!=null){
	      al.save();
	 	}
	  }catch (Exception e) {
	
	  }
	
	if (ServerConf.SYSTEM_ENABLE_ORGANIZATION && oul!=null) {
	  	oul.save();
	}
	
  String[] fullAccounts = new String[strUserNames.length];
  for (int i = 0; i < strUserNames.length; i++) {
	  fullAccounts[i] = strUserNames[i]+"@"+strDomain;
  }
  if(ServerConf.i_AUTHTYPE == 0){
	  try{
		  mysqlDeleteUser(strDomain,fullAccounts);
	  }catch(Exception e){
		  e.printStackTrace();
	  }
  }
  else if(ServerConf.i_AUTHTYPE == 2){
	  ldapDeleteUser(strDomain,fullAccounts);
  }
    
  ControlAdmin.Setallusersneedrefresh();
  if (ServerConf.b_WM_ENABLE_USERACCOUNT_AUTOCOMPLETE) {
	  //更新自动完成
	  AddressBookSearchDB.delete(useraccounts,AddressBookBean.ADDRESS_TYPE_ADDRESSBOOK);
	  AddressBookSearchDB.deleteaccount(useraccounts);
  }
  
  }
  /**
   * Returns without touching LDAP when LDAP writes are disabled. Entries are parsed and skipped by
   * the same rules as deleteUser.
   */
  private static void ldapDeleteUser(String strDomain,String [] strUserNames){
	    String MY_SEARCHBASE = MailMain.m_tmc.LDAP_BASE_DN;
	    
	    if(ServerConf.b_LDAP_DISABLE_WRITE_LDAP){
	    	return;
	    }
	    DirContext ctx = null;
	    
	    try {
	    	ctx = LDAPUtil.getCtx();
	    	int iIndex = -1;
	    	String strTempUser = "";
	    	String strTempDomain = "";
	    	String dn = null;
	    	for (int i = 0; i < strUserNames.length; i++) {
	    		iIndex = strUserNames[i].indexOf("@");
	    		if (iIndex == -1 || iIndex+1 == strUserNames[i].length())
	    			continue;
	    		strTempUser = strUserNames[i].substring(0,iIndex);
	    		strTempDomain = strUserNames[i].substring(iIndex+1);
	    		
	    		if (strTempUser.equals("") || strTempDomain.equals(""))
	    			continue;
	    		
	    		UserAccount ua = getUserAccount(strTempDomain,strTempUser);
	    		// The DN comes from the loaded account. Without one it is built as
	    		// "cn=<user>,<domain base DN>", with ",<LDAP_BASE_DN>" appended only when that
	    		// base is non-empty.
	    		if(ua!=null) {
	             dn = ua.getDN();
	           } else {
	        	 dn="cn="+strTempUser+","+Domain.getDomainBaseDN(strTempDomain);
	             if (!MY_SEARCHBASE.equals(""))
	                  dn+=","+MY_SEARCHBASE;
	           }
	    	  // The entry is destroyed only when the sync delete action equals the DELETE type.
	    	  // NONE and any other value leave the LDAP entry in place.
	    	  if (!TMConfig.TO_LDAP_AUTO_SYNC_DELETEACTION_TYPE_NONE.equals(ServerConf.s_TO_LDAP_AUTO_SYNC_DELETEACTION)) {
	    		  if (TMConfig.TO_LDAP_AUTO_SYNC_DELETEACTION_TYPE_DELETE.equals(ServerConf.s_TO_LDAP_AUTO_SYNC_DELETEACTION)) {
	    			  ctx.destroySubcontext(dn);        
	    		  }
	    	  }
	    		
	    	}
	    } catch(Exception ldape){
	    	ldape.printStackTrace();
	    	MailMain.s_log.log("0", 1, 13710, ldape);
	    }
	    LDAPUtil.closeCtx(ctx);
	}
  
  /**
   * Deletes each valid user's rows from account, profile, signature and tgroup, in that order,
   * over one shared connection. Entries are parsed and skipped by the same rules as deleteUser. A
   * failing delete propagates out of this method.
   */
  private static void mysqlDeleteUser(String strDomain,String[] strUserNames) throws Exception{
	  if(strUserNames == null)
	    return;
	  Connection conn = DBUtil.getConnection();
	
	  String sql = "";
	  int iIndex = -1;
	  String strTempUser = "";
	  String strTempDomain = "";
	
	  for (int i = 0; i < strUserNames.length; i++)
	  {
	        iIndex = strUserNames[i].indexOf("@");
	        if (iIndex == -1 || iIndex+1 == strUserNames[i].length())
	    	    continue;
	        strTempUser = strUserNames[i].substring(0,iIndex);
	        strTempDomain = strUserNames[i].substring(iIndex+1);
	
	        if (strTempUser.equals("") || strTempDomain.equals(""))
	    	    continue;
	
	    sql = "delete from account where domain=? and username=?";
	    executeDelete(conn, sql, strTempDomain, strTempUser);
	    sql = "delete from profile where domain=? and username=?";
	    executeDelete(conn, sql, strTempDomain, strTempUser);
	    sql = "delete from signature where domain=? and username=?";
	    executeDelete(conn, sql, strTempDomain, strTempUser);
	    sql = "delete from tgroup where domain=? and username=?";
	    executeDelete(conn, sql, strTempDomain, strTempUser);
	    
	  }
	
	  conn.close();
  }

  //按域名和用户名执行一条删除语句
  private static void executeDelete(Connection conn, String sql, String domain, String username) throws SQLException{
	  // Binds domain then username to the two placeholders. The finally block closes the statement
	  // even when executeUpdate throws.
	  PreparedStatement pstm = conn.prepareStatement(sql);
	  try {
		  pstm.setString(1, domain);
		  pstm.setString(2, username);
		  pstm.executeUpdate();
	  } finally {
		  pstm.close();
	  }
  }

  /**
   * Reads used bytes and message count from the given counter file. Total and unused sizes stay at
   * the preset zeros with 100% unused. If the file is missing or unreadable, these defaults are
   * returned with nothing read.
   */
  public static UserSpace getUserSpace(String strCFPath)
  {
    UserSpace us = new UserSpace();
    us.iTotalSize_byte = 0;
    us.iTotalSize = 0;
    us.iUnusedSize = 0;
    us.iUnusedSize_byte = 0;
    us.iUsedSize = 0;
    us.iPrecUnusedSize = 100;
    us.iPrecUsedSize = 0;
    
    
    try {
    	RandomAccessFile raf = new RandomAccessFile(strCFPath, "r");
    	int iTemp = 0;
    	//8字节为旧格式(两个int)，否则为两个long
    	if (raf.length() == 8) {
    		iTemp = Util.ReadOSInt(raf, ServerConf.getOSEngian());
    		us.iUsedSize_byte = iTemp;
        	us.iUsedSize = iTemp / 1024;
        	
        	iTemp = Util.ReadOSInt(raf, ServerConf.getOSEngian());
        	us.iMsgNum = iTemp;
    	} else {
    		long lTemp = 0;
    		lTemp = Util.ReadOSLong(raf, ServerConf.getOSEngian());
    		us.iUsedSize_byte = lTemp;
    		us.iUsedSize = (int)(lTemp / 1024);
    		
    		lTemp = Util.ReadOSLong(raf, ServerConf.getOSEngian());
        	us.iMsgNum = lTemp;
    	}
      raf.close();
    }
    catch (Exception e) {
      
    }
    return us;
  }
  
  /**
   * Only a logged-in system administrator may run this; other callers get an info page. It then
   * clears the mail of every user in every domain and always ends on the success page.
   */
  public static void cleanusermail(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
  	
  	MailSession ms = WebUtil.getms(request, response);
  	
    if (ms==null)
    {
      XInfo.gotoInfo(null,request, response, "info.nologin", null, 0);
      return;
    }
    
    UserInfo userinfo = ms.userinfo;
  	if(userinfo == null)
  	{
  		XInfo.gotoInfo(ms,request,response,"info.loginfail",null,0);
  		return;
  	}
  	else
  	{
  		if(!userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN))
  		{
  			XInfo.gotoInfo(ms,request,response,"info.nologin",null,0);
        return;
  		}
  	}
  	
    String user = request.getParameter("user");
    user = Util.formatRequest(user, MailMain.s_os, SysConts.New_InCharSet);
    
    Hashtable hsDomains = MessageAdmin.getAllDomainList();
    Enumeration xenum = hsDomains.elements();
    Domain tempDomain = null;
    int iDomainNum = 0;
    while (xenum.hasMoreElements())
    {
      tempDomain = (Domain)xenum.nextElement();
      
      UserAccountList ual = new UserAccountList();
      try {
        // A failure while listing or cleaning stops the rest of that domain's users, but the loop
        // moves on to the next domain.
        ual.init(tempDomain.DomainName, 0, null, -1, 0, 0, null, null, null);
        int iSize = ual.alUserAccount.size();
        for (int i = 0; i < iSize; i++) {
          UserAccount ua = (UserAccount)ual.alUserAccount.get(i);
          // ConvertUtil.cleanUserMail receives a minimal UserInfo holding just the domain and uid.
          UserInfo ui = new UserInfo();
          ui.domain = ua.m_domain;
          ui.setUid(ua.username);
          ConvertUtil.cleanUserMail(ui);
          
          if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
            MailMain.s_log.log("0", 2, 13512, "清空"+ua.username+"@"+ua.m_domain+"的邮件");
          else
            MailMain.s_log.log("0", 2, 13512, ua.username+"@"+ua.m_domain+"'s mail was cleaned");
          
        }
      }
      catch (Exception e) {
      	
        e.printStackTrace();
      }
     
    }
    XInfo.gotoInfo(ms, request, response, "info.cleanusermail.success", null, 0);
  }
  
  /**
   * 检测用户文件夹完整性
   * @param userPath 用户路径
   * @return Maildir及其子目录、account.xml、profile.xml都存在时返回true，否则返回false
   */
  
  public static boolean checkIntegrality(String userPath){
  	String maildirPath = userPath + SysConts.FILE_SEPARATOR + "Maildir";
  	File fTest = new File(maildirPath);
  	if(!fTest.exists() || !fTest.isDirectory()){
  		return false;
  	}
  	maildirPath = userPath + SysConts.FILE_SEPARATOR + "Maildir" + SysConts.FILE_SEPARATOR + "new";
  	fTest = new File(maildirPath);
  	if(!fTest.exists() || !fTest.isDirectory()){
  		return false;
  	}
  	maildirPath = userPath + SysConts.FILE_SEPARATOR + "Maildir" + SysConts.FILE_SEPARATOR + "del";
  	fTest = new File(maildirPath);
  	if(!fTest.exists() || !fTest.isDirectory()){
  		return false;
  	}
  	maildirPath = userPath + SysConts.FILE_SEPARATOR + "Maildir" + SysConts.FILE_SEPARATOR + "draft";
  	fTest = new File(maildirPath);
  	if(!fTest.exists() || !fTest.isDirectory()){
  		return false;
  	}
  	maildirPath = userPath + SysConts.FILE_SEPARATOR + "Maildir" + SysConts.FILE_SEPARATOR + "send";
  	fTest = new File(maildirPath);
  	if(!fTest.exists() || !fTest.isDirectory()){
  		return false;
  	}
  	maildirPath = userPath + SysConts.FILE_SEPARATOR + "Maildir" + SysConts.FILE_SEPARATOR + "spam";
  	fTest = new File(maildirPath);
  	if(!fTest.exists() || !fTest.isDirectory()){
  		return false;
  	}
  	maildirPath = userPath + SysConts.FILE_SEPARATOR + "Maildir" + SysConts.FILE_SEPARATOR + "virus";
  	fTest = new File(maildirPath);
  	if(!fTest.exists() || !fTest.isDirectory()){
  		return false;
  	}
  	maildirPath = userPath + SysConts.FILE_SEPARATOR + "account.xml";
  	fTest = new File(maildirPath);
  	if(!fTest.exists() || !fTest.isFile()){
  		return false;
  	}
  	maildirPath = userPath + SysConts.FILE_SEPARATOR + "profile.xml";
  	fTest = new File(maildirPath);
  	if(!fTest.exists() || !fTest.isFile()){
  		return false;
  	}
  	
  	return true;
  	
  }
  
    /* 功能：为各邮件目录下所有用户目录重新生成账号和档案文件
    * 参数：initPassword 初始密码 
    */
  public static void db2txt(String initPassword) {
  	
  	MaildirEntry[] mdes = MailMain.s_config.getMaildirEntrys();
    if (mdes==null)
      return;
    
    for (int u=0;u<mdes.length;u++)
    {
    	String pathMaildir = mdes[u].m_Path;
    	File fMaildir = new File(pathMaildir);
    	if(fMaildir.exists() &&  fMaildir.isDirectory()){
    		
    		File[] fsTemp = fMaildir.listFiles();
    		if (fsTemp!=null)
    		{
    			for (int i=0;i<fsTemp.length;i++)
    			{
    				String domainName = fsTemp[i].getName();
    				if (fsTemp[i].isDirectory() && !domainName.equals(".") && !domainName.equals("..")){
			    		db2txt_Domain(initPassword, domainName);
			    	}
			    }
    		}
    	}
    }
  }
  
  /**
   * Each subdirectory of the domain is treated as a username. A failure for one user is printed
   * and the scan continues with the next.
   */
  private static void db2txt_Domain(String initPassword, String domainName) {
  	
  	MaildirEntry[] mdes = MailMain.s_config.getMaildirEntrys();
    if (mdes==null)
      return;
    
    for (int u=0;u<mdes.length;u++)
    {
    	String pathDomain = mdes[u].m_Path + SysConts.FILE_SEPARATOR + domainName;
    	File fDomain = new File(pathDomain);
    	if(fDomain.exists() &&  fDomain.isDirectory()){
    		
    		File[] fsTemp = fDomain.listFiles();
    		if (fsTemp!=null)
    		{
    			for (int i=0;i<fsTemp.length;i++)
    			{
    				try{
	    				String userName = fsTemp[i].getName();
	    				if (fsTemp[i].isDirectory() && !userName.equals(".") && !userName.equals("..")){
			    			db2txt_User(initPassword, userName, domainName);
			    		}
    				}catch(Exception e){
    					e.printStackTrace();
    				}
			    }
    		}
    	}
    }
  }
  
  /**
   * Overwrites account.xml with a fresh account that has all services enabled and the password set
   * through setPassword_sys. Only postmaster in domain root becomes system admin. Write failures
   * are silently ignored.
   */
  private static void db2txt_User(String initPassword, String username, String domain) {
  	String strCFPath = UserAccount.getSuitUserPath(username,domain) + SysConts.FILE_SEPARATOR + "account.xml";
  	
  	//指定账号初始配置信息
  	UserAccount ua = new UserAccount();
		ua.username = username;
		ua.m_domain = domain;
		ua.enable = "true";
		if(username.equals("postmaster") && domain.equals("root")){
			ua.usertype = UserAccount.usertype_SYSTEMADMIN;
		}else{
			ua.usertype = UserAccount.usertype_USER;
		}
		ua.enable_imap4 = "true";
		ua.enable_pop3 = "true";
		ua.enable_smtp = "true";
	  ua.enable_webaccess = "true";
	  ua.enable_sms = "true";
	  ua.setPassword_sys(initPassword);
	
	  String strXML = ua.getXML();
	  try
	  {
	    Util.lockWrite(strCFPath, strXML.getBytes(SysConts.New_FileCharSet));
	  }
	  catch (Exception e)
	  {
	  }
	  
	  strCFPath = UserAccount.getSuitUserPath(username,domain) + SysConts.FILE_SEPARATOR + "profile.xml";
	  //指定账号档案信息
	  UserProfile up = new UserProfile(username,domain);
	  try{
			up.init(strCFPath);
		}	catch(Exception e){
		  }
		  
	  up.first_name = username;
	  
	  try {
	  	up.save();
	  }
	  catch (Exception e) {
	  }
  	
  	
  }
  /**
   * 以JSON返回所有别名
   */
  public static void getAliasList(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException{
	  MailSession ms = WebUtil.getms(request, response);
  	
	    if (ms==null)
	    {
	      AjaxUtil.ajaxFail(request, response, "info.nologin", null);
	      return;
	    }
	    
	    UserInfo userinfo = ms.userinfo;
	  	if(userinfo == null)
	  	{
	  		AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
	  		return;
	  	}
	  	
	  	JSONArray ja=new JSONArray();
	  	AliasList list=AliasList.getAliasList();
	  	Iterator it = list.hsAlias.values().iterator();
	  	while (it.hasNext()){
	  		JSONObject jo = new JSONObject();
	  		Alias alias = (Alias)it.next();
	  		try {
				jo.put("name", alias.name);
				jo.put("useraccount", alias.useraccount);
				jo.put("type", Alias.getTypeStrByTypeNum(alias.type));
			} catch (JSONException e) {
				e.printStackTrace();
			}
	  		 ja.put(jo);
	  	}
	  	
	  	Hashtable hsValues = new Hashtable();
	  	hsValues.put("aliasList", ja);
	  	AjaxUtil.ajaxSuccess(request, response, null,null, hsValues);

  }
}
