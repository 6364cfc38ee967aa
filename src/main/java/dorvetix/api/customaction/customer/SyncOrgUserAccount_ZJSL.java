/*
 * Copies groups and users from an external database into the mail server's organization tree and
 * accounts. sync opens one JDBC connection from settings in a resource bundle. It first runs
 * SyncOrg to build department chains and then SyncUserAccount to create or update accounts and
 * attach them to departments, logging each step in Chinese or English, and finally closes the
 * connection. SyncOrg collects each group's ancestry with getFullIdnName and passes it to
 * checkCreateDept. checkCreateDept rewrites the static cmorgid and cmorgname for each chain, and
 * checkCreateOrg reads them right afterwards.
 */
package dorvetix.api.customaction.customer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import dorvetix.address.manager.impl.EnterpriseManagerImpl;
import dorvetix.addressbook.AddressList;
import dorvetix.api.customaction.SyncUserAccount;
import dorvetix.dbpool.DBUtil;
import dorvetix.defaultset.UserDefaultSettingService;
import dorvetix.i18n.ResourceManager;
import dorvetix.organization.Department;
import dorvetix.organization.Enterprise;
import dorvetix.organization.OrgMain;
import dorvetix.organization.OrgUserList;
import dorvetix.util.TMConfig;
import dorvetix.util.UserAccount;
import dorvetix.util.UserModule;
import dorvetix.util.UserProfile;
import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;
import dorvetix.web.UserAccountAdmin;

public class SyncOrgUserAccount_ZJSL implements SyncUserAccount {

	/**
	 * 最根部目录ID,和名称
	 */
	private static String cmorgid="32",cmorgname="";
	/**
	 * Mail domain in which every synchronized account is looked up or created; it is loaded from
	 * the DOMAIN key.
	 */
	private static String domain = "";

	private static String URL = "";

	private static String DRIVER = "";

	private static String USERNAME = "";

	private static String PWD = "";
	static {
		URL = "";
		DRIVER = "";
		USERNAME = "";
		PWD = "";
		DEPT_HEAD = ""; // 部门
		DEPT_NAME_HEAD = ""; // 部门
		cmorgsql = "select u_groupid,u_comment,u_prior,u_groupname from eiss_tab_group";
		cmusersql = "select u_userid,u_fullname,u_groupid,u_flag,u_telephone,u_fax,u_email from eiss_tab_user  ";

		ResourceBundle rb = ResourceBundle.getBundle("dorvetix.api.customaction.customer.config.conf");
		URL = rb.getString("URL");
		DRIVER = rb.getString("DRIVER");
		USERNAME = rb.getString("USERNAME");
		PWD = rb.getString("PWD");
		domain = rb.getString("DOMAIN");
	}
	private static String DEPT_HEAD = ""; // 部门

	private static String DEPT_NAME_HEAD = "";

	private static String cmorgsql = "select u_groupid,u_comment,u_prior,u_groupname from eiss_tab_group";

	/**
	 * SyncUserAccount reads these columns by position: user id, full name, group id, flag,
	 * telephone, fax, email.
	 */
	private static String cmusersql = 
		"select u_userid,u_fullname,u_groupid,u_flag,u_telephone,u_fax,u_email from eiss_tab_user  ";

	public int sync() {

		// One connection serves both phases. Organizations are synced first so that departments
		// exist before users are matched to them by group id.
		Connection conn = this.getConnection();
		if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
			MailMain.s_log.log("", 2, 910098, "开始同步组织机构");
		}
		else {
			MailMain.s_log.log("", 2, 910098, "begin to sync organization");
		}
		SyncOrg(conn);
		if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
			MailMain.s_log.log("", 2, 910098, "成功同步组织机构");
		}
		else {
			MailMain.s_log.log("", 2, 910098, "success to sync organization");
		}
		if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
			MailMain.s_log.log("", 2, 910098, "开始同步用户");
		}
		else {
			MailMain.s_log.log("", 2, 910098, "begin to sync user");
		}
		SyncUserAccount(conn);
		if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
			MailMain.s_log.log("", 2, 910098, "成功同步用户");
		}
		else {
			MailMain.s_log.log("", 2, 910098, "success to sync user");
		}
		DBUtil.close(null, null, conn);
		// Returns 0 whenever it finishes; failures inside the phases are logged or printed, not
		// reported in the result.
		return 0;
	}

	/**
	 * Reads every user row into a list of seven-string arrays first, then processes that list. The
	 * result set is therefore fully consumed before any account or organization calls run.
	 */
	public static void SyncUserAccount(Connection conn) {
		Statement stm = null;
		try {
			stm = conn.createStatement();

			OrgMain org = OrgMain.getOrgMain();
			OrgUserList oul = OrgUserList.getOrgUserList();

			ResultSet rs = stm.executeQuery(cmusersql);
			UserAccount ua = null;
			String domainName = domain;
			int iRet = 0;
			String departmentid = "";
			ArrayList userAl = new ArrayList();
			String username = null;
			String status="";
			int iStatus=0;
			while (rs.next()) {
				username = rs.getString(1);
				// Rows with a null id are dropped. Ids are trimmed and lowercased, so " AB1 " and
				// "ab1" refer to the same account.
				if (username == null) {
					continue;
				}
				username = username.trim();
				username=username.toLowerCase();
				String firstname = rs.getString(2);
				// A null or empty full name falls back to the user id.
				firstname = (firstname == null || "".equals(firstname)) ? username : firstname;

				departmentid = rs.getString(3) == null ? "" : rs.getString(3);
				departmentid = departmentid.trim();
				
				status=rs.getString(4);
				String telephone = rs.getString(5) == null ? "" : rs.getString(5);
				String fax = rs.getString(6) == null ? "" : rs.getString(6);
				String email = rs.getString(7) == null ? "" : rs.getString(7);

				String value[] = new String[7];
				value[0] = username;
				value[1] = firstname;
				value[2] = departmentid;
				value[3] = status;
				value[4] = telephone;
				value[5] = fax;
				value[6] = email;

				userAl.add(value);
			}

			for (int m = 0; m < userAl.size(); m++) {
				String value[] = (String[]) userAl.get(m);
				username=value[0];
				status=value[3];
				iStatus=Util.getInt4String(status);
				if (username == null || "".equals(username)) {
					continue;
				}
				String firstname = value[1];
				

				ua = UserAccountAdmin.getUserAccount(domainName, username);

				firstname = (firstname == null || "".equals(firstname)) ? username : firstname;
				
				departmentid = value[2];
				String telephone = value[4];
				String fax = value[5];
				String email=value[6];
				
				// An existing account is updated only when its enable flag is "true". A disabled
				// account keeps its profile but is still added to its department below.
				if (ua != null) {
					if ("true".equalsIgnoreCase(ua.enable)) {
						ua.m_UserProfile.first_name = firstname;
						ua.m_UserProfile.fax=fax;
						ua.m_UserProfile.telephone=telephone;
						ua.saveProfile(false, true);
						MailMain.s_log.log("0", 2, 1381071, "updatex user " + username + "@" + domainName);
					}
				}
				else {
					// A new account starts with all four access flags on, a mailbox size of
					// 1*1024*1024 = 1048576 and a message limit of -1. Default settings are
					// applied over these, and only then are the name, telephone and fax from the
					// row set, so the row values override the defaults.
					ua = new UserAccount();

					ua.username = username;
					ua.m_domain = domainName;

					ua.m_UserProfile = new UserProfile();
					ua.m_UserModule = new UserModule(username, domainName);

					ua.m_UserProfile.items = 50;
					
					ua.enable="true";
					ua.enable_smtp = "true";
					ua.enable_pop3 = "true";
					ua.enable_imap4 = "true";
					ua.enable_webaccess = "true";
					
					ua.max_mailbox_size=1*1024*1024;// 默认邮箱大小
					ua.max_mailbox_msgs=-1;
					// 加载用户默认的设置信息
					try{
						UserDefaultSettingService udss = UserDefaultSettingService.getUserDefaultSettingService();
						Hashtable defaultSetting=udss.getAttributes();
						if(defaultSetting!=null&&defaultSetting.size()>0){
							UserDefaultSettingService.setDefaultSetting(ua, defaultSetting);
						}
					}
					catch(Exception e){
						e.printStackTrace();
					}
					

					ua.m_UserProfile.first_name = firstname;
					ua.m_UserProfile.telephone=telephone;
					ua.m_UserProfile.fax=fax;
					
					if (ua.m_UserProfile.first_name == null) {
						ua.m_UserProfile.first_name = "";
					}

					// The result code is only logged, so the department step below runs even when
					// creation did not succeed.
					iRet = ua.makeUserAccount(ResourceManager.m_DefResource);
					MailMain.s_log.log("0", 2, 1381071, "addx user " + username + "@" + domainName + " result:" + iRet);
				}
				MailMain.s_log.log("0", 2, 1381072, "__user  " + username + "@" + domainName + " tb_fullid___:" + departmentid);


				// A user whose group id matches no department is still created or updated; it is
				// just not added to any department.
				Department userDept = org.findDepartment_uid(departmentid);

				if (userDept != null) {
					oul.addUsers(userDept.getFullId(), ua.getEmailAddress(), false, 0);
				}
			}
			// Membership is saved once, after the loop. An exception inside the loop jumps to the
			// catch and skips this save.
			oul.save();
			rs.close();
			rs.close();

			stm.close();

		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles each group row separately: its ancestor chain is rebuilt and checkCreateDept creates
	 * or renames the levels. An ancestor shared by many groups is therefore looked up again for
	 * every descendant.
	 */
	public static void SyncOrg(Connection conn) {
		List orgAl = new ArrayList();
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {

			MailMain.s_log.log("0", 2, 1381071, "start to sync org");
			ps = conn.prepareStatement(cmorgsql);
			rs = ps.executeQuery();
			String deptId = "";
			String deptName = "";
			String deptSname = "";
			String parentId = "";
			List<String> idList = null;
			List<String> nameList = null;
			Department d = null;
			while (rs.next()) {

				// New lists for each row, filled leaf first. For group 7 with parent 3, whose
				// parent is "-2", idList ends as [7, 3].
				idList = new ArrayList<String>();
				nameList = new ArrayList<String>();
				deptId = rs.getString(1);
				deptName = rs.getString(2);
				parentId = rs.getString(3);
				deptSname = rs.getString(4);
				getFullIdnName(conn, deptId, idList, nameList);
				d = checkCreateDept(idList, nameList);
			}
		}
		catch (SQLException e1) {
			MailMain.s_log.log("0", 1, 1381071, "fail to sync org", e1);
			e1.printStackTrace();
		}
		DBUtil.close(rs, ps, null);
	}

	// 根据部门获取部门对应的较长中文名称
	private static String getFullIdnName(Connection conn, String deptId, List<String> idList, List<String> nameList) {
		String sql = "select u_groupid,u_comment,u_prior,u_groupname from eiss_tab_group where u_groupid = ? ";
		PreparedStatement ps = null;
		ResultSet rs = null;
		String deptName = "";
		String deptSname = "";
		String parentId = "";

		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, deptId);
			rs = ps.executeQuery();
			while (rs.next()) {
				deptId = rs.getString(1);
				deptName = rs.getString(2);
				parentId = rs.getString(3);
				deptSname = rs.getString(4);
				idList.add(deptId);
				nameList.add(deptName);
				if (!"-2".equals(parentId)) { // 遍历父亲部门,获取此部门中文全路径
					getFullIdnName(conn, parentId, idList, nameList);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		DBUtil.close(rs, ps, null);
		return "";
	}

	/**
	 * Loads the driver class named in the bundle, then connects with user, password, reconnect and
	 * UTF-8 properties. Any failure is printed and null is returned.
	 */
	public static Connection getConnection() {
		Properties db_prop = new Properties();
		try {
			Class.forName(DRIVER);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		db_prop.put("user", USERNAME);
		db_prop.put("password", PWD);
		db_prop.put("autoReconnect", "true");
		db_prop.put("useUnicode", "true");
		db_prop.put("characterEncoding", "UTF-8");
		MailMain.s_log.log("", 2, 910098, "database info:username:" + USERNAME + ":url:" + URL);
		Connection conn = null;
		try {
			conn = DriverManager.getConnection(URL, db_prop);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return conn;
	}

	/**
	 * Looks up the enterprise with id cmorgid. If it is missing, the enterprise is created as a
	 * leaf under "/" with -1 for both size limits, added to the org and saved at once. It uses
	 * whatever cmorgid and cmorgname checkCreateDept last set.
	 */
	public static Enterprise checkCreateOrg(OrgMain org) {

		Enterprise e = org.findEnterprise(cmorgid);// 获取该企业
		if (e == null) {
			e = new Enterprise();

			e.Id = cmorgid;
			e.Name = cmorgname;

			e.iMaxMailboxSize = -1;
			e.iMaxUsers = -1;
			e.isLeaf="Y";
			e.pid="/";
			e.SortNo=0;

			org.EnterpriseList.add(e);

			org.save();
		}

		return e;
	}

	// return Department
	private static Department checkCreateDept(List<String> idList, List<String> nameList) {
		if (idList == null || idList.size() == 0) {
			return null;
		}
		int iSize = idList.size();
		// 修改企业cmorgid cmorgname 为本次要添加的部门信息
		cmorgid = idList.get(iSize - 1); // 部门id
		cmorgname = nameList.get(iSize - 1); // 部门名称

		OrgMain org = OrgMain.getOrgMainFresh();
		Enterprise e = null;
		e = checkCreateOrg(org);

		// A chain of one entry is only the enterprise, so no department is returned for it.
		if (e == null || iSize == 1) {
			return null;
		}
		String parentDeptId = "";// 上级部门id
		String parentDeptName = "";// 上级部门name
		Department dept = null;// 当前部门
		Department parentD = null;// 上级父对象
		String subtype = "";
		String dataType=AddressList.dataType;
		String deptFullName = "/" + cmorgname;
		String deptFullId = "/" + cmorgid;
		for (int d = iSize - 2; d >= 0; d--) {
			// On the first level the parent path is the enterprise path such as /1. When no
			// department has that path, parentD stays null and the new department is attached to
			// the enterprise.
			if (parentDeptId == null || "".equals(parentDeptId)) {
				parentDeptId = deptFullId;
			}
			deptFullName += "/" + nameList.get(d);
			deptFullId += "/" + idList.get(d);

			dept = null;

			dept = org.findDepartment(deptFullId);

			
			// For a department that already exists, its real parent path replaces the one built
			// from the chain.
			if (dept != null && dept.m_ParentDepartment != null) {
				parentDeptId = dept.m_ParentDepartment.getFullId();
			}
			if (parentDeptId != null && !"".equals(parentDeptId)) {
				parentD = org.findDepartment(parentDeptId);
			}
			
			if (dept == null) {
				dept = new Department();
				dept.Id = idList.get(d);
				dept.Name = nameList.get(d);
				dept.SortNo = 0;
				dept.m_Enterprise = e;
				dept.iMaxMailboxSize = -1;
				dept.iMaxUsers = -1;
				if (parentD == null) {
					dept.pid = e.Id;
				}
				else {
					dept.pid = parentD.Id;
				}

				if (parentD != null) {
					dept.m_ParentDepartment = parentD;
					parentD.DepartmentList.add(dept);
				}
				else if (e != null) {
					e.DepartmentList.add(dept);
				}
				// The new department's path becomes the parent for the next level down, and the
				// edit flag is cleared.
				parentDeptId = deptFullId;
				subtype = "";

				MailMain.s_log.log("0", 2, 1381071, "add department:" + deptFullName);
				
			}
			else {
				parentDeptId = dept.getFullId();

				// A name is changed only when it differs from the row, so an unchanged level
				// leaves the flag as it was.
				if (!dept.Name.equals(nameList.get(d))) {
					MailMain.s_log.log("0", 2, 1381071, "update department:" + dept.getFullName() + " as " + deptFullName);

					dept.Name = nameList.get(d);
					dept.SortNo = 0;
					subtype="edit";
				}
	
			}
		}
		// Only the last department handled, the leaf, is written to the database. The subtype flag
		// becomes "edit" once a level is renamed, and a new department below it clears it again.
		if(dataType!=null&&!"".equals(dataType)&&"database".equals(dataType)){
			// With database storage, the leaf department is written through the enterprise
			// manager: updated when the edit flag is set, otherwise added.
			if(subtype.trim().equals("edit")){
				EnterpriseManagerImpl.getInstance().updateDepartment(dept);
			}else{
				// When addDepartment returns a value above 0, the department is removed by id from
				// the enterprise's in-memory department list.
				int isExistById=EnterpriseManagerImpl.getInstance().addDepartment(dept);
				if(isExistById>0){
					e.delSubDepartment_byId(e.DepartmentList, dept.Id, 0);
				}
			}
		}else{
			// With any other storage type, the whole org object is saved instead.
			org.save();
		}
		// Returns the deepest department, at index 0, whether it was created, renamed or left
		// unchanged.
		return dept;
	}
}
