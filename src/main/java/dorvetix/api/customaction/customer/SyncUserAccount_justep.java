/*
 * Mirrors people and org units from an external SQL database (tables SA_OPPERSON, SA_OPORG and
 * SA_OPPERSONMEMBER) into the mail server's user accounts and organization tree. Each entry point
 * opens its own JDBC connection through getConnection, reads rows, and creates, updates or deletes
 * mail accounts in the server's default domain according to each person's SVALIDSTATE. sync does a
 * full pass in a fixed order: persons first, to build a person-id to login-name map; then org
 * units sorted by SFID; then memberships, which need both earlier maps; then stale departments are
 * pruned and everything is saved. The two syncPassword methods apply the same per-person logic to
 * one row, found by id or by login name.
 */
package dorvetix.api.customaction.customer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;

import dorvetix.api.customaction.SyncUserAccount;
import dorvetix.i18n.ResourceManager;
import dorvetix.organization.Department;
import dorvetix.organization.Enterprise;
import dorvetix.organization.OrgMain;
import dorvetix.organization.OrgUserList;
import dorvetix.util.UserAccount;
import dorvetix.util.UserProfile;
import dorvetix.web.Domain;
import dorvetix.web.DomainAdmin;
import dorvetix.web.UserAccountAdmin;

/**
 * Implements SyncUserAccount; holds no instance state, so each call works only from its own
 * connection and the server's shared org and user-list singletons.
 */
public class SyncUserAccount_justep implements SyncUserAccount {

	
	/**
	 * Builds a connection from the user, password, url and driver keys in the server config;
	 * returns null if the driver cannot connect, and callers do not check for that.
	 */
	public static Connection getConnection(){
		java.util.Properties db_prop = new java.util.Properties();
		String username =dorvetix.web.MailMain.s_config.conf.getProperty("justep.db.user");
		String password = dorvetix.web.MailMain.s_config.conf.getProperty("justep.db.password");
		String url = dorvetix.web.MailMain.s_config.conf.getProperty("justep.db.url");
		String driver = dorvetix.web.MailMain.s_config.conf.getProperty("justep.db.driver");

		try {
			// A failure to load the driver class is ignored here; it only surfaces as a failing
			// getConnection call below.
			Class.forName(driver);
		} catch (Exception e) {
		}
		db_prop.put("user", username);
		db_prop.put("password", password);
		// These extra properties are handed to the driver as-is; GBK sets the character encoding
		// the driver uses for text columns.
		db_prop.put("autoReconnect", "true");
		db_prop.put("useUnicode", "true");
		db_prop.put("characterEncoding", "GBK");

		java.sql.Connection conn = null;
		try {
			conn = DriverManager.getConnection(url, db_prop);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return conn;
	}
	
	/**
	 * Opens an in-memory H2 database; DB_CLOSE_DELAY=-1 keeps its tables alive after the last
	 * connection closes, as long as the JVM runs.
	 */
	public static Connection getConnectionx(){
		java.util.Properties db_prop = new java.util.Properties();
		String url = "jdbc:h2:mem:test;DB_CLOSE_DELAY=-1";


		java.sql.Connection conn = null;
		try {
			conn = DriverManager.getConnection(url, db_prop);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return conn;
	}
	
	/**
	 * Creates the three source tables and seeds a small tree on the configured connection: o1 is
	 * the org, o2 and o4 are nested depts, o3 and o5 are positions, t1 sits in o3 and t2 and t3
	 * sit in o5. Fails if the tables already exist.
	 */
	public int testDB()
	throws Exception
	{
		java.sql.Connection conn = getConnection();
		Statement stm = conn.createStatement();
		
		String sql = "create table SA_OPPERSON(SID varchar(255),SCODE varchar(255),SPASSWORD varchar(255))";
		stm.executeUpdate(sql);
		sql = "insert into SA_OPPERSON(SID ,SCODE ,SPASSWORD) values('t1','t1','t1')";
		stm.executeUpdate(sql);
		sql = "insert into SA_OPPERSON(SID ,SCODE ,SPASSWORD) values('t2','t2','t2')";
		stm.executeUpdate(sql);

		sql = "insert into SA_OPPERSON(SID ,SCODE ,SPASSWORD) values('t3','t3','t3')";
		stm.executeUpdate(sql);

		sql = "create table SA_OPORG(SID  varchar(255),SNAME varchar(255),SFID varchar(255),sOrgKindid varchar(255))";
		stm.executeUpdate(sql);
		sql = "insert into SA_OPORG(SID,SNAME,SFID,sOrgKindid) values('o1','o1','o1.org','org')";
		stm.executeUpdate(sql);
		
		sql = "insert into SA_OPORG(SID,SNAME,SFID,sOrgKindid) values('o2','o2','o1.org/o2.dept','dept')";
		stm.executeUpdate(sql);
		
		sql = "insert into SA_OPORG(SID,SNAME,SFID,sOrgKindid) values('o3','o3','o1.org/o2.dept/o3.pos','pos')";
		stm.executeUpdate(sql);	
		
		sql = "insert into SA_OPORG(SID,SNAME,SFID,sOrgKindid) values('o4','o4','o1.org/o2.dept/o4.dept','dept')";
		stm.executeUpdate(sql);		
		sql = "insert into SA_OPORG(SID,SNAME,SFID,sOrgKindid) values('o5','o5','o1.org/o2.dept/o4.dept/o5.pos','pos')";
		stm.executeUpdate(sql);	

			
		sql = "create table SA_OPPERSONMEMBER(SID varchar(255),SORGID varchar(255),SPERSONID varchar(255))";
		stm.executeUpdate(sql);
		sql = "insert into SA_OPPERSONMEMBER(SID,SORGID,SPERSONID) values('1','o3','t1')";
		stm.executeUpdate(sql);
		
		sql = "insert into SA_OPPERSONMEMBER(SID,SORGID,SPERSONID) values('1','o5','t2')";
		stm.executeUpdate(sql);

		sql = "insert into SA_OPPERSONMEMBER(SID,SORGID,SPERSONID) values('1','o5','t3')";
		stm.executeUpdate(sql);
		
		return 0;
		
	}
	
	/**
	 * Syncs one person found by SID; does nothing for a null id, and only the first matching row
	 * is used.
	 */
	public static void syncPassword(String sid)
	{
		if(sid==null)
			return;
		
		java.sql.Connection conn = getConnection();
		Statement stm = null;
		System.out.println("syncPassword ");
		try{	
			PreparedStatement pstm = conn.prepareStatement("select SID,SCODE,SPASSWORD,SNAME,SLOGINNAME,SVALIDSTATE from SA_OPPERSON where SID=?");
			pstm.setString(1, sid);
			stm = pstm;
	
			ResultSet rs = pstm.executeQuery();
	
			UserAccount ua = null;
			// Accounts live in the default domain; a fixed name is used only when no default
			// domain is set.
			Domain defaultDomain = DomainAdmin.getDefaultDomain();
			String domainName="test.com";
			if(defaultDomain!=null)
				domainName = defaultDomain.DomainName;
			
			int iRet = 0;
			String firstname = "";
			
			Hashtable hsUsers = new Hashtable();
			String username=null;
			int iValidState = 0;
			
			if(rs.next())
			{

				// Rows without a login name are skipped, since the mail account name is derived
				// from it, trimmed and lowercased.
				username = rs.getString("SLOGINNAME");
				if(username!=null)
				{
					iValidState = rs.getInt("SVALIDSTATE");
					username = username.trim();
					username = username.toLowerCase();
					ua = UserAccountAdmin.getUserAccount(domainName, username);
					
					// SVALIDSTATE -1 deletes the mail account; 1 enables it; any other value keeps
					// or creates the account but disabled.
					if(iValidState==-1)
					{
						UserAccountAdmin.deleteUserFromName(domainName,username);
						System.out.println("delete user "+username+"@"+domainName);
					}
					else
					{
						if(ua!=null)
						{
							if(iValidState==1)
								ua.enable = "true";
							else
								ua.enable = "false";
							System.out.println("update user "+username+"@"+domainName);
							// The password column is lowercased and tagged with an {md5} prefix
							// before being handed to setPassword.
							ua.setPassword("{md5}"+rs.getString("SPASSWORD").toLowerCase());
							ua.m_UserProfile.first_name = rs.getString("SNAME");
							ua.saveProfile(false,true);
						}
						else
						{
							// New accounts get fixed defaults: all four access channels on, a
							// mailbox size limit of 51200, no message-count limit (-1) and a
							// profile items value of 50.
							ua = new UserAccount();
							ua.m_UserProfile = new UserProfile(username,domainName);

							ua.setPassword("{md5}"+rs.getString("SPASSWORD").toLowerCase());

							ua.m_UserProfile.items = 50;

							if(iValidState==1)
								ua.enable = "true";
							else
								ua.enable = "false";
							ua.enable_smtp = "true";
							ua.enable_pop3 = "true";
							ua.enable_imap4 = "true";
							ua.enable_webaccess = "true";
							
							ua.max_mailbox_size = 51200;
							ua.m_UserProfile.first_name = rs.getString("SNAME");
							if(ua.m_UserProfile.first_name==null)
								ua.m_UserProfile.first_name = "";
							ua.max_mailbox_msgs = -1;
							iRet = ua.makeUserAccount(ResourceManager.m_DefResource);
						}
					}
				}
			}

	
			// Closing through stm also covers pstm, because both refer to the same statement.
			rs.close();		
			stm.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		// Closing sits in its own try so it is still attempted when the query or the account calls
		// throw.
		try{
		conn.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Same per-person sync as syncPassword, but the row is found by SLOGINNAME.
	 */
	public static void syncPassword_login(String loginname)
	{
		if(loginname==null)
			return;
		
		java.sql.Connection conn = getConnection();
		Statement stm = null;
		System.out.println("syncPassword ");
		try{	
			PreparedStatement pstm = conn.prepareStatement("select SID,SCODE,SPASSWORD,SNAME,SLOGINNAME,SVALIDSTATE from SA_OPPERSON where SLOGINNAME=?");
			pstm.setString(1, loginname);
			stm = pstm;
	
			ResultSet rs = pstm.executeQuery();
	
			UserAccount ua = null;
			Domain defaultDomain = DomainAdmin.getDefaultDomain();
			String domainName="test.com";
			if(defaultDomain!=null)
				domainName = defaultDomain.DomainName;
			
			int iRet = 0;
			String firstname = "";
			
			Hashtable hsUsers = new Hashtable();
			String username=null;
			int iValidState = 0;
			
			if(rs.next())
			{

				username = rs.getString("SLOGINNAME");
				if(username!=null)
				{
					iValidState = rs.getInt("SVALIDSTATE");
					username = username.trim();
					username = username.toLowerCase();
					ua = UserAccountAdmin.getUserAccount(domainName, username);
					
					if(iValidState==-1)
					{
						UserAccountAdmin.deleteUserFromName(domainName,username);
						System.out.println("delete user "+username+"@"+domainName);
					}
					else
					{
						if(ua!=null)
						{
							if(iValidState==1)
								ua.enable = "true";
							else
								ua.enable = "false";
							System.out.println("update user "+username+"@"+domainName);
							ua.setPassword("{md5}"+rs.getString("SPASSWORD").toLowerCase());
							ua.m_UserProfile.first_name = rs.getString("SNAME");
							ua.saveProfile(false,true);
						}
						else
						{
							ua = new UserAccount();
							ua.m_UserProfile = new UserProfile(username,domainName);

							ua.setPassword("{md5}"+rs.getString("SPASSWORD").toLowerCase());

							ua.m_UserProfile.items = 50;

							if(iValidState==1)
								ua.enable = "true";
							else
								ua.enable = "false";
							ua.enable_smtp = "true";
							ua.enable_pop3 = "true";
							ua.enable_imap4 = "true";
							ua.enable_webaccess = "true";
							
							ua.max_mailbox_size = 51200;
							ua.m_UserProfile.first_name = rs.getString("SNAME");
							if(ua.m_UserProfile.first_name==null)
								ua.m_UserProfile.first_name = "";
							ua.max_mailbox_msgs = -1;
							iRet = ua.makeUserAccount(ResourceManager.m_DefResource);
						}
					}
				}
			}

	
			rs.close();		
			stm.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		try{
		conn.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Full sync; always returns 0, even when a step throws, since errors are only printed.
	 */
	public int sync(){
		java.sql.Connection conn = getConnection();
		Statement stm = null;
		System.out.println("sync x");
		try{	
			stm = conn.createStatement();
	
			ResultSet rs = stm.executeQuery("select SID,SCODE,SPASSWORD,SNAME,SLOGINNAME,SVALIDSTATE from SA_OPPERSON");
	
			UserAccount ua = null;
			Domain defaultDomain = DomainAdmin.getDefaultDomain();
			String domainName="test.com";
			if(defaultDomain!=null)
				domainName = defaultDomain.DomainName;
			
			int iRet = 0;
			String firstname = "";
			
			String sid = "";
			Hashtable hsUsers = new Hashtable();
			String username=null;
			int iValidState = 0;
			
			while(rs.next()){

				username = rs.getString("SLOGINNAME");
				if(username==null)
					continue;
				iValidState = rs.getInt("SVALIDSTATE");
				username = username.trim();
				username = username.toLowerCase();
				ua = UserAccountAdmin.getUserAccount(domainName, username);
				
				// Maps the trimmed person SID to the login name; the membership pass uses this map
				// to turn SPERSONID into a mail address, including for people deleted here.
				sid = rs.getString("SID");
				sid = sid.trim();
				hsUsers.put(sid, username);
				
				if(iValidState==-1)
				{
					UserAccountAdmin.deleteUserFromName(domainName,username);
					System.out.println("delete user "+username+"@"+domainName);
				}
				else
				{
					if(ua!=null)
					{
						if(iValidState==1)
							ua.enable = "true";
						else
							ua.enable = "false";
						System.out.println("updatex user "+username+"@"+domainName);
						ua.setPassword("{md5}"+rs.getString("SPASSWORD").toLowerCase());
						ua.m_UserProfile.first_name = rs.getString("SNAME");
						ua.saveProfile(false,true);
					}
					else
					{
						System.out.println("addx user "+username+"@"+domainName);
						ua = new UserAccount();
						ua.m_UserProfile = new UserProfile(username,domainName);

						ua.setPassword("{md5}"+rs.getString("SPASSWORD").toLowerCase());

						ua.m_UserProfile.items = 50;

						if(iValidState==1)
							ua.enable = "true";
						else
							ua.enable = "false";
						ua.enable_smtp = "true";
						ua.enable_pop3 = "true";
						ua.enable_imap4 = "true";
						ua.enable_webaccess = "true";
						
						ua.max_mailbox_size = 51200;
						ua.m_UserProfile.first_name = rs.getString("SNAME");
						if(ua.m_UserProfile.first_name==null)
							ua.m_UserProfile.first_name = "";
						ua.max_mailbox_msgs = -1;
						iRet = ua.makeUserAccount(ResourceManager.m_DefResource);
					}
					
				}
		
			}

	
			rs.close();		
			stm.close();
			
			Enterprise e = null;
			OrgMain org = OrgMain.getOrgMain();
			OrgUserList oul = OrgUserList.getOrgUserList();
			
			//should update the department list.
			stm = conn.createStatement();
			// Sorting by SFID puts each path before its longer child paths, so enterprises and
			// parent departments are created before the departments under them.
			rs =stm.executeQuery("select SID,SNAME,SFID,sOrgKindid from SA_OPORG order by SFID asc");
			String SFID= null;
			String SID= null;
			String SNAME= null;
			String sOrgKind= null;
					
			String strParentPath = null;
			Hashtable hsOrgIdSid = new Hashtable();
			Hashtable hsDepartmentId = new Hashtable();
			while(rs.next()){
				
				SFID = (rs.getString("SFID") ==null)?"":rs.getString("SFID");
				SID = (rs.getString("SID") ==null)?"":rs.getString("SID");
				if(SID==null)
					continue;
				SNAME = (rs.getString("SNAME") ==null)?"":rs.getString("SNAME");
				sOrgKind = (rs.getString("sOrgKindid") ==null)?"":rs.getString("sOrgKindid");				
				System.out.println("SFID:"+SFID);
				// Every unit, positions included, is recorded SID to SFID so memberships pointing
				// at positions can be resolved later.
				hsOrgIdSid.put(SID, SFID);

				if(sOrgKind==null)
					continue;
				
				sOrgKind = sOrgKind.toLowerCase();
				// Only org and dept rows shape the tree; positions are skipped after being
				// recorded.
				if(sOrgKind.equals("org")||sOrgKind.equals("dept"))
				{
					
				}
				else
				{
					//positions are not added here
					continue;
				}
				
				// Turns the SFID into an id path and drops the last id to get the parent path,
				// e.g. o1.org/o2.dept/o4.dept becomes /o1/o2/o4 and then /o1/o2.
				strParentPath = getDepartmentPath(SFID);
				if(strParentPath==null)
					strParentPath="";
				
				int iIndex = strParentPath.lastIndexOf("/");
				if(iIndex!=-1)
				{
					strParentPath = strParentPath.substring(0, iIndex);
				}
								
				// An org row becomes an enterprise keyed by its SID, created only if not already
				// known; existing enterprises keep their name and limits.
				if(sOrgKind.equals("org"))
				{
					e = org.findEnterprise(SID);
					if(e==null)
					{
						e = new Enterprise();
						e.Id = SID;
						e.Name = SNAME;
						e.Desc = SNAME;
 
						//should get this information from the database.
						
						e.iMaxMailboxSize = -1;
						 
						e.iMaxUsers = -1;
						org.EnterpriseList.add(e);
					}
					
				}
				else
				{
					//should find the parent department.
					//format: .SFID=307C9731-F81D-446E-999C-6DA92A96C450.org/95AE3348-F883-4DF8-95A7-995974396318.dept/286AF402-B80B-404F-BB30-9785CBAA88A7.pos
					String[] strs = strParentPath.split("/");
					// Splitting the parent path /o1/o2 gives ["", "o1", "o2"], so strs[1] is
					// always the enterprise id at the root of the path.
					Department parentD = org.findDepartment(strParentPath);
					e = org.findEnterprise(strs[1]);
					// Records every dept seen in this pass; the pruning step below deletes known
					// departments missing from this map.
					hsDepartmentId.put(SID, strs[1]);
					Department curD = new Department();
					curD.Id = SID;
					curD.Name = SNAME;
					curD.Desc = SNAME;
					curD.m_Enterprise = e;
					
					//should get this information from the database.
					
					curD.iMaxMailboxSize = -1;
					 
					curD.iMaxUsers = -1;
					// The new department is attached only if no sub-department with this id exists
					// yet, so re-running the sync does not duplicate it; with no parent department
					// found, it goes directly under the enterprise.
					if(parentD!=null)
					{
						if(parentD.findSubDepartment(SID)==null)
						{
							parentD.DepartmentList.add(curD);
							curD.m_ParentDepartment = parentD;
						}
					}
					else
					{
						if(e.findSubDepartment(SID)==null)
							e.DepartmentList.add(curD);
					}
					
				}
				
			}
			
			rs.close();		
			stm.close();
			
			
			//should update the user department list.
			stm = conn.createStatement();
			// Membership pass: each row adds a person's mail address to the department that holds
			// the referenced unit.
			rs =stm.executeQuery("select SID,SORGID,SPERSONID from SA_OPPERSONMEMBER");
			String SORGID= null;
			String SPERSONID= null;
			Department d = null;
			while(rs.next()){
				SID = rs.getString("SID");
				SORGID = rs.getString("SORGID");
				SPERSONID = rs.getString("SPERSONID");
				SPERSONID = SPERSONID.trim();

				username = (String)hsUsers.get(SPERSONID);

				if(username!=null)
				{
					// For a position SORGID this yields the enclosing unit, e.g. o3 with SFID
					// o1.org/o2.dept/o3.pos resolves to o2, so t1 is added to o2.
					SORGID = getDepartmentSID(hsOrgIdSid,SORGID);
					d = org.findDepartment_uid(SORGID);
					if(d!=null)
					{
						// Members are keyed by the department's full id and address user@domain;
						// rows whose person had no login name are skipped because the map lookup
						// returns null.
						oul.addUsers(d.getFullId(), username+"@"+domainName,true);
					}
				}
				
			}
					
			// Collects department id to enterprise id for the whole tree; a department is deleted
			// only if its enterprise exists and it was not seen in this pass.
			Hashtable hsTurboDepartmentIds = new Hashtable();
			org.getDepartmentIds(hsTurboDepartmentIds);
			
			Enumeration enumx = hsTurboDepartmentIds.keys();
			String id=null;
			String eid = null;
			Enterprise eTemp = null;
			while(enumx.hasMoreElements()){
				id = (String)enumx.nextElement();
				eid = (String)hsTurboDepartmentIds.get(id);
				eTemp = org.findEnterprise(eid);
				if(eTemp!=null && !hsDepartmentId.containsKey(id))
				{
					org.delDepartment(id);
					System.out.println("delete department id:"+id+" enterprise Name:"+eTemp.Name);
				}
			}
			// The user list and the org tree are saved only after all passes succeed; an exception
			// earlier skips both saves.
			oul.save();
			org.save();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		try{
		conn.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return 0;
	}
	
	/**
	 * Manual check of the path helpers; the sample SFIDs in the comments show org, nested dept and
	 * position segments, and all results are discarded.
	 */
	public static void main(String[] args){
		
		//get the department id.
		//SNAME:组织只有一级的
		//SFID:307C9731-F81D-446E-999C-6DA92A96C450.org/03FE9030-891C-429E-93FE-2EDB431C54DA.dept
		//SNAME:二级部门
		//SFID:307C9731-F81D-446E-999C-6DA92A96C450.org/D38D355E-DDF3-4A8A-A8A6-EC719147DA98.dept/95AE3348-F883-4DF8-95A7-995974396318.dept
		//SNAME:三级部门
		//SFID:307C9731-F81D-446E-999C-6DA92A96C450.org/D38D355E-DDF3-4A8A-A8A6-EC719147DA98.dept/95AE3348-F883-4DF8-95A7-995974396318.dept/286AF402-B80B-404F-BB30-9785CBAA88A7.dept
		//SNAME:四级部门
		//SFID:307C9731-F81D-446E-999C-6DA92A96C450.org/D38D355E-DDF3-4A8A-A8A6-EC719147DA98.dept/95AE3348-F883-4DF8-95A7-995974396318.dept/286AF402-B80B-404F-BB30-9785CBAA88A7.dept/C6620E07-6BBB-4EC1-B84D-BF2BC84AD97F.dept
		//SNAME:部门下的（岗位）职责
		//SFID:307C9731-F81D-446E-999C-6DA92A96C450.org/D38D355E-DDF3-4A8A-A8A6-EC719147DA98.dept/95AE3348-F883-4DF8-95A7-995974396318.dept/286AF402-B80B-404F-BB30-9785CBAA88A7.pos	
		
		String id = getDepartmentPath("307C9731-F81D-446E-999C-6DA92A96C450.org/03FE9030-891C-429E-93FE-2EDB431C54DA.dept");
		
		
		
		// Maps a unit id to a position SFID so getDepartmentSID can be run on it; the result here
		// is the id of the last dept segment.
		Hashtable hs = new Hashtable();
		hs.put("286AF402-B80B-404F-BB30-9785CBAA88A7", "307C9731-F81D-446E-999C-6DA92A96C450.org/D38D355E-DDF3-4A8A-A8A6-EC719147DA98.dept/95AE3348-F883-4DF8-95A7-995974396318.dept/286AF402-B80B-404F-BB30-9785CBAA88A7.pos");

		getDepartmentSID(hs,"286AF402-B80B-404F-BB30-9785CBAA88A7");
		
		
		int iIndex = id.lastIndexOf("/");
		if(iIndex!=-1)
		{
			id = id.substring(0, iIndex);
		}
		
		String[] strs = id.split("/");
		
				
		strs = null;
	}
	
	/**
	 * Returns the id of the unit directly above sid in its SFID, or null when sid is not in the
	 * map, its path has fewer than two segments, or that segment has no dot.
	 */
	private static String getDepartmentSID(Hashtable hs,String sid){
		
		String retid=null;
		
		String sfid = (String)hs.get(sid);
		if(sfid==null)
			return null;
		String[] strids = sfid.split("/");
		if(strids==null)
			return null;
		if(strids.length<=1)
			return null;
		
		// With segments [o1.org, o2.dept, o3.pos], length-2 picks o2.dept.
		retid = strids[strids.length-2];//the segment above the last one
		int iIndex = retid.indexOf(".");
		
		if(iIndex==-1)
			return null;
		
		// Keeps only the text before the first dot, so o2.dept becomes o2.
		return retid.substring(0, iIndex);
		
	}
	
	/**
	 * Converts an SFID into a slash-prefixed id path by dropping each segment's .kind suffix;
	 * returns null for null input and an empty string for an empty one.
	 */
	private static String getDepartmentPath(String sfid){
		if(sfid==null)
			return null;
		String strRet = null;
		String[] strs = sfid.split("/");
		if(strs==null)
			return null;

		int iDot = 0;
		String strTemp = null;
		strRet="";
		// Empty segments, such as one from a leading slash, are skipped, so /o1.org and o1.org
		// both give /o1.
		for(int i=0;i<strs.length;i++){
			if(strs[i].length()>0)
			{		
				iDot = strs[i].indexOf(".");	
				// Each non-empty segment must contain a dot; without one, indexOf returns -1 and
				// substring throws StringIndexOutOfBoundsException.
				strTemp = strs[i].substring(0, iDot);
				
				strRet +="/"+strTemp;
			}
		}
		
		return strRet;
		
	}

}
