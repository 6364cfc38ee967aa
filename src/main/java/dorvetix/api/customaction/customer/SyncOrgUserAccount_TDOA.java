/*
 * Reads departments and users from an external database set by the tdoa.db.* settings and mirrors
 * them into the mail server's organization tree and user accounts. sync opens one connection and
 * runs SyncOrg before SyncUserAccount, so departments exist before users are placed in them; it
 * then closes the connection. SyncOrg turns top-level department rows into enterprises, builds
 * slash-joined id, name and sort paths for every other row and applies them with updateDept, then
 * deletes local departments whose ids no longer appear. SyncUserAccount creates, updates or
 * disables one account per user row and records department membership. The static org field and
 * userSyncOk flag hold state shared across these calls.
 */
package dorvetix.api.customaction.customer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import dorvetix.address.manager.impl.EnterpriseManagerImpl;
import dorvetix.addressbook.AddressList;
import dorvetix.i18n.ResourceManager;
import dorvetix.organization.Department;
import dorvetix.organization.Enterprise;
import dorvetix.organization.OrgMain;
import dorvetix.organization.OrgUserList;
import dorvetix.util.TMConfig;
import dorvetix.util.UserAccount;
import dorvetix.util.UserProfile;
import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;
import dorvetix.web.UserAccountAdmin;

public class SyncOrgUserAccount_TDOA implements dorvetix.api.customaction.SyncUserAccount {
	/**
	 * Set by SyncOrg and SyncUserAccount; updateDept reads it, so SyncOrg must load it before
	 * updateDept runs.
	 */
	public static OrgMain org = null;
	/**
	 * Reset to true at the start of SyncUserAccount and set to false by any failure inside it;
	 * sync turns it into a return code.
	 */
	private static boolean userSyncOk = true;
	
	/**
	 * Returns 0 when the user sync had no failures and 1 otherwise; errors caught inside SyncOrg
	 * are only logged and do not change the result.
	 */
	public int sync(){
		// get connection
		Connection conn = getConnection();
		
		if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
			MailMain.s_log.log("", 2, 910098, "开始同步组织机构");
		else
			MailMain.s_log.log("", 2, 910098, "begin to sync organization");
		
		// sync org
		SyncOrg(conn);
		
		if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
			MailMain.s_log.log("", 2, 910098, "成功同步组织机构");
		else
			MailMain.s_log.log("", 2, 910098, "success to sync organization");
		
		if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
			MailMain.s_log.log("", 2, 910098, "开始同步用户");
		else
			MailMain.s_log.log("", 2, 910098, "begin to sync user");
		
		// sync user
		SyncUserAccount(conn);
		
		if (!userSyncOk)
			MailMain.s_log.log("", 1, 910098, "fail to sync user");
		else if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
			MailMain.s_log.log("", 2, 910098, "成功同步用户");
		else 
			MailMain.s_log.log("", 2, 910098, "success to sync user");
		
		// close connection
		if (conn != null)
		{
			try {
				conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		
		return userSyncOk ? 0 : 1;
	}
	
	/**
	 * Handles each row of user joined with user_ext on user_id inside its own try, so a bad row
	 * only clears userSyncOk and the loop goes on. Department membership is collected in
	 * OrgUserList and saved once after the loop.
	 */
	public static void SyncUserAccount(Connection conn)
	{
		Statement stm = null;
		userSyncOk = true;
		String cmusersql = "select * from user t1,user_ext t2 where t1.user_id = t2.user_id";
		String cmorgsql = "";
		try {
			stm = conn.createStatement();
			org = OrgMain.getOrgMain();
			OrgUserList oul = OrgUserList.getOrgUserList();
			
			ResultSet rs = stm.executeQuery(cmusersql);
			
			UserAccount ua = null;
			// Every synced account is placed in the single domain named by tdoa.domain.
			String domainName = MailMain.s_config.conf.getProperty("tdoa.domain");

			int iRet = 0;
			String username = null;
			while (rs.next())
			{
				try {
				username = rs.getString("user_id");
				if (username == null) continue;
				// Trimming and lowercasing make the local part, e.g. " JSmith " becomes "jsmith".
				username = username.trim();
				username = username.toLowerCase();
				
				String firstname = rs.getString("user_name");
				// An empty or missing display name falls back to the username.
				firstname = (firstname == null || "".equals(firstname)) ? username : firstname;
				String dept_id = (rs.getString("dept_id") == null) ? "" : rs.getString("dept_id");
				String telephone = (rs.getString("tel_no_dept") == null) ? "":rs.getString("tel_no_dept");
				String mobile = (rs.getString("mobil_no") == null) ? "":rs.getString("mobil_no");
				
				String sort_no = (rs.getString("user_no") == null) ? "":rs.getString("user_no");
				String mailBoxSize = (rs.getString("WEBMAIL_CAPACITY") == null) ? "":rs.getString("WEBMAIL_CAPACITY");
				// An empty or "0" capacity becomes "-1" before Util.m2k converts it, so both cases
				// get the same quota value; "500" instead goes to m2k(500).
				mailBoxSize = ("".equals(mailBoxSize) || "0".equals(mailBoxSize)) ? "-1":mailBoxSize;
				// A missing WEBMAIL_num counts as 0, which keeps the account enabled; only a
				// negative value disables it below.
				int webmail_num = Util.getInt4String((rs.getString("WEBMAIL_num") == null) ? "0":rs.getString("WEBMAIL_num"));
				
				String pwd = (rs.getString("password") == null) ? "":rs.getString("password");
				// The stored database password is handed to setPassword with a "{md5crypt}"
				// prefix; a missing password yields the prefix alone.
				pwd = "{md5crypt}" + pwd;
				
				ua = UserAccountAdmin.getUserAccount(domainName, username);
				
				// if exist user account
				if (ua != null)
				{
					// For an existing account, a negative WEBMAIL_num turns off the account and
					// all four access flags; password, profile and quota are left as they were.
					if (webmail_num < 0)
					{
						ua.enable = "false";
						ua.enable_smtp = "false";
						ua.enable_pop3 = "false";
						ua.enable_imap4 = "false";
						ua.enable_webaccess = "false";
						ua.save(false, true);
						MailMain.s_log.log("0", 2, 1381071, "disbled user "+username+"@"+domainName);
					}
					else
					{
						// Otherwise the account is re-enabled and its password, name, phones, sort
						// number and quota are overwritten from the row, then stored through
						// saveProfile.
						ua.enable = "true";
						ua.enable_smtp = "true";
						ua.enable_pop3 = "true";
						ua.enable_imap4 = "true";
						ua.enable_webaccess = "true";
						ua.setPassword(pwd);
						ua.m_UserProfile.first_name = firstname;
						ua.m_UserProfile.mobile = mobile;
						ua.m_UserProfile.telephone = telephone;
						ua.m_UserProfile.iSortno = Util.getInt4String(sort_no);
						ua.max_mailbox_size = Util.m2k(Util.getInt4String(mailBoxSize));
						ua.saveProfile(false, true);

						MailMain.s_log.log("0", 2, 1381071, "updatex user "+username+"@"+domainName);
					}
					
				}
				else
				{
					// New accounts get items 50, no message limit (-1) and every flag on; the
					// makeUserAccount result is only logged, and the row still goes on to the
					// department step.
					ua = new UserAccount();

					ua.username = username;
					ua.m_domain = domainName;
					ua.m_UserProfile = new UserProfile();

					// set password
					ua.setPassword(pwd);
					// set info
					ua.m_UserProfile.items = 50;
					ua.m_UserProfile.first_name = firstname;
					ua.m_UserProfile.mobile = mobile;
					ua.m_UserProfile.telephone = telephone;
					ua.m_UserProfile.iSortno = Util.getInt4String(sort_no);

					// make user flag
					ua.enable = "true";
					ua.enable_smtp = "true";
					ua.enable_pop3 = "true";
					ua.enable_imap4 = "true";
					ua.enable_webaccess = "true";

					ua.max_mailbox_size = Util.m2k(Util.getInt4String(mailBoxSize));

					if (ua.m_UserProfile.first_name == null)
						ua.m_UserProfile.first_name = "";

					ua.max_mailbox_msgs = -1;
					iRet = ua.makeUserAccount(ResourceManager.m_DefResource);
					MailMain.s_log.log("0", 2, 1381071, "addx user "+username+"@"+domainName+" result:"+iRet);
				}

				// Users whose dept_id matches no local department are still created or updated but
				// join no department; disabled users are added like any other.
				Department userDept = org.findDepartment_uid(dept_id);
				if (userDept != null)
				{
					oul.addUsers(userDept.getFullId(), ua.getEmailAddress(), false, 0);
				}				
				} catch (Exception re) {
					userSyncOk = false;
					MailMain.s_log.log("0", 1, 1381071, "fail to sync user "+username, re);
				}
			}
			oul.save();
		} catch (Exception e) {
			userSyncOk = false;
			MailMain.s_log.log("0", 1, 1381071, "fail to sync user", e);
			e.printStackTrace();
		}
	}

	
	/**
	 * SyncOrg catches only SQLException.
	 */
	public static void SyncOrg(Connection conn)
	{
		try {
			MailMain.s_log.log("0", 2, 1381071, "start to sync org");

			// Rows with dept_parent '0' become enterprises; the name is read from column 2 by
			// position rather than by column name.
			String cmorgsql = " select * from department where dept_parent = '0'";
			Statement stm = conn.createStatement();
			ResultSet rs = stm.executeQuery(cmorgsql);
			
			ArrayList al = new ArrayList();
			
			org = OrgMain.getOrgMain();
			Enterprise e = null;
			while (rs.next())
			{
				String dept_id = (rs.getString("dept_id") == null) ? "":rs.getString("dept_id");
				String dept_name = (rs.getString(2) == null) ? "":rs.getString(2);
				String showorder = (rs.getString("dept_no") == null) ? "":rs.getString("dept_no");
				e = checkCreateOrg(org, dept_id, dept_name);
			}
			
			// Ids of all other rows go into al, which later also acts as the keep-list for the
			// deletion pass.
			cmorgsql = " select * from department where dept_parent != '0'";
			stm = conn.createStatement();
			rs = stm.executeQuery(cmorgsql);
			
			al.clear();
			while (rs.next())
			{
				String dept_id = (rs.getString("dept_id") == null) ? "":rs.getString("dept_id");
				al.add(dept_id);
			}
			rs.close();
			stm.close();
			
			ArrayList dl = new ArrayList();
			for (int i = 0; i < al.size(); i++) {
				String dept_id = (String)al.get(i);
				// Example: dept 30 with parent 20, whose parent 10 has dept_parent '0', gives idal
				// [30, 20, 10]; getFullPath reverses it to "/10/20/30" with matching name and sort
				// paths.
				ArrayList idal = getFullIdPath(conn, dept_id);
				
				String[] fvalue = getFullPath(conn, idal);
				dl.add(fvalue);
			}
			 
			//update dept
			for (int i = 0; i < dl.size(); i++) {
				String[] value = (String[])dl.get(i);
				updateDept(value);
			}
			//delete dept
			Hashtable hsTurboDepartmentIds = new Hashtable();
			// A fresh copy of the organization is loaded after the updates so the deletion pass
			// sees what updateDept stored.
			org = OrgMain.getOrgMainFresh();
			org.getDepartmentIds(hsTurboDepartmentIds);
			for (Enumeration en = hsTurboDepartmentIds.keys(); en.hasMoreElements();) {
				String dept_id = (String)en.nextElement();
				
				// Any local department whose id is missing from al is deleted by its full id; ids
				// found by neither lookup are skipped.
				if (!al.contains(dept_id))
				{
					Department d = org.findDepartment_uid(dept_id);
					if (d == null)
						continue;
					String full_id = d.getFullId();
					
					org.delDepartment(full_id);
					MailMain.s_log.log("0", 2, 1381071, "delete department "+full_id);
				}
			}

			// save
			org.save();
		} catch (SQLException e1) {
			MailMain.s_log.log("0", 1, 1381071, "fail to sync org", e1);			
			e1.printStackTrace();
		}
	}
	
	//update department
	private static void updateDept(String[] value)
	{
		if(value == null || value.length < 3) return;
		
		String departmentid = value[0];
		String departmentname = value[1];
		String departmentsort = value[2];
		String[] deptIdArr = Util.split(departmentid, "/");
		String[] deptNameArr = Util.split(departmentname, "/");
		String[] deptSortArr = Util.split(departmentsort, "/");
	        
		Enterprise e = org.findEnterprise(deptIdArr[1]);
		if (e == null)
			return;
		String parentDeptId = "";
		Department dept = null;
		Department parentD = null;
		String subtype = "";
		String dataType = AddressList.dataType;
		
		String deptFullId = e.Id;
		// Walks down the path one level at a time; the department found or created at each level
		// becomes the parent of the next.
		for (int d=2 ;d<deptIdArr.length;d++)
		{
			if (dept != null)
				parentDeptId = dept.getFullId();
			dept = null;
			subtype = "";
			deptFullId += "/"+deptIdArr[d];
			if(!"".equals(parentDeptId)) {
				parentD = org.findDepartment(parentDeptId);
			}
			
			// Below the first level the child is looked up by its plain id among the parent's
			// sub-departments; at the first level it is looked up by full id.
			if(parentD != null) {
				dept = parentD.findAllSubDepartment(deptIdArr[d]);
			}else {
				dept = org.findDepartment(deptFullId);
			}
			
			// add
			if (dept == null)
			{
				dept = new Department();
				dept.Id = deptIdArr[d];
				dept.Name = deptNameArr[d];
				dept.SortNo = Util.getInt4String(deptSortArr[d]);
				dept.m_Enterprise = e;
				dept.iMaxMailboxSize = -1;
				dept.iMaxUsers = -1;
								
				if(parentD == null) {
					dept.pid = e.Id;
				}else {
					dept.pid = parentD.Id;
				}
				
				if(parentD != null) {
					dept.m_ParentDepartment = parentD;
					parentD.DepartmentList.add(dept);
				}else {
					if(e != null)
						e.DepartmentList.add(dept);
				}
			}
			else
			{
				// modify
				parentDeptId = dept.getFullId();
				// Only a name change marks an existing department as edited; its sort number is
				// not updated.
				if (!dept.Name.equals(deptNameArr[d]))
				{
					dept.Name = deptNameArr[d];
					subtype = "edit";
				}
			}
			// with database storage, write the change through the enterprise manager
			if(dataType != null && !"".equals(dataType) && "database".equals(dataType)){
				if (subtype.trim().equals("edit"))
					EnterpriseManagerImpl.getInstance().updateDepartment(dept);
				else{
					int isExistById = EnterpriseManagerImpl.getInstance().addDepartment(dept);
					if(isExistById>0){
						e.delSubDepartment_byId(e.DepartmentList, dept.Id, 0);
					}
				}
					
			}else{
				org.save();
			}
		}	
	}
	
	/**
	 * Recursively returns [dept_id, parent, grandparent, ...] up to the row whose parent is '0';
	 * an id with no row gives just itself, and on an error the list built so far is returned.
	 */
	private static ArrayList getFullIdPath(Connection conn, String dept_id)
	{
		ArrayList al = new ArrayList();
		al.add(dept_id);
		
		String sql = "select * from department where dept_id=?";
		try {
			PreparedStatement stm = conn.prepareStatement(sql);
			stm.setString(1, dept_id);
			ResultSet rs = stm.executeQuery();
			if (rs != null && rs.next())
			{
				String dept_parent = (rs.getString("dept_parent") == null) ? "":rs.getString("dept_parent");
			
				if (!"0".equals(dept_parent))
				{
					al.addAll(getFullIdPath(conn,dept_parent));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return al;
	}
	
	private static String[] getFullPath(Connection conn, ArrayList al)
	{
		String full_id = "";
		String full_name = "";
		String full_sort = "";
		
		String[] full_value = new String[3];
		// Walks idal from its last element, the top-level ancestor, so the paths read from root to
		// leaf.
		for (int i = al.size()-1; i >= 0 ; i--) {
			String dept_id = (String)al.get(i);
			full_id += "/" + dept_id;
			
			String[] value = getDept(conn, dept_id);
			full_name += "/" + value[0];
			full_sort += "/" + value[1];
		}
		
		full_value[0] = full_id;
		full_value[1] = full_name;
		full_value[2] = full_sort;
		
		return full_value;
	}
	
	/**
	 * Returns [dept_name, dept_no] with empty strings for null columns; both entries stay null
	 * when no row is found or the query fails.
	 */
	private static String[] getDept(Connection conn, String dept_id)
	{
		String[] value = new String[2];
		
		String sql = "select * from department where dept_id=?";
		try {
			PreparedStatement stm = conn.prepareStatement(sql);
			stm.setString(1, dept_id);
			ResultSet rs = stm.executeQuery();
			if (rs != null && rs.next())
			{
				String dept_name = (rs.getString("dept_name") == null) ? "":rs.getString("dept_name");
				String dept_sort = (rs.getString("dept_no") == null) ? "":rs.getString("dept_no");
				value[0] = dept_name;
				value[1] = dept_sort;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return value;
	}

	/**
	 * Finds an enterprise by id or creates a leaf one under "/" with unlimited size and users and
	 * saves at once; an existing enterprise keeps its name.
	 */
	public static Enterprise checkCreateOrg(OrgMain org, String id, String name)
	{		
		Enterprise e;
		e = org.findEnterprise(id);
		if (e == null)
		{
			e = new Enterprise();
			e.Id = id;
			e.Name = name;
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
	 * Loads the driver class named by tdoa.db.driver, ignoring any load failure, and connects with
	 * the configured user and password plus reconnect and UTF-8 settings; returns null if
	 * connecting fails.
	 */
	public static Connection getConnection()
	{
		//初始化数据库操作类及数据库驱动器
		Properties db_prop = new Properties();
		String username = MailMain.s_config.conf.getProperty("tdoa.db.user");
		String password = MailMain.s_config.conf.getProperty("tdoa.db.password");
		String url = MailMain.s_config.conf.getProperty("tdoa.db.url");
		String driver = MailMain.s_config.conf.getProperty("tdoa.db.driver");
		try
		{
			Class.forName(driver);
		}
		catch(Exception e2)
		{
		}
		db_prop.put("user", username);
		db_prop.put("password", password);
		db_prop.put("autoReconnect", "true");
		db_prop.put("useUnicode", "true");
		db_prop.put("characterEncoding", "UTF-8");
		
		MailMain.s_log.log("", 2, 910098, "database info:username:"+username+":url:"+url);
		
		Connection conn = null;
		try
		{
			conn = DriverManager.getConnection(url, db_prop);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return conn;
	}
	
	/**
	 * Same connection setup as getConnection but without the log line.
	 */
	public static Connection getConnection1()
	{
		//初始化数据库操作类及数据库驱动器
		Properties db_prop = new Properties();
		String username = MailMain.s_config.conf.getProperty("tdoa.db.user");
		String password = MailMain.s_config.conf.getProperty("tdoa.db.password");
		String url = MailMain.s_config.conf.getProperty("tdoa.db.url");
		String driver = MailMain.s_config.conf.getProperty("tdoa.db.driver");
		try
		{
			Class.forName(driver);
		}
		catch(Exception e2)
		{
		}
		db_prop.put("user", username);
		db_prop.put("password", password);
		db_prop.put("autoReconnect", "true");
		db_prop.put("useUnicode", "true");
		db_prop.put("characterEncoding", "UTF-8");
		
		Connection conn = null;
		try
		{
			conn = DriverManager.getConnection(url, db_prop);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return conn;
	}
	
	/**
	 * Runs only the user sync, so users are placed only in departments that already exist locally.
	 */
	public static void main(String[] args)
	{
		Connection conn = getConnection1();
		
		SyncUserAccount(conn);
	}
}
