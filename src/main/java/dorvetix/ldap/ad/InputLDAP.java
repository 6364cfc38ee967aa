/*
 * Imports organizational units and user accounts from an Active Directory or plain LDAP server
 * into the local enterprise and department tree and account store. An administrator request
 * through input or input_Ajax calls syncOrgUser, which opens one LdapContext and runs two phases.
 * syncOrg turns each OU distinguished name into a slash path and creates any missing departments.
 * syncUser collects directory users into a table keyed by email address and hands it to
 * inputUsers, which creates, updates, disables or deletes local accounts. Search bases come from
 * the configured OU list or base DN, expanded once per mail domain when they contain '^', and the
 * static fields org and orgname are shared by every method here.
 */
package dorvetix.ldap.ad;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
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
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.address.manager.impl.EnterpriseManagerImpl;
import dorvetix.addressbook.AddressList;
import dorvetix.ajax.util.AjaxUtil;
import dorvetix.alias.Alias;
import dorvetix.alias.AliasList;
import dorvetix.i18n.Resource;
import dorvetix.info.XInfo;
import dorvetix.ldap.LDAPUtil;
import dorvetix.organization.Department;
import dorvetix.organization.Enterprise;
import dorvetix.organization.OrgMain;
import dorvetix.organization.OrgUser;
import dorvetix.organization.OrgUserList;
import dorvetix.util.SysConts;
import dorvetix.util.TMConfig;
import dorvetix.util.UserAccount;
import dorvetix.util.UserAccountList;
import dorvetix.util.UserModule;
import dorvetix.util.UserProfile;
import dorvetix.util.UserUtil;
import dorvetix.util.Util;
import dorvetix.web.Domain;
import dorvetix.web.DomainAdmin;
import dorvetix.web.DomainList;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.ServerConf;
import dorvetix.web.UserAccountAdmin;
import dorvetix.web.UserInfo;
import dorvetix.web.WebUtil;

/**
 * Holds only static members, so every caller and every concurrent sync shares the two fields
 * below.
 */
public class InputLDAP 
{
	/**
	 * Organization tree that all department lookups, creations and deletions here work on;
	 * assigned by input and input_Ajax, and by getOrgList_from_AD and getOrgNameByDomain only when
	 * it is still null, and read without a null check elsewhere.
	 */
	private static OrgMain org=null;
	/**
	 * Enterprise name used as the first path segment by the one-argument getOrgPathByOrgDN and
	 * getOrgFullIdByDN, and as the fallback in getOrgNameByDomain; overwritten by checkCreateDept
	 * when it creates an enterprise and by each OU search, so it holds the choice made for the
	 * last search base processed.
	 */
	private static String orgname="";

	/**
	 * 从AD域自动导入用户
	 *
	 */
	public static void input(HttpServletRequest request,HttpServletResponse response)
			throws ServletException,IOException
	{
		// Refreshes the shared org field before syncing, because syncOrg and the plain-LDAP
		// searches read it without a null check.
		org = OrgMain.getOrgMain();

		MailSession ms = WebUtil.getms(request,response);
		
		// Without a session or login this page-style entry point forwards to an info page, whereas
		// input_Ajax answers those same cases with an Ajax failure.
		if(ms==null){
			XInfo.gotoInfo(null,request,response,"info.nologin",null,0);
			return;
		}
		
		UserInfo userinfo=ms.userinfo;
		if(userinfo==null)
		{
			XInfo.gotoInfo(ms,request,response,"info.loginfail",null,0);
			return;
		}
		// Only the root postmaster or a system administrator may run the import; anyone else gets
		// an Ajax failure even on this path.
		if(!userinfo.isPostmasterRoot() && !userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN))
		{
			AjaxUtil.ajaxFail(request, response, "info.noright", null);
			return;
		}
		
        // The password set on every account newly built from a directory entry; it is passed
        // through unchanged to syncOrgUser.
        String LDAP_AUTO_SYNC_DEFAULT_PASSWORD = WebUtil.getParameter(request, true, "LDAP_AUTO_SYNC_DEFAULT_PASSWORD");

        // syncOrgUser returns 0 or 1; 1 covers a failed bind and a failed or empty user search,
        // while a failed OU search on its own does not change the result.
        int iRet=syncOrgUser(LDAP_AUTO_SYNC_DEFAULT_PASSWORD);
        
        if(iRet==0)
        {	
        	AjaxUtil.ajaxSuccess(request, response, "info.inputad", null);
        }else{
        	AjaxUtil.ajaxFail(request, response, "info.inputadfail", null);
        }
        
	}
	
	/**
	 * 从AD域自动导入用户
	 *
	 */
	public static void input_Ajax(HttpServletRequest request,HttpServletResponse response)
			throws ServletException,IOException
	{
		// Same flow as input, except that every refusal, including a missing session or login, is
		// reported as an Ajax failure.
		org = OrgMain.getOrgMain();

		MailSession ms = WebUtil.getms(request,response);
		
		if(ms==null){
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}
		
		UserInfo userinfo=ms.userinfo;
		if(userinfo==null)
		{
			AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			return;
		}
		if(!userinfo.isPostmasterRoot() && !userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN))
		{
			AjaxUtil.ajaxFail(request, response, "info.noright", null);
			return;
		}
		
        String LDAP_AUTO_SYNC_DEFAULT_PASSWORD = WebUtil.getParameter(request, true, "LDAP_AUTO_SYNC_DEFAULT_PASSWORD");

        int iRet=syncOrgUser(LDAP_AUTO_SYNC_DEFAULT_PASSWORD);
        
        if(iRet==0)
        {	
        	AjaxUtil.ajaxSuccess(request, response, "info.inputad", null);
        }else{
        	AjaxUtil.ajaxFail(request, response, "info.inputadfail", null);
        }
        
	}
	
	/**
	 * 获取LdapContext连接对象
	 * @throws NamingException
	 */
	public static LdapContext getConnectionFromPool()throws NamingException
	{
		//设置LDAP连接属性
		Properties env = new Properties(); 
		// Uses the JDK LDAP provider with a simple bind as the configured admin DN; each call
		// opens a new context, and the pool property lets the provider reuse an idle connection
		// opened with the same environment.
		env.put( Context.INITIAL_CONTEXT_FACTORY,"com.sun.jndi.ldap.LdapCtxFactory");
		env.put( Context.PROVIDER_URL,"ldap://"+ServerConf.LDAP_SERVER+":"+ServerConf.LDAP_PORT);
		env.put( Context.SECURITY_AUTHENTICATION, "simple");  
		env.put( Context.SECURITY_PRINCIPAL, ServerConf.LDAP_ADMIN_DN);      //RootDN
		env.put( Context.SECURITY_CREDENTIALS, ServerConf.LDAP_PASSWORD);           //Root密码
		env.put( "com.sun.jndi.ldap.connect.pool", "true" );
		env.put( "java.naming.referral", "follow" );//如果返回的结果包含引用地址，需要定义这个属性
		// The caller owns the returned context and must close it; syncOrgUser does this through
		// LDAPUtil.closeCtx.
		return new InitialLdapContext( env, null );
	}
	
	/**
	 * 获取LdapContext连接对象；管理员DN或密码为空时使用系统配置
	 * @throws NamingException
	 */
	public static LdapContext getConnectionFromPool(String adminDN,String password)throws NamingException
	{
		// A null or empty value for either credential makes the method fall back to the configured
		// admin DN and password, so a half-filled pair is never used for the bind.
		if(adminDN==null || password==null || "".equals(adminDN) || "".equals(password)){
			return getConnectionFromPool();
		}
		
		//设置LDAP连接属性
		Properties env = new Properties(); 
		env.put( Context.INITIAL_CONTEXT_FACTORY,"com.sun.jndi.ldap.LdapCtxFactory");
		env.put( Context.PROVIDER_URL,"ldap://"+ServerConf.LDAP_SERVER+":"+ServerConf.LDAP_PORT);
		env.put( Context.SECURITY_AUTHENTICATION, "simple");  
		env.put( Context.SECURITY_PRINCIPAL, adminDN);      //RootDN
		env.put( Context.SECURITY_CREDENTIALS, password);           //Root密码
		env.put( "com.sun.jndi.ldap.connect.pool", "true" );
		env.put( "java.naming.referral", "follow" );//如果返回的结果包含引用地址，需要定义这个属性
		return new InitialLdapContext( env, null );
	}
	
	/**
	 * Stand-alone check that binds with fixed settings, lists every OU under a fixed base and
	 * turns each distinguishedName into a department path. It does not touch the organization
	 * store, because the one-argument getOrgPathByOrgDN reads only the static orgname, which is
	 * still empty here.
	 */
	public static void main(String[] args)
	{
		try
		{	
			Properties env = new Properties(); 
			//AD Domain connection parameters
			env.put( Context.INITIAL_CONTEXT_FACTORY,"com.sun.jndi.ldap.LdapCtxFactory");
			env.put( Context.PROVIDER_URL,"ldap://192.168.1.200:389");
		
			env.put( Context.SECURITY_AUTHENTICATION, "simple");        
			env.put( Context.SECURITY_PRINCIPAL, "CN=q1,ou=OFFICE,DC=test,DC=com");
			env.put( Context.SECURITY_CREDENTIALS, "PASSWORD_PLACEHOLDER");                
			// These JVM-wide JSSE properties apply to every later TLS connection in the process,
			// not only to this context.
			System.setProperty( "javax.net.ssl.trustStore", "e:\\sec1.keystore");
			System.setProperty( "javax.net.ssl.trustStorePassword", "TRUSTSTORE_PASSWORD_PLACEHOLDER");
			env.put( "com.sun.jndi.ldap.connect.pool", "true" );
			env.put( "java.naming.referral", "follow" );
			
			LdapContext ctx = null;
			 
			try	
		    { 
		       ctx = new InitialLdapContext( env, null );	       
		       
		       SearchControls searchCtls = new SearchControls();
		       searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		        
			   String searchFilter = "(&(objectCategory=organizationalUnit))";  
			   
			   int totalResults =0;
			   
			   String[] returnedAtts = {"distinguishedName"};
			   searchCtls.setReturningAttributes(returnedAtts);
			   
			   // Subtree search from the fixed base that returns only distinguishedName, so each
			   // result contributes at most that one value.
			   NamingEnumeration answer = ctx.search("dc=test,dc=com", searchFilter, searchCtls);
			   
			   ArrayList al=new ArrayList();
			   String ou="";
			   
               while (answer.hasMoreElements())
               {
            	 SearchResult sr = (SearchResult)answer.next();
            	 Attributes Attrs = sr.getAttributes();
            	 // Reset for each entry, so a result without distinguishedName yields an empty DN;
            	 // getOrgPathByOrgDN maps that to an empty path and the check below skips it.
            	 ou="";
            	 if (Attrs != null) {
                   try {
                	   NamingEnumeration  ne = Attrs.getAll();
                       while (ne.hasMore()){
                    	   Attribute attr = (Attribute)ne.next();
                    	   String attrId = attr.getID();	                    	   
                    	   NamingEnumeration e = attr.getAll();
                    	   while(e.hasMore()){
                    		   String value = e.next().toString();
                    		   if(attrId.equals("distinguishedName"))
                    		   {
                    			   ou=value;
                    		   }
                    		   
                    		   totalResults++;
                    	   }
                    	  
                       }
                       
                       
                       // Because orgname is empty here, a DN such as
                       // OU=East,OU=Sales,DC=test,DC=com becomes /Sales/East.
                       String full_name=getOrgPathByOrgDN(ou);
                       if(full_name!=null && !full_name.equals(""))
                       {
                    	   al.add(full_name);
                       }
                         
                   } catch (NamingException e)	{
                	   e.printStackTrace();
                	   MailMain.s_log.log("",1,9134,e);
                   }
            	 }
               }
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * 同步ou组织结构和用户信息
	 *
	 */
	public static int syncOrgUser(String default_password)
	{
		// Here and throughout the class the log text follows the configured log language, while
		// the numeric code is the same in both branches.
		if(ServerConf.i_LOG_LANGUAGE==TMConfig.LOG_LANGUAGE_CHINESE)
			MailMain.s_log.log("0",1,12930,"开始同步LDAP");
		else
			MailMain.s_log.log("0",1,12930,"Start to Sync LDAP Account");

		//获取LdapContext连接对象
		int iRet=0;
	    LdapContext ctx = null;
	    try	{
	        // One context serves both phases. Departments are created first so that
	        // getOrgFullIdByDN can resolve each user's OU to an existing department id.
	        ctx = getConnectionFromPool();
	        iRet=syncOrg(ctx);
	        
	        // iRet is overwritten here, so the value returned reflects only the user phase; a
	        // failed OU search is logged inside syncOrg but does not by itself make this method
	        // return 1.
	        iRet=syncUser(ctx,default_password);
	       
	    }catch (Exception e) {
		    // Reached mainly when getConnectionFromPool cannot bind, in which case ctx is still
		    // null; the failure is logged and 1 is returned.
		    e.printStackTrace();
		     //关闭LdapContext
		    LDAPUtil.closeCtx(ctx);
		    
		    if(ServerConf.i_LOG_LANGUAGE==TMConfig.LOG_LANGUAGE_CHINESE)
		    	MailMain.s_log.log("0",1,12900,"同步LDAP失败!连接服务器失败。");
		    else
		    	MailMain.s_log.log("0",1,12900,"fail to Sync LDAP Account, failed to connect to ldap server.");
		    
		    return 1;
	    }  
	    
	     //关闭LdapContext
	    LDAPUtil.closeCtx(ctx);

	    if(ServerConf.i_LOG_LANGUAGE==TMConfig.LOG_LANGUAGE_CHINESE)
	    	 MailMain.s_log.log("0",2,12931,"同步LDAP结束");
	    else
	    	 MailMain.s_log.log("0",2,12931,"end to Sync LDAP Account");

	    return iRet;
		
	}
	
	/**
	 * 同步ou组织结构
	 * @param ctx
	 */
	public static int syncOrg(LdapContext ctx)
	{
		// Receives slash paths such as Acme/Sales/East, one for each OU found under the configured
		// search bases.
		ArrayList al = new ArrayList();  
		// A nonzero code from any search base stops the whole department phase, so nothing is
		// created or deleted even for bases that were read successfully.
		int iRet=getOrgList_from_ADorLDAP(ctx,al);
		if(iRet!=0)
		{
			if(ServerConf.i_LOG_LANGUAGE==TMConfig.LOG_LANGUAGE_CHINESE)
		    	 MailMain.s_log.log("0",2,12901,"同步LDAP组织部门失败!连接服务器失败。");
		    else
		    	MailMain.s_log.log("0",2,12901,"fail to Sync LDAP organization, failed to connect to ldap server.");

			return 1;
		}
		
		if(al!=null && al.size()>0)
		{
			for(int i=0;i<al.size();i++)
			{
				String full_name=(String)al.get(i);
				// checkCreateDept returns 0 after walking the path, 2 when the full path already
				// exists and 1 for an empty name, so only 0 is logged as a creation; repeated
				// paths from overlapping bases come back as 2.
				int iiRet=checkCreateDept(full_name);
				if(iiRet==0)
				{
					if(ServerConf.i_LOG_LANGUAGE==TMConfig.LOG_LANGUAGE_CHINESE)
						MailMain.s_log.log("0",2,12902,"创建组织部门："+full_name);
					else
						MailMain.s_log.log("0",2,12902,"create deparment:"+full_name);
				}
			}
		}
		
		//删除了ou.则系统删除organizationdepartment
		if(ServerConf.s_LDAP_AUTO_SYNC_ORG_DELETEACTION.equals(TMConfig.LDAP_AUTO_SYNC_ORG_DELETEACTION_TYPE_DELETE))
		{
			// Runs only under the delete action. Each local department whose full name is missing
			// from the paths just read is removed, so an OU search that returned nothing would
			// remove every department with a non-empty name. ht maps department id to full name.
			Hashtable ht = new Hashtable();
			org.getDepartmentFullNames(ht);
			
			Enumeration enumx=ht.keys();
			while(enumx.hasMoreElements())
			{
				String id=(String)enumx.nextElement();
				String full_name=(String)ht.get(id);
				
				// The match is exact String equality against the paths built by getOrgPathByOrgDN.
				if(!"".equals(full_name) && !al.contains(full_name)){
					org.delDepartment_byFullName(full_name);
					if(ServerConf.i_LOG_LANGUAGE==TMConfig.LOG_LANGUAGE_CHINESE)
						MailMain.s_log.log("0",2,12903,"删除组织部门："+full_name);
					else
						MailMain.s_log.log("0",2,12903,"delete deparment:"+full_name);
				}
			}//end while
			
			// The phase reports 0 whether or not any department was created or deleted.
			return 0;
		}//end if 同步active directory 的删除动作  

		return 0;
	}
	
	
	/**
	 * Ensures that an enterprise and a chain of nested departments exist for a path like
	 * Acme/Sales/East. The first segment names the enterprise and each later segment a department
	 * under the previous one. Returns 1 for null or empty input, 2 when the whole path already is
	 * a department, and 0 after walking the path.
	 */
	private static int checkCreateDept(String departmentname)
	{
		 String deptFullName="";
		 
		 if(departmentname==null || "".equals(departmentname))
			 return 1;
		 
		 // A path built with an empty enterprise name starts with '/'. That slash is dropped, so
		 // in /Sales/East the segment Sales is then taken as the enterprise name.
		 if(departmentname.startsWith("/"))
			 departmentname=departmentname.substring(1);
		 
		 String org_name="";
		 // With no '/' at all, org_name stays empty and the split below has a single element, so
		 // no department is created.
		 if(departmentname.indexOf("/")>-1)
			 org_name=departmentname.substring(0,departmentname.indexOf("/"));
		 
		Enterprise e=org.findEnterprise_byName(org_name);
		
		// A missing enterprise is created at the root (pid '/') with both limits at -1 and saved
		// immediately, and orgname is pointed at it.
		if(e==null){
			 e = new Enterprise();
			 e.Id="org_" + Util.getSNO();
			 e.Name=org_name;
			 
			 e.iMaxMailboxSize=-1;
			 e.iMaxUsers=-1;
			 e.isLeaf="Y";
			 e.pid="/";
			 e.SortNo=0;
				
			 org.EnterpriseList.add(e);
			 org.save();
				
			 orgname=org_name;
		}
		
		 
		//查找这个organization 是否已经存在
		String[] deptNameArr=Util.split(departmentname, "/");
		
		// After the split, deptNameArr[0] is the enterprise name; the loop starts at index 1, the
		// first department level.
		String parentDeptId="";
		String parentDeptName="";
		Department dept = null;
		
		Department ds=null;
		String subtype="";
		String dataType=AddressList.dataType;
		
		// Looked up by the full path without its leading slash; a hit returns 2 before any
		// department is touched, although the enterprise may already have been created above.
		Department curdept=org.findDepartment_byName(departmentname);
		if(curdept!=null)
			return 2;//exist
		
		deptFullName=e.Name;
		for (int d = 1; d <deptNameArr.length; d++) 
		{
	    	// parentDeptId becomes the full id of the department found or created in the previous
	    	// pass, so from the second level on the lookup is scoped to that parent.
	    	if(dept!=null)	
	    		parentDeptId= dept.getFullId();
	    	
	    	dept = null;
	    	
	    	deptFullName+="/"+deptNameArr[d];

	    	// On the first level parentDeptId is empty and ds stays null. The department is then
	    	// found by its full name (enterprise name plus segment), and a new one is attached
	    	// directly to the enterprise.
	    	if(!"".equals(parentDeptId))
	    		ds=org.findDepartment(parentDeptId);
	    	
	    	if (ds != null) 
	    	{
	    		// For Acme/Sales/East, the second pass looks for East among the sub-departments of
	    		// Sales rather than by full name.
	    		dept = ds.findSubDepartment_byName(deptNameArr[d]);
	    		parentDeptName=ds.getFullName();
	    	}else
	    		dept = org.findDepartment_byName(deptFullName);

		    // A new department gets a unique id, -1 limits and a pid pointing to the enclosing
		    // department or, on the first level, to the enterprise, and it is added to that
		    // parent's DepartmentList.
		    if (dept == null) {
			    dept = new Department();
			    dept.Id="dept_" + Util.getSNO();
			    dept.Name=deptNameArr[d];
			    dept.m_Enterprise=e;

			    dept.iMaxMailboxSize=-1;
			    dept.iMaxUsers=-1;

			    if(ds==null)
					 dept.pid=e.Id;
				else
			    	 dept.pid=ds.Id;

				if (ds != null) {
					dept.m_ParentDepartment=ds;
					ds.DepartmentList.add(dept);
			    }else if (e != null) {
			    	e.DepartmentList.add(dept);
				}
		    }else{			    	
		    	// A found department whose Name differs from the segment is renamed. subtype then
		    	// stays "edit" for the rest of this path, so in database mode later new levels
		    	// also go through updateDepartment instead of addDepartment.
		    	if(!dept.Name.equals(deptNameArr[d])){
		    		dept.Name=deptNameArr[d];
		    		
		    		parentDeptId= dept.getFullId();
		    		subtype="edit";
		    		
		    		if(ServerConf.i_LOG_LANGUAGE==TMConfig.LOG_LANGUAGE_CHINESE)
						MailMain.s_log.log("0",2,12904,"修改组织部门："+dept.getFullName()+" 为 "+dept.Name);
					else
						MailMain.s_log.log("0",2,12904,"modify deparment:"+dept.getFullName()+" as "+dept.Name);
		    	}		    	
			}
			    
			// In database mode each level is written through EnterpriseManagerImpl; otherwise the
			// whole organization is saved after every level.
			if(dataType!=null && !"".equals(dataType) && "database".equals(dataType)){
				if(subtype.trim().equals("edit"))
					EnterpriseManagerImpl.getInstance().updateDepartment(dept);
				else{
					int isExistById=EnterpriseManagerImpl.getInstance().addDepartment(dept);
					
					// A positive result from addDepartment is followed by delSubDepartment_byId on
					// the enterprise's DepartmentList with this department's id.
					if(isExistById>0)
				    	e.delSubDepartment_byId(e.DepartmentList, dept.Id, 0);
				}
			}else{
				org.save();
			}
		 }	
		
	    return 0;
	}
	
	

	/**
	 * 同步用户列表
	 *
	 */
	public static int syncUser(LdapContext ctx,String default_password)
	{
		if(ServerConf.i_LOG_LANGUAGE==TMConfig.LOG_LANGUAGE_CHINESE)
			MailMain.s_log.log("0",2,12910,"开始同步LDAP");
		else
			MailMain.s_log.log("0",2,12910,"start to Sync LDAP Account");
		
		// Directory users keyed by each built account's getEmailAddress(); a later entry that
		// gives the same address replaces the earlier one.
		Hashtable hsUserAccount_ad = new Hashtable();
		int iRet=getUserList(ctx,hsUserAccount_ad,default_password);
		
		// A search error returns 1 before any local account is touched.
		if(iRet!=0)
		{
			if(ServerConf.i_LOG_LANGUAGE==TMConfig.LOG_LANGUAGE_CHINESE)
		    	 MailMain.s_log.log("0",1,12906,"同步LDAP失败!连接服务器失败。");
		    else
		    	MailMain.s_log.log("0",1,12906,"fail to Sync LDAP Account, failed to connect to ldap server.");

			return 1;
		}else if(hsUserAccount_ad==null || hsUserAccount_ad.isEmpty()){
			
			// An empty result is also treated as a failure and returns 1, so inputUsers never runs
			// with an empty table.
			if(ServerConf.i_LOG_LANGUAGE==TMConfig.LOG_LANGUAGE_CHINESE)
		    	 MailMain.s_log.log("0",1,12907,"同步LDAP失败!返回记录集为空，或者是连接服务器失败。");
		    else
		    	MailMain.s_log.log("0",1,12907,"fail to Sync LDAP Account,because there is no record set,or failed to connect to ldap server.");

			return 1;
		}

		//开始进行同步的操作
		int iRetChange=inputUsers(hsUserAccount_ad);
		
		// inputUsers returns 1 when at least one account was created, deleted or disabled, or had
		// its alias changed. Only then does UserUtil.dumpTxtUser2UtilDB run, and an exception from
		// it is logged and swallowed.
		if(iRetChange!=0){
			try {
				//导回TXT Web对象表
				UserUtil.dumpTxtUser2UtilDB();
			} catch (Exception e) {
				e.printStackTrace();
				MailMain.s_log.log("0",1,13289,e);
			}
		}

		// A run without changes is logged with the failure message, yet the method still returns 0
		// below, as it does after any import that got this far.
		if(iRetChange!=0){
			if(ServerConf.i_LOG_LANGUAGE==TMConfig.LOG_LANGUAGE_CHINESE)
				 MailMain.s_log.log("0",2,12908,"同步LDAP成功");
		    else
		    	MailMain.s_log.log("0",2,12908,"success to Sync LDAP Account");
		}else{
			if(ServerConf.i_LOG_LANGUAGE==TMConfig.LOG_LANGUAGE_CHINESE)
				 MailMain.s_log.log("0",1,12909,"同步LDAP失败");
		    else
		    	MailMain.s_log.log("0",1,12909,"fail to Sync LDAP Account");
		}
		
    	return 0;
    }
    
    
    /**
     * 从AD域获取组织部门ou列表
     * @param ctx
     * @param al
     */
    private static int getOrgList_from_AD(LdapContext ctx,ArrayList al,final String searchBase,final Domain domainObj)
    {
    	// Returns 1 when no LDAP server is configured and 2 when the setting is empty, before any
    	// search. Later it returns 3 when some entry's attributes could not be read, with the
    	// remaining entries still processed, and 4 when the search or the walk over its results
    	// throws.
    	if(ServerConf.LDAP_SERVER==null)
    		return 1;
    	else if(ServerConf.LDAP_SERVER.equals(""))
    		return 2;

        int iRet=0;
    	
	    try	
	    { 
	    	SearchControls searchCtls = new SearchControls();
	    	searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        
		    // This is an AD-style filter on objectCategory; only the distinguishedName of each
		    // result is read below.
		    String searchFilter = "(&(objectCategory=organizationalUnit))";  
		    
		    int totalResults =0;
		   
		    String[] returnedAtts = {"name","whenChanged","distinguishedName"};
		    searchCtls.setReturningAttributes(returnedAtts);
		    NamingEnumeration answer = ctx.search(searchBase, searchFilter, searchCtls);
		     
		    Domain dom=domainObj;
			String str_domain=null;
			// str_domain stays null when no Domain object is passed.
			if(dom!=null)
				str_domain=dom.DomainName;
			
			
			
				if(org==null)
					org = OrgMain.getOrgMain();
				
				ArrayList orglist=org.EnterpriseList;
				
				Enterprise enterprise=null;
				String org_name="";
				
				// The enterprise that prefixes the paths defaults to the first one in the list and
				// is replaced by the first whose binddomain equals this base's domain, ignoring
				// case. If there are no enterprises at all, checkCreateOrg creates one named after
				// the domain.
				if(orglist!=null && orglist.size()>0)
				{   
					org_name=((Enterprise)orglist.get(0)).Name;
					
					for(int i=0;i<orglist.size();i++)
					{
						enterprise=(Enterprise)orglist.get(i);
						if(enterprise!=null && str_domain.equalsIgnoreCase(enterprise.binddomain))
						{
							org_name=enterprise.Name;
							break;
						}
					}
				}else{
					enterprise=checkCreateOrg(str_domain);
					if(enterprise!=null)
						org_name=enterprise.Name;
				}
			
				// Stored in the shared field, so the one-argument path helpers and
				// getOrgNameByDomain fall back to the enterprise of the last base searched.
				orgname=org_name;
		     
		    while (answer.hasMoreElements())
		    {
		    	SearchResult sr = (SearchResult)answer.next();
		    	// If distinguishedName is absent, the DN stays empty, getOrgPathByOrgDN returns an
		    	// empty path and the entry adds nothing.
		    	String ou="";
		    	Attributes Attrs = sr.getAttributes();
		    	if (Attrs != null) {
		    		try {
		    			NamingEnumeration  ne = Attrs.getAll();
		    			while (ne.hasMore()){
		    				Attribute Attr = (Attribute)ne.next();
		    				String id=Attr.getID().toString();
		    				  	  
		    				NamingEnumeration e = Attr.getAll();
		    				while(e.hasMore()){
		    					String value = e.next().toString();
		    					if(id.equals("distinguishedName"))
		    					{
		    						ou=value;
		    					}
		    					totalResults++;
		    				}
		    			}

		    			 // For example, OU=East,OU=Sales,DC=test,DC=com with enterprise Acme is
		    			 // added as Acme/Sales/East. Paths are appended without a duplicate check,
		    			 // so overlapping bases may list the same path twice.
		    			 String full_name=getOrgPathByOrgDN(ou,org_name);
		    			 if(full_name!=null && !full_name.equals("")){
		    				 al.add(full_name);
		    			 }

		    		}catch (NamingException e) {
		    			e.printStackTrace();
		    			MailMain.s_log.log("",1,9134,e);
		    			// The failing entry is skipped and the loop goes on, but the method will
		    			// return 3, which makes syncOrg abandon the department phase.
		    			iRet=3;
		    		}
		    		
		    	}
		    }
		    
		    return iRet;
	    
	    }catch (NamingException e) {
		    e.printStackTrace();
		    MailMain.s_log.log("",1,9135,e);
		    iRet=4;
	    }
	    
	    return iRet;
	}

    
    /**
     * 从LDAP服务获取组织部门ou列表
     * @param ctx
     * @param al
     */
    private static int getOrgList_from_LDAP(LdapContext ctx,ArrayList al,final String searchBase,final Domain domainObj)
    {
    	// Same return codes and enterprise selection as getOrgList_from_AD, but it filters on
    	// objectClass and builds each path from the result's name rather than from an attribute.
    	if(ServerConf.LDAP_SERVER==null)
    		return 1;
    	else if(ServerConf.LDAP_SERVER.equals(""))
    		return 2;

        int iRet=0;
    	
	    try	
	    { 
	    	SearchControls searchCtls = new SearchControls();
	    	searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        
		    String searchFilter = "(&(objectClass=organizationalUnit))";  
		    
		    int totalResults =0;
		   
		    String[] returnedAtts = {"ou"};
		    searchCtls.setReturningAttributes(returnedAtts);
		    NamingEnumeration answer = ctx.search(searchBase, searchFilter, searchCtls);
		     
		    Domain dom=domainObj;
			String str_domain=null;
			if(dom!=null)
				str_domain=dom.DomainName;
			
			
				// Reads the shared org without loading it, so org must already be set, as input
				// and input_Ajax do.
				ArrayList orglist=org.EnterpriseList;
				
				Enterprise enterprise=null;
				String org_name="";
				
				if(orglist!=null && orglist.size()>0)
				{   
					//default 
					org_name=((Enterprise)orglist.get(0)).Name;
					
					for(int i=0;i<orglist.size();i++)
					{
						enterprise=(Enterprise)orglist.get(i);
						if(enterprise!=null && str_domain.equalsIgnoreCase(enterprise.binddomain))
						{
							org_name=enterprise.Name;
							break;
						}
					}
				}else{
					enterprise=checkCreateOrg(str_domain);
					if(enterprise!=null)
						org_name=enterprise.Name;
				}
			
				orgname=org_name;
		     
		    while (answer.hasMoreElements())
		    {
		    	SearchResult sr = (SearchResult)answer.next();
		    	// Unless the result is marked non-relative, getName() is the entry's name relative
		    	// to the search base, e.g. ou=East,ou=Sales. The path then covers only the OU
		    	// levels below the base: with enterprise Acme that gives Acme/Sales/East.
		    	String dnx=sr.getName();
		    	String ou="";
		    	Attributes Attrs = sr.getAttributes();
		    	if (Attrs != null) {
		    		try {
		    			NamingEnumeration  ne = Attrs.getAll();
		    			while (ne.hasMore()){
		    				Attribute Attr = (Attribute)ne.next();
		    				String id=Attr.getID().toString();
		    			}

		    			 String full_name=getOrgPathByOrgDN(dnx,org_name);
		    			 if(full_name!=null && !full_name.equals("")){
		    				 al.add(full_name);
		    			 }

		    		}catch (NamingException e) {
		    			e.printStackTrace();
		    			MailMain.s_log.log("",1,91434,e);
		    			iRet=3;
		    		}
		    		
		    	}
		    }
		    
		    return iRet;
	    
	    }catch (NamingException e) {
		    e.printStackTrace();
		    MailMain.s_log.log("",1,9135,e);
		    iRet=4;
	    }
	    
	    return iRet;
	}
    
    
    /**
     * 从AD域获取用户列表
     */
    private static int getUserList_from_AD(LdapContext ctx,Hashtable hsUserAccount_ad,final String default_password,final String searchBase,final Domain domainObj)
    {
    	// Builds one UserAccount for each AD user that ends up with a login name and puts it into
    	// hsUserAccount_ad. Return codes follow getOrgList_from_AD: 1 or 2 for a missing or empty
    	// server setting, 3 when some entry's attributes were unreadable, and 4 when the search
    	// failed.
    	if(ServerConf.LDAP_SERVER==null)
    		return 1;
    	else if(ServerConf.LDAP_SERVER.equals(""))
    		return 2;

        int iRet=0;
    	
	    try	
	    { 
	    	SearchControls searchCtls = new SearchControls();
	    	searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        
	    	// Matches user-class objects in the Person category anywhere below the search base.
	    	String searchFilter = "(&(objectCategory=Person)(objectClass=user))";  
		    
		    int totalResults =0;
		    String[] returnedAtts = {"url","whenChanged","employeeID","name","userPrincipalName",
		    		"physicalDeliveryOfficeName","departmentNumber","telephoneNumber","otherTelephone","homePhone","FacsimileTelephoneNumber",
		    		"mobile","Company","Title","department","sAMAccountName",
		    		"whenChanged","mail","unicodePwd","displayName",
		    		"mailNickname","distinguishedName","mail",
		    		"CO","C","ST","L","streetAddress","postOfficeBox","postalCode"};
		    searchCtls.setReturningAttributes(returnedAtts);
		    NamingEnumeration answer = ctx.search(searchBase, searchFilter, searchCtls);
		     
		    Domain dom=domainObj;
			String str_domain=null;
			if(dom!=null)
				str_domain=dom.DomainName;
		     
		    while (answer.hasMoreElements())
		    {
		    	// Every field is reset for each entry, so values never carry over from one user to
		    	// the next.
		    	SearchResult sr = (SearchResult)answer.next();
		    	String strUserName="";
		    	String mobile="";
		    	String displayName="";
		    	String telephoneNumber="";
		    	String fax="";
		    	String user_ou="";
		    	String alias="";
		    	
		    	String organization="";
		    	String department="";
	    		String position="";
	    		String address="";
	    		String city="";
	    		String state_province="";
	    		String postalcode="";
	    		String country="";
	    		
	    		String mail="";
		    	
		    	Attributes Attrs = sr.getAttributes();
		    	if (Attrs != null) {
		    		try {
		    			String strName="";
		    			String struserPrincipalName="";
		    			String domain="";
		    			NamingEnumeration  ne = Attrs.getAll();
		    			while (ne.hasMore()){
		    				Attribute Attr = (Attribute)ne.next();
		    				String id=Attr.getID().toString();
		    				NamingEnumeration e = Attr.getAll();
		    				while(e.hasMore()){
		    					// Attribute IDs are compared case-sensitively in the form the
		    					// server reports them, and a multi-valued attribute keeps its last
		    					// value.
		    					String value = e.next().toString();
		    					if(id.equals("sAMAccountName"))
		    					{
		    						strUserName=value;
		    					}else if(id.equals("mobile"))
						    	{
		    						mobile=value;
						    	}else if(id.equals("displayName"))
						    	{
		    						displayName=value;
						    	}else if(id.equals("telephoneNumber"))
						    	{
		    						telephoneNumber=value;
						    	}else if(id.equals("facsimileTelephoneNumber"))
						    	{
		    						fax=value;
						    	}else if(id.equals("co"))
						    	{
		    						country=value;
						    	}else if(id.equals("st"))
						    	{
		    						state_province=value;
						    	}else if(id.equals("l"))
						    	{
		    						city=value;
						    	}else if(id.equals("streetAddress"))
						    	{
		    						address=value;
						    	}else if(id.equals("company"))
						    	{
		    						organization=value;
						    	}else if(id.equals("department"))
						    	{
		    						department=value;
						    	}else if(id.equals("title"))
						    	{
		    						position=value;
						    	}else if(id.equals("postalCode"))
						    	{
		    						postalcode=value;	
						    	}else if(id.equals("name"))
						    	{
						    		strName=value;
						    	}else if(id.equals("mail"))
						    	{
						    		mail=value;
						    	}else if(id.equals("userPrincipalName"))
		    					{
		    						// With an empty domain name, the UPN is split at '@', so
		    						// jdoe@d1 gives jdoe and d1. Otherwise the whole UPN is kept
		    						// and the domain comes from the Domain object.
		    						if("".equals(str_domain))
		    						{
		    							int iAt = value.indexOf("@");
		 		                        if (iAt != -1){
		 		                        	struserPrincipalName=value.substring(0,iAt);
		 		                        	domain=value.substring(iAt+1);
		 		                        }
		    						}else{
		    							struserPrincipalName=value;
		    							domain=str_domain;
		    						}
		    					}else if(id.equals("distinguishedName"))
		    					{
		    						user_ou=value;
		    					}

		    					totalResults++;
		    				}
		    			}

		    			
		    			// An empty domain falls back to the base's domain name, which is itself
		    			// null when no Domain object was supplied.
		    			if(domain==null)	
			    			domain="";
		    			
		    			if(domain.equals(""))
		    				domain=str_domain;
		    			
		    			// sAMAccountName is the preferred login name, with the UPN prefix as the
		    			// fallback; displayName falls back to the name attribute.
		    			if(strUserName.equals(""))
		    				strUserName=struserPrincipalName;
		    			
		    			if(displayName.equals(""))
		    				displayName=strName;
		    			
		    			// Everything from '@' on is cut off, but only when '@' is not the first
		    			// character.
		    			int iIndex = strUserName.indexOf("@");
	                    if (iIndex > 0){
		                      strUserName=strUserName.substring(0,iIndex);
		                }
	                    
	                    // A mail value overrides the domain with the part after '@': mail jdoe@d2
	                    // moves the user to d2 even if the UPN said d1.
	                    if(mail!=null && !mail.equals(""))
			    		{
			    			int  iAt = mail.indexOf("@");
			        		if(iAt!=-1){
			        			domain=mail.substring(iAt+1);
			          		}
			    		}else{
			    			mail="";
			    		}
		    			
		    			
		    			if(!strUserName.equals("")){
		    				// The lookup uses the mail value when present and name@domain
		    				// otherwise; the table key set at the end comes from
		    				// ua.getEmailAddress() instead.
		    				String userAccount=mail;
		    				
		    				if("".equals(userAccount))
		    					userAccount=strUserName+"@"+domain;
		    				
		    				// An existing account is reused, and only the profile fields below are
		    				// refreshed for it. A new account gets the import password, every
		    				// service flag on except enable_localdomain, the ordinary user type,
		    				// 50 items and -1 mailbox limits.
		    				UserAccount ua=UserAccountAdmin.getUserAccount(userAccount);
		    				if(ua==null){
		    					ua=new UserAccount();		    				  
		    					ua.m_UserProfile=new UserProfile(strUserName,domain);
		    					ua.m_UserModule=new UserModule(strUserName,domain);
		    					ua.m_UserModule.OU=user_ou;
		    					ua.m_UserModule.ldap_dn=user_ou;
		    					ua.m_UserModule.alias=alias;
		    					
		    					ua.setPassword_sys(default_password);//设置为默认密码
		    					
	    				  		ua.enable="true";
	    				  		ua.enable_smtp="true";
	    				  		ua.enable_pop3="true";
	    				  		ua.enable_imap4="true";
	    				  		ua.enable_webaccess="true";
	    				  		ua.enable_localdomain="false";
	    				  		ua.usertype=UserAccount.usertype_USER;
					    		  
	    				  		ua.username=strUserName;
	    				  		ua.m_domain=domain;
	    				  		
	    				  		ua.m_UserProfile.items=50;
				    		  
	    				  		ua.max_mailbox_msgs=-1;
	    				  		ua.max_mailbox_size=-1;
		    				  
		    				 }	
		    				  
		    				// The department id comes from the user's own DN resolved against the
		    				// enterprise bound to this domain; it is empty when no department has
		    				// that path, for example for a user outside any OU.
		    				ua.m_UserProfile.org_id=getOrgFullIdByDN(user_ou,getOrgNameByDomain(str_domain));
			    			ua.m_UserProfile.telephone=telephoneNumber;
			    			ua.m_UserProfile.mobile=mobile;
			    			ua.m_UserProfile.fax=fax;
			    			ua.m_UserProfile.first_name=displayName;
			    					
			    			ua.m_UserProfile.position=position;
			    			ua.m_UserProfile.organization=organization;
			    			ua.m_UserProfile.department=department;	
			    			ua.m_UserProfile.address=address;
			    			ua.m_UserProfile.city=city;
			    			ua.m_UserProfile.state_province=state_province;
			    			ua.m_UserProfile.postalcode=postalcode;
			    			ua.m_UserProfile.country=country;
				    		  
				    		hsUserAccount_ad.put(ua.getEmailAddress(), ua);
		    			 }

		    		}catch (NamingException e) {
		    			e.printStackTrace();
		    			MailMain.s_log.log("",1,9134,e);
		    			// The broken entry is skipped and other users are still collected, but the
		    			// method returns 3, which makes syncUser abandon the import.
		    			iRet=3;
		    		}
		    		
		    	}
		    }
		    
		    return iRet;
	    
	    }catch (NamingException e) {
		    e.printStackTrace();
		    MailMain.s_log.log("",1,9135,e);
		    iRet=4;
	    }
	    
	    return iRet;
	}
    
    
    /**
     * 从AD域或LDAP获取组织部门ou列表
     * @param ctx
     * @param al
     */
    private static int getOrgList_from_ADorLDAP(LdapContext ctx,ArrayList al)
    {
    	// Search bases come from the configured OU list when it has entries, otherwise from the
    	// base DN. A base containing '^' is expanded once per domain in DomainList through
    	// LDAPUtil.getDomainDN and searched with that Domain. Any other base is searched once with
    	// the default domain.
    	ArrayList ouList=ServerConf.LDAP_OU_LIST;
    	DomainList dl=DomainList.getDomainList();
    	
    	int iRet=0;
    	
    	//1、多个ou，单个ou,2支持^,每个ou都多个domain
    	if(ouList!=null && ouList.size()>0)
    	{
    		for(int i=0;i<ouList.size();i++)
    		{
    			LDAPOU lou=(LDAPOU)ouList.get(i);
    			String searchBase=lou.OUStr;
    			
    			//支持^,每个ou都多个domain
    			if(searchBase.indexOf("^")!=-1){
    				int  iDomainSize=dl.alDomain.size();
    	    		for(int k=0;k<iDomainSize;k++)
    	    		{
    	    			String domainDN=LDAPUtil.getDomainDN(searchBase,(Domain)dl.alDomain.get(k));
    	    			
     	    			// b_LDAP_IS_NORMAL_LDAP selects the plain-LDAP search, otherwise the AD
     	    			// search; both append to the same list.
     	    			if(ServerConf.b_LDAP_IS_NORMAL_LDAP)
     	    				iRet = getOrgList_from_LDAP(ctx,al,domainDN,(Domain)dl.alDomain.get(k));
     	    			else
     	    				iRet = getOrgList_from_AD(ctx,al,domainDN,(Domain)dl.alDomain.get(k));
     	    			
    	    			
    	    			// The first nonzero code stops everything, so later bases stay unread,
    	    			// while the list keeps what earlier bases added.
    	    			if(iRet!=0)
    	    				return iRet;
    	    		}
    				
    			}else{
    				//多个ou，单个ou,每个ou都一个domain
    				if(ServerConf.b_LDAP_IS_NORMAL_LDAP)
 	    				iRet = getOrgList_from_LDAP(ctx,al,searchBase,DomainAdmin.getDefaultDomain());
 	    			else
 	    				iRet = getOrgList_from_AD(ctx,al,searchBase,DomainAdmin.getDefaultDomain());
    				
    				if(iRet!=0)
    					return iRet;
    			} 
    		}
    		
    		// When an OU list is configured, the base DN is not searched at all.
    		return 0;
    	}
    	
    	//2、支持^,每个ou都多个domain
    	String searchBase = ServerConf.LDAP_BASE_DN;
    	// The same '^' expansion over every domain, applied here to the base DN.
    	if(searchBase.indexOf("^")!=-1)
    	{
    		int  iDomainSize=dl.alDomain.size();
    		for(int k=0;k<iDomainSize;k++)
    		{
    			String domainDN=LDAPUtil.getDomainDN(searchBase,(Domain)dl.alDomain.get(k));
    			
     			if(ServerConf.b_LDAP_IS_NORMAL_LDAP)
     				iRet = getOrgList_from_LDAP(ctx,al,domainDN,(Domain)dl.alDomain.get(k));
     			else
     				iRet = getOrgList_from_AD(ctx,al,domainDN,(Domain)dl.alDomain.get(k));
     			
    			
    			if(iRet!=0)
    				return iRet;
    		}
    		
    		return 0;
    	}
    	
    	
    	//其他一般情况
    	if(ServerConf.b_LDAP_IS_NORMAL_LDAP)
			iRet = getOrgList_from_LDAP(ctx,al,searchBase,DomainAdmin.getDefaultDomain());
		else
			iRet = getOrgList_from_AD(ctx,al,searchBase,DomainAdmin.getDefaultDomain());
		
		if(iRet!=0)
			return iRet;
    	
	    return 0;
	}
    
    
    /**
     * Walks the same search bases in the same order as getOrgList_from_ADorLDAP, fills the user
     * table instead of an OU list, and stops at the first nonzero code.
     */
    private static int getUserList(LdapContext ctx,Hashtable hsUserAccount_ad,final String default_password)
    {
    	ArrayList ouList=ServerConf.LDAP_OU_LIST;
    	DomainList dl=DomainList.getDomainList();
    	
    	int iRet=0;
    	
    	//1、多个ou，单个ou,2支持^,每个ou都多个domain
    	if(ouList!=null && ouList.size()>0)
    	{
    		for(int i=0;i<ouList.size();i++)
    		{
    			LDAPOU lou=(LDAPOU)ouList.get(i);
    			String searchBase=lou.OUStr;
    			
    			//支持^,每个ou都多个domain
    			if(searchBase.indexOf("^")!=-1){
    				int  iDomainSize=dl.alDomain.size();
    	    		for(int k=0;k<iDomainSize;k++)
    	    		{
    	    			String domainDN=LDAPUtil.getDomainDN(searchBase,(Domain)dl.alDomain.get(k));
    	    			
     	    			if(ServerConf.b_LDAP_IS_NORMAL_LDAP)
     	    				iRet = getUserList_from_LDAP(ctx,hsUserAccount_ad,default_password,domainDN,(Domain)dl.alDomain.get(k));
     	    			else
     	    				iRet = getUserList_from_AD(ctx,hsUserAccount_ad,default_password,domainDN,(Domain)dl.alDomain.get(k));
     	    			
    	    			
    	    			if(iRet!=0)
    	    				return iRet;
    	    		}
    				
    			}else{
    				//多个ou，单个ou,每个ou都一个domain
    				if(ServerConf.b_LDAP_IS_NORMAL_LDAP)
 	    				iRet = getUserList_from_LDAP(ctx,hsUserAccount_ad,default_password,searchBase,DomainAdmin.getDefaultDomain());
 	    			else
 	    				iRet = getUserList_from_AD(ctx,hsUserAccount_ad,default_password,searchBase,DomainAdmin.getDefaultDomain());
    				
    				if(iRet!=0)
    					return iRet;
    			} 
    		}
    		
    		return 0;
    	}
    	
    	//2、支持^,每个ou都多个domain
    	String searchBase = ServerConf.LDAP_BASE_DN;
    	if(searchBase.indexOf("^")!=-1)
    	{
    		int  iDomainSize=dl.alDomain.size();
    		for(int k=0;k<iDomainSize;k++)
    		{
    			String domainDN=LDAPUtil.getDomainDN(searchBase,(Domain)dl.alDomain.get(k));
    			
     			if(ServerConf.b_LDAP_IS_NORMAL_LDAP)
     				iRet = getUserList_from_LDAP(ctx,hsUserAccount_ad,default_password,domainDN,(Domain)dl.alDomain.get(k));
     			else
     				iRet = getUserList_from_AD(ctx,hsUserAccount_ad,default_password,domainDN,(Domain)dl.alDomain.get(k));
     			
    			
    			if(iRet!=0)
    				return iRet;
    		}
    		
    		return 0;
    	}
    	
    	
    	//其他一般情况
    	if(ServerConf.b_LDAP_IS_NORMAL_LDAP)
			iRet = getUserList_from_LDAP(ctx,hsUserAccount_ad,default_password,searchBase,DomainAdmin.getDefaultDomain());
		else
			iRet = getUserList_from_AD(ctx,hsUserAccount_ad,default_password,searchBase,DomainAdmin.getDefaultDomain());
		
		if(iRet!=0)
			return iRet;
    	
	    return 0;
	}
	
	
    
    
    /**
     * 从LDAP服务获取用户列表
     */
    private static int getUserList_from_LDAP(LdapContext ctx,Hashtable hsUserAccount_ad,final String default_password,final String searchBase,final Domain domainObj)
    {
    	// Plain-LDAP counterpart of getUserList_from_AD with the same return codes. It always
    	// builds a fresh UserAccount, and for users that already exist locally it copies quota,
    	// item count and last name from the stored account.
    	if(ServerConf.LDAP_SERVER==null)
    		return 1;
    	else if(ServerConf.LDAP_SERVER.equals(""))
    		return 2;

        int iRet=0;
    	
	    try	
	    { 
	    	// The filter below is an OR, so an entry of any one of the three classes is returned.
	    	SearchControls searchCtls = new SearchControls();
	    	searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        
	    	//Specify the search filter to match
	    	String searchFilter = "(|(objectClass=inetOrgPerson)(objectClass=person)(objectClass=commonObjectClass))";
		    	
		    int totalResults =0;
		    //Specify the attributes to return
		    String[] returnedAtts = {"url","whenChanged","employeeID","name","userPrincipalName",
		    		"physicalDeliveryOfficeName","departmentNumber","telephoneNumber","otherTelephone","homePhone","FacsimileTelephoneNumber",
		    		"mobile","Company","Title","department","sAMAccountName",
		    		"whenChanged","mail","unicodePwd","displayName",
		    		"mailNickname","distinguishedName","mail",
		    		"CO","C","ST","L","streetAddress","postOfficeBox","postalCode",
		    		"DN","SN"};
		    searchCtls.setReturningAttributes(returnedAtts);

	    	
	    	//Search for objects using the filter
	    	NamingEnumeration answer = ctx.search(searchBase, searchFilter, searchCtls);
	    	
	    	// The search base and filter, and below every attribute value, are printed to standard
	    	// output.
	    	System.out.println("ldap inputUsers searchBase:"+searchBase+" searchFilter:"+searchFilter);

	    	Domain dom=domainObj;
			String str_domain=null;
			if(dom!=null)
				str_domain=dom.DomainName;
	    	
	    	//Loop through the search results
	    	while (answer.hasMoreElements())
	    	{
	    		SearchResult sr = (SearchResult)answer.next();
	    		String dnx=sr.getName();
	    		String strUserName="";
		    	String mobile="";
		    	String displayName="";
		    	String telephoneNumber="";
		    	String fax="";
		    	String user_ou="";
		    	String mail="";
		    	
		    	String organization="";
		    	String department="";
	    		String position="";
	    		String address="";
	    		String city="";
	    		String state_province="";
	    		String postalcode="";
	    		String country="";

	    		Attributes Attrs = sr.getAttributes();
	    		
	    		if (Attrs != null){
	    			try{
	    				String strName="";
	    				String struserPrincipalName="";
	    				// domain starts as the base's domain name, so an entry without UPN or mail
	    				// keeps it.
	    				String domain=str_domain;
	    				NamingEnumeration ne = Attrs.getAll();
	    				while (ne.hasMore()){
	    					Attribute Attr = (Attribute)ne.next();
	    					String id = Attr.getID().toString();

	    					NamingEnumeration e = Attr.getAll();

	    					while(e.hasMore()){
	    						String value = e.next().toString();
		                		  
	    						System.out.println("id="+id+"    AttributeValues="+value);
		                		  
	    						String dn=null;
	    						// cn and uid both set the login name, and whichever the server
	    						// lists last wins. displayName is ignored; sn is used as the
	    						// display name instead.
	    						if(id.equals("cn"))
	    						{
	    							strUserName=value;
	    						}else if(id.equals("dn"))
	    						{
	    							dn=value;
	    						}else if(id.equals("uid"))
	    						{
	    							strUserName=value;	
	    						}else if(id.equals("mobile"))
	    						{
	    							mobile=value;
	    						}else if(id.equals("displayName"))
	    							;
	    						else if(id.equals("sn"))
	    						{
	    							displayName=value;
	    						}else if(id.equals("telephoneNumber"))
	    						{
	    							telephoneNumber=value;
	    						}else if(id.equals("facsimileTelephoneNumber"))
	    						{
	    							fax=value;
	    						}else if(id.equals("co"))
	    						{
	    							country=value;
	    						}else if(id.equals("st"))
	    						{
	    							state_province=value;
	    						}else if(id.equals("l"))
	    						{
	    							city=value;
	    						}else if(id.equals("streetAddress"))
	    						{
	    							address=value;
	    						}else if(id.equals("company"))
	    						{
	    							organization=value;
	    						}else if(id.equals("department"))
	    						{
	    							department=value;
	    						}else if(id.equals("title"))
	    						{
	    							position=value;
	    						}else if(id.equals("postalCode"))
	    						{
	    							postalcode=value;	
	    						}else if(id.equals("name"))
	    						{
	    							strName=value;							
	    						}else if(id.equals("mail"))
	    						{
	    							mail=value;							
	    						}else if(id.equals("userPrincipalName"))
	    						{
	    							if("".equals(str_domain))
	    							{
	    								int iAt = value.indexOf("@");
	    								if (iAt != -1){
	    									struserPrincipalName=value.substring(0,iAt);
	    									domain=value.substring(iAt+1);
	    		                        }
	    							}else{
	    								struserPrincipalName=value;
	    								domain=str_domain;
	    							}
	    								
	    						}else if(id.equals("distinguishedName"))
	    						{
	    							user_ou=value;							
	    						}
		                		 
		                		 // A configured LDAP_USERNAME_FIELD overrides the cn/uid choice
		                		 // whenever an attribute with exactly that ID is seen.
		                		 if(ServerConf.LDAP_USERNAME_FIELD!=null && !ServerConf.LDAP_USERNAME_FIELD.equals(""))
		                		 {
		                			 if(ServerConf.LDAP_USERNAME_FIELD.equals(id))
		                			 {
		                				 strUserName=value;
		                			 }
		                		 }
		               
		                		totalResults++;
		                	}
		                }
		                
		                // Same fallbacks as the AD path: the UPN prefix for the login name, name
		                // for the display name, the mail domain over the base's domain, and the
		                // part from '@' on stripped from the login name.
		                if(strUserName.equals(""))
		                	strUserName=struserPrincipalName;
		                
		                if(displayName.equals(""))
		    				displayName=strName;
		                
		                
		                if(mail!=null && !mail.equals(""))
			    		{
			    			int  iAt = mail.indexOf("@");
			        		if(iAt!=-1){
			        			domain=mail.substring(iAt+1);
			          		}
			    		}
		                
	                    int iIndex = strUserName.indexOf("@");
	                    if (iIndex > 0){
		                      strUserName=strUserName.substring(0,iIndex);
		                }
	                    
		                if(!strUserName.equals("")){

		                	UserAccount ua=new UserAccount();
		    				  
		    				ua.m_UserProfile=new UserProfile(strUserName,domain);
		    				ua.m_UserModule=new UserModule(strUserName,domain);
		    				ua.m_UserModule.OU=user_ou;
		    				ua.m_UserModule.ldap_dn=user_ou;
		    				
		    				// The import password is set on every account built here, but for an
		    				// existing user inputUsers copies only profile fields, so the stored
		    				// password is kept.
		    				ua.setPassword_sys(default_password);//设置用户的默认密码
		    				// This value is resolved first from distinguishedName and then
		    				// replaced below by the department found through the entry's relative
		    				// name, if there is one.
		    				ua.m_UserProfile.org_id=getOrgFullIdByDN(user_ou,getOrgNameByDomain(str_domain));
		    				ua.m_UserProfile.telephone=telephoneNumber;
		    				ua.m_UserProfile.mobile=mobile;
		    				ua.m_UserProfile.fax=fax;
		    				
		    				
		    				ua.m_UserProfile.first_name=displayName;
		    				
		    				
		    				ua.enable="true";
		    				ua.enable_smtp="true";
		    				ua.enable_pop3="true";
		    				ua.enable_imap4="true";
		    				ua.enable_webaccess="true";
		    				ua.enable_localdomain="false";
		    				ua.usertype=UserAccount.usertype_USER;
				    		  
		    				ua.m_domain=domain;
		    				ua.username=strUserName;
		    				
		    				// A relative name uid=jdoe,ou=East,ou=Sales with enterprise Acme gives
		    				// Acme/Sales/East; the uid= part is ignored because only OU components
		    				// count.
		    				ua.m_UserProfile.org_name=getOrgPathByOrgDN(dnx,getOrgNameByDomain(str_domain));		    				
		    				if(ua.m_UserProfile.org_name!=null && !ua.m_UserProfile.org_name.equals(""))
		    				{		    				
		    					Department d=org.findDepartment_byName(ua.m_UserProfile.org_name);
		    					if(d!=null)
		    						ua.m_UserProfile.org_id=d.getFullId();	
		    				}

								  
		    				// A new user gets 50 items, -1 limits, an empty last name and the
		    				// directory's address fields. An existing user takes items, limits and
		    				// last name from the stored account, and gets the address fields only
		    				// if that account could be loaded.
		    				if(!UserAccount.existUser(strUserName,domain)){
		    					ua.m_UserProfile.items=50;
		    							  
		    					ua.max_mailbox_msgs=-1;
		    					ua.max_mailbox_size=-1;
		    								
		    					ua.m_UserProfile.last_name="";
		    					ua.m_UserProfile.position=position;
		    					ua.m_UserProfile.organization=organization;
		    					ua.m_UserProfile.department=department;
		    					ua.m_UserProfile.address=address;
		    					ua.m_UserProfile.city=city;
		    					ua.m_UserProfile.state_province=state_province;
		    					ua.m_UserProfile.postalcode=postalcode;
		    					ua.m_UserProfile.country=country;
		    						
		    				}else {
		    							  
		    					UserAccount tua=UserAccountAdmin.getUserAccount(domain,strUserName);
		    					if(tua!=null){
		    								
		    						ua.m_UserProfile.items=tua.m_UserProfile.items;
		    						ua.max_mailbox_msgs=tua.max_mailbox_msgs;
		    						ua.max_mailbox_size=tua.max_mailbox_size;
		    						ua.m_UserProfile.last_name=tua.m_UserProfile.last_name;
		    						ua.m_UserProfile.position=position;
		    						ua.m_UserProfile.organization=organization;
		    						ua.m_UserProfile.department=department;
		    						ua.m_UserProfile.address=address;
		    						ua.m_UserProfile.city=city;
		    						ua.m_UserProfile.state_province=state_province;
		    						ua.m_UserProfile.postalcode=postalcode;
		    						ua.m_UserProfile.country=country;
		    									  
		    					}
		    							  
		    				}
		    							  
		    				// Keyed by ua.getEmailAddress(), so entries that resolve to the same
		    				// address overwrite each other.
		    				hsUserAccount_ad.put(ua.getEmailAddress(), ua);
		    						  
	                	 }
		                
	    			}catch (NamingException e) {
	    				e.printStackTrace();
		    			MailMain.s_log.log("",1,9134,e);
		    			iRet=3;
	    			}
	    		}
	    	}//end while
	    	
	    return iRet;
	    	
	    }catch (NamingException e) {
		    e.printStackTrace();
		    MailMain.s_log.log("",1,9135,e);
		    iRet=4;
	    }
	    
	    return iRet;
	}
	
	
    
    /**
     * 导入用户列表
     */
    private static int inputUsers(Hashtable hsUserAccount_ad)
    {
    	// Set to 1 by any successful creation, deletion or disable, and by an alias change;
    	// profile updates of existing accounts alone leave it at 0.
    	int iRetChange=0;
    	UserAccountList ual=UserAccountList.getTotalUserAccountList();
    	
    	System.out.println("inputldap ual.size:"+ual.alUserAccount.size()+" ldap server users:"+hsUserAccount_ad.size());
    	MailMain.s_log.log("",4,91342,"start sync ldap(ad) user to system,orginal useraccount list size:"+ual.alUserAccount.size()+" ldap server users:"+hsUserAccount_ad.size());

    	ArrayList alNew=new ArrayList();
    	ArrayList alModify=new ArrayList();
    	ArrayList alDelete=new ArrayList();
    	int iSize=ual.getTotalAccounts();
    	UserAccount uaCur=null;
    	
    	Hashtable hsUserAccount_tm = new Hashtable();
    	// Indexes each local account outside the root domain by email address. An account missing
    	// from the directory table is queued for removal, but only when that table is non-empty.
    	for(int i=0;i<iSize;i++)
    	{
    		uaCur=(UserAccount)ual.alUserAccount.get(i);
    		// Root-domain accounts are never queued for removal and are left out of the local
    		// index.
    		if(uaCur.m_domain.equals("root"))
    			continue;
    		
    		String strUserAccount=uaCur.getEmailAddress();
    		hsUserAccount_tm.put(strUserAccount, uaCur);
    		
    		//已经被删除的用户
    		if( !(hsUserAccount_ad==null || hsUserAccount_ad.isEmpty()) )
    		{
    			//在AD域中已经被删除了
    			if(!hsUserAccount_ad.containsKey(strUserAccount))
    			{
    				alDelete.add(uaCur);
    			}
    		}
    	}
    	
    	// A directory entry with no local counterpart becomes a new account; every other entry
    	// becomes a modification, whatever its current contents.
    	Enumeration enumx=hsUserAccount_ad.keys();
    	while(enumx.hasMoreElements())
    	{
    		String strUserAccount=(String)enumx.nextElement();
    		
    		if(!hsUserAccount_tm.containsKey(strUserAccount)){
    			alNew.add((UserAccount)hsUserAccount_ad.get(strUserAccount) );
    		}else{
    			alModify.add((UserAccount)hsUserAccount_ad.get(strUserAccount) );
    		}  		
    	}
    	
    	MailMain.s_log.log("",4,913402,"sync ldap(ad) user new users:"+alNew.size()+" modify users:"+alModify.size()+" delete users:"+alDelete.size());
    	
    	AliasList alias_list=null;
    	alias_list=AliasList.getAliasList();

    	//新增的用户
    	int iNew=alNew.size();
    	UserAccount ua=null;
    	OrgUserList oul=OrgUserList.getOrgUserList();

    	boolean bAliasChange=false;
    	
    	for(int i=0;i<iNew;i++)
    	{
    		ua=(UserAccount)alNew.get(i);
    		
			try{
				// An alias that differs from the account's address replaces the account's existing
				// TYPE_ALIAS entries; the alias list is saved once, after this loop.
				if(ua.m_UserModule!=null && !"".equals(ua.m_UserModule.alias) && !ua.m_UserModule.alias.equals(ua.getEmailAddress()) && alias_list!=null)
				{
					alias_list.clearAliasbyUseraccount(ua.getEmailAddress(), Alias.TYPE_ALIAS);
					alias_list.putAlias(ua.m_UserModule.alias,ua.getEmailAddress(), Alias.TYPE_ALIAS);
					bAliasChange=true;
				}
				
				// The department id is kept aside and cleared on the account, so makeUserAccount
				// gets an empty org_id. Membership is added through OrgUserList only after
				// creation succeeds.
				String departmentid=ua.m_UserProfile.org_id;
				ua.m_UserProfile.org_id="";
				
				// The account's DN is read back from the directory and checked. A disabled
				// directory account is logged and not created, and it will count as new again on
				// the next run.
				String user_ou=LDAPUtil.getADUserDNfromADServer(ua);
    			if(!LDAPUtil.checkEnable(user_ou))
    			{   
    				//禁用用户不能创建
    				MailMain.s_log.log("",4,91343,ua.getEmailAddress()+" is disable,can't be input");
    			}else{
    				ua.userfrom="ldap_input";
					//创建用户
					Resource res=MailMain.i18n_resmgr.getDefault(null);
					// A return of 0 means the account was created; any other code is logged and
					// the loop moves on.
					int iRet = ua.makeUserAccount(res,false,false);
			        if(iRet==0){
			        	iRetChange=1;
			        	
			        	if(!"".equals(departmentid))
			        		oul.addUsers(departmentid,ua.getEmailAddress(),false,0);
			        	
			        	if(ServerConf.i_LOG_LANGUAGE==TMConfig.LOG_LANGUAGE_CHINESE)
							 MailMain.s_log.log("",2,9130,iRet+" LDAP成功创建用户("+ua.getEmailAddress()+")");
			      	    else
			      	    	MailMain.s_log.log("",2,9130,iRet+" success to create user("+ua.getEmailAddress()+")");
			        }else{
			        	if(ServerConf.i_LOG_LANGUAGE==TMConfig.LOG_LANGUAGE_CHINESE)
				        	MailMain.s_log.log("",1,913023,iRet+" LDAP创建用户("+ua.getEmailAddress()+") 失败,返回值:"+iRet);
				        else
				            MailMain.s_log.log("",1,913023,iRet+" fail to create user("+ua.getEmailAddress()+"),iRet:"+iRet);
			        }
    			}
			}catch(Exception e){
				 // An exception for one user is logged, and the remaining new users are still
				 // processed.
				 e.printStackTrace();
				 MailMain.s_log.log("",1,93201,e);
			}   	
    	}
    	
    	if(bAliasChange){
    		try{
    			alias_list.save();
    		}catch(Exception e){
    			e.printStackTrace();
    		}
    	}

    	//修改的用户；组织部门发生变化
    	for(int i=0;i<alModify.size();i++)
    	{
    		ua=(UserAccount)alModify.get(i);
    		
    		// Membership is compared with the first OrgUser record for the address. A different
    		// department id moves the user and keeps its sort number; a user without a record is
    		// added, even when the directory gave no department.
    		String departmentid=ua.m_UserProfile.org_id;
			ua.m_UserProfile.org_id="";
			
			ArrayList al=oul.findOrgUser(ua.getEmailAddress());
			OrgUser ou=null;
			if(al!=null && al.size()>0)
				ou=(OrgUser)al.get(0);
			
			if(ou!=null && !ou.DepartmentFullId.equals(departmentid)){
				oul.clearUser(ua.getEmailAddress(), false);
				oul.addUsers(departmentid,ua.getEmailAddress(), false, ou.SortNo);
			}
			
			if(ou==null)
				oul.addUsers(departmentid, ua.getEmailAddress(), false, 0);
			
    		// Changes are applied to the stored account rather than to the table entry, and its
    		// m_File is pointed at account.xml under the user's path before saving.
    		UserAccount tua=UserAccountAdmin.getUserAccount(ua.getEmailAddress());
    		
    		if(tua!=null)
    		{
    			String strAccountPath=tua.getSuitUserPath()+SysConts.FILE_SEPARATOR+"account.xml";
	        	tua.m_File=strAccountPath;
	        	
	        	String user_ou=LDAPUtil.getADUserDNfromADServer(tua);
    			// The enable state follows the directory on every run: a disabled directory
    			// account is disabled locally, and an enabled one has all its service flags
    			// switched back on.
    			if(!LDAPUtil.checkEnable(user_ou))
    				tua.enable="false";
    			else{
    				tua.enable="true";
    				tua.enable_smtp="true";
    				tua.enable_pop3="true";
    				tua.enable_imap4="true";
    				tua.enable_webaccess="true";
    			}				        	
    	
		        try{
		        	tua.userfrom="ldap_input";
		        	
			        tua.m_UserProfile.first_name=ua.m_UserProfile.first_name;
			        tua.m_UserProfile.telephone=ua.m_UserProfile.telephone;
			  		tua.m_UserProfile.mobile=ua.m_UserProfile.mobile;
			  		tua.m_UserProfile.fax=ua.m_UserProfile.fax;
			  		tua.m_UserProfile.position=ua.m_UserProfile.position;
			  		tua.m_UserProfile.organization=ua.m_UserProfile.organization;
			  		tua.m_UserProfile.department=ua.m_UserProfile.department;		
			  	    tua.m_UserProfile.address=ua.m_UserProfile.address;
			  		tua.m_UserProfile.city=ua.m_UserProfile.city;
			  		tua.m_UserProfile.state_province=ua.m_UserProfile.state_province;
			  		tua.m_UserProfile.postalcode=ua.m_UserProfile.postalcode;
			  		tua.m_UserProfile.country=ua.m_UserProfile.country;
			  				       	
			  		// Unlike for new users, the alias list is saved at once, and the alias is
			  		// appended to the stored module alias after a ';'.
			  		if(ua.m_UserModule!=null && !"".equals(ua.m_UserModule.alias) && !ua.m_UserModule.alias.equals(ua.getEmailAddress())&& alias_list!=null)
					{
						alias_list.clearAliasbyUseraccount(ua.getEmailAddress(), Alias.TYPE_ALIAS);
						alias_list.putAlias(ua.m_UserModule.alias,ua.getEmailAddress(), Alias.TYPE_ALIAS);
						alias_list.save();
						
						iRetChange=1;
						tua.m_UserModule.alias+=";"+ua.m_UserModule.alias;
					}
			  				        	
			  		// A nonzero code from saveProfile is only logged and does not affect the
			  		// change flag.
			  		int iRet=tua.saveProfile(false,true,false);
	        	
	        		if(iRet==0){
	        			if(ServerConf.i_LOG_LANGUAGE==TMConfig.LOG_LANGUAGE_CHINESE)
	        				MailMain.s_log.log("",2,9130,iRet+" LDAP成功修改用户("+ua.getEmailAddress()+")");
	        			else
	        				MailMain.s_log.log("",2,9130,iRet+" success to modify user("+ua.getEmailAddress()+")");
	        		}else{
	        			if(ServerConf.i_LOG_LANGUAGE==TMConfig.LOG_LANGUAGE_CHINESE)
	        				MailMain.s_log.log("",1,913091,iRet+" LDAP修改用户("+ua.getEmailAddress()+")失败，错误码："+iRet);
	        			else
	        				MailMain.s_log.log("",1,913091,iRet+" fail to modify user("+ua.getEmailAddress()+"), errcode:"+iRet);
	        		}
				        	
	        	}catch(Exception e){
					e.printStackTrace();
					MailMain.s_log.log("",1,93202,e);
				}
    		}		
    	}
    	
    	// Membership changes from both loops are written in a single save.
    	oul.save();
    	
		//删除的用户
		int iDelete=alDelete.size();
		for(int i=0;i<iDelete;i++)
        {
			ua=(UserAccount)alDelete.get(i);
			ua.userfrom="ldap_input";
			
			// The configured delete action decides what happens to accounts gone from the
			// directory. "none" keeps them, "delete" removes them by domain and name, and
			// "disable" clears enable and saves account.xml; any other value does nothing.
			if(!ServerConf.s_LDAP_AUTO_SYNC_DELETEACTION.equals(TMConfig.LDAP_AUTO_SYNC_DELETEACTION_TYPE_NONE))
    		{	
				if(ServerConf.s_LDAP_AUTO_SYNC_DELETEACTION.equals(TMConfig.LDAP_AUTO_SYNC_DELETEACTION_TYPE_DELETE))
				{			
					UserAccountAdmin.deleteUserFromName(ua.m_domain,ua.username);
					iRetChange=1;
					
					 if(ServerConf.i_LOG_LANGUAGE==TMConfig.LOG_LANGUAGE_CHINESE)
			    			MailMain.s_log.log("",2,9131,"成功删除用户("+ua.username+"@"+ua.m_domain+")");
			    		else
			    			MailMain.s_log.log("",2,9131,"success to delete user("+ua.username+"@"+ua.m_domain+")");
					}else if(ServerConf.s_LDAP_AUTO_SYNC_DELETEACTION.equals(TMConfig.LDAP_AUTO_SYNC_DELETEACTION_TYPE_DISABLE))
					{
						ua.enable="false";
					
					try{
						String strAccountPath=ua.getSuitUserPath()+SysConts.FILE_SEPARATOR+"account.xml";
						ua.m_File=strAccountPath;
						ua.userfrom="ldap_input";
						// A save failure is logged and leaves iRetChange unchanged.
						ua.save(false,true,false);
						
						iRetChange=1;
					}catch(Exception e){
						e.printStackTrace();
						MailMain.s_log.log("",1,93203,e);
					}
							   
					 if(ServerConf.i_LOG_LANGUAGE==TMConfig.LOG_LANGUAGE_CHINESE)
			    			MailMain.s_log.log("",2,9132,"成功禁用用户("+ua.username+"@"+ua.m_domain+")");
			    		else
			    			MailMain.s_log.log("",2,9132,"success to disable user("+ua.username+"@"+ua.m_domain+")");

	        	}
	        }
        }

		return iRetChange;

    }


	
	/**
	 * 
	 * @param ou   OU=方案规划/部门二/部门一/业务部,DC=test,DC=com
	 * @return 部门的完整ID，未找到时为空字符串
	 */
    public static String getOrgFullIdByDN(String ou)
    {
		// Uses the shared orgname, meaning the enterprise chosen by the last OU search or the last
		// one created in checkCreateDept.
		return getOrgFullIdByDN(ou,orgname);
	}

    private static String getOrgFullIdByDN(String ou,String org_name)
    {
		// Resolves DN to path to department, and returns the department's full id or an empty
		// string when no department has that full path.
		String full_name=getOrgPathByOrgDN(ou,org_name);

		
	    Department dept = org.findDepartment_byName(full_name); 		    
	    
	    String departmentid="";
		
	    if(dept!=null)
	    	departmentid=dept.getFullId();
	    
	    return departmentid;
	}
    
    /**
     * 
     * @param ou   OU=方案规划/部门二/部门一/业务部,DC=test,DC=com
     * @return 组织名加部门路径，没有OU时为空字符串
     */
    public static String getOrgPathByOrgDN(String ou)
    {
    	return getOrgPathByOrgDN(ou,orgname);
    }

    private static String getOrgPathByOrgDN(String ou,String org_name)
    {
    	String deptPath="";
    	// Only commas split the DN. An OU value containing '/', as in the example above, therefore
    	// becomes several levels once checkCreateDept splits the path on '/'.
    	String[] ouArr=ou.split(",");
	    if(ouArr!=null && ouArr.length>0)
	    {
	    	// Components are read from last to first so that the outermost OU comes first:
	    	// OU=East,OU=Sales,DC=test,DC=com with enterprise Acme gives Acme/Sales/East.
	    	for(int a=ouArr.length-1;a>=0;a--){
		    	// A component counts if it contains OU= or ou= anywhere; substring(3) assumes that
		    	// this prefix starts the component, with no space after the comma.
		    	if(ouArr[a].indexOf("OU=")>-1 || ouArr[a].indexOf("ou=")>-1)
		    	{
		    		// Components containing Domain Controllers are left out of the path.
		    		if(ouArr[a].indexOf("Domain Controllers")<0)
	    				deptPath+="/"+ouArr[a].substring(3);
		    	}
	    	}
	    }
	    
	    // A DN without any OU component yields an empty string rather than the bare enterprise
	    // name, and callers treat that as having no department.
	    if(!"".equals(deptPath))
	    	return org_name+deptPath;
	    	
	    return "";
	}
    
    private static String getOrgNameByDomain(String str_domain)
    {
    	// Loads org here when no entry point has done so yet.
    	if(org==null)
    		org = OrgMain.getOrgMain();
    	ArrayList orglist=org.EnterpriseList;
    	// With no enterprises the shared orgname is returned. Otherwise the result is the
    	// enterprise whose binddomain matches, ignoring case, or the first enterprise when none
    	// matches or the domain is null.
    	if(orglist==null || orglist.size()==0)
    		return orgname;
    	for(int i=0;i<orglist.size();i++)
    	{
    		Enterprise enterprise=(Enterprise)orglist.get(i);
    		if(enterprise!=null && str_domain!=null && str_domain.equalsIgnoreCase(enterprise.binddomain))
    			return enterprise.Name;
    	}
    	return ((Enterprise)orglist.get(0)).Name;
    }
    
    private static Enterprise checkCreateOrg(String domain)
    {
    	// This local org, and the local orgname below, shadow the static fields, so this method
    	// neither reads nor changes the shared ones.
    	OrgMain org = OrgMain.getOrgMain();

    	 // Returns null for a missing or empty domain; getOrgList_from_AD and getOrgList_from_LDAP
    	 // then keep an empty enterprise name.
    	 if(domain==null || "".equals(domain))
			 return null;
    	
    	 String orgid="org_" + Util.getSNO();
		 String orgname=domain;

		 // The lookup is by name, which equals the domain. An existing enterprise of that name is
		 // returned as is; otherwise a root-level one with its domain field set is created and
		 // saved.
		 Enterprise e=org.findEnterprise_byName(orgname);
		 if(e==null){
				e = new Enterprise();
				e.Id=orgid;
				e.Name=orgname;
				e.domain=domain;
			 
				e.iMaxMailboxSize=-1;
				e.iMaxUsers=-1;
				e.isLeaf="Y";
				e.pid="/";
				e.SortNo=0;
				
				org.EnterpriseList.add(e);
				org.save();
		 }
		 
		 return e;
    }
    
}
