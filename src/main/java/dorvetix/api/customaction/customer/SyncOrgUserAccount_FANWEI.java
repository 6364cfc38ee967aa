/*
 * Mirrors an HR database's company, subcompany, department and staff tables into the mail server's
 * organization tree, department memberships and user accounts. sync opens a JDBC connection from
 * bundle settings, runs SyncOrg so departments exist, then runs SyncUserAccount to create, update
 * or disable accounts and attach them to those departments. Department paths have the form
 * /rootId/subcompanyId/parent_child/..., built by getLDDeptFullID (ancestor ids) and getTMFullId
 * (path text), with names from getLDDeptFullName. The static DEPT_HEAD and DEPT_NAME_HEAD prefixes
 * are shared: callers must set them before these helpers read them. getSyncOrgList and
 * getSyncUserAccount produce readable change lists without writing anything.
 */
package dorvetix.api.customaction.customer;

import java.io.File;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import dorvetix.address.manager.impl.EnterpriseManagerImpl;
import dorvetix.addressbook.AddressList;
import dorvetix.api.customaction.SyncUserAccount;
import dorvetix.dbpool.DBUtil;
import dorvetix.defaultset.UserDefaultSettingService;
import dorvetix.i18n.ResourceManager;
import dorvetix.io.ReadLineInput;
import dorvetix.organization.Department;
import dorvetix.organization.Enterprise;
import dorvetix.organization.OrgMain;
import dorvetix.organization.OrgUserList;
import dorvetix.util.ByteBuffer;
import dorvetix.util.LongObj;
import dorvetix.util.TMConfig;
import dorvetix.util.UserAccount;
import dorvetix.util.UserAccountList;
import dorvetix.util.UserModule;
import dorvetix.util.UserProfile;
import dorvetix.util.Util;
import dorvetix.web.DomainAdmin;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;
import dorvetix.web.UserAccountAdmin;

/**
 * Implements SyncUserAccount; sync is the only instance method, and every other member is static
 * and shares the static fields below.
 */
public class SyncOrgUserAccount_FANWEI implements SyncUserAccount{
	/**
	 * Root organization id; SyncOrg replaces the default with the id of the last HrmCompany row,
	 * and getLDComFullID stops climbing once it reaches this value.
	 */
	private static String cmorgid = "32";
	/**
	 * Root name, used as the enterprise name and as the first part of DEPT_NAME_HEAD; SyncOrg
	 * overwrites it together with cmorgid.
	 */
	private static String cmorgname = "示例公司";
	/**
	 * Domain for the accounts SyncUserAccount creates or updates; it and the four connection
	 * settings below are filled by the static block.
	 */
	private static String domain = "";
	private static String URL = "";
	private static String DRIVER = "";
	private static String USERNAME = "";
	private static String PWD = "";
	/**
	 * Full-id prefix read by getTMFullId, getTMDeptFullId, getLDFullId, getDeptFullName and the
	 * path-based checkCreateDept, e.g. "/32/5" for root 32 and subcompany 5; as a static it holds
	 * whatever the last caller wrote.
	 */
	private static String DEPT_HEAD = "";
	/**
	 * Name-path counterpart of DEPT_HEAD, read by getLDDeptFullName, getDeptFullName and the
	 * path-based checkCreateDept, e.g. "/Root/Sub".
	 */
	private static String DEPT_NAME_HEAD = "";
	/**
	 * No placeholders; SyncOrg keeps only the last row it returns.
	 */
	private static String companysql = "select id,companyname,companydesc from HrmCompany ";
	/**
	 * One placeholder, the company id; a canceled value of 0 or null counts as active.
	 */
	private static String subcompany = "select id,subcompanyname,subcompanydesc,showorder from HrmsubCompany where  (canceled =0 or canceled is null) and  companyid= ?";
	/**
	 * One placeholder on c.id. Helpers that wrap this text as a subquery therefore bind the inner
	 * value at index 1 and their own filter at countParams(tablesql)+1, which is 2. Each row is a
	 * department joined to its subcompany, and the showorder column is the subcompany's.
	 */
	private static String cmorgsql = "select c.id as companyid,c.subcompanyname,c.supsubcomid,c.showorder,d.id as dept_id,d.departmentmark,d.supdepid from hrmsubcompany c,hrmdepartment d  where d.subcompanyid1 = c.id and (d.canceled =0 or d.canceled is null) and(c.canceled =0 or c.canceled is null) AND c.id = ?";
	/**
	 * No placeholders, so a wrapped outer filter binds at index 1; a row appears only when both
	 * the department and its subcompany are canceled.
	 */
	private static String cmdelorgsql = "select c.id as companyid,c.subcompanyname,c.supsubcomid,c.showorder,d.id as dept_id,d.departmentmark,d.supdepid from hrmsubcompany c,hrmdepartment d  where d.subcompanyid1 = c.id and (d.canceled =1) and(c.canceled =1) ";
	/**
	 * Column positions are read by index: 1 login, 2 password, 3 last name, 4 subcompany id, 5
	 * subcompany name, 6 department id, 7 and 13 department mark, 8 status, 9 telephone, 10
	 * mobile, 11 parent subcompany, 12 parent department, 14 resource id.
	 */
	private static String cmusersql = "select r.loginid,r.password,r.lastname,d.subcompanyid1,c.subcompanyname,d.id,d.departmentmark,r.status,r.telephone,r.mobile,c.supsubcomid,d.supdepid,d.departmentmark,r.id from hrmsubcompany c,hrmdepartment d,hrmresource r where r.loginid is not null and r.departmentid = d.id and r.subcompanyid1 = c.id  ";
	private static String cmtestorgsql = "select c.id as companyid,c.subcompanyname,c.supsubcomid,c.showorder,d.id as dept_id,d.departmentmark,d.supdepid from hrmsubcompany c,hrmdepartment d  where d.id = c.id and (d.canceled =0 or d.canceled is null) and(c.canceled =0 or c.canceled is null)";	
	
	/**
	 * Runs once at class load; ResourceBundle.getString throws MissingResourceException for an
	 * absent key, so a bundle lacking any of the five keys makes class initialization fail.
	 */
	static
	  {
		ResourceBundle rb = ResourceBundle.getBundle("dorvetix.api.customaction.customer.config.conf");
		URL = rb.getString("FW.URL");
		DRIVER = rb.getString("FW.DRIVER");
		USERNAME = rb.getString("FW.USERNAME");
		PWD = rb.getString("FW.PWD");
		domain = rb.getString("FW.DOMAIN");
	  }
	
	@Override
	public int sync(){
		// getConnection returns null when connecting fails; the finally block checks for that
		// before closing.
		Connection conn = getConnection();
		try {
		if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
			MailMain.s_log.log("", 2, 910098, "开始同步组织机构");
		else
			MailMain.s_log.log("", 2, 910098, "begin to sync organization");
		SyncOrg(conn);
		if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
			MailMain.s_log.log("", 2, 910098, "成功同步组织机构");
		else
			MailMain.s_log.log("", 2, 910098, "success to sync organization");

		if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
			MailMain.s_log.log("", 2, 910098, "开始同步用户");
		else
			MailMain.s_log.log("", 2, 910098, "begin to sync user");
		// Only the user pass is guarded here, because SyncUserAccount wraps every failure in a
		// RuntimeException.
		try {
			SyncUserAccount(conn);
		} catch (RuntimeException re) {
			MailMain.s_log.log("", 1, 910098, "fail to sync user");
			return 1;
		}
		if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
			MailMain.s_log.log("", 2, 910098, "成功同步用户");
		else
			MailMain.s_log.log("", 2, 910098, "success to sync user");
		
		return 0;
		} finally {
			// Closing in finally releases the connection on both return paths.
			try {
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Creates or updates a mail account for each HR staff row, then resets its department
	 * membership. All rows are read into arrays first; account work happens in a second loop. Any
	 * exception is wrapped in a RuntimeException, which sync turns into return code 1.
	 */
	public static void SyncUserAccount(Connection conn)
	{
		Statement stm = null;
				
		try {
			stm = conn.createStatement();
			OrgMain org = OrgMain.getOrgMain();
			OrgUserList oul =OrgUserList.getOrgUserList();
			ResultSet rs = stm.executeQuery(cmusersql);
			
			UserAccountList ual = new UserAccountList();
			// Loads the existing account list into ual.alUserAccount, which the loop below indexes
			// by resource id.
			ual.init("",2,"",0,100000, 0,null,null,null,null);			
			Hashtable<String, UserAccount> userTable = new Hashtable<String, UserAccount>();
		
		    //traverse user list
		    List userList = ual.alUserAccount;		    
		    int iSize = userList.size();	    
 		    //index existing accounts by oid
		    UserAccount tmpUa = null;
		    // Only accounts with a module are indexed; if two accounts carry the same oid, the
		    // later one overwrites the earlier one in the table.
		    for(int i=0;i<iSize;i++)
		    {
			    tmpUa = ((UserAccount)userList.get(i));
			    if(tmpUa!=null&&tmpUa.m_UserModule!=null)
			        userTable.put(tmpUa.m_UserModule.oid,tmpUa);
		    }			
			UserAccount ua = null;
			
			String domainName = domain;
			int iRet =0;
			String departmentid = "";
			ArrayList userAl = new ArrayList();
		    
			String username = null;			
			String status = "";
			String userid = "";
			int iStatus = 0;
			
			// First pass copies each row into a 14-slot array: 0 company id, 1 company name, 2
			// parent company, 3 left empty, 4 department id, 5 department name, 6 parent
			// department, 7 login, 8 display name, 9 mobile, 10 telephone, 11 password, 12 status,
			// 13 resource id.
			while(rs.next())
			{
				username = rs.getString(1);
				if(username==null)
					continue;
					
				// Logins are trimmed and lower-cased so lookups ignore HR casing; a login of only
				// spaces becomes empty here rather than being skipped.
				username = username.trim();				
				username = username.toLowerCase();
				
				String firstname = rs.getString(3);
				// The display name falls back to the login when the last name is missing or empty.
				if(firstname==null||("".equals(firstname)))
					firstname = username;
				
				String companyname = rs.getString(5)==null?"":rs.getString(5);
				
				departmentid = rs.getString(6)==null?"":rs.getString(6);
				departmentid = departmentid.trim();
				
				status = rs.getString(8);
				String telephone = rs.getString(9)==null?"":rs.getString(9);
				String mobile = rs.getString(10)==null?"":rs.getString(10);
				String companyid = rs.getString(4)==null?"":rs.getString(4);
				String supsubcomid = rs.getString(11)==null?"":rs.getString(11);
				String subdeptid = rs.getString(12)==null?"":rs.getString(12);
				String dept_name = rs.getString(13)==null?"":rs.getString(13);
				userid = rs.getString(14);
				String pwd = rs.getString(2)==null?"":rs.getString(2);
				String[] value = new String[14];
				value[0] = companyid;
				value[1] = companyname;
				value[2] = supsubcomid;
				value[3] = "";
				value[4] = departmentid;
				value[5] = dept_name;
				value[6] = subdeptid;
				value[7] = username;
				value[8] = firstname;
				value[9] = mobile;
				value[10] = telephone;
				value[11] = pwd;
				value[12] = status;
				value[13] = userid;
				userAl.add(value);
			}
			int m = 0;
			for(;m<userAl.size();m++){
				ua = null;
				String[] value = (String[])userAl.get(m);
				username = value[7];
				status = value[12];
				userid = value[13];
				// Status becomes an int; values above 3 disable the account and keep it out of any
				// department below.
				iStatus = Util.getInt4String(status);
				// Short-circuit evaluation means the oid table is consulted only when the login is
				// empty. Such a row is skipped unless an account already carries that resource id.
				// For a non-empty login, ua stays null here and is looked up by domain and login
				// next.
				if((username==null||"".equals(username))&&(ua=userTable.get(userid))==null){
					continue;
				}
				String firstname = value[8];
				if(ua==null)
					ua = UserAccountAdmin.getUserAccount(domainName,username);
				String pwd = value[11];
				if(firstname==null||("".equals(firstname)))
					firstname = username;		
				
				//set department id
				departmentid = value[4];
				String mobile = value[9];
				String telephone = value[10];
				String companyid = value[0];
				// Prefix for this user's company, e.g. cmorgid 32 and company 5 give /32/5;
				// getTMFullId below builds the department path on it.
				DEPT_HEAD = "/"+cmorgid+"/"+value[0];
				DEPT_NAME_HEAD="/"+cmorgname+"/"+value[1];
				// An account that exists but is not enabled keeps its profile unchanged, though
				// its membership is still cleared below.
				if(ua!=null)
				{						
					//if user has registered				
					if("true".equalsIgnoreCase(ua.enable))
					{
						// Name, phones and resource id are refreshed from HR on every run; the oid
						// keeps the account findable by resource id on later runs.
						ua.m_UserProfile.first_name = firstname;
						ua.m_UserProfile.mobile = mobile;
						ua.m_UserProfile.telephone = telephone;						
						ua.m_UserModule.oid = userid;
						if(iStatus>3){
							ua.enable="false";
						}
						ua.saveProfile(false, true);
						MailMain.s_log.log("0", 2, 1381071, "updatex user "+username+"@"+domainName+" id :"+userid);						
					}						
				}
				else
				{
					// A new account gets every protocol enabled, a mailbox size of 1048576 and a
					// message limit of -1, and then the shared default settings are applied on
					// top. A failure while reading those defaults is printed, and creation
					// continues.
					ua = new UserAccount();
					ua.username = username;
					ua.m_domain = domainName;									
					ua.m_UserProfile =new UserProfile();
					ua.m_UserModule = new UserModule(username,domainName);
					ua.m_UserProfile.items = 50;	
					ua.enable = "true";
					ua.enable_smtp = "true";
					ua.enable_pop3 = "true";
					ua.enable_imap4 = "true";
					ua.enable_webaccess = "true";			
					ua.max_mailbox_size = 1048576;
					ua.max_mailbox_msgs = -1;
					try
					{
						//apply default mail settings
						UserDefaultSettingService udss = UserDefaultSettingService.getUserDefaultSettingService();
						Hashtable defaultSetting =udss.getAttributes();
						if(defaultSetting!=null&&defaultSetting.size()>0)
							UserDefaultSettingService.setDefaultSetting(ua,defaultSetting);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
		
					ua.m_UserProfile.first_name = firstname;

					ua.m_UserProfile.mobile = mobile;
					ua.m_UserProfile.telephone = telephone;						
					ua.m_UserModule.oid = userid;
					if(iStatus>3){
						ua.enable="false";
					}
					if(ua.m_UserProfile.first_name==null)
						ua.m_UserProfile.first_name = "";
					// The result code from makeUserAccount is only logged; the membership step
					// below runs either way.
					iRet = ua.makeUserAccount(ResourceManager.m_DefResource);					
					MailMain.s_log.log("0", 2, 1381071, "addx user "+username+"@"+domainName+" id :"+userid+" result:"+iRet);		
				}	
				// Ancestors start from the user's parent department (slot 6), not the department
				// itself; getTMFullId then appends company_department from slots 0 and 4. E.g.
				// department 20 under 12 in company 5 gives /32/5/5_12/5_20.
				ArrayList ld_id_al = getLDDeptFullID(cmorgsql,conn,value[0],value[6]);
				String tb_fullid = getTMFullId(cmorgsql,conn,ld_id_al,value);
				MailMain.s_log.log("0", 2, 1381072, "__user  "+username+"@"+domainName+" tb_fullid___:"+tb_fullid);
				// Membership is cleared in both branches, so a user who moved departments is not
				// left in the old one. Only users with status 3 or lower are re-added, and only
				// when the computed path names an existing department.
				if(iStatus>3){
					oul.clearUser(ua.getEmailAddress(), false);
				}else{
					oul.clearUser(ua.getEmailAddress(), false);
					Department userDept = org.findDepartment(tb_fullid);
					if(userDept !=null){
						oul.addUsers(userDept.getFullId(), ua.getEmailAddress(), false,0);
					}
				}
			}
			
			// Memberships are saved once, after every user has been handled.
			oul.save();
			rs.close();
			rs.close();
			stm.close();
		} catch (Exception e2) {
			e2.printStackTrace();
			throw new RuntimeException(e2);
		}
	}
	
	/**
	 * Builds the department tree in three stages: the root company, each active subcompany as a
	 * level-2 node, and every active department of that subcompany as a deeper path. It then
	 * removes departments whose row and subcompany are both canceled. DEPT_HEAD and DEPT_NAME_HEAD
	 * are set before the path helpers read them. SQL errors are logged and end the pass without
	 * rethrowing.
	 */
	public static void SyncOrg(Connection conn)
	{		
		ArrayList al_comNames = new ArrayList();
		
		try{
				MailMain.s_log.log("0", 2, 1381071, "start to sync org");
				Statement stm = null;
				ResultSet rs = null;			
				PreparedStatement ps = null;
				ps = conn.prepareStatement(companysql);
				rs = ps.executeQuery();
				// With several HrmCompany rows, the last one becomes cmorgid and cmorgname.
				while(rs.next()){
					cmorgname = rs.getString(2);
					cmorgid = rs.getString(1);
				}
				DBUtil.close(rs, ps, null);
				Department d = null;
				ps =  conn.prepareStatement(subcompany);
				ps.setInt(1, Util.getInt4String(cmorgid));
				rs = ps.executeQuery();
				String subCompanyId = "";
				String subCompanyName = "";
				String subCompanyDesc = "";
				String showorder = "";
				while(rs.next()){
					subCompanyId = rs.getString(1);
					subCompanyName = rs.getString(2);
					subCompanyDesc = rs.getString(3);
					showorder = rs.getString(4);
					DEPT_HEAD = "/"+cmorgid;
					DEPT_NAME_HEAD="/"+cmorgname;
					// Level 2 skips the prefix already held in DEPT_HEAD, so only the subcompany
					// segment is created or renamed, e.g. id path /32/5 with name path /Root/Sub.
					d = checkCreateDept(DEPT_HEAD+"/"+subCompanyId, DEPT_NAME_HEAD+"/"+subCompanyName, showorder, 2);
				
					// The prefix now includes the subcompany, so the department paths computed
					// below start at /32/5.
					DEPT_HEAD = "/"+cmorgid+"/"+subCompanyId;
					DEPT_NAME_HEAD="/"+cmorgname+"/"+subCompanyName;
					PreparedStatement ps2 = conn.prepareStatement(cmorgsql);
					ps2.setString(1, subCompanyId);	
					ResultSet rs2 = ps2.executeQuery();
					ArrayList al = new ArrayList();
					// Rows are buffered as 7-slot arrays (0 company, 1 name, 2 parent company, 3
					// showorder, 4 department, 5 department name, 6 parent department) before the
					// per-row helper queries run on the same connection.
					while(rs2.next()){
						String companyid = rs2.getString(1)==null?"":rs2.getString(1);
						String companyname = rs2.getString(2)==null?"":rs2.getString(2);
						String pcompanyid = rs2.getString(3)==null?"":rs2.getString(3);
						showorder = rs2.getString(4)==null?"":rs2.getString(4);
						String dept_id = rs2.getString(5)==null?"":rs2.getString(5);
						String dept_name = rs2.getString(6)==null?"":rs2.getString(6);
						String pdept_id = rs2.getString(7)==null?"":rs2.getString(7);
						String[] value = new String[7];
						value[0] = companyid; value[1] = companyname; value[2]=pcompanyid; value[3]=showorder;
						value[4] = dept_id; value[5]=dept_name; value[6] = pdept_id;
						al.add(value);
					}
					// For each department, the ancestor list yields the id path, the id path
					// yields the name path, and the show-order path is built the same way.
					// checkCreateDept at level 3 then walks the segments after the subcompany,
					// creating missing levels and renaming changed ones.
					for(int i=0;i<al.size();i++){
						String[] value = (String[])al.get(i);
						ArrayList ld_id_al = getLDDeptFullID(cmorgsql,conn,value[0],value[6]);
						String tb_fullid = getTMFullId(cmorgsql,conn,ld_id_al,value);
						String fullname = getLDDeptFullName(cmorgsql,conn,tb_fullid);
						showorder = getLDDeptShowOrder(cmorgsql,conn,ld_id_al,value);
						d = checkCreateDept(tb_fullid, fullname, showorder, 3);
					}
					
				}
				OrgMain org = OrgMain.getOrgMain();
				//delete department which is deleted
				ArrayList delAl = new ArrayList();
				stm = conn.createStatement();
				// Canceled rows are collected first, then mapped to paths and removed from the
				// tree.
				ResultSet rs3= stm.executeQuery(cmdelorgsql);
				while(rs3.next()){				
					String companyid = rs3.getString(1)==null?"":rs3.getString(1);
					String companyname = rs3.getString(2)==null?"":rs3.getString(2);
					String pcompanyid = rs3.getString(3)==null?"":rs3.getString(3);
					showorder = rs3.getString(4)==null?"":rs3.getString(4);
					String dept_id = rs3.getString(5)==null?"":rs3.getString(5);
					String dept_name = rs3.getString(6)==null?"":rs3.getString(6);
					String pdept_id = rs3.getString(7)==null?"":rs3.getString(7);
					String[] value = new String[7];
					value[0] = companyid; value[1] = companyname; value[2]=pcompanyid; value[3]=showorder;
					value[4] = dept_id; value[5]=dept_name; value[6] = pdept_id;
					delAl.add(value);				
				}
				for(int i = 0;i<delAl.size();i++){
					String[] value =(String[])delAl.get(i);
					// Paths are computed over cmdelorgsql, because the canceled rows are absent
					// from cmorgsql.
					ArrayList ld_id_al = getLDDeptFullID(cmdelorgsql,conn,value[0],value[6]);
					String tb_fullid = getTMFullId(cmdelorgsql,conn,ld_id_al,value);
					// Only departments actually present in the tree are deleted and logged.
					Department delDept = org.findDepartment(tb_fullid);
					if(delDept !=null){
						org.delDepartment(tb_fullid);
						MailMain.s_log.log("0", 2, 1381071, "delete deparment "+delDept.getFullId()+" fullname:"+delDept.getFullName());		
					}
				}
		}
		catch (SQLException e1)
		{
			MailMain.s_log.log("0", 1, 1381071, "fail to sync org",e1);
			e1.printStackTrace();
		}
	}
	
	/**
	 * Alternative tree build keyed by uid strings such as parent_id, looked up through
	 * findDepartment_uid instead of full paths. It uses the (+) outer-join notation and creates
	 * first-level subcompanies, then the other subcompanies, then top-level departments. Deeper
	 * departments follow by scanning a list that grows as it is read, and canceled departments are
	 * deleted last.
	 */
	public static void SyncOrg1(Connection conn)
	{		
		Enterprise e = null;
		OrgMain org = OrgMain.getOrgMain();
		OrgUserList oul =OrgUserList.getOrgUserList();
		try{
				Statement stm = conn.createStatement();
				
				String sql = "select c.id,c.subcompanyname,c.supsubcomid,c.showorder,d.id,d.departmentmark,d.supdepid from hrmsubcompany c,hrmdepartment d  where d.subcompanyid1(+) = c.id and (d.canceled =0 or d.canceled is null) and(c.canceled =0 or c.canceled is null) ";
				String orderBy = " order by c.supsubcomid,d.supdepid";
				String querySql = "";
				
				//query root company 
				querySql = "select distinct c.id,c.subcompanyname,c.supsubcomid,c.showorder,d.supdepid from hrmsubcompany c,hrmdepartment d  where d.subcompanyid1(+) = c.id and (d.canceled =0 or d.canceled is null) and(c.canceled =0 or c.canceled is null) and c.supsubcomid=? ";		
				PreparedStatement ps = conn.prepareStatement(querySql+orderBy);
				ps.setString(1, cmorgid);
				ResultSet rs = ps.executeQuery();
				MailMain.s_log.log("0", 2, 1381071, "start to sync org");
				
				String org_id = cmorgid;
				String org_name = cmorgname;
				
				// The root enterprise is created in memory if missing; it is saved by the org.save
				// call after the first loop.
				e = org.findEnterprise(org_id);
				if(e==null){
					e = new Enterprise();
					e.Id = org_id;
					e.Name = org_name;
					e.Desc = org_name;
					e.iMaxMailboxSize = -1;
					e.iMaxUsers = -1;	
					org.EnterpriseList.add(e);
				}
				String company_id = "";
				String dept_id = "";
				String dept_name = "";
				String pdept_id = "";
				String sortno = "";
				ArrayList al = new ArrayList();
				
				while(rs.next()){
					
					dept_id = rs.getString(1)==null?"":rs.getString(1);
					dept_name = rs.getString(2)==null?"":rs.getString(2);
					pdept_id = rs.getString(3)==null?"":rs.getString(3);	
					sortno = rs.getString(4)==null?"":rs.getString(4);
					// An empty showorder becomes 0 before it is parsed into SortNo.
					sortno = "".equals(sortno)?"0":sortno;
					dept_id = cmorgid+"_"+dept_id;
					Department dept = org.findDepartment_uid(dept_id);				
					if(dept==null){
						dept = new Department();
						dept .Id=dept_id;
						dept .Name=dept_name;
						dept .m_Enterprise=e;
						dept .iMaxMailboxSize=-1;
						dept .iMaxUsers=-1;
						dept .SortNo=Util.getInt4String(sortno);
						dept .pid =e.Id;
						e.DepartmentList.add(dept);
					}else if(dept !=null){
						dept .Name=dept_name;
					}
					al.add(dept_id);
				}
				org.save();
				rs.close();
				
				ps.close();
				// All remaining subcompanies, in id order, so a child whose parent has a higher id
				// is processed before that parent exists.
				querySql = sql+" and c.supsubcomid!=? and c.id!=? ";
				ps = conn.prepareStatement(querySql+" order by c.id");
				ps.setString(1, cmorgid);
				ps.setString(2, cmorgid);
				rs = ps.executeQuery();
				ArrayList dal = new ArrayList();
				while(rs.next()){
					String[] value = new String[5];
					dept_id = rs.getString(1)==null?"":rs.getString(1);
					dept_name = rs.getString(2)==null?"":rs.getString(2);
					pdept_id = rs.getString(3)==null?"":rs.getString(3);	
					sortno = rs.getString(4)==null?"":rs.getString(4);
					sortno = "".equals(sortno)?"0":sortno;
					value[0] = dept_id;
					value[1] = dept_name;
					value[2] = pdept_id;
					value[3] = sortno;
					dal.add(value);
				}
				for(int i=0;i<dal.size();i++){
						String[] value =(String[]) dal.get(i);
						dept_id = value[0];
						dept_name = value[1];
						pdept_id = value[2];
						sortno = value[3];
						
						// The uid is parent_id, e.g. company 7 under 5 becomes 5_7.
						dept_id = pdept_id+"_"+dept_id;
						Department dept = org.findDepartment_uid(dept_id);
						
						//check parent 
						pdept_id =cmorgid+"_"+pdept_id;
						Department parentD = org.findDepartment_uid(pdept_id);
						//if parent is null
						while(parentD==null){
							String p_pdept_id = getParentId(conn,pdept_id);
							if(p_pdept_id.equals(pdept_id))
								break;
							pdept_id = p_pdept_id;
							parentD = org.findDepartment_uid(pdept_id);
						}
						
						if(dept==null){
							dept = new Department();
							dept .Id=dept_id;
							dept .Name=dept_name;
							dept .m_Enterprise=e;
							dept .iMaxMailboxSize=-1;
							dept .iMaxUsers=-1;
							dept .SortNo=Util.getInt4String(sortno);
							// Without a found parent, the node is attached to the enterprise and
							// its pid is the enterprise id.
							if(parentD==null){
								dept .pid =e.Id;
							}else{
								dept .pid =parentD.Id;
							}
							
							if(parentD!=null){
								dept.m_ParentDepartment =parentD;
								parentD.DepartmentList.add(dept);
							}else if(e!=null){
								e.DepartmentList.add(dept);
							}
						}else if(dept!=null){
							dept .Name=dept_name;
						}
						al.add(dept_id);
						org.save();
				}
				org.save();
				//sub department
				
				rs.close();
				// The bound is re-read on each pass and entries are appended inside the loop, so
				// the department uids added here are visited as well. The text after the last
				// underscore is bound as c.id, e.g. 5_7 binds 7.
				for(int i = 0;i<al.size();i++){
					String pcompanyid = (String)al.get(i);
					querySql = sql+" and (d.supdepid ='0' or d.supdepid='' or d.supdepid is null ) and c.id=?"+orderBy;
					ps.close();
					ps = conn.prepareStatement(querySql);
					ps.setString(1, pcompanyid.substring(pcompanyid.lastIndexOf("_")+1));
					rs = ps.executeQuery();
					while(rs.next()){
						
						dept_id = rs.getString(5)==null?"":rs.getString(5);
						company_id = rs.getString(1)==null?"":rs.getString(1);
						dept_name = rs.getString(6)==null?"":rs.getString(6);
						
						// Rows from the outer join with no department are skipped; a department
						// without a name is named by its id.
						if("".equals(dept_id))
							continue;
						if("".equals(dept_name))
							dept_name = dept_id;
						dept_id = company_id+"_"+dept_id;
						Department dept = org.findDepartment_uid(dept_id);
						
						//check parent 
						Department parentD = org.findDepartment_uid(pcompanyid);
						
						if(dept==null){
							dept = new Department();
							dept .Id=dept_id;
							dept .Name=dept_name;
							dept .m_Enterprise=e;
							dept .iMaxMailboxSize=-1;
							dept .iMaxUsers=-1;
							if(parentD==null){
								dept .pid =e.Id;
							}else{
								dept .pid =parentD.Id;
							}
							
							if(parentD!=null){
								dept.m_ParentDepartment =parentD;
								parentD.DepartmentList.add(dept);
							}else if(e!=null){
								e.DepartmentList.add(dept);
							}
						}else if(dept!=null){
							dept .Name=dept_name;
						}
						al.add(dept_id);
						org.save();
					}	
				}
				// Same growing-list walk for child departments: each uid's suffix is bound as
				// supdepid, and each child gets the uid company_dept and is appended. The tree
				// therefore expands level by level, and the walk ends once a full pass appends
				// nothing.
				for(int i = 0;i<al.size();i++){
					String pdeptid = (String)al.get(i);
					querySql = sql+" and d.supdepid=?"+orderBy;
					ps.close();
					ps = conn.prepareStatement(querySql);
					ps.setString(1, pdeptid.substring(pdeptid.lastIndexOf("_")+1));
					rs = ps.executeQuery();
					while(rs.next()){
						
						company_id = rs.getString(1)==null?"":rs.getString(1);
						dept_id = rs.getString(5)==null?"":rs.getString(5);
						dept_name = rs.getString(6)==null?"":rs.getString(6);
						dept_id = company_id+"_"+dept_id;
						Department dept = org.findDepartment_uid(dept_id);
						
						//check parent 
						Department parentD = org.findDepartment_uid(pdeptid);
						
						if(dept==null){
							dept = new Department();
							dept .Id=dept_id;
							dept .Name=dept_name;
							dept .m_Enterprise=e;
							dept .iMaxMailboxSize=-1;
							dept .iMaxUsers=-1;
							if(parentD==null){
								dept .pid =e.Id;
							}else{
								dept .pid =parentD.Id;
							}
							
							if(parentD!=null){
								dept.m_ParentDepartment =parentD;
								parentD.DepartmentList.add(dept);
							}else if(e!=null){
								e.DepartmentList.add(dept);
							}
						}else if(dept!=null){
							dept .Name=dept_name;
						}
					
						org.save();
						al.add(dept_id);				
					}
				}
				rs.close();
				ps.close();
				stm.close();
				oul.save();
				org.save();
				
				ArrayList delAl = new ArrayList();
				stm = conn.createStatement();
				rs= stm.executeQuery(cmdelorgsql);
				while(rs.next()){				
					company_id = rs.getString(1)==null?"":rs.getString(1);
					pdept_id = rs.getString(3)==null?"":rs.getString(3);
					dept_id = rs.getString(5)==null?"":rs.getString(5);
					dept_name = rs.getString(6)==null?"":rs.getString(6);
					dept_id = company_id+"_"+dept_id;
					String subdeptid = rs.getString(7)==null?"":rs.getString(7);
					String[] value = new String[5];
					value[0] = company_id;
					value[1] = dept_id;
					value[2] = dept_name;
					value[3] = pdept_id;
					value[4] = subdeptid;
					delAl.add(value);				
				}
				for(int i = 0;i<delAl.size();i++){
					String[] value =(String[])delAl.get(i);
					//get full id
					ArrayList ld_id_al = getLDDeptFullID(cmorgsql,conn,value[3],value[4]);
					String tb_fullid = getTMDeptFullId(conn,ld_id_al,value[1]);
					org.delDepartment(tb_fullid);
					MailMain.s_log.log("0", 2, 1381071, "sucess to del department "+tb_fullid +" with syncOrgUserAccount");
				}
				
				MailMain.s_log.log("0", 2, 1381071, "success to sync org");
		}
		catch (SQLException e1)
		{
			MailMain.s_log.log("0", 1, 1381071, "fail to sync org",e1);
			e1.printStackTrace();
		}
	}
	
	/**
	 * Maps a uid x_id to parent_id using hrmsubcompany.supsubcomid, e.g. 32_7 with parent 5 gives
	 * 5_7. With no row or an error the prefix is empty, giving _7, and passing _7 back returns _7
	 * unchanged, which ends the climb in SyncOrg1.
	 */
	private static String getParentId(Connection conn,String companyid){
		String pdept_id = companyid.substring(companyid.lastIndexOf("_")+1);
		String sql = "select t.supsubcomid from hrmsubcompany t where t.id=? ";
		String pcompanyid = "";
		try{
			PreparedStatement stm = conn.prepareStatement(sql);
			stm.setString(1, pdept_id);
			ResultSet rs = stm.executeQuery();
			if(rs!=null&&rs.next()){
				pcompanyid = rs.getString(1)==null?"":rs.getString(1);
			}
			rs.close();
			stm.close();
		}catch(SQLException el1){
			el1.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
		return pcompanyid+"_"+pdept_id;
	}
	
	/**
	 * Ensures the subcompany with id supsubcomid exists as a uid-keyed department, creating its
	 * parent chain first by recursion until a parent equals cmorgid. The sql is split on the
	 * lowercase text "order by" and must contain it, because the second piece is indexed before
	 * the try block. A filter is spliced in just before the ordering.
	 */
	public static void checkCreateCom(Connection con,String sql,String supsubcomid,OrgMain org,Enterprise e){
		String querySql = "";
		String[] sqlArray= sql.split("order by");
		if(sql.indexOf("where")>-1){
			querySql = sqlArray[0]+" and c.id=? order by "+sqlArray[1];
		}else{
			querySql = sqlArray[0]+" where id=? order by "+sqlArray[1];
		}
		try{
			Department dept = null;
			Department parentD = null;
			
			PreparedStatement stm = con.prepareStatement(querySql);
			// The new placeholder follows those already in the first part, e.g. one existing ?
			// puts the id at index 2.
			stm.setString(countParams(sqlArray[0])+1, supsubcomid);
			ResultSet rs =stm.executeQuery();
			if(rs!=null&&rs.next()){
				String dept_id = rs.getString(1)==null?"":rs.getString(1);
				String dept_name = rs.getString(2)==null?"":rs.getString(2);
				String pdept_id = rs.getString(3)==null?"":rs.getString(3);
				String showorder = rs.getString(4)==null?"":rs.getString(4);
				dept = org.findDepartment_uid(dept_id);
					
				parentD= org.findDepartment_uid(pdept_id);
				//check pdept_id
				if(pdept_id.equals(cmorgid)){					
					
				}else{
					if(parentD==null){
						//check parent department,if not exist than create
						checkCreateCom(con,sql,pdept_id,org,e);
						parentD= org.findDepartment_uid(pdept_id);
					}
				}
			
				// A missing node is created under its parent or the enterprise; an existing one
				// only has its name refreshed. Either way the tree is saved.
				if(dept==null){
					dept = new Department();
					dept .Id=dept_id;
					dept .Name=dept_name;
					dept .m_Enterprise=e;
					dept .iMaxMailboxSize=-1;
					dept .iMaxUsers=-1;
					dept .SortNo=Util.getInt4String(showorder);
					if(parentD==null){
						dept .pid =e.Id;
					}else{
						dept .pid =parentD.Id;
					}
					
					if(parentD!=null){
						dept.m_ParentDepartment =parentD;
						parentD.DepartmentList.add(dept);
					}else if(e!=null){
						e.DepartmentList.add(dept);
					}
				}else if(dept!=null){
					dept .Name=dept_name;
				}
				org.save();
			}
		}catch(Exception e1){
			
		}
	}
	
	/**
	 * Same scheme for a department id: it reads columns 5 to 7 (id, name, parent) and column 1
	 * (company). A parent of 0 means top level, so the company is ensured through checkCreateCom
	 * and becomes the parent. Otherwise the parent department is ensured recursively first. The
	 * "order by" requirement is the same as in checkCreateCom.
	 */
	public static void checkCreateDept(Connection con,String sql,String supdepid,OrgMain org,Enterprise e){
		String querySql = "";
		String[] sqlArray= sql.split("order by");
		if(sql.indexOf("where")>-1){
			querySql = sqlArray[0]+" and d.id=? order by "+sqlArray[1];
		}else{
			querySql = sqlArray[0]+" where id=? order by "+sqlArray[1];
		}
		try{
			Department dept = null;
			Department parentD = null;
			
			PreparedStatement stm = con.prepareStatement(querySql);
			stm.setString(countParams(sqlArray[0])+1, supdepid);
			ResultSet rs =stm.executeQuery();
			if(rs!=null&&rs.next()){
				String dept_id = rs.getString(5)==null?"":rs.getString(5);
				String dept_name = rs.getString(6)==null?"":rs.getString(6);
				String pdept_id = rs.getString(7)==null?"":rs.getString(7);
				String company_id = rs.getString(1)==null?"":rs.getString(1);
				dept = org.findDepartment_uid(dept_id);
					
				parentD= org.findDepartment_uid(pdept_id);
				//check pdept_id
				if(pdept_id.equals("0")){
					checkCreateCom(con,sql,company_id,org,e);
					parentD= org.findDepartment_uid(company_id);
					
				}else{
					if(parentD==null){
						//check parent department,if not exist than create
						checkCreateDept(con,sql,pdept_id,org,e);
						parentD= org.findDepartment_uid(pdept_id);
					}
				}
			
				if(dept==null){
					dept = new Department();
					dept .Id=dept_id;
					dept .Name=dept_name;
					dept .m_Enterprise=e;
					dept .iMaxMailboxSize=-1;
					dept .iMaxUsers=-1;
					if(parentD==null){
						dept .pid =e.Id;
					}else{
						dept .pid =parentD.Id;
					}
					
					if(parentD!=null){
						dept.m_ParentDepartment =parentD;
						parentD.DepartmentList.add(dept);
					}else if(e!=null){
						e.DepartmentList.add(dept);
					}
				}else if(dept!=null){
					dept .Name=dept_name;
				}
				org.save();
			}
		}catch(Exception e1){
			
		}
	}
	
	/**
	 * Strips everything from the first dot in each non-empty segment, e.g. /a.1/b.2 gives /a/b.
	 * Every non-empty segment must contain a dot, or substring throws
	 * StringIndexOutOfBoundsException; a null argument returns null.
	 */
	private static String getDepartmentPath(String sfid)
	  {
	    if (sfid == null)
	    {
	      return null;
	    }

	    String strRet = null;
	    String[] strs = sfid.split("/");
	    if (strs == null)
	    {
	      return null;
	    }

	    int iDot = 0;
	    String strTemp = null;

	    strRet = "";
	    for (int i = 0; i < strs.length; i++)
	    {
	      if (strs[i].length() > 0)
	      {
	        iDot = strs[i].indexOf(".");
	        strTemp = strs[i].substring(0, iDot);
	        strRet = strRet + "/" + strTemp;
	      }
	    }

	    return strRet;
	  }
	
	
	
	/**
	 * Opens a connection from the bundle settings. A driver-loading failure is printed and the
	 * connect is still attempted, and a failed connect is printed and returns null, so callers
	 * must handle null.
	 */
	public static Connection getConnection(){
		Properties db_prop = new Properties();
		try
		{
			Class.forName(DRIVER);
		} catch (Exception e) {
			    e.printStackTrace();
		}
		db_prop.put("user", USERNAME);
		db_prop.put("password", PWD);
		db_prop.put("autoReconnect", "true");
		db_prop.put("useUnicode", "true");
		db_prop.put("characterEncoding", "UTF-8");
		
		// Logs the user name and URL before connecting, without the password.
		MailMain.s_log.log("", 2, 910098, "database info:username:"+USERNAME+":url:"+URL);
		Connection conn = null;
		try {
			conn = 	DriverManager.getConnection(URL,db_prop);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		return conn;
	}
	
    /**
     * Same connection setup as getConnection, but with no logging, a silent driver-loading failure
     * and the encoding spelled utf8; returns null when connecting fails.
     */
    private static Connection getJdbcConnection() 
    { 
        Connection conn = null; 
        Properties db_prop = new Properties();
        String driver= DRIVER; 
        String dburl = URL;
        String dbuser = USERNAME;
        String dbpass = PWD;
        try
		{
			Class.forName(driver);
		} catch (Exception e) {
		}
		db_prop.put("user", dbuser);
		db_prop.put("password", dbpass);
		db_prop.put("autoReconnect", "true");
		db_prop.put("useUnicode", "true");
		db_prop.put("characterEncoding", "utf8");
		try {
			conn = 	DriverManager.getConnection(dburl,db_prop);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
        return conn; 
    } 
    
	/**
	 * Runs each line of the file as one SQL update inside a single transaction and commits once at
	 * the end.
	 */
	private static void readwritetodb(File tmpFile){
		Connection conn = null;		
		RandomAccessFile raf = null;
		try{
			conn = getJdbcConnection();
			// Auto-commit is off so that every line is committed together by the commit below.
			conn.setAutoCommit(false);
			String sql = "";
			ByteBuffer bb = new ByteBuffer();
			byte[] temp_bs = new byte[1024];
			byte[] bsLine = (byte[])null;
			LongObj lo = new LongObj();
			String sLine = null;
			raf = new RandomAccessFile(tmpFile.getAbsolutePath(), "r");
			bb.clear();			
			bsLine = ReadLineInput.ReadLine(raf,false,lo,bb,temp_bs);
			// An empty file returns here without executing anything; the finally block still
			// closes the file and the connection.
			if(bsLine==null)
				return;			
			Statement stm = conn.createStatement();			
			
			while(bsLine!=null)
			{
				// Each line is decoded as GB2312 before execution; blank lines are skipped.
				sLine = new String(bsLine, "GB2312");
				if(!"".equals(sLine))
					stm.executeUpdate(sLine);							
				bb.clear();
				bsLine = ReadLineInput.ReadLine(raf,false,lo,bb,temp_bs);
			}	
			
			conn.commit();
			conn.close();
			
		}catch(Exception e1){
			try {
				conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			e1.printStackTrace();
		} finally {
			try {
				if (raf != null) {
					raf.close();
				}
			} catch (Exception e2) {
			}		
			try {
				conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}	
	
	/**
	 * Walks the department rows and computes each row's ancestor list, id path, name path and
	 * bare-id path without storing them; errors are printed.
	 */
	private static void testInsert(){
		Connection conn = null;
		RandomAccessFile raf = null;
		try {
			 conn = getJdbcConnection();
			 Statement stm = conn.createStatement();
		
			ResultSet rs = stm.executeQuery(cmorgsql);
			ArrayList al = new ArrayList();
			while(rs.next()){
				
				String companyid = rs.getString(1)==null?"":rs.getString(1);
				String companyname = rs.getString(2)==null?"":rs.getString(2);
				String pcompanyid = rs.getString(3)==null?"":rs.getString(3);
				String showorder = rs.getString(4)==null?"":rs.getString(4);
				String dept_id = rs.getString(5)==null?"":rs.getString(5);
				String dept_name = rs.getString(6)==null?"":rs.getString(6);
				String pdept_id = rs.getString(7)==null?"":rs.getString(7);
				String[] value = new String[8];
				value[0] = companyid; value[1] = companyname; value[2]=pcompanyid; value[3]=showorder;
				value[4] = dept_id; value[5]=dept_name; value[6] = pdept_id;
				al.add(value);
			}
			for(int i=0;i<al.size();i++){
				String[] value = (String[])al.get(i);
				ArrayList ld_id_al = getLDDeptFullID(cmorgsql,conn,value[0],value[6]);
				String tb_fullid = getTMFullId(cmorgsql,conn,ld_id_al,value);
				String fullname = getLDDeptFullName(cmorgsql,conn,tb_fullid);			
				String show_order = getLDFullId(cmorgsql,conn,ld_id_al,value);			
			}			
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}

    
    /**
     * Entry point that only runs testInsert.
     */
    public static void main(String[] args){
    	testInsert();
    }
    
	/**
	 * Previews organization changes without touching the tree. Every active department is turned
	 * into a path and name and compared by getUpdateOrgList, and canceled departments still in the
	 * tree produce a delete line. An empty result gets a nothing-to-sync line. The paths use the
	 * current DEPT_HEAD and DEPT_NAME_HEAD, which this method does not set.
	 */
	public static ArrayList getSyncOrgList(Connection conn){
		Enterprise e = null;
		ArrayList deptAL = new ArrayList();
		OrgMain org = OrgMain.getOrgMain();
		RandomAccessFile raf = null;
		try{
			Statement stm = conn.createStatement();
			
			//update department
			ResultSet rs = stm.executeQuery(cmorgsql.substring(0, cmorgsql.indexOf("AND c.id = ?")));
			ArrayList al = new ArrayList();
			while(rs.next()){				
				String companyid = rs.getString(1)==null?"":rs.getString(1);
				String companyname = rs.getString(2)==null?"":rs.getString(2);
				String pcompanyid = rs.getString(3)==null?"":rs.getString(3);
				String showorder = rs.getString(4)==null?"":rs.getString(4);
				String dept_id = rs.getString(5)==null?"":rs.getString(5);
				String dept_name = rs.getString(6)==null?"":rs.getString(6);
				String pdept_id = rs.getString(7)==null?"":rs.getString(7);
				String[] value = new String[7];
				value[0] = companyid; value[1] = companyname; value[2]=pcompanyid; value[3]=showorder;
				value[4] = dept_id; value[5]=dept_name; value[6] = pdept_id;
				al.add(value);				
			}						
			for(int i=0;i<al.size();i++){
				String[] value = (String[])al.get(i);
				ArrayList ld_id_al = getLDDeptFullID(cmorgsql,conn,value[0],value[6]);
				String tb_fullid = getTMFullId(cmorgsql,conn,ld_id_al,value);
				String fullname = getLDDeptFullName(cmorgsql,conn,tb_fullid);
				// getUpdateOrgList returns null for an empty name, so only non-null lists are
				// merged.
				ArrayList dal = getUpdateOrgList(tb_fullid, fullname);
				if(dal!=null)
					deptAL.addAll(dal);
			}
			
			//delete department which is deleted
			ArrayList delAl = new ArrayList();
			stm = conn.createStatement();
			rs= stm.executeQuery(cmdelorgsql);
			while(rs.next()){				
				String companyid = rs.getString(1)==null?"":rs.getString(1);
				String companyname = rs.getString(2)==null?"":rs.getString(2);
				String pcompanyid = rs.getString(3)==null?"":rs.getString(3);
				String showorder = rs.getString(4)==null?"":rs.getString(4);
				String dept_id = rs.getString(5)==null?"":rs.getString(5);
				String dept_name = rs.getString(6)==null?"":rs.getString(6);
				String pdept_id = rs.getString(7)==null?"":rs.getString(7);
				String[] value = new String[7];
				value[0] = companyid; value[1] = companyname; value[2]=pcompanyid; value[3]=showorder;
				value[4] = dept_id; value[5]=dept_name; value[6] = pdept_id;
				delAl.add(value);				
			}
			for(int i = 0;i<delAl.size();i++){
				String[] value =(String[])delAl.get(i);
				ArrayList ld_id_al = getLDDeptFullID(cmdelorgsql,conn,value[0],value[6]);
				String tb_fullid = getTMFullId(cmdelorgsql,conn,ld_id_al,value);
				String fullname = getLDDeptFullName(cmdelorgsql,conn,tb_fullid);
				Department delDept = org.findDepartment(tb_fullid);
				if(delDept !=null){
					deptAL.add("删除部门:"+delDept.getFullName());
				}
			}
			if(deptAL.size()<1){
				deptAL.add("没有需要同步的组织机构!");
			}
		}
		catch (SQLException e1)
		{
			MailMain.s_log.log("0", 1, 1381071, "fail to query org",e1);
			e1.printStackTrace();
		}
		// Duplicate lines from departments sharing ancestors are collapsed, and the order changes
		// in the process.
		ArrayList list = getClearList(deptAL);
		
		return list;
	}
	
	/**
	 * Previews user changes as three groups without saving anything. Enabled existing accounts
	 * give update lines, naming the old department when it differs. Logins with no account give
	 * add lines. Enabled accounts listed in the v_erp_user_info view give disable lines. Lookups
	 * use a fixed domain literal rather than the configured domain field.
	 */
	public static ArrayList getSyncUserAccount(Connection conn){
		ArrayList al = new ArrayList();
		ArrayList al1 = new ArrayList();
		ArrayList al2 = new ArrayList();
		ArrayList al3 = new ArrayList();
		Statement stm = null;
		
		OrgMain org = OrgMain.getOrgMain();
		OrgUserList oul =OrgUserList.getOrgUserList();
		try {
			stm = conn.createStatement();
			ResultSet rs = stm.executeQuery(cmusersql);
			
			UserAccount ua = null;
			
			DomainAdmin.getDefaultDomain();
			String domainName = "corp.example";
			String departmentid = "";
		    
			String username = null;
			String updateStr ="";
		
			ArrayList userAl = new ArrayList();
			while(rs.next())
			{
				username = rs.getString(1);								
				if(username==null)
					continue;				
				username = username.trim();				
				username = username.toLowerCase();
				
				String firstname = rs.getString(3);
				if(firstname==null||("".equals(firstname)))
					firstname = username;				
				String companyname = rs.getString(5)==null?"":rs.getString(5);
				departmentid = rs.getString(6)==null?"":rs.getString(6);
				departmentid = departmentid.trim();
				
				String telephone = rs.getString(9)==null?"":rs.getString(9);
				String mobile = rs.getString(10)==null?"":rs.getString(10);
				String companyid = rs.getString(4)==null?"":rs.getString(4);
				String supsubcomid = rs.getString(11)==null?"":rs.getString(11);
				String subdeptid = rs.getString(12)==null?"":rs.getString(12);
				String dept_name = rs.getString(13)==null?"":rs.getString(13);
				// Same slot layout as SyncUserAccount, minus password, status and resource id.
				String[] value = new String[11];
				value[0] = companyid;
				value[1] = companyname;
				value[2] = supsubcomid;
				value[3] = "";
				value[4] = departmentid;
				value[5] = dept_name;
				value[6] = subdeptid;
				value[7] = username;
				value[8] = firstname;
				value[9] = mobile;
				value[10] = telephone;
				userAl.add(value);	
				
			}
			rs.close();
			
			MailMain.s_log.log("", 2, 910098, "total user:"+userAl.size());
			for(int m=0;m<userAl.size();m++){
				String[] value = (String[])userAl.get(m);
				username = value[7];
				if(username==null){
					continue;
				}
				String firstname = value[8];
				ua = UserAccountAdmin.getUserAccount(domainName,username);		
				// Set per user, so the path helpers build from this user's company.
				DEPT_HEAD = "/"+cmorgid+"/"+value[0];
				DEPT_NAME_HEAD="/"+cmorgname+"/"+value[1];
				ArrayList ld_id_al = getLDDeptFullID(cmorgsql,conn,value[0],value[6]);
				String tb_fullid = getTMFullId(cmorgsql,conn,ld_id_al,value);
				String fullname = getLDDeptFullName(cmorgsql,conn,tb_fullid);
				String oldDeptFullName = "";
				if(ua!=null)
				{		
					// The old department is taken as the account's first department name; accounts
					// without department data compare against an empty string.
					if(ua.m_UserDepartments!=null){
						oldDeptFullName = ua.m_UserDepartments.getFirstDepartmentName();
					}
					//if user has registered				
					if("true".equalsIgnoreCase(ua.enable))
					{		
						// The old department is shown only when the computed name path and the
						// stored first department name differ as strings.
						if(fullname.equals(oldDeptFullName)){
							updateStr = "修改用户："+username+"@"+domainName+" 姓名："+firstname+" 手机："+value[9]+" 电话："+value[10]+" 部门："+fullname;
						}else{
							updateStr = "修改用户："+username+"@"+domainName+" 姓名："+firstname+" 手机："+value[9]+" 电话："+value[10]+" 部门："+fullname+" 原部门:"+oldDeptFullName;
						}
						MailMain.s_log.log("", 2, 910098, ua.getEmailAddress()+":deptname:"+fullname);
						al1.add(updateStr);						
					}						
				}else{					
						updateStr = "新增用户："+username+"@"+domainName+" 姓名："+firstname+" 手机："+value[9]+" 电话："+value[10]+" 部门："+fullname;
						al2.add(updateStr);						
				}					
			}
			rs.close();
			stm.close();
			stm = conn.createStatement();
			String sql ="select a.user_code,a.psnname,a.psncode,a.unitname,a.deptname,a.outdutydate,a.joinsysdate from v_erp_user_info a";
			rs = stm.executeQuery(sql);
			// Each view row whose login maps to an enabled account yields a disable line; missing
			// or already disabled accounts are skipped.
			while(rs.next()){
				username = rs.getString(1);								
				if(username==null)
					continue;				
				username = username.trim();				
				username = username.toLowerCase();
				
				ua = UserAccountAdmin.getUserAccount(domainName,username);
				if(ua==null||(!"true".equalsIgnoreCase(ua.enable))){
					continue;
				}
				String disabledUpdateStr = "禁用离职员工:"+ua.getEmailAddress();
				al3.add(disabledUpdateStr);
			}
			rs.close();
			stm.close();
			
		} catch (SQLException el1) {
			el1.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// Each empty group gets a "none" line, and the groups are then concatenated in the order
		// updates, additions, disables.
		if(al1.size()<1){
			al1.add("修改用户：无");
		}
		if(al2.size()<1){
			al2.add("新增用户：无");
		}
		if(al3.size()<1){
			al3.add("禁用用户：无");
		}
		for(int i=0;i<al1.size();i++){
			String str =(String) al1.get(i);
			al.add(str);
		}
		for(int i=0;i<al2.size();i++){
			String str =(String) al2.get(i);
			al.add(str);
		}		
		for(int i=0;i<al3.size();i++){
			String str =(String) al3.get(i);
			al.add(str);
		}
		return al;
		
	}
	
	/**
	 * Climbs subcompany parents and returns [parent, grandparent, ...] for companyid. It stops
	 * after adding cmorgid, or when a company has no row in cmorgsql, whose join needs an active
	 * department. E.g. company 7 under 5 under 0 gives [5, 0]; since 0 is not cmorgid, it queries
	 * 0, finds nothing and stops. Errors end the climb with what has been gathered.
	 */
	public static ArrayList getLDComFullID(Connection conn,String companyid){
		String sql = "select t.supsubcomid from ("+cmorgsql+") t where t.companyid=? ";
		ArrayList dl = new ArrayList();
		try {
			PreparedStatement stm = conn.prepareStatement(sql);
			stm.setString(1, companyid);
			// Index 1 fills the inner c.id of cmorgsql and index 2 the outer filter, both with the
			// same id.
			stm.setString(countParams(cmorgsql)+1, companyid);
			ResultSet rs = stm.executeQuery();
			if(rs!=null&&rs.next()){
				String subcomid = rs.getString(1)==null?"":rs.getString(1); 
				if(!dl.contains(subcomid)){
					dl.add(subcomid);
				}
				if(!cmorgid.equals(subcomid)){
					dl.addAll(getLDComFullID(conn,subcomid));
				}
			}
			rs.close();
			stm.close();
		}catch(SQLException el1){
			el1.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
		return dl;
	}
	
	/**
	 * Returns the ancestor chain starting at dept_id, which callers pass as a department's parent
	 * id: departments up the supdepid links, then their subcompany, then that subcompany's
	 * parents. A dept_id of 0 means no parent department. E.g. parent 12, top level in company 5
	 * under 0, gives [12, 5, 0]. The list is nearest-first, and the path builders read it
	 * backwards.
	 */
	public static ArrayList getLDDeptFullID(String tablesql,Connection conn,String subcompanyid,String dept_id){
		String sql = "select t.supdepid,t.companyid from ("+tablesql+") t where t.dept_id=?";
		ArrayList dl = new ArrayList();
		if("0".equals(dept_id)){
			if(!dl.contains(subcompanyid)){
				dl.add(subcompanyid);
			}
			dl.addAll(getLDComFullID(conn,subcompanyid));
		}else{			
			dl.add(dept_id);
			try {
				PreparedStatement stm = conn.prepareStatement(sql);
				try{
					// For cmorgsql this fills the inner placeholder; for a statement without
					// placeholders, index 1 is the outer filter and is overwritten by the next
					// bind.
					stm.setString(1, subcompanyid);
				}catch(Exception e){
					
				}				
				stm.setString(countParams(tablesql)+1, dept_id);
				ResultSet rs = stm.executeQuery();
				if(rs!=null&&rs.next()){
					String supdepid = rs.getString(1)==null?"":rs.getString(1);
					// The row's own subcompany replaces the argument, so recursion follows the
					// department's actual company.
					subcompanyid = rs.getString(2)==null?"":rs.getString(2);
					if(!"0".equals(supdepid)){
						dl.addAll(getLDDeptFullID(tablesql,conn,subcompanyid, supdepid));
					}else{
						if(!dl.contains(subcompanyid)){
							dl.add(subcompanyid);
						}
						dl.addAll(getLDComFullID(conn,subcompanyid));
					}	
				}else{
					if(!dl.contains(subcompanyid)){
						dl.add(subcompanyid);
					}
					dl.addAll(getLDComFullID(conn,subcompanyid));
				}
				rs.close();
				stm.close();
			}catch(SQLException el1){
				el1.printStackTrace();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return dl;
	}
	
	/*  
	 * 获取组织机构全名称
	 * tablesql:组织机构表的查询语句
	 * al:通过getLDDeptFullID方法获得的一个包含company_id,dept_id的集合
	 * s_dept_id:传入部门id
	 * sdept_name：传入部门名称
	 * return :返回组织机构全名称
	*/
	public static String getDeptFullName(String tablesql,Connection conn,ArrayList al,String s_dept_id,String sdept_name){		
		// Only the name path is returned. Starting from DEPT_NAME_HEAD and reading the ancestors
		// root-most first, a company id adds its subcompany name; any other id adds its department
		// mark, falling back to the subcompany name. sdept_name is appended unless the path
		// already ends with it.
		String sql = "";
		ArrayList dep_al = new ArrayList();
		String fullid = DEPT_HEAD;
		String fullname = DEPT_NAME_HEAD;
		for(int i=al.size()-1;i>=0;i--){
			String id = (String)al.get(i);
			sql = "select t.subcompanyname,t.companyid,t.supsubcomid from ("+tablesql+") t where t.companyid=? ";			
			
			try{
				PreparedStatement stm = conn.prepareStatement(sql);
				stm.setString(1, id);
				stm.setString(countParams(tablesql)+1, id);
				ResultSet rs = stm.executeQuery();
				if(rs!=null&&rs.next()){
					String companyname = rs.getString(1)==null?"":rs.getString(1);
					String dept_id = rs.getString(2)==null?"":rs.getString(2);
					String companyid = rs.getString(3)==null?"":rs.getString(3);
					if(!"0".equals(companyid)){
						fullid += "/"+companyid+"_"+dept_id;
					}
					fullname += "/"+companyname;
				}else{
					sql = "select t.departmentmark,t.dept_id,t.companyid,t.subcompanyname from ("+tablesql+")  t where t.dept_id=? ";				
					stm = conn.prepareStatement(sql);					
					stm.setString(countParams(tablesql)+1, id);
					rs = stm.executeQuery();
					if(rs!=null&&rs.next()){
						String dept_name = rs.getString(1)==null?"":rs.getString(1);
						String dept_id = rs.getString(2)==null?"":rs.getString(2);
						String companyid = rs.getString(3)==null?"":rs.getString(3);
						dept_name = "".equals(dept_name)?(rs.getString(4)==null?"":rs.getString(4)):dept_name;
						fullid += "/"+companyid+"_"+dept_id;
						fullname += "/"+dept_name;
					}
				}
				rs.close();
				stm.close();
			}catch(SQLException el1){
				el1.printStackTrace();
			}catch(Exception e){
				e.printStackTrace();
			}
		}		
		if(!fullname.endsWith(sdept_name)){
			fullname+="/"+sdept_name;
		}
		if(!fullid.endsWith(s_dept_id)){
			fullid+="/"+s_dept_id;
		}
		return fullname;
	}
	
	//直接获得本地组织机构
	public static String getTMFullId(String tablesql,Connection conn,ArrayList al,String[] value){
		// Builds the local id path from DEPT_HEAD by reading the ancestor list backwards, so the
		// root-most id comes first. Each id is tried as a company, then as a department. Empty ids
		// are skipped. The row's own company_department segment is appended last. E.g. ancestors
		// [12, 5, 0] under /32/5 give /32/5/5_12/5_20 for department 20.
		String s_dept_id =value[0]+"_"+ value[4];
		String s_company_id = value[0];
		String s_company_name = value[1];
		String sql = "";
		ArrayList dep_al = new ArrayList();
		String fullid = DEPT_HEAD;
		for(int i=al.size()-1;i>=0;i--){
			String id = (String)al.get(i);
			s_dept_id =value[0]+"_"+ value[4];
			if("".equals(id)){
				continue;
			}
			sql = "select t.subcompanyname,t.companyid,t.supsubcomid,t.departmentmark from ("+tablesql+") t where t.companyid=? ";			
			
			try{
				PreparedStatement stm = conn.prepareStatement(sql);
				try{
					// For cmorgsql this fills the inner c.id with the row's company; for a
					// statement without placeholders it is overwritten by the next bind.
					stm.setString(1, value[0]);
				}catch(Exception e){
					
				}
				stm.setString(countParams(tablesql)+1, id);
				ResultSet rs = stm.executeQuery();
				if(rs!=null&&rs.next()){
					String companyname = rs.getString(1)==null?"":rs.getString(1);
					String dept_id = rs.getString(2)==null?"":rs.getString(2);
					String companyid = rs.getString(3)==null?"":rs.getString(3);
					String dept_name = rs.getString(4)==null?"":rs.getString(4);
					// A company row adds parent_company, e.g. 5_7 for company 7 under 5; a parent
					// of 0 adds nothing.
					if(!"0".equals(companyid)&&!"".equals(dept_id)){
						fullid += "/"+companyid+"_"+dept_id;
					}
					// When the matched row has no department mark, the final segment becomes
					// parentCompany_company (slots 2 and 0) instead of company_department.
					if("".equals(dept_name)){
						s_dept_id =value[2]+"_"+ value[0];
					}
				}else{
					// A department row adds company_department, e.g. 5_12.
					sql = "select t.departmentmark,t.dept_id,t.companyid,t.subcompanyname from ("+tablesql+")  t where t.dept_id=? ";				
					stm = conn.prepareStatement(sql);
					stm.setString(1, value[0]);
					stm.setString(countParams(tablesql)+1, id);
					rs = stm.executeQuery();
					if(rs!=null&&rs.next()){
						String dept_name = rs.getString(1)==null?"":rs.getString(1);
						String dept_id = rs.getString(2)==null?"":rs.getString(2);
						String companyid = rs.getString(3)==null?"":rs.getString(3);
						if(("".equals(dept_name))||dept_name==null){
							dept_name = rs.getString(4)==null?"":rs.getString(4);
						}
						if(!"".equals(dept_id)){
							fullid += "/"+companyid+"_"+dept_id;
						}
					}
				}
				rs.close();
				stm.close();
			}catch(SQLException el1){System.out.println(sql);
				el1.printStackTrace();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		// The own segment is appended unless it ends in "_", meaning there is no department id, or
		// the path already ends with it, which avoids a doubled last level.
		if(!s_dept_id.endsWith("_")&&!fullid.endsWith(s_dept_id)){
			fullid+="/"+s_dept_id;
		}
		
		return fullid;
	}
	
	/**
	 * Same walk as getTMFullId, but the segments are bare ids with no parent_ prefix, and the
	 * fallback own segment is the company id; e.g. /32/5/12/20 in place of /32/5/5_12/5_20.
	 */
	public static String getLDFullId(String tablesql,Connection conn,ArrayList al,String[] value){
		String s_dept_id =value[4];
		String s_company_id = value[0];
		String s_company_name = value[1];
		String sql = "";
		ArrayList dep_al = new ArrayList();
		String fullid = DEPT_HEAD;
		for(int i=al.size()-1;i>=0;i--){
			String id = (String)al.get(i);
			s_dept_id = value[4];
			if("".equals(id)){
				continue;
			}
			sql = "select t.subcompanyname,t.companyid,t.supsubcomid,t.departmentmark from ("+tablesql+") t where t.companyid=? ";			
			
			try{
				PreparedStatement stm = conn.prepareStatement(sql);
				stm.setString(countParams(tablesql)+1, id);
				ResultSet rs = stm.executeQuery();
				if(rs!=null&&rs.next()){
					String companyname = rs.getString(1)==null?"":rs.getString(1);
					String dept_id = rs.getString(2)==null?"":rs.getString(2);
					String companyid = rs.getString(3)==null?"":rs.getString(3);
					String dept_name = rs.getString(4)==null?"":rs.getString(4);
					if(!"0".equals(companyid)&&!"".equals(dept_id)){
						fullid += "/"+dept_id;
					}
					if("".equals(dept_name)){
						s_dept_id =value[0];
					}
				}else{
					sql = "select t.departmentmark,t.dept_id,t.companyid,t.subcompanyname from ("+tablesql+")  t where t.dept_id=? ";				
					stm = conn.prepareStatement(sql);
					stm.setString(countParams(tablesql)+1, id);
					rs = stm.executeQuery();
					if(rs!=null&&rs.next()){
						String dept_name = rs.getString(1)==null?"":rs.getString(1);
						String dept_id = rs.getString(2)==null?"":rs.getString(2);
						String companyid = rs.getString(3)==null?"":rs.getString(3);
						if(("".equals(dept_name))||dept_name==null){
							dept_name = rs.getString(4)==null?"":rs.getString(4);
						}
						if(!"".equals(dept_id)){
							fullid += "/"+dept_id;
						}
					}
				}
				rs.close();
				stm.close();
			}catch(SQLException el1){
				el1.printStackTrace();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		if(!s_dept_id.endsWith("_")&&!fullid.endsWith(s_dept_id)){
			fullid+="/"+s_dept_id;
		}
		
		return fullid;
	}
	
	/*  
	 * 获取公司名称
	 * tablesql:公司表的查询语句
	 * conn:传入数据库连接
	 * id:传入companyid
	 * return :返回公司名称
	*/
	public static String getLDComName(String tablesql,Connection conn,String id){		
		// Returns the first matching subcompany name; it is empty when there is no row or any
		// exception occurs, and null if the column itself is null.
		String sql = "";
		String company_name = "";
		PreparedStatement stm = null;
		ResultSet rs = null;
		try
		{
			sql = "select t.subcompanyname,t.companyid,t.supsubcomid,t.departmentmark from ("+tablesql+") t where t.companyid=? ";			
			stm = conn.prepareStatement(sql);
			stm.setString(countParams(tablesql)+1, id);
			rs = stm.executeQuery();
			if(rs!=null&&rs.next()){
				company_name = rs.getString(1);
			}
		}catch(Exception e){}
		return company_name;		
	}
	
	/*  
	 * 获取部门名称
	 * tablesql:部门表的查询语句
	 * conn:传入数据库连接
	 * id:传入部门id
	 * return :返回部门名称
	*/
	public static String getLDDeptName(String tablesql,Connection conn,String id){
		// Returns the first matching department mark, with the same empty and null results as
		// getLDComName.
		String dept_name = "";
		PreparedStatement stm = null;
		ResultSet rs = null;
		try
		{
			String sql = "select t.departmentmark from ("+tablesql+")  t where t.dept_id=? ";				
			stm = conn.prepareStatement(sql);
			stm.setString(countParams(tablesql)+1, id);
			rs = stm.executeQuery();
			if(rs!=null&&rs.next()){
				dept_name = rs.getString(1);
			}
		}catch(Exception e){}
		 return dept_name;
	}
		
	/*  
	 * 获取组织机构全名称
	 * tablesql:部门表的查询语句
	 * conn:传入数据库连接
	 * tb_fullid:传入全id
	 * return :返回组织机构全名称
	*/
	public static String getLDDeptFullName(String tablesql,Connection conn,String tb_fullid){
		// Reads segments from index 3 of the split path, because indices 0 to 2 are the empty
		// lead, cmorgid and the subcompany, which DEPT_NAME_HEAD already names. Each segment is
		// tried as company_department, then as a parent_company pair, then as a company alone.
		// E.g. /32/5/5_12/5_20 with head /Root/Sub gives /Root/Sub/A/B.
		String[] value = tb_fullid.split("/");
		String sql = "";
		String fullname = DEPT_NAME_HEAD;
		for(int i=3;i<value.length;i++){
			String ids = value[i];
			String[] idsArr = ids.split("_");
			if(idsArr==null||idsArr.length<1)
				continue;
			String company_id ="";
			String dept_id ="";
			company_id = idsArr[0];
			// A segment without "_" leaves dept_id empty, so the first lookup fails and the
			// fallbacks decide the name.
			if(idsArr.length>1){
				dept_id = idsArr[1];
			}
			String pdept_id = "";
			PreparedStatement stm = null;
			ResultSet rs = null;
			try
			{
				sql = "select t.departmentmark,t.supdepid from ("+tablesql+") t where t.companyid=? and t.dept_id=? ";					
				stm = conn.prepareStatement(sql);
				stm.setString(1, company_id);
				// For cmorgsql, index 1 is the inner c.id, and the two outer filters follow at
				// countParams+1 and countParams+2.
				stm.setString(countParams(tablesql)+1, company_id);
				stm.setString(countParams(tablesql)+2, dept_id);
				rs = stm.executeQuery();
				if(rs!=null&&rs.next()){
					String dept_name = rs.getString(1)==null?"":rs.getString(1);
					pdept_id = rs.getString(2)==null?"":rs.getString(2);
					fullname += "/"+dept_name;
				}else{
					sql = "select t.subcompanyname from ("+tablesql+")  t where t.supsubcomid=? and t.companyid=? ";				
					stm = conn.prepareStatement(sql);
					stm.setString(1, company_id);
					stm.setString(countParams(tablesql)+1, company_id);
					stm.setString(countParams(tablesql)+2, dept_id);
					rs = stm.executeQuery();
					if(rs!=null&&rs.next()){
						String dept_name = rs.getString(1)==null?"":rs.getString(1);
						fullname += "/"+dept_name;
					}else{
						sql = "select t.subcompanyname from ("+tablesql+")  t where t.companyid=? ";				
						stm = conn.prepareStatement(sql);
						stm.setString(1, company_id);
						stm.setString(countParams(tablesql)+1, company_id);
						rs = stm.executeQuery();
						if(rs!=null&&rs.next()){
							String dept_name = rs.getString(1)==null?"":rs.getString(1);
							fullname += "/"+dept_name;
						}	
					}				
				}
				rs.close();
				stm.close();
			} catch(SQLException el1){
					el1.printStackTrace();
				}catch(Exception e){
					e.printStackTrace();
	
			}
		}
		return fullname;
	}
	
	/*  
	 * 获取组织机构排序号
	 * tablesql:组织机构表的查询语句
	 * al:通过getLDDeptFullID方法获得的一个包含company_id,dept_id的集合
	 * value:传入部门信息
	 * return :返回组织机构排序号
	*/
	public static String getLDDeptShowOrder(String tablesql,Connection conn,ArrayList al,String[] value){
		// Builds a slash path of show-order values over the ancestors, root-most first, then
		// appends the row's own value from slot 3. Ids that match no row add nothing, and a null
		// value counts as 0. Values come from the subcompany's showorder column. E.g. ancestors
		// [5, 0] with 5 at 3 and the row at 3 give /3/3; checkCreateDept pads a short path with
		// zeros.
		String sshoworder = value[3];
		String sql = "";
		ArrayList dep_al = new ArrayList();
		String fullshoworder = "";
		for(int i=al.size()-1;i>=0;i--){
			String id = (String)al.get(i);			
			if("".equals(id)){
				continue;
			}
			sql = "select t.showorder from ("+tablesql+") t where t.companyid=? ";			
			
			try{
				PreparedStatement stm = conn.prepareStatement(sql);
				stm.setString(1, value[0]);
				stm.setString(countParams(tablesql)+1, id);
				ResultSet rs = stm.executeQuery();
				if(rs!=null&&rs.next()){
					String showorder = rs.getString(1)==null?"0":rs.getString(1);
					fullshoworder += "/"+showorder;
				}else{
					sql = "select t.showorder from ("+tablesql+")  t where t.dept_id=? ";				
					stm = conn.prepareStatement(sql);
					stm.setString(1, value[0]);
					stm.setString(countParams(tablesql)+1, id);
					rs = stm.executeQuery();
					if(rs!=null&&rs.next()){
						String showorder = rs.getString(1)==null?"0":rs.getString(1);
						fullshoworder += "/"+showorder;
					}
				}
				rs.close();
				stm.close();
			}catch(SQLException el1){
				el1.printStackTrace();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		if(fullshoworder.endsWith("/")){
			fullshoworder+=sshoworder;
		}else{
			fullshoworder+="/"+sshoworder;
		}
		if("".equals(fullshoworder)){
			fullshoworder ="/0";
		}
		return fullshoworder;
	}
	
	/**
	 * Like getTMFullId, but each id is looked up directly as a canceled department (adding
	 * company_dept) or else as any subcompany (adding parent_id unless the parent is 0). sdept_id
	 * is appended unless the path already ends with it.
	 */
	public static String getTMDeptFullId(Connection conn,ArrayList al,String sdept_id){
		String sql = "";
		ArrayList dep_al = new ArrayList();
		String fullid = DEPT_HEAD;
		for(int i=al.size()-1;i>=0;i--){
			String id = (String)al.get(i);
			sql = "select t.id,t.subcompanyid1 from HRMDEPARTMENT t where t.canceled= 1 and t.id=? ";
			
			try{
				PreparedStatement stm = conn.prepareStatement(sql);
				stm.setString(1, id);
				ResultSet rs = stm.executeQuery();
				if(rs!=null&&rs.next()){
					String dept_id = rs.getString(1)==null?"":rs.getString(1);
					String companyid = rs.getString(2)==null?"":rs.getString(2);
					fullid += "/"+companyid+"_"+dept_id;
				}else{
					sql = "select  t.id,t.supsubcomid from hrmsubcompany t where t.id=? ";			
					stm = conn.prepareStatement(sql);
					stm.setString(1, id);
					rs = stm.executeQuery();
					if(rs!=null&&rs.next()){
						String dept_id = rs.getString(1)==null?"":rs.getString(1);
						String companyid = rs.getString(2)==null?"":rs.getString(2);
						if(!"0".equals(companyid)){
							fullid += "/"+companyid+"_"+dept_id;
						}
					}
				}
				rs.close();
				stm.close();
			}catch(SQLException el1){
				el1.printStackTrace();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		if(!fullid.endsWith(sdept_id)){
			fullid+="/"+sdept_id;
		}
		return fullid;
	}
	
	/**
	 * Counts every "?" character, including any inside string literals; used to find the first
	 * placeholder after a wrapped subquery, e.g. 1 for cmorgsql and 0 for cmdelorgsql.
	 */
	private static int countParams(String sql){
		int count = 0;
		for(int i=0;i<sql.length();i++){
			if(sql.charAt(i)=='?')
				count++;
		}
		return count;
	}
	
	/**
	 * Removes duplicates through a Hashtable using equals and hashCode. The output follows the
	 * table's key iteration rather than the input order, and a null element makes put throw
	 * NullPointerException.
	 */
	public static ArrayList getClearList(ArrayList srcList){
		Iterator it1 = srcList.iterator();
		Hashtable ht = new Hashtable();
		while(it1.hasNext()){
			Object obj = it1.next();
			ht.put(obj, obj);
		}
		Iterator it2 = ht.keySet().iterator();
		ArrayList list = new ArrayList();
		while(it2.hasNext()){
			list.add(it2.next());
		}
		return list;
	}
	
	  public static Enterprise checkCreateOrg(OrgMain org)
	  {
	    // Finds or creates the root enterprise keyed by cmorgid; a new one is saved immediately,
	    // so department creation in the same call can attach to it.
	    Enterprise e = org.findEnterprise(cmorgid);
	    if (e == null)
	    {
	      e = new Enterprise();
	      e.Id = cmorgid;
	      e.Name = cmorgname;
	      e.iMaxMailboxSize = -1;
	      e.iMaxUsers = -1;
	      e.isLeaf = "Y";
	      e.pid = "/";
	      e.SortNo = 0;

	      org.EnterpriseList.add(e);
	      org.save();
	    }
	    return e; 
	  }
	  
	/**
	 * Walks dept_id and dept_name as parallel slash paths from position iLevel, extending
	 * DEPT_HEAD and DEPT_NAME_HEAD one segment at a time. An existing department becomes the next
	 * parent and is renamed, with its sort number, when its name differs. A missing one is created
	 * under the previous level, or under the enterprise if there is none. Returns the deepest
	 * department handled, or null for an empty name.
	 */
	private static Department checkCreateDept(String dept_id,String dept_name,String showorder,int iLevel){
		if(dept_name==null||"".equals(dept_name)){
			return null;
		}
		//add Organization
	    OrgMain org = OrgMain.getOrgMainFresh();
	    Enterprise e = null;
	    
	    e = checkCreateOrg(org);
	    if(e==null)
	    	return null;
	    
	    String[] deptIdArr = Util.split(dept_id,"/");
	    String[] deptNameArr =  Util.split(dept_name,"/");
	    String[] deptShowOrderArr = Util.split(showorder, "/");
	    // An empty show order means 0 at every level; a shorter one keeps its values and pads the
	    // remaining positions with 0.
	    if("".equals(showorder)){
	    	deptShowOrderArr = new String[deptIdArr.length];
	    	for(int k=0;k<deptIdArr.length;k++){
	    		deptShowOrderArr[k] = "0";
	    	}
	    }
	    if(deptShowOrderArr!=null&&deptShowOrderArr.length<deptIdArr.length){
	    	String[] dsoa = deptShowOrderArr;
	    	int orderLen = dsoa.length;
	    	deptShowOrderArr = new String[deptIdArr.length];
	    	System.arraycopy(dsoa, 0, deptShowOrderArr, 0, orderLen);
	    	for(;orderLen<deptIdArr.length;orderLen++){
	    		deptShowOrderArr[orderLen] = "0";
	    	}
	    }
	    String parentDeptId = "";
	    String parentDeptName ="";
	    
	    Department dept = null;
	    Department parentD = null;
	    String subtype ="";
	    
	    
	    String dataType = AddressList.dataType;
		
	    //option add department
	    String deptFullName = DEPT_NAME_HEAD;
	    String deptFullId = DEPT_HEAD;
	    for(int d=iLevel;d<deptNameArr.length;d++){								
				// On the first segment, the parent to look up is the prefix path itself.
				if(parentDeptId==null||"".equals(parentDeptId))
	    		parentDeptId = deptFullId;
				deptFullName += "/"+deptNameArr[d];
				deptFullId += "/"+deptIdArr[d];
				dept = null;
				dept = org.findDepartment(deptFullId);
				// For an existing department, its recorded parent overrides the parent derived
				// from the path.
				if(dept!=null&&dept.m_ParentDepartment!=null)
					parentDeptId = dept.m_ParentDepartment.getFullId();
								
				if(parentDeptId!=null&&(!"".equals(parentDeptId)))
					parentD = org.findDepartment(parentDeptId);
	   			
	    		if(dept==null)
	    	    {
	    	      dept = new Department();
	    	    
	    	      dept.Id = deptIdArr[d];
	    	      dept.Name = deptNameArr[d];
	    	      dept.SortNo = Util.getInt4String(deptShowOrderArr[d]);

	    	      dept.m_Enterprise = e;

	    	      dept.iMaxMailboxSize = -1;
	    	      dept.iMaxUsers = -1;
	    	      
	    	      if(parentD==null){
	    	    	  dept.pid=e.Id;
	    	      }else{
	    	    	  dept.pid=parentD.Id;
	    	      }
	    	      
	    	      if(parentD!=null){
	    	    	  dept.m_ParentDepartment = parentD;
	    	    	  parentD.DepartmentList.add(dept);
	    	      }
	    	      else {
	    	    	  if(e!=null)
	    	    		  e.DepartmentList.add(dept);
	    	    	  // A node placed under the enterprise becomes the parent looked up for the
	    	    	  // next segment.
	    	    	  parentDeptId = deptFullId;
	    	      }	    	      
	    	      MailMain.s_log.log("0", 2, 1381071,"add department:"+deptFullName);
	    	     
	    	    }
	    	    else {
	    	    	parentDeptId = dept.getFullId();
	    	    	if(!dept.Name.equals(deptNameArr[d])){
	    	    		MailMain.s_log.log("0", 2, 1381071,"update department:"+dept.getFullName()+" as "+deptFullName);
	    	    		dept.Name = deptNameArr[d];
	    	    		dept.SortNo = Util.getInt4String(deptShowOrderArr[d]);
	    	    		subtype = "edit";
	    	    	}
	    	    }
	    }
	    // With database-backed address data, only the last department handled goes to the manager.
	    // It is updated if a rename happened anywhere in the walk, otherwise added, and a positive
	    // result from addDepartment removes it by id from the enterprise's list. In every other
	    // case the whole tree is saved.
	    if(dataType!=null&&!"".equals(dataType)&&"database".equals(dataType)){
	    	if(subtype.trim().equals("edit")) {
	    		EnterpriseManagerImpl.getInstance().updateDepartment(dept);
			} else {
				int isExistById = EnterpriseManagerImpl.getInstance().addDepartment(dept);
				if(isExistById>0){
					e.delSubDepartment_byId(e.DepartmentList, dept.Id, 0);
				}			
			}	    	
	    }else{
	    	  org.save();
	    }
		
		return dept;
	}
	
	//获取组织机构变化情况
	public static ArrayList getUpdateOrgList(String dept_id,String dept_name){
		
		// Dry-run counterpart of checkCreateDept that returns readable change lines and never
		// modifies the tree. If the department at the full id exists, a differing last name gives
		// a rename line, and the method returns early when the name path contains the parent's
		// full name. Otherwise each level from position 2 is looked up, giving an add line when
		// missing and a rename line when the name differs. Returns null for an empty name.
		if(dept_name==null||"".equals(dept_name)){
			return null;
		}
		ArrayList al = new ArrayList();
		//add Organization
	    OrgMain org = OrgMain.getOrgMain();
	    // A missing root enterprise is reported as a line, not created.
	    Enterprise e = org.findEnterprise(cmorgid);
	    if(e==null){
	    	al.add("增加组织 id："+cmorgid +" name: "+cmorgname);
	    }
	    String[] deptIdArr = Util.split(dept_id,"/");
	    String[] deptNameArr =  Util.split(dept_name,"/");
	    if(deptNameArr==null){
	    	return null;
	    }
	    
	    String parentDeptId = "";
	    String parentDeptName = "/"+cmorgname;
	    
	    Department dept = null;
	    Department parentD = null;
	    String subtype ="";
	    
	    
	    String dataType = AddressList.dataType;
		
	    Department curdept =org.findDepartment(dept_id); 
	    // The last element of the name path is compared with the stored name of the department
	    // found at the full id.
	    String ld_dept_name = deptNameArr[deptNameArr.length-1];
	    if(curdept!=null){
	    	//if department name changed
	    	if(!ld_dept_name.equals(curdept.Name)){
	    		Department pd = curdept.m_ParentDepartment;
	    		String pFullName = "";
	    		if(pd!=null){
	    			pFullName = pd.getFullName();
	    		}else{
	    			pFullName = e.Name;
	    		}
	    		al.add("修改部门："+curdept.getFullName()+" 为 "+pFullName+"/"+ld_dept_name);
	    	}
	    	//if parent department
	    	Department pd = curdept.m_ParentDepartment;
    		String pdfullname = "";
    		if(pd!=null){
    			pdfullname = pd.getFullName();
    		}else{
    			pdfullname = e.Name;
    		}
    		// A containment test on the name path is what decides that the department already sits
    		// under the right parent, so no per-level lines are produced.
    		if(dept_name.indexOf(pdfullname)>-1){
    			return al;
    		}
	    }
	    
	    
	    String deptFullName = DEPT_NAME_HEAD;
	    String deptFullId = DEPT_HEAD;
	    //option add department
	    for(int d=2;d<deptNameArr.length;d++){											
	    		if(dept!=null)
	    			parentDeptId = dept.getFullId();
	    		dept = null;
	    		deptFullName += "/"+deptNameArr[d];
	    		deptFullId += "/"+deptIdArr[d];
	    		if(!"".equals(parentDeptId))
	   				parentD = org.findDepartment(parentDeptId);
	   			// With a known parent, the level is found among that parent's children by id;
	   			// otherwise it is found by full id.
	   			if(parentD!=null)
	   				dept = parentD.findSubDepartment(deptIdArr[d]);
	   			else{
	   				dept = org.findDepartment(deptFullId);
	   			}
	    		if(dept==null)
	    	    {
	    	      al.add("增加部门："+deptFullName);	      
	    	    }
	    	    else {
	    	    	if(!deptNameArr[d].equals(dept.Name)){
	    	    		if(!parentDeptName.endsWith("/"))
	    	    			parentDeptName+="/";
	    	    		al.add("修改部门："+dept.getFullName()+" 为 "+parentDeptName+deptNameArr[d]);
	    	    	}	    	    	
	    	    }    	    
	    	    parentDeptName+=deptFullName+"/";
	    }		
	    return al;
	  }
}
