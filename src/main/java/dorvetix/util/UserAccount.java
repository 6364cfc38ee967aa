/*
 * Loads, checks and saves one mail account: its stored password, type letters, service switches
 * and mailbox quotas. Account data comes from account.xml under the user's maildir or from the
 * account table, and goes back out through saveProfile to the file or the database, LDAP or AD,
 * the profile, group and module objects, the address book, the m_UAI callback and the cluster.
 * Organization queries look up OrgUserList entries for the lowercase address. Path methods probe
 * each configured maildir entry for the user's directory, using a hashed subpath outside the root
 * domain. username and m_domain must be set before init(), save or any path call, since all of
 * them build paths from these two fields.
 */
package dorvetix.util;

import java.io.File;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.ldap.LdapContext;

import dorvetix.addressbook.search.AddressBookBean;
import dorvetix.addressbook.search.AddressBookSearchDB;
import dorvetix.alias.AliasAdmin;
import dorvetix.auth.CustomerAuth;
import dorvetix.customfolder.CustomFolder;
import dorvetix.customfolder.CustomFolderAdmin;
import dorvetix.customfolder.CustomFolderList;
import dorvetix.dbpool.DBUtil;
import dorvetix.distribute.NodeUsers;
import dorvetix.distribute.User;
import dorvetix.i18n.Resource;
import dorvetix.ldap.LDAPUtil;
import dorvetix.maildir.MaildirEntry;
import dorvetix.maildir.MaildirUtil;
import dorvetix.mailindex.IndexGVars;
import dorvetix.mailindex.MailIndex;
import dorvetix.mailindex.mailstore.IndexInMailStore;
import dorvetix.mime.Message;
import dorvetix.organization.Department;
import dorvetix.organization.Enterprise;
import dorvetix.organization.OrgMain;
import dorvetix.organization.OrgUser;
import dorvetix.organization.OrgUserList;
import dorvetix.organization.UserDepartments;
import dorvetix.util.group.GroupCondUsers;
import dorvetix.web.ControlAdmin;
import dorvetix.web.CustomMessageAdmin;
import dorvetix.web.Domain;
import dorvetix.web.DomainAdmin;
import dorvetix.web.DomainList;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.ServerConf;
import dorvetix.web.UserAccountAdmin;
import dorvetix.web.UserInfo;
import dorvetix.webcluster.client.ClusterUserNotify;

/**
 * Instances are mutable holders whose fields callers read and set directly. Only the password is
 * private and goes through the setters below. Loading (init, mysqlInit, nodeUserInit) fills the
 * fields, and saving (saveProfile, makeUserAccount) writes them back.
 */
public class UserAccount {

	/**
	 * Optional static hook shared by every instance. saveProfile calls update(this) and
	 * makeUserAccount calls add(this) when it is set. An exception it throws is logged and
	 * printed, and the save or create still reports success.
	 */
	public static UserAccountInterface m_UAI = null;

	/**
	 * Subdirectory name under the user path that holds per-folder index files and the POP3 input
	 * index.
	 */
	public static String MAILINDEX_FOLDER = "mailindex";

	public String username = "";
	
	/**
	 * Rename target. When it is non-empty, mysqlSave writes it into the username column while
	 * matching the row by the old username, and saveProfile hands it to the profile and the group.
	 */
	public String newusername = "";
	
	/**
	 * Holds the stored form: a string prefixed {md5}, {crypt}, {smd5} or {md5crypt}, or a value
	 * passed through Password.encode, or plain text when setPassword or setPassword_sys stored it
	 * unchanged. checkPassword picks its comparison from the prefix.
	 */
	private String password = "";

	/**
	 * Each type is one character, so a type string can hold several roles at once. getUserType
	 * appends O or P to the stored usertype, and isUserType and isOnlyUserType test character by
	 * character.
	 */
	public static String usertype_SYSTEMADMIN = "S"; // 系统管理员

	public static String usertype_USER = "U"; // 普通用户

	public static String usertype_GROUP = "G"; // 组


	public static String usertype_LISTUSER = "L"; // 列表用户

	public static String usertype_DOMAINADMIN = "D"; // 域管理员

	public static String usertype_SECBM = "M";

	public static String usertype_SECSJ = "J";

	public static String usertype_ORGADMIN = "O"; // 企业管理员

	public static String usertype_DEPTADMIN = "P"; // 部门管理员


	/**
	 * Compared against usertype_GROUP by the load and save paths to decide whether group data is
	 * loaded and saved too.
	 */
	public String usertype = "";

	/**
	 * Service flags are kept as strings exactly as stored. saveProfile treats only the exact value
	 * "false" as disabled when it updates the address book.
	 */
	public String enable = "";

	public String enable_smtp = "";

	public String enable_pop3 = "";

	public String enable_imap4 = "";

	public String enable_webaccess = "";

	public String enable_localdomain = "";

	public String enable_sms = "";

	/**
	 * Parsed with Integer.parseInt on load, so a stored value outside the int range fails to parse
	 * and the field keeps its previous value. checkDomainSize rejects a negative value when the
	 * domain has a total size limit.
	 */
	public long max_mailbox_size = 0;

	public int max_mailbox_msgs = 0;

	/**
	 * Written as milliseconds into the modifytime attribute by getXML, and read back from it by
	 * init(filename).
	 */
	public Date ModifyTime = new Date();

	/**
	 * Change stamp taken when the account was loaded: the file's lastModified time for file-backed
	 * accounts, or the modifytime column for database accounts. isUpdated compares the current
	 * stamp against it.
	 */
	public long m_lLastModify = 0;

	/**
	 * Path of account.xml. save writes here and isUpdated reads its modification time, so it must
	 * be set by init(filename), saveProfile_txt or makeUserAccount before either is used.
	 */
	public String m_File = "";

	public String m_domain = "";
	
	/**
	 * Only the value "normal" enables the AD write in save and the AD existence check in
	 * makeUserAccount.
	 */
	public String userfrom = "normal";				//用户来源(normal:系统创建用户)

	public UserProfile m_UserProfile = null;

	public UserModule m_UserModule = null;

	public UserDepartments m_UserDepartments = null;

	/**
	 * Set by afterInit for nobody and postmaster in the root domain, and never cleared once set.
	 */
	public boolean beSystemAccount = false;			//是否是系统保留账号（postmaster@root,nobody@root）

	public Group m_Group = null;

	public GroupCondUsers m_GroupCondUsers = null;

	/**
	 * When it is "inner" or "md5", setPassword_sys uses that encoding in place of the system-wide
	 * default.
	 */
	public String m_EncodingType = "";

	public String x_departmentid = null;
	
	public boolean isfirstloginx = true;

	public int iSortno = 0;

	/**
	 * Read from the account row by mysqlInit. mysqlSave writes ServerConf.i_CLUSTERNODEID, not
	 * this field.
	 */
	public int clusternodeid = 0;

	/**
	 * Built by nodeUserInit as ip|username|domain from the node user record, and stays empty
	 * otherwise.
	 */
	public String userkey = "";

	/**
	 * Memo for isOrganizationManager; it is only meaningful once the flag below is true.
	 */
	private boolean m_isOrganizationManager = false;

	/**
	 * Set on the first isOrganizationManager call, after which the stored answer is returned
	 * unchanged for the life of this instance.
	 */
	private boolean m_beSetisOrganizationManager = false;

	/**
	 * Answers true when any organization entry for this address carries a department or enterprise
	 * right. The flag is set before the organization switch is tested, so a call made while the
	 * feature is off stores false. Later calls then return that false even if the switch or the
	 * entries change.
	 */
	public boolean isOrganizationManager() {
		if (m_beSetisOrganizationManager) {
			return m_isOrganizationManager;
		}
		OrgUserList oul = OrgUserList.getOrgUserList();
		ArrayList al = oul.findOrgUser(getEmailAddress());
		m_beSetisOrganizationManager = true;
		if (!ServerConf.SYSTEM_ENABLE_ORGANIZATION) {
			return false;
		}
		if (al != null) {
			OrgUser ou = null;
			for (int i = 0; i < al.size(); i++) {
				ou = (OrgUser) al.get(i);
				if (ou.ManageRight == OrgUser.ManageRight_DEPARTMENT
						|| ou.ManageRight == OrgUser.ManageRight_ENTERPRISE) {
					m_isOrganizationManager = true;
					return true;
				}
			}
			return false;
		}
		return false;

	}

	/**
	 * The department's full id and each managed id both get a trailing slash before a prefix test.
	 * This makes a manager of a department also manage every department beneath it. Only
	 * department rights count here, though the isOrganizationManager gate above also accepts
	 * enterprise rights.
	 */
	public boolean isDepartmentManager(Department d) {
		if (d == null) {
			return false;
		}

		if (!isOrganizationManager()) {
			return false;
		}
		// Example: a tested id 1/3/7 becomes 1/3/7/. A managed 1/3 becomes 1/3/ and matches, while
		// a managed 1/30 becomes 1/30/ and does not, which the slash is there to prevent.
		String strTestFullId = d.getFullId();
		strTestFullId = strTestFullId + "/";

		OrgUserList oul = OrgUserList.getOrgUserList();
		ArrayList al = oul.findOrgUser(getEmailAddress());
		if (!ServerConf.SYSTEM_ENABLE_ORGANIZATION) {
			return false;
		}

		if (al != null) {
			OrgUser ou = null;
			for (int i = 0; i < al.size(); i++) {
				ou = (OrgUser) al.get(i);
				if (ou.ManageRight == OrgUser.ManageRight_DEPARTMENT) {
					String strDepartmentFullId = ou.DepartmentFullId;
					strDepartmentFullId = strDepartmentFullId + "/";
					if (strTestFullId.startsWith(strDepartmentFullId)) {
						return true;
					}
				}
			}
			return false;
		}
		return false;
	}

	//判断用户是否是企业的管理者
	public boolean isEnterpriseMananger(Enterprise e) {
		if (e == null) {
			return false;
		}
		OrgUserList oul = OrgUserList.getOrgUserList();
		ArrayList al = oul.findOrgUser(getEmailAddress());
		if (!ServerConf.SYSTEM_ENABLE_ORGANIZATION) {
			return false;
		}
		if (al != null) {
			OrgUser ou = null;
			for (int i = 0; i < al.size(); i++) {
				ou = (OrgUser) al.get(i);
				if ((ou.ManageRight == OrgUser.ManageRight_ENTERPRISE || ou.ManageRight == OrgUser.ManageRight_DIRECTOR || ou.ManageRight == OrgUser.ManageRight_PRINCIPAL)
						&& ou.getEnterpriseId().equals(e.Id)) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	//判断用户是否是企业的管理者（拥有这三种权限的一个即可）
	public boolean isEnterpriseMananger() {
		OrgUserList oul = OrgUserList.getOrgUserList();
		ArrayList al = oul.findOrgUser(getEmailAddress());
		if (!ServerConf.SYSTEM_ENABLE_ORGANIZATION) {
			return false;
		}
		if (al != null) {
			OrgUser ou = null;
			for (int i = 0; i < al.size(); i++) {
				ou = (OrgUser) al.get(i);
				if (ou.ManageRight == OrgUser.ManageRight_ENTERPRISE || ou.ManageRight == OrgUser.ManageRight_DIRECTOR || ou.ManageRight == OrgUser.ManageRight_PRINCIPAL) {
					return true;
				}
			}
			return false;
		}
		return false;

	}

	/**
	 * Builds the lookup key from username and m_domain as stored, without the lowercasing that
	 * getEmailAddress applies, and ignores the organization switch. It returns null when the list
	 * lookup returns null, and otherwise one right per entry in list order, so repeated rights
	 * appear more than once.
	 */
	public int[] getOrgRights() {
		OrgUserList oul = OrgUserList.getOrgUserList();
		ArrayList al = oul.findOrgUser(username + "@" + m_domain);
		int[] isRet = null;
		if (al != null) {
			OrgUser ou = null;
			int iSize = al.size();
			isRet = new int[iSize];
			for (int i = 0; i < iSize; i++) {
				ou = (OrgUser) al.get(i);
				isRet[i] = ou.ManageRight;
			}
			return isRet;
		}
		return isRet;
	}

	/**
	 * Scans the array from getOrgRights, so a null array, meaning no entries, gives false.
	 */
	public boolean hasRight(int iRight) {
		int iRights[] = getOrgRights();
		if (iRights == null) {
			return false;
		}
		for (int i = 0; i < iRights.length; i++) {
			if (iRights[i] == iRight) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the raw lookup result, which may be null. getDN uses its first element to find the
	 * user's LDAP ou.
	 */
	public ArrayList getOrgUsers() {
		OrgUserList oul = OrgUserList.getOrgUserList();
		return oul.findOrgUser(getEmailAddress());
	}

	//得到该用户管理的组织,参数 org_type 为企业或部门类型,为空时返回管理的部门
	public ArrayList getManagedOrgList(String org_type) {
		OrgUserList oul = OrgUserList.getOrgUserList();
		ArrayList al = oul.findOrgUser(getEmailAddress());
		ArrayList alManagedOrg = new ArrayList();

		if (!ServerConf.SYSTEM_ENABLE_ORGANIZATION) {
			return alManagedOrg;
		}
		if (al != null) {
			OrgUser ou = null;
			for (int i = 0; i < al.size(); i++) {
				ou = (OrgUser) al.get(i);
				if (OrgUser.ManageRight_Str_ENTERPRISE.equals(org_type)
						&& ou.ManageRight == OrgUser.ManageRight_ENTERPRISE) {
					alManagedOrg.add(ou.DepartmentFullId);
				}

				if (OrgUser.ManageRight_Str_DEPARTMENT.equals(org_type)
						&& ou.ManageRight == OrgUser.ManageRight_DEPARTMENT) {
					alManagedOrg.add(ou.DepartmentFullId);
				}
				if ("".equals(org_type)
						&& ou.ManageRight == OrgUser.ManageRight_DEPARTMENT) {
					alManagedOrg.add(ou.DepartmentFullId);
				}
			}
			return alManagedOrg;
		}
		return alManagedOrg;
	}

	/**
	 * Full ids for entries with either a department or an enterprise right, in list order, with no
	 * removal of duplicates.
	 */
	public ArrayList getManagedOrg() {
		OrgUserList oul = OrgUserList.getOrgUserList();
		ArrayList al = oul.findOrgUser(getEmailAddress());
		ArrayList alManagedOrg = new ArrayList();

		if (!ServerConf.SYSTEM_ENABLE_ORGANIZATION) {
			return alManagedOrg;
		}
		if (al != null) {
			OrgUser ou = null;
			for (int i = 0; i < al.size(); i++) {
				ou = (OrgUser) al.get(i);
				if (ou.ManageRight == OrgUser.ManageRight_DEPARTMENT
						|| ou.ManageRight == OrgUser.ManageRight_ENTERPRISE) {
					alManagedOrg.add(ou.DepartmentFullId);
				}
			}
			return alManagedOrg;
		}
		return alManagedOrg;
	}

	/**
	 * Same selection as getManagedOrg, but adds whatever OrgMain.findDepartment returns for each
	 * full id.
	 */
	public ArrayList getManagedOrg_d() {
		OrgUserList oul = OrgUserList.getOrgUserList();
		ArrayList al = oul.findOrgUser(getEmailAddress());
		ArrayList alManagedOrg = new ArrayList();

		if (!ServerConf.SYSTEM_ENABLE_ORGANIZATION) {
			return alManagedOrg;
		}

		OrgMain orgmain = OrgMain.getOrgMain();
		Department d = null;

		if (al != null) {
			OrgUser ou = null;
			for (int i = 0; i < al.size(); i++) {
				ou = (OrgUser) al.get(i);
				if (ou.ManageRight == OrgUser.ManageRight_DEPARTMENT
						|| ou.ManageRight == OrgUser.ManageRight_ENTERPRISE) {
					d = orgmain.findDepartment(ou.DepartmentFullId);
					alManagedOrg.add(d);
				}
			}
			return alManagedOrg;
		}
		return alManagedOrg;
	}

	//获得该用户管理的域名
	public Hashtable getManagedOrg_binddomain() {
		OrgUserList oul = OrgUserList.getOrgUserList();
		ArrayList al = oul.findOrgUser(getEmailAddress());
		Hashtable hsManagedOrg = new Hashtable();

		if (!ServerConf.SYSTEM_ENABLE_ORGANIZATION) {
			return hsManagedOrg;
		}

		OrgMain orgmain = OrgMain.getOrgMain();
		Department d = null;

		if (al != null) {
			OrgUser ou = null;
			for (int i = 0; i < al.size(); i++) {
				ou = (OrgUser) al.get(i);
				if (ou.ManageRight == OrgUser.ManageRight_DEPARTMENT
						|| ou.ManageRight == OrgUser.ManageRight_ENTERPRISE) {
					d = orgmain.findDepartment(ou.DepartmentFullId);
					if (d.m_Enterprise.binddomain != null
							&& !d.m_Enterprise.binddomain.equals("")) {
						hsManagedOrg.put(d.m_Enterprise.binddomain,
								d.m_Enterprise.Id);
					}
				}
			}
			return hsManagedOrg;
		}
		return hsManagedOrg;
	}

	/**
	 * OrgUserList lookups across this class use this lowercase form as the key.
	 */
	public String getEmailAddress() {
		//统一使用小写
		return (username + "@" + m_domain).toLowerCase();
	}

	/**
	 * Compares the caller's string with the stored form as it is, with no hashing or decoding, and
	 * treats null as the empty string.
	 */
	public boolean isSamePassword(String pwd){
		if(pwd ==null) pwd = "";
		if(pwd.equals(password))
			return true;
		return false;
	}
	
	/**
	 * Stores the value unchanged. The static checkPassword relies on this to load a hashed column
	 * value before calling checkPassword on it.
	 */
	public void setPassword(String pwd) {
		if (pwd == null) {
			password = "";
		} else {
			password = pwd;
		}
	}

	//以系统配置的默认加密算法加密密码
	public void setPassword_sys(String pwd) {
		if (pwd == null) {
			password = "";
			return;
		}
		if (pwd.equals("")) {
			password = "";
			return;
		}

		int iType = ServerConf.CURRENT_SYS_PASSWORD_TYPE;
		if (m_EncodingType == null) {
			m_EncodingType = "";
		}
		if (m_EncodingType.equals("inner")) {
			iType = ServerConf.SYS_PASSWORD_TYPE_INNER;
		}
		if (m_EncodingType.equals("md5")) {
			iType = ServerConf.SYS_PASSWORD_TYPE_MD5;
		}

		if (iType == ServerConf.SYS_PASSWORD_TYPE_INNER) {
			password = Password.encode(pwd);
		} else if (iType == ServerConf.SYS_PASSWORD_TYPE_MD5) {
			String tempPwd = MD5.getHashString(pwd);
			tempPwd = "{md5}" + tempPwd;
			password = tempPwd;
		} else {
			password = pwd;
		}
	}

	//获取加密后的密码
	public String getPassword() {
		return password;
	}

	//获取原始密码(明文密码)
	public String getPassword_org() {
		String strRet = "";
		if (!password.startsWith("{md5}") && !password.startsWith("{crypt}")
				&& !password.startsWith("{md5crypt}")) {
			strRet = Password.decode(password);
		}
		return strRet;
	}

	//密码有两种格式，一种是原文输入的密码，一种是以{md5}XXXXX的方式保存并用做真实校验的密码，该参数为pwd传入的密码，根据存储的加密方式进行校验
	public boolean checkPassword(String pwd) {
		//首先检查是否是两种saslauth的形式{md5},{crypt}
		if (password.startsWith("{md5}")) {
			String tempPwd = "";
			if (pwd.startsWith("{md5}")) {
				tempPwd = pwd;
			} else {
				tempPwd = MD5.getHashString(pwd);
				tempPwd = "{md5}" + tempPwd;
			}
			if (tempPwd.equals(password)) {
				return true;
			}
		} else if (password.startsWith("{crypt}")) {
			String tempPwd = "";
			// The text after the prefix is passed as both of the first two auth arguments, and a
			// result of 0 means a match. An exception sets 5, so the check fails.
			tempPwd = password.substring("{crypt}".length());
			int iRet = 1;
			try {
				MyCrypt mycrypt = MyCrypt.getMyCrypt();
				iRet = mycrypt.auth(tempPwd, tempPwd, pwd);
				System.out.println("iRet:" + iRet);
			} catch (Exception e) {
				e.printStackTrace();
				iRet = 5;
			}
			if (iRet == 0) {
				return true;
			}
		} else if (password.startsWith("{smd5}")) {
			boolean bCheck = false;
			bCheck = SMD5.checkPassword(password, pwd);
			return bCheck;
		} else if (password.startsWith("{md5crypt}")) {
			int iRet = 1;
			String md5crypt = "";
			String tempPwd = "";
			// A supplied value already in md5crypt form is compared with the whole stored string,
			// prefix included.
			if (pwd.startsWith("{md5crypt}")) {
				md5crypt = pwd;
				tempPwd = password;
			} else {
				tempPwd = password.substring("{md5crypt}".length());
				// The salt is everything up to and including the last dollar sign. Example: a
				// stored {md5crypt}$1$abc$xyz leaves $1$abc$xyz, the last dollar is at index 6,
				// and the salt is $1$abc$. This is then re-crypted with the entered password and
				// compared.
				int iDollar = tempPwd.lastIndexOf('$');
				String slat = tempPwd.substring(0, iDollar + 1);
				try {
					md5crypt = MD5Crypt.crypt(pwd, slat);
				} catch (Exception e) {
					e.printStackTrace();
					iRet = 5;
				}
			}
			// An empty crypt result, left when MD5Crypt threw, counts as a mismatch.
			if ("".equals(md5crypt) == true
					|| md5crypt.equals(tempPwd) == false) {
				iRet = 1;
			} else {
				iRet = 0;
			}
			if (iRet == 0) {
				return true;
			}
		} else {
			//如果是加密的密码，则解码后为真实密码
			String tempPwd = Password.decode(password);
			if (pwd.startsWith("{md5}")) {
				tempPwd = MD5.getHashString(tempPwd);
				tempPwd = "{md5}" + tempPwd;
				if (tempPwd.equals(pwd)) {
					return true;
				}
			} else if (pwd.startsWith("{hash}")) {//{hash}格式密码的校验
				// The decoded password is SHA-encoded by CustomerAuth and prefixed, so a client
				// holding the {hash} form can authenticate without sending plain text.
				tempPwd = CustomerAuth.encodePassword(tempPwd, "SHA");
				tempPwd = "{hash}" + tempPwd;
				if (tempPwd.equals(pwd)) {
					return true;
				}
			} else {
				if (tempPwd.equals(pwd)) {
					return true;
				}
			}
		}
		return false;
	}

	//获取原始密码，md5加密的密码原样返回
	public String getOrgPassword() {
		if (password.startsWith("{md5}")) {
			return password;
		}
		//如果是加密的密码，则解码后为真实密码
		return Password.decode(password);
	}

	//用户路径缓存
	private static Hashtable m_hsSuitUserPath = new Hashtable();

	//因为大量用户的时候经常使用getSuitUserPath(String strUsername,String strDomain)所以进行多用户缓存
	public static String getSuitUserPath(String strUsername, String strDomain) {
		String useraccount = strUsername + "@" + strDomain;
		String strRet = (String) m_hsSuitUserPath.get(useraccount);
		if (strRet != null) {
			return strRet;
		}

		MaildirEntry[] mdes = MailMain.s_config.getMaildirEntrys();
		if (mdes == null) {
			return null;
		}
		boolean bGetSuit = false;

		for (int i = 0; i < mdes.length; i++) {

			// The root domain always uses the plain username directory. Other domains use
			// MaildirUtil's hashed subpath when hashing is enabled.
			if (ServerConf.b_SYS_MAILDIR_USEHASH && !strDomain.equals("root")) {
				strRet = mdes[i].m_Path + SysConts.FILE_SEPARATOR + strDomain
						+ SysConts.FILE_SEPARATOR
						+ MaildirUtil.getUserHashPath(strUsername);
			} else {
				strRet = mdes[i].m_Path + SysConts.FILE_SEPARATOR + strDomain
						+ SysConts.FILE_SEPARATOR + strUsername;
			}

			File f = new File(strRet);
			if (f.exists() && f.isDirectory()) {
				bGetSuit = true;
				break;
			}
			strRet = null;
		}

		if (bGetSuit) {
			m_hsSuitUserPath.put(useraccount, strRet);
		}

		return strRet;
	}

	/**
	 * Uncached instance form of the lookup. It returns the empty string when no maildir entries
	 * are configured. If no user directory exists, it falls back to the first entry whose domain
	 * directory exists and returns where the user directory would be. It returns null only when no
	 * domain directory exists either.
	 */
	public String getSuitUserPath() {
		MaildirEntry[] mdes = MailMain.s_config.getMaildirEntrys();
		if (mdes == null) {
			return "";
		}
		String strRet = null;

		for (int i = 0; i < mdes.length; i++) {
			String strRetTemp = null;

			if (ServerConf.b_SYS_MAILDIR_USEHASH && !m_domain.equals("root")) {
				strRetTemp = mdes[i].m_Path + SysConts.FILE_SEPARATOR
						+ m_domain + SysConts.FILE_SEPARATOR
						+ MaildirUtil.getUserHashPath(username);
			} else {
				strRetTemp = mdes[i].m_Path + SysConts.FILE_SEPARATOR
						+ m_domain + SysConts.FILE_SEPARATOR + username;
			}

			File f = new File(strRetTemp);
			if (f.exists() && f.isDirectory()) {
				strRet = strRetTemp;
				break;
			}
		}

		if (strRet == null) {
			//当用户目录不存在的情况下返回用户应该存放的位置，可以查看该位置，是否配置正确
			for (int i = 0; i < mdes.length; i++) {
				String strRetTemp = mdes[i].m_Path + SysConts.FILE_SEPARATOR
						+ m_domain;
				File f = new File(strRetTemp);
				if (f.exists() && f.isDirectory()) {
					if (ServerConf.b_SYS_MAILDIR_USEHASH
							&& !m_domain.equals("root")) {
						strRet = strRetTemp + SysConts.FILE_SEPARATOR
								+ MaildirUtil.getUserHashPath(username);
						return strRet;
					} else {
						strRet = strRetTemp + SysConts.FILE_SEPARATOR
								+ username;
						return strRet;
					}
				}
			}
		}
		return strRet;
	}

	/**
	 * Same probe as getSuitUserPath but uncached, and it reports only whether a matching directory
	 * exists.
	 */
	public static boolean existUser(String uid, String domain) {
		MaildirEntry[] mdes = MailMain.s_config.getMaildirEntrys();
		if (mdes == null) {
			return false;
		}
		String strRet = "";

		for (int i = 0; i < mdes.length; i++) {

			if (ServerConf.b_SYS_MAILDIR_USEHASH && !domain.equals("root")) {
				strRet = mdes[i].m_Path + SysConts.FILE_SEPARATOR + domain
						+ SysConts.FILE_SEPARATOR
						+ MaildirUtil.getUserHashPath(uid);
			} else {
				strRet = mdes[i].m_Path + SysConts.FILE_SEPARATOR + domain
						+ SysConts.FILE_SEPARATOR + uid;
			}

			File f = new File(strRet);
			if (f.exists() && f.isDirectory()) {
				return true;
			}

		}

		return false;
	}

	/**
	 * Util.getUsernameDomain must return the user at index 0 and the domain at index 1, and a null
	 * result counts as not existing.
	 */
	public static boolean existUser(String useraccount) {
		String strsUsernameDomain[] = Util.getUsernameDomain(useraccount);
		if (strsUsernameDomain == null)
			return false;

		MaildirEntry[] mdes = MailMain.s_config.getMaildirEntrys();
		if (mdes == null) {
			return false;
		}
		String strRet = "";

		for (int i = 0; i < mdes.length; i++) {

			if (ServerConf.b_SYS_MAILDIR_USEHASH
					&& !strsUsernameDomain[1].equals("root")) {
				strRet = mdes[i].m_Path + SysConts.FILE_SEPARATOR
						+ strsUsernameDomain[1] + SysConts.FILE_SEPARATOR
						+ MaildirUtil.getUserHashPath(strsUsernameDomain[0]);
			} else {
				strRet = mdes[i].m_Path + SysConts.FILE_SEPARATOR
						+ strsUsernameDomain[1] + SysConts.FILE_SEPARATOR
						+ strsUsernameDomain[0];
			}

			File f = new File(strRet);
			if (f.exists() && f.isDirectory()) {
				return true;
			}

		}

		return false;
	}

	//不使用缓存，用户名和域名转为小写后查找
	public static String getSuitUserPath_static(String uid, String domain) {
		uid = uid.toLowerCase();
		domain = domain.toLowerCase();

		MaildirEntry[] mdes = MailMain.s_config.getMaildirEntrys();
		if (mdes == null) {
			return null;
		}
		String strRet = null;

		for (int i = 0; i < mdes.length; i++) {
			if (ServerConf.b_SYS_MAILDIR_USEHASH && !domain.equals("root")) {
				strRet = mdes[i].m_Path + SysConts.FILE_SEPARATOR + domain
						+ SysConts.FILE_SEPARATOR
						+ MaildirUtil.getUserHashPath(uid);
			} else {
				strRet = mdes[i].m_Path + SysConts.FILE_SEPARATOR + domain
						+ SysConts.FILE_SEPARATOR + uid;
			}

			File f = new File(strRet);
			if (f.exists() && f.isDirectory()) {
				break;
			}
			strRet = null;
		}

		return strRet;
	}

	//通过数据库校验用户密码
	public static boolean checkPassword(String username, String domain,
			String password) {

		Connection conn = null;
		PreparedStatement stm = null;
		boolean bRet = false;

		try {
			conn = DBUtil.getConnection();
			if (conn != null) {
				String sql = "select tpassword from account where domain=? and username=?";
				stm = conn.prepareStatement(sql);
				stm.setString(1, domain);
				stm.setString(2, username);
				ResultSet rs = stm.executeQuery();
				String tpassword = null;
				if (rs.next()) {
					tpassword = rs.getString("tpassword");
				}
				rs.close();
				UserAccount ua = new UserAccount();
				ua.setPassword(tpassword);
				bRet = ua.checkPassword(password);
			} else {
				UserAccount ua = UserAccountAdmin.getUserAccount(domain,
						username);
				if (ua != null) {
					bRet = ua.checkPassword(password);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (stm != null) {
				stm.close();
			}
		} catch (Exception efe) {
		}
		try {
			if (conn != null) {
				conn.close();
			}
		} catch (Exception efe) {
		}

		return bRet;
	}

	/**
	 * Reloads only module.xml into a fresh UserModule. A load failure is printed and swallowed,
	 * leaving the new, uninitialised module in place.
	 */
	public void initModule() {
		String strModulePath = getSuitUserPath() + SysConts.FILE_SEPARATOR
				+ "module.xml";
		m_UserModule = new UserModule(username, m_domain);
		try {
			m_UserModule.init(strModulePath);
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * The three paths are ignored; the files always come from the current user path.
	 */
	public void init(String filename, String profilefile, String modulefile)
			throws Exception {
		init();
	}

	//从用户目录初始化账号、配置和模块
	public void init() throws Exception {
		String strAccountPath = getSuitUserPath() + SysConts.FILE_SEPARATOR
				+ "account.xml";
		String strProfilePath = getSuitUserPath() + SysConts.FILE_SEPARATOR
				+ "profile.xml";
		String strModulePath = getSuitUserPath() + SysConts.FILE_SEPARATOR
				+ "module.xml";

		init(strAccountPath);
		m_UserProfile = new UserProfile(username, m_domain);
		m_UserProfile.username = username;
		m_UserProfile.domain = m_domain;
		m_UserProfile.init(strProfilePath);
		if (usertype.equals(UserAccount.usertype_GROUP)) {
			m_Group = new Group();
			m_Group.domain = m_domain;
			m_Group.username = this.username;
			String groupfile = getUserPath() + "group.xml";
			m_Group.init(groupfile);

			m_GroupCondUsers = new GroupCondUsers();
			m_GroupCondUsers.m_domain = m_domain;
			m_GroupCondUsers.m_username = this.username;
			String GroupCondUsers_filename = getUserPath()
					+ GroupCondUsers.FILENAME;
			m_GroupCondUsers.init(GroupCondUsers_filename);

		}
		m_UserModule = new UserModule(username, m_domain);
		m_UserModule.init(strModulePath);
	}

	//初始化其他节点上的用户
	public void nodeUserInit() throws Exception {
		NodeUsers nodeusers = NodeUsers.getNodeUsers();
		User user = nodeusers.findUser(username, m_domain);
		if (user != null) {
			userkey = user.ip + "|" + user.username + "|" + user.domain;
			m_UserProfile = new UserProfile(username, m_domain);
			m_UserProfile.username = username;
			m_UserProfile.domain = m_domain;
			m_UserModule = new UserModule(username, m_domain);
		}
	}

	/**
	 * The username test ignores case, but the domain must be exactly root.
	 */
	private void afterInit() {
		if (this.username.toLowerCase().equals("nobody")
				&& this.m_domain.equals("root")) {
			this.beSystemAccount = true;
		}
		if (this.username.toLowerCase().equals("postmaster")
				&& this.m_domain.equals("root")) {
			this.beSystemAccount = true;
		}
	}

	/**
	 * Auth type 0 reads modifytime from the account row, and any other type reads the file's
	 * modification time. A database error leaves 0, and File.lastModified gives 0 for a missing
	 * file, so both cases report not updated.
	 */
	public boolean isUpdated() {

		long lLastModify = 0;

		if (ServerConf.i_AUTHTYPE == 0) {
			Connection conn;
			PreparedStatement stm;

			try {
				conn = DBUtil.getConnection();
				String sql = "select modifytime from account where domain=? and username=?";
				stm = conn.prepareStatement(sql);
				stm.setString(1, m_domain);
				stm.setString(2, username);
				ResultSet rs = stm.executeQuery();
				if (rs.next()) {
					lLastModify = rs.getLong("modifytime");
				}

				rs.close();
				stm.close();
				conn.close();

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			File fAccount = new File(m_File);
			if (fAccount != null) {
				lLastModify = fAccount.lastModified();
			}
		}

		if (lLastModify > m_lLastModify) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * m_domain is not in the file and must already be set, since the organization lookup and the
	 * group paths use it. A non-zero ConfParam open result throws AuthFailException with that
	 * code. Missing text elements become empty strings and missing numbers become 0.
	 */
	public void init(String filename) throws Exception {
		m_File = new String(filename);
		ConfParam tempCF = new ConfParam();
		int iRet = tempCF.Open(filename);
		if (iRet > 0) {
			throw new AuthFailException(filename
					+ " init account fail, errcode(" + iRet
					+ ") can't open account.xml or xml format error");
		}
		File fAccount = new File(filename);
		if (fAccount != null) {
			m_lLastModify = fAccount.lastModified();
		}

		Param tempParam = tempCF.GetParam("user");
		// A missing or non-numeric attribute fails the Long parse and falls back to the current
		// time.
		String strDateTemp = tempParam.getAttribte("modifytime");

		try {
			ModifyTime = new Date(Long.valueOf(strDateTemp).longValue());
		} catch (Exception e) {
			ModifyTime = new Date();
		}

		username = tempCF.GetParamString("user.general.username");
		if (username == null) {
			username = "";
		}

		password = tempCF.GetParamString("user.general.password");
		if (password == null) {
			password = "";
		}

		usertype = tempCF.GetParamString("user.general.usertype");
		if (usertype == null) {
			usertype = "";
		}

		enable = tempCF.GetParamString("user.services.enable");
		if (enable == null) {
			enable = "";
		}

		enable_smtp = tempCF.GetParamString("user.services.enable_smtp");
		if (enable_smtp == null) {
			enable_smtp = "";
		}

		enable_pop3 = tempCF.GetParamString("user.services.enable_pop3");
		if (enable_pop3 == null) {
			enable_pop3 = "";
		}

		enable_imap4 = tempCF.GetParamString("user.services.enable_imap4");
		if (enable_imap4 == null) {
			enable_imap4 = "";
		}

		enable_webaccess = tempCF
				.GetParamString("user.services.enable_webaccess");
		if (enable_webaccess == null) {
			enable_webaccess = "";
		}

		enable_localdomain = tempCF
				.GetParamString("user.services.enable_localdomain");
		if (enable_localdomain == null) {
			enable_localdomain = "";
		}

		enable_sms = tempCF.GetParamString("user.services.enable_sms");
		if (enable_sms == null) {
			enable_sms = "";
		}

		String sTemp = tempCF.GetParamString("user.mailbox.max_mailbox_size");
		if (sTemp == null) {
			sTemp = "0";
		}
		try {
			// A non-integer or out-of-range value is ignored, keeping the field's previous value.
			max_mailbox_size = Integer.parseInt(sTemp);
		} catch (Exception perr) {
		}
		sTemp = tempCF.GetParamString("user.mailbox.max_mailbox_msgs");
		if (sTemp == null) {
			sTemp = "0";
		}
		try {
			max_mailbox_msgs = Integer.parseInt(sTemp);
		} catch (Exception perr) {
		}
		// Department membership is loaded only when the organization feature is on, and stays null
		// otherwise.
		if (ServerConf.SYSTEM_ENABLE_ORGANIZATION) {
			OrgUserList oul = OrgUserList.getOrgUserList();
			if (oul != null) {
				m_UserDepartments = oul.getUserDepartments(getEmailAddress());
			}

		}

		// Group users also load group.xml and the conditional-user file from their own directory.
		// Any failure here propagates after the account fields are already set.
		if (usertype.equals(usertype_GROUP)) {
			m_Group = new Group();
			m_Group.domain = m_domain;
			m_Group.username = this.username;
			String groupfile = getUserPath() + "group.xml";
			m_Group.init(groupfile);

			m_GroupCondUsers = new GroupCondUsers();
			m_GroupCondUsers.m_domain = m_domain;
			m_GroupCondUsers.m_username = this.username;
			String GroupCondUsers_filename = getUserPath()
					+ GroupCondUsers.FILENAME;
			m_GroupCondUsers.init(GroupCondUsers_filename);
		}

		afterInit();
	}

	//m_domain 和 username 一定要在外边进行tolowercase处理
	public void mysqlInit(String domain, String username,
			boolean bInitProfile, String modulefile) throws Exception {

		Connection conn;
		PreparedStatement stm;

		conn = DBUtil.getConnection();
		m_domain = domain;

		long l_lasttime = 0;

		String sql = "select domain,username,tpassword , usertype ,tenable ,enable_smtp ,enable_pop3 ,enable_imap4 ,enable_webaccess ,enable_localdomain,enable_sms,max_mailbox_size ,max_mailbox_msgs,modifytime,sortno,clusternodeid from account where domain=? and username=?";
		stm = conn.prepareStatement(sql);
		stm.setString(1, domain);
		stm.setString(2, username);
		ResultSet rs = stm.executeQuery();
		if (rs.next()) {

			// The username column replaces the argument, so the stored spelling is what later path
			// and organization lookups use.
			this.username = rs.getString("username");
			if (this.username == null) {
				this.username = "";
			}
			password = rs.getString("tpassword");
			if (password == null) {
				password = "";
			}
			usertype = rs.getString("usertype");
			if (usertype == null) {
				usertype = "";
			}
			m_lLastModify = rs.getLong("modifytime");
			enable = rs.getString("tenable");
			if (enable == null) {
				enable = "";
			}
			enable_smtp = rs.getString("enable_smtp");
			if (enable_smtp == null) {
				enable_smtp = "";
			}
			enable_pop3 = rs.getString("enable_pop3");
			if (enable_pop3 == null) {
				enable_pop3 = "";
			}
			enable_imap4 = rs.getString("enable_imap4");
			if (enable_imap4 == null) {
				enable_imap4 = "";
			}
			enable_webaccess = rs.getString("enable_webaccess");
			if (enable_webaccess == null) {
				enable_webaccess = "";
			}
			enable_localdomain = rs.getString("enable_localdomain");
			if (enable_localdomain == null) {
				enable_localdomain = "";
			}
			enable_sms = rs.getString("enable_sms");
			if (enable_sms == null) {
				enable_sms = "";
			}
			String sTemp = rs.getString("max_mailbox_size");
			if (sTemp == null) {
				sTemp = "0";
			}
			try {
				max_mailbox_size = Integer.parseInt(sTemp);
			} catch (Exception perr) {
			}
			sTemp = rs.getString("max_mailbox_msgs");
			if (sTemp == null) {
				sTemp = "0";
			}
			try {
				max_mailbox_msgs = Integer.parseInt(sTemp);
			} catch (Exception perr) {
			}

			// Null and empty sortno both become 0 before parsing.
			sTemp = rs.getString("sortno");
			sTemp = ((sTemp == null) ? "" : sTemp);

			sTemp = (sTemp.equals("") ? "0" : sTemp);
			iSortno = Integer.parseInt(sTemp);

			clusternodeid = rs.getInt("clusternodeid");

			// The statement and connection are closed before the profile, group and module loads
			// below.
			stm.close();
			conn.close();

			if (bInitProfile) {
				m_UserProfile = new UserProfile(username, domain);
				m_UserProfile.iSortno = iSortno;
				// The sort number read here is copied onto the profile before the profile loads
				// its own data.
				m_UserProfile.mysqlInit(domain, username);
			}

			if (usertype.equals(usertype_GROUP)) {
				m_Group = new Group();
				m_Group.mysqlInit(domain, username);

				m_GroupCondUsers = new GroupCondUsers();
				m_GroupCondUsers.m_domain = m_domain;
				m_GroupCondUsers.m_username = this.username;
				String GroupCondUsers_filename = getUserPath()
						+ GroupCondUsers.FILENAME;
				m_GroupCondUsers.init(GroupCondUsers_filename);
			}
			if (modulefile != null && !modulefile.equals("")) {
				m_UserModule = new UserModule(username, m_domain);
				m_UserModule.init(modulefile);
			}
			if (ServerConf.SYSTEM_ENABLE_ORGANIZATION) {
				OrgUserList oul = OrgUserList.getOrgUserList();
				m_UserDepartments = oul.getUserDepartments(getEmailAddress());
			}

			if (m_UserProfile != null) {
				// Keeps the profile's change stamp in step with the account row's.
				m_UserProfile.m_lLastModify = m_lLastModify;
			}

			afterInit();
			return;
		} else {
			stm.close();
			conn.close();
		}

		throw new AuthFailException(username + "@" + domain
				+ " create account fail");
	}

	//只保存到文件
	public int saveProfile_txt() {
		String strAccountPath = getSuitUserPath() + SysConts.FILE_SEPARATOR
				+ "account.xml";
		String strProfilePath = getSuitUserPath() + SysConts.FILE_SEPARATOR
				+ "profile.xml";
		String strModulePath = getSuitUserPath() + SysConts.FILE_SEPARATOR
				+ "module.xml";

		m_File = strAccountPath;
		if (m_UserProfile != null) {
			m_UserProfile.ProfileFile = strProfilePath;
		}

		try {
			save(false, true);
			m_UserProfile.save();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}

	public int saveProfile(boolean isNew, boolean alreadyCheck) throws Exception {
		return saveProfile(isNew, alreadyCheck, true);
	}

	//保存用户配置 isNew 是否是新加,alreadyCheck 是否已检查域的限制,bSaveBackend是否保存到后台
	public int saveProfile(boolean isNew, boolean alreadyCheck,
			boolean bSaveBackend) throws Exception {
		int iRet = 0;

		//先修改数据库
		if (ServerConf.i_AUTHTYPE == 0) {
			iRet = mysqlSave();
			if (iRet != 0) {
				return iRet;
			}
			// The profile and group must learn the new name before their own saves so their rows
			// follow the renamed account.
			if(!"".equals(newusername)){
				m_UserProfile.newusername = newusername;
			}else{
				m_UserProfile.newusername = username;
			}
			
			m_UserProfile.mysqlSave();

			if (usertype.equals(UserAccount.usertype_GROUP)) {
				if (m_Group != null) {
					if(!"".equals(newusername)){
						m_Group.newusername = newusername;
					}else{
						m_Group.newusername = username;
					}
					m_Group.mysqlSave();
				}
				// Takes newusername even when it is empty.
				if (this.m_GroupCondUsers != null) {
					//修改了账号同样要修改组条件用户的账号
					m_GroupCondUsers.m_username = newusername;
				}
			}
		} else {
			//修改文件（后台）ldap
			if (ServerConf.i_AUTHTYPE == 2
					&& !"root".equals(m_domain) && bSaveBackend) {
				// When LDAP writes are disabled, iRet stays 0 and the local file save still runs.
				if (!ServerConf.b_LDAP_DISABLE_WRITE_LDAP) {
					iRet = ldapSave();
				}
				if (iRet != 0) {
					//不允许本地修改用户,报错
					return 2;
				}
			}
			//加上修改用户的文件系统保存
			iRet = save(isNew, alreadyCheck, bSaveBackend);

			if (iRet != 0) {
				return iRet;
			}
			m_UserProfile.save();

			if (usertype.equals(UserAccount.usertype_GROUP)) {
				if (m_Group != null) {
					m_Group.save();
				}
				if (this.m_GroupCondUsers != null) {
					m_GroupCondUsers.save();
				}
			}
		}
		// Runs for both storage paths, so callers must have attached a module before saving.
		m_UserModule.save();

		//添加操作记录
		if (MailMain.s_config.b_UserUtile) {
			UserUtil.update(this, m_UserProfile);
		}
		
		//将邮箱地址自动添加到通讯录中，便于用户使用
		if(ServerConf.b_WM_ENABLE_USERACCOUNT_AUTOCOMPLETE){
			String absUserccount = username + "@" + m_domain;
			String firstname = m_UserProfile.first_name;
			if(firstname==null || "".equals(firstname)){
				firstname = username;
			}
			String absName = null;
			if(firstname.equals("")){
				absName = absUserccount;
			}else{
				absName = "\"" + firstname + "\"" + " <" + absUserccount + ">";
			}
			AddressBookBean abb=new AddressBookBean();
			abb.setUserAccount(absUserccount);
			abb.type=AddressBookBean.ADDRESS_TYPE_SYS;
			abb.setAccount(m_domain);
			abb.setName(firstname); 
			abb.setAddress(absName);
			if(m_UserProfile!=null){
				abb.setSortno(m_UserProfile.iSortno);
			}
			if(m_UserDepartments!=null){
				abb.setOrgname(m_UserDepartments.getFirstDepartmentName());
			}
			// A disabled account has its system entry removed from the address book, and any other
			// value inserts or refreshes it.
			if(enable.equals("false")){
				AddressBookSearchDB.delete(absUserccount,AddressBookBean.ADDRESS_TYPE_SYS);
			}else{
				AddressBookSearchDB.update(abb);	
			}	
		}
		
		//调用回调接口更新用户，失败时记入日志
		if (m_UAI != null) {
			try {
				m_UAI.update(this);
			} catch (Exception e) {
				if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
					MailMain.s_log.log("0", 1,
							1214, "更新用户接口失败");
				} else {
					MailMain.s_log.log("0", 1,
							1214, e);
				}
				e.printStackTrace();
			}
		}
		// The cached copy of this account is dropped so the next lookup reloads the saved data.
		UserAccountAdmin.removeUserAccount_cache(username + "@" + m_domain);

		ClusterUserNotify
				.notify(username + "@" + m_domain, ClusterUserNotify.ActionType_update);
		return 0;
	}

	public int save(boolean isNew, boolean alreadyCheck) throws Exception {
		return save(isNew, alreadyCheck, true);
	}

	//isNew 增加用户时为true，保存用户时为false
	public int save(boolean isNew, boolean alreadyCheck, boolean bSaveBackend)
			throws Exception {
		int iRet = 0;

		bNew = isNew;

		boolean bCheckDomainMaxGroup = false;
		if (bNew) {
			bCheckDomainMaxGroup = true;
		}

		if (alreadyCheck == false) {
			if ((iRet = checkDomainSize(max_mailbox_size,
					m_UserModule.fm_size, m_UserModule.fm_upload_size,
					m_UserModule.wm_max_attachment_size, bCheckDomainMaxGroup)) > 0) {
				return iRet;
			}
		}

		try {
			StringBuffer sbContent = new StringBuffer();
			sbContent.append(getXML());
			Util.lockWrite(m_File, (getXML()).getBytes(SysConts.New_FileCharSet));
			// AD sync needs auth type 4, a non-root domain, a normal user, bSaveBackend, and LDAP
			// writing not disabled.
			if (ServerConf.b_LDAP_DISABLE_WRITE_LDAP == false
					&& !"root".equals(m_domain)
					&& ServerConf.i_AUTHTYPE == 4
					&& "normal".equals(userfrom) && bSaveBackend
					&& !ServerConf.b_LDAP_DISABLE_WRITE_LDAP) {
				int adRet = adSave();
				if (adRet != 0) {
					return 2;
				}
			}

			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				MailMain.s_log.log("0", 2,
						1295, "保存用户(" + username + "@" + m_domain
								+ ") account.xml 文件");
			} else {
				MailMain.s_log.log("0", 2,
						1295, "save user(" + username + "@" + m_domain
								+ ") account.xml file");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		UserAccountAdmin.removeUserAccount_cache(username + "@" + m_domain);

		return 0;
	}

	/**
	 * Produces exactly the element paths init(filename) reads, such as user.general.username and
	 * user.mailbox.max_mailbox_size, so new fields must be added to both. The declared encoding is
	 * SysConts.New_FileCharSet, the charset save uses for the bytes.
	 */
	public String getXML() {
		StringBuffer sbContent = new StringBuffer();
		sbContent.append("<?xml version=\"1.0\" encoding=\"");
		sbContent.append(SysConts.New_FileCharSet);
		sbContent.append("\"?>\r\n");
		sbContent.append("<user modifytime=\"");
		sbContent.append(String.valueOf(ModifyTime.getTime()));
		sbContent.append("\">\r\n");
		sbContent.append("   <general>\r\n");
		sbContent.append("      <username>");
		sbContent.append(username);
		sbContent.append("</username>\r\n");
		sbContent.append("      <password>");
		sbContent.append(password);
		sbContent.append("</password>\r\n");
		sbContent.append("      <usertype>");
		sbContent.append(usertype);
		sbContent.append("</usertype>\r\n");
		sbContent.append("   </general>\r\n");
		sbContent.append("   <services>\r\n");
		sbContent.append("      <enable>");
		sbContent.append(enable);
		sbContent.append("</enable>\r\n");
		sbContent.append("      <enable_smtp>");
		sbContent.append(enable_smtp);
		sbContent.append("</enable_smtp>\r\n");
		sbContent.append("      <enable_pop3>");
		sbContent.append(enable_pop3);
		sbContent.append("</enable_pop3>\r\n");
		sbContent.append("      <enable_imap4>");
		sbContent.append(enable_imap4);
		sbContent.append("</enable_imap4>\r\n");
		sbContent.append("      <enable_webaccess>");
		sbContent.append(enable_webaccess);
		sbContent.append("</enable_webaccess>\r\n");
		sbContent.append("      <enable_localdomain>");
		sbContent.append(enable_localdomain);
		sbContent.append("</enable_localdomain>\r\n");
		sbContent.append("      <enable_sms>");
		sbContent.append(enable_sms);
		sbContent.append("</enable_sms>\r\n");
		sbContent.append("   </services>\r\n");
		sbContent.append("   <mailbox>\r\n");
		sbContent.append("      <max_mailbox_size>");
		sbContent.append(String.valueOf(max_mailbox_size));
		sbContent.append("</max_mailbox_size>\r\n");
		sbContent.append("      <max_mailbox_msgs>");
		sbContent.append(String.valueOf(max_mailbox_msgs));
		sbContent.append("</max_mailbox_msgs>\r\n");
		sbContent.append("   </mailbox>\r\n");
		sbContent.append("</user>\r\n");
		return sbContent.toString();
	}

	/**
	 * Shared between the save paths and checkDomainSize. save, ldapSave, mysqlSave and
	 * makeUserAccount set it before their checks, and checkDomainSize reads this field, not a
	 * parameter, to tell a new account from an existing one.
	 */
	public boolean bNew = true;

	//返回用户的DN
	public String getDN() {

		String dn = "";

		if (ServerConf.LDAP_DN_FORMAT != null
				&& !ServerConf.LDAP_DN_FORMAT.equals("")) {
			//已经有DN配置，按照配置组装DN

			//1 替换域信息
			String[] strDomains = m_domain.split("\\.");
			dn = ServerConf.LDAP_DN_FORMAT;
			if (strDomains != null && strDomains.length > 0) {
				int k = 0;
				for (int i = strDomains.length - 1; i >= 0; i--) {
					// Labels are numbered from the right. Example: a.b.c gives ^domain[0]=c,
					// ^domain[1]=b and ^domain[2]=a.
					dn = Util.replace(dn, "^domain[" + k + "]", strDomains[i]);
					k++;
				}
				// Removes the dc parts for unused indexes up to 9, so a format written for a
				// deeper domain still yields a valid DN for a shorter one.
				for (; k < 10; k++) {
					dn = Util.replace(dn, "dc=^domain[" + k + "],",
							"");
				}
			}

			//2 替换当前域
			dn = Util.replace(dn, "^domain", m_domain);

			//3 替换当前用户
			dn = Util.replace(dn, "^username", username);
		} else {
			//没有DN配置
			String cn = username;
			String MY_FILTER = "";
			if (ServerConf.LDAP_USERNAME_FIELD != null
					&& !ServerConf.LDAP_USERNAME_FIELD
							.equals("")) {
				MY_FILTER = ServerConf.LDAP_USERNAME_FIELD + "=" + cn;
			} else {
				MY_FILTER = "cn=" + cn;
			}

			String MY_SEARCHBASE = MailMain.m_tmc.LDAP_BASE_DN;
			if (MY_SEARCHBASE == null) {
				MY_SEARCHBASE = "";
			}

			if (ServerConf.b_LDAP_IS_NORMAL_LDAP) {
				OrgMain org = OrgMain.getOrgMain();
				ArrayList al = this.getOrgUsers();
				String dou = "";
				// Only the first organization entry decides the ou. An entry whose department is
				// not found, or has no ou, falls back to the domain base DN.
				if (al != null && al.size() > 0) {
					OrgUser ou = (OrgUser) al.get(0);
					Department d = org.findDepartment(ou.DepartmentFullId);
					if (d != null) {
						dou = d.getLDAPOu();
					}
				}

				if (dou.equals("")) {
					if (ServerConf.LDAP_USERNAME_FIELD != null
							&& !ServerConf.LDAP_USERNAME_FIELD
									.equals("")) {
						dn = ServerConf.LDAP_USERNAME_FIELD + "=" + username
								+ ",";
						dn += (Domain.getDomainBaseDN(m_domain));
					} else {
						dn = "cn=" + username + ",";
						dn += (Domain.getDomainBaseDN(m_domain));
					}

				} else {
					if (ServerConf.LDAP_USERNAME_FIELD != null
							&& !ServerConf.LDAP_USERNAME_FIELD
									.equals("")) {
						dn = ServerConf.LDAP_USERNAME_FIELD + "=" + username
								+ ",";
						dn += dou;
					} else {
						dn = "cn=" + username + ",";
						dn += dou;
					}
				}

				if (!MY_SEARCHBASE.equals("")) {
					dn += ("," + MY_SEARCHBASE);
				}
			} else {
				if (ServerConf.LDAP_USERNAME_FIELD != null
						&& !ServerConf.LDAP_USERNAME_FIELD
								.equals("")) {
					dn = ServerConf.LDAP_USERNAME_FIELD + "=" + username + ",";
					dn += (Domain.getDomainBaseDN(m_domain));
				} else {
					dn = "cn=" + username + ",";
					dn += (Domain.getDomainBaseDN(m_domain));
				}

				if (!MY_SEARCHBASE.equals("")) {
					dn += ("," + MY_SEARCHBASE);
				}
			}
		}
		return dn;
	}

	//用户保存到LDAP,新用户创建条目,已有用户修改属性
	public int ldapSave() throws Exception {
		bNew = true;
		int iRet = 0;

		String MY_SEARCHBASE = MailMain.m_tmc.LDAP_BASE_DN;
		if (MY_SEARCHBASE == null) {
			MY_SEARCHBASE = "";
		}

		DirContext ctx = null;
		try {
			ctx = LDAPUtil.getCtx();

			String cn = username;
			String MY_FILTER = "";
			if (ServerConf.LDAP_USERNAME_FIELD != null
					&& !ServerConf.LDAP_USERNAME_FIELD
							.equals("")) {
				MY_FILTER = ServerConf.LDAP_USERNAME_FIELD + "=" + cn;
			} else {
				MY_FILTER = "cn=" + cn;
			}

			String dn = getDN();

			boolean bHasEntry = LDAPUtil.hasEntry(dn);
			if (bHasEntry) {
				bNew = false;
			} else {
				bNew = true;
			}

			boolean bCheckDomainMaxGroup = false;
			if (bNew) {
				bCheckDomainMaxGroup = true;
			}
			if ((iRet = checkDomainSize(max_mailbox_size,
					m_UserModule.fm_size, m_UserModule.fm_upload_size,
					m_UserModule.wm_max_attachment_size, bCheckDomainMaxGroup)) > 0) {
				LDAPUtil.closeCtx(ctx);
				return iRet;
			}

			// Only the format-based DN lacks the search base; the other getDN branch has already
			// appended it.
			if (!MY_SEARCHBASE.equals("") && ServerConf.LDAP_DN_FORMAT != null
					&& !ServerConf.LDAP_DN_FORMAT.equals("")) {
				dn += ("," + MY_SEARCHBASE);
			}

			Attribute attr = null;
			if (bNew) {
				Attributes attrs = new BasicAttributes();

				if (ServerConf.LDAP_USERNAME_FIELD != null
						&& !ServerConf.LDAP_USERNAME_FIELD
								.equals("")) {
					// uid and cn are always added just below, so a custom username attribute is
					// added separately only when it is neither of them.
					if (!ServerConf.LDAP_USERNAME_FIELD.equals("uid")
							&& !ServerConf.LDAP_USERNAME_FIELD.equals("cn")) {
						Util.addLDAPValue(attrs,
								ServerConf.LDAP_USERNAME_FIELD, username);
					}
				}

				Util.addLDAPValue(attrs, "uid", username);
				Util.addLDAPValue(attrs, "cn", username);
				Util.addLDAPValue(attrs, "sn", username);
				Util.addLDAPValue(attrs, "mail", username + "@" + m_domain);

				//只是用了默认的标准
				Util.addLDAPValue(attrs, "objectclass", "inetOrgPerson");
				// Hashed stored forms yield an empty string from getPassword_org, so such accounts
				// are created with an empty userPassword value.
				Util.addLDAPValue(attrs, "userPassword", this.getPassword_org());

				//有条件的添加属性
				if (ServerConf.LDAP_USERNAME_FIELD != null
						&& !ServerConf.LDAP_USERNAME_FIELD
								.equals("")) {
					if (m_UserProfile != null
							&& m_UserProfile.first_name != null) {
						Util.addLDAPValue(attrs, "displayName",
								m_UserProfile.first_name);
					}
				} else {
					if (m_UserProfile != null
							&& m_UserProfile.first_name != null) {
						Util.addLDAPValue(attrs, "displayName",
								m_UserProfile.first_name);
					}
				}

				Attribute objClasses = new BasicAttribute("objectclass");
				objClasses.add("inetOrgPerson");

				attrs.put(objClasses);

				attrs.put(objClasses);
				ctx.createSubcontext(dn, attrs);

			} else {
				// An existing entry gets only the password and display name rewritten; the uid,
				// cn, sn and mail attributes are left unchanged.
				ArrayList mods = new ArrayList();

				Util.modifyLDAPValue(mods, "userPassword", getPassword_org());
				//有条件的修改属性
				if (ServerConf.LDAP_USERNAME_FIELD != null
						&& !ServerConf.LDAP_USERNAME_FIELD
								.equals("")) {
					if (m_UserProfile != null
							&& m_UserProfile.first_name != null) {
						Util.modifyLDAPValue(mods, "displayName",
								m_UserProfile.first_name);
					}
				} else {
					if (m_UserProfile != null
							&& m_UserProfile.first_name != null) {
						Util.modifyLDAPValue(mods, "displayName",
								m_UserProfile.first_name);
					}
				}

				ModificationItem[] moditems = LDAPUtil
						.arrayList2Array4Mods(mods);
				//修改用户
				ctx.modifyAttributes(dn, moditems);
			}
		} catch (Exception ldape) {
			ldape.printStackTrace();
			iRet = 1;
			MailMain.s_log.log("0", 1, 128761,
					ldape);
		}
		LDAPUtil.closeCtx(ctx);
		return iRet;
	}

	//ad保存
	public int adSave() throws Exception {

		LdapContext ctx = null;
		String dn = null;

		dn = LDAPUtil.getADUserDNfromADServer(this);

		dn = (dn == null) ? "" : dn;
		dn = dn.trim();
		if (dn.equals("")) {
			dn = LDAPUtil.getUserDN(this);
		}
		if (dn.equals("")) {
			dn = m_UserModule.ldap_dn;
		}

		try {

			ctx = LDAPUtil.getSSLLADPCtx();

			if (LDAPUtil.userexist(dn)) {
				if (TMConfig.LDAP_USER_EXIST_ACTION_ENABLE
						.equals(ServerConf.s_LDAP_USER_EXIST_ACTION)
						|| TMConfig.LDAP_USER_EXIST_ACTION_NOTICE_ENABLE
								.equals(ServerConf.s_LDAP_USER_EXIST_ACTION)) {
					LDAPUtil.enableUser(ctx, dn);
				} else {
					LDAPUtil.disableUser(ctx, dn);
				}
				ModificationItem[] mods = LDAPUtil.setADUserInfo(this);

				if (mods != null)
					ctx.modifyAttributes(dn, mods);

			} else {
				boolean bflag = LDAPUtil.addUser(ctx, dn, this);

				if (!bflag) {
					LDAPUtil.closeCtx(ctx);
					return 1;
				}

			}
		} catch (NamingException e) {
			LDAPUtil.closeCtx(ctx);
			MailMain.s_log.log("0", 1, 12874,
					e);
			e.printStackTrace();
			return 1;
		}

		LDAPUtil.closeCtx(ctx);

		return 0;
	}

	//用户的修改保存
	public int mysqlSave() throws Exception {
		int iRet = 0;

		Connection conn;
		PreparedStatement stm;

		conn = DBUtil.getConnection();
		long l_lasttime = 0;

		String sql = "select domain from account where domain=? and username=?";
		stm = conn.prepareStatement(sql);
		stm.setString(1, m_domain);
		stm.setString(2, username);
		ResultSet rs = stm.executeQuery();
		bNew = true;
		if (rs.next()) {
			bNew = false;
		}
		rs.close();
		stm.close();

		boolean bCheckDomainMaxGroup = false;
		if (bNew) {
			bCheckDomainMaxGroup = true;
		}

		if (ServerConf.i_AUTHTYPE != 0) {
			if ((iRet = checkDomainSize(max_mailbox_size,
					m_UserModule.fm_size, m_UserModule.fm_upload_size,
					m_UserModule.wm_max_attachment_size, bCheckDomainMaxGroup)) > 0) {
				return iRet;
			}
		}

		sql = "";
		PreparedStatement ps = null;
		if (bNew) {
			sql = "insert into account(domain,username,tpassword , usertype ,tenable ,enable_smtp ,enable_pop3 ,enable_imap4 ,enable_webaccess ,enable_localdomain,max_mailbox_size ,max_mailbox_msgs,modifytime,enable_sms,expiredtime,sortno,clusternodeid) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			ps = conn.prepareStatement(sql);
			ps.setString(1, m_domain);
			ps.setString(2, username);
			ps.setString(3, password);
			ps.setString(4, usertype);
			ps.setString(5, enable);
			ps.setString(6, enable_smtp);
			ps.setString(7, enable_pop3);
			ps.setString(8, enable_imap4);
			ps.setString(9, enable_webaccess);
			ps.setString(10, enable_localdomain);
			ps.setLong(11, max_mailbox_size);
			ps.setInt(12, max_mailbox_msgs);
			// The modify time is always now, not ModifyTime, so each save refreshes the stamp that
			// isUpdated compares.
			ps.setLong(13, System.currentTimeMillis());
			ps.setString(14, enable_sms);
			if (m_UserModule != null) {
				ps.setLong(15, m_UserModule.lExpiredtime);
			} else {
				ps.setLong(15, 0);
			}
			ps.setInt(16, m_UserProfile.iSortno);
			ps.setInt(17, ServerConf.i_CLUSTERNODEID);
			ps.executeUpdate();
			ps.close();

		} else {
			sql = "update account set tpassword=?, usertype=? ,tenable =?,enable_smtp =?,enable_pop3=? ,enable_imap4=? ,enable_webaccess =?,enable_localdomain =?,max_mailbox_size =?,max_mailbox_msgs=?,modifytime=?,enable_sms =?,expiredtime=?,sortno=?,clusternodeid=? ,username=? where domain=? and username=?";
			ps = conn.prepareStatement(sql);
			ps.setString(1, password);
			ps.setString(2, usertype);
			ps.setString(3, enable);
			ps.setString(4, enable_smtp);
			ps.setString(5, enable_pop3);
			ps.setString(6, enable_imap4);
			ps.setString(7, enable_webaccess);
			ps.setString(8, enable_localdomain);
			ps.setLong(9, max_mailbox_size);
			ps.setInt(10, max_mailbox_msgs);
			ps.setLong(11, System.currentTimeMillis());
			ps.setString(12, enable_sms);
			ps.setInt(15, ServerConf.i_CLUSTERNODEID);
			//此位置还要考虑到账号名称的改变与否,不改变保存初始值，改变则保存新值
			if(newusername!=null && !"".equals(newusername)){
				ps.setString(16, newusername);	
			}else{
				ps.setString(16, username);
			}
			ps.setString(17, m_domain);
			ps.setString(18, username);
			
			if (m_UserModule != null) {
				ps.setLong(13, m_UserModule.lExpiredtime);
			} else {
				ps.setLong(13, 0);
			}
			ps.setInt(14, m_UserProfile.iSortno);
			// A failed update closes the statement and connection before rethrowing. A failed
			// insert or existence query propagates without these closes.
			try {
				ps.executeUpdate();

			} catch (Exception e) {
				e.printStackTrace();
				ps.close();
				conn.close();
				throw e;
			}
			ps.close();

		}

		conn.close();

		return 0;
	}

	//返回0可以保存，1邮箱空间超限，2域不存在，3用户数已满，4组数已满，6网络硬盘空间超限，7上传大小超限，8附件大小超限
	private int checkDomainSize(long thisSize, long ifm_size,
			long ifm_upload_size, long iwm_max_attachment_size,
			boolean bCheckDomainMaxGroups) throws Exception {
		if (m_domain.equals("root")) {
			return 0;
		}
		if (ServerConf.i_AUTHTYPE == 0) {
			//先不做限制
			return 0;
		}
		DomainList dl = DomainList.getDomainList();
		Domain tempDomain = dl.find(m_domain);
		if (tempDomain == null) {
			return 2;
		}

		if (bCheckDomainMaxGroups && usertype.equals(UserAccount.usertype_GROUP)
				&& tempDomain.max_groups > 0) {
			UserAccountList ual = new UserAccountList();
			ual.init(m_domain, 1, "", -1, -1, 0, null, null, null, null);
			// Example: max_groups 5 with 5 groups already listed gives 6 > 5, so code 4 is
			// returned.
			if (ual.alUserAccount.size() + 1 > tempDomain.max_groups) {
				return 4;
			}
		}

		if (MailMain.s_config.b_UserUtile) {
			if (bNew && tempDomain.iUsers >= 0) {
				int iUserNum = UserUtil
						.getDomainTotalAllocatedUsers(tempDomain.DomainName);
				// Example: a limit of 10 users with 10 already allocated returns 3, since the new
				// user would be the eleventh.
				if (iUserNum >= tempDomain.iUsers) {
					return 3;
				}
			}

			if (tempDomain.total_mailbox_size >= 0) {
				if (max_mailbox_size < 0) {
					return 1;
				} else {
					if (bNew) {
						int iRet = UserUtil.getDomainTotalAllocatedSize(
								tempDomain.DomainName, null);
						if (iRet < 0) {
							return 1;
						} else {
							// Example: a domain total of 1000, 900 already allocated and a
							// requested 200 give 1100 > 1000, so code 1 is returned. A negative
							// allocated total from UserUtil also returns 1.
							if (iRet + thisSize > tempDomain.total_mailbox_size) {
								return 1;
							}
						}
					} else {
						int iRet = UserUtil.getDomainTotalAllocatedSize(
								tempDomain.DomainName, username);
						if (iRet < 0) {
							return 1;
						} else {
							if (iRet + thisSize > tempDomain.total_mailbox_size) {
								return 1;
							}
						}
					}
				}
			}

			if (tempDomain.total_fm_size >= 0) {
				if (ifm_size < 0) {
					return 6;
				} else {
					if (bNew) {
						int iRet = UserUtil.getDomainTotalAllocatedFmSize(
								tempDomain.DomainName, null);
						if (iRet < 0) {
							return 6;
						} else {
							if (iRet + ifm_size > tempDomain.total_fm_size) {
								return 6;
							}
						}
					} else {
						int iRet = UserUtil.getDomainTotalAllocatedFmSize(
								tempDomain.DomainName, username);
						if (iRet < 0) {
							return 6;
						} else {
							if (iRet + ifm_size > tempDomain.total_fm_size) {
								return 6;
							}
						}
					}
				}
			}

			// The user's upload and attachment limits must be non-negative and no larger than the
			// domain's per-user values. Without a module these two checks are skipped.
			if (tempDomain.fm_upload_size >= 0) {
				if (m_UserModule != null) {
					if (m_UserModule.fm_upload_size < 0) {
						return 7;
					} else {
						if (m_UserModule.fm_upload_size > tempDomain.fm_upload_size) {
							return 7;
						}
					}
				}
			}

			if (tempDomain.wm_max_attachment_size >= 0) {
				if (m_UserModule != null) {
					if (m_UserModule.wm_max_attachment_size < 0) {
						return 8;
					} else {
						if (m_UserModule.wm_max_attachment_size > tempDomain.wm_max_attachment_size) {
							return 8;
						}
					}
				}
			}

		} else {
			UserAccountList ual = new UserAccountList();
			ual.init(m_domain, 2, "", -1, -1, -1);

			//添加用户限制检测
			if (bNew && tempDomain.iUsers >= 0) {
				int iUserNum = ual.getTotalAccounts();
				if (iUserNum >= tempDomain.iUsers) {
					return 3;
				}
			}

			if (tempDomain.total_mailbox_size < 0) {
				return 0;
			}
			if (max_mailbox_size < 0) {
				return 1;
			}
			long iRet = ual.getTotalMailBoxSize();
			if (iRet < 0) {
				return 1;
			}

			if (bNew) {
				if (iRet + thisSize > tempDomain.total_mailbox_size) {
					return 1;
				}
			} else {
				if (iRet > tempDomain.total_mailbox_size) {
					return 1;
				}
			}

		}

		return 0;
	}

	/**
	 * The user directory plus a trailing separator, ready for a file name to be appended.
	 */
	public String getUserPath() {
		StringBuffer sb = new StringBuffer();
		String strSuitPath = getSuitUserPath();
		sb.append(strSuitPath);
		sb.append(SysConts.FILE_SEPARATOR);
		return sb.toString();
	}

	/**
	 * Only builds the path; unlike getMailIndexFile, it creates no directory.
	 */
	public String getMailIndexPath() {
		StringBuffer sb = new StringBuffer();
		String strSuitPath = getSuitUserPath();
		sb.append(strSuitPath);
		sb.append(SysConts.FILE_SEPARATOR);
		sb.append(MAILINDEX_FOLDER);
		sb.append(SysConts.FILE_SEPARATOR);
		return sb.toString();
	}

	/**
	 * Example: folder new gives <user path>/mailindex/new followed by
	 * MailIndex.MAILINDEXFILE_SUFFIX. The index directory is created with a single mkdir, so the
	 * user directory itself must already exist.
	 */
	public String getMailIndexFile(String strFolder) {
		StringBuffer sb = new StringBuffer();
		String strSuitPath = getSuitUserPath();
		sb.append(strSuitPath);
		sb.append(SysConts.FILE_SEPARATOR);
		sb.append(MAILINDEX_FOLDER);
		sb.append(SysConts.FILE_SEPARATOR);

		File f = new File(sb.toString());
		if (!f.exists()) {
			f.mkdir();
		}
		sb.append(strFolder);
		sb.append(MailIndex.MAILINDEXFILE_SUFFIX);
		return sb.toString();
	}

	/**
	 * Static form that takes the path from the uncached, lowercasing lookup, then builds and
	 * creates the index directory as the instance method does.
	 */
	public static String getMailIndexFile(String uid, String domain,
			String strFolder) {
		StringBuffer sb = new StringBuffer();
		String strSuitPath = getSuitUserPath_static(uid, domain);
		sb.append(strSuitPath);
		sb.append(SysConts.FILE_SEPARATOR);
		sb.append(MAILINDEX_FOLDER);
		sb.append(SysConts.FILE_SEPARATOR);

		File f = new File(sb.toString());
		if (!f.exists()) {
			f.mkdir();
		}
		sb.append(strFolder);
		sb.append(MailIndex.MAILINDEXFILE_SUFFIX);
		return sb.toString();
	}

	/**
	 * Fixed file name inside the mail index directory, which is created with a single mkdir if
	 * missing.
	 */
	public String getPOP3InputIndexFile() {
		StringBuffer sb = new StringBuffer();
		String strSuitPath = getSuitUserPath();
		sb.append(strSuitPath);
		sb.append(SysConts.FILE_SEPARATOR);
		sb.append(MAILINDEX_FOLDER);
		sb.append(SysConts.FILE_SEPARATOR);

		File f = new File(sb.toString());
		if (!f.exists()) {
			f.mkdir();
		}
		sb.append("POP3Input.index");

		return sb.toString();
	}

	/**
	 * Returns false for every input without any lookup; the two-argument overload does the real
	 * check.
	 */
	public static boolean testExists(String useraccounts) {
		return false;
	}

	//bOnlyRealAccount ＝ true 则只搜索账号，不搜索转发地址
	public static boolean testExists(String useraccounts,
			boolean bOnlyRealAccount) {
		if (useraccounts == null) {
			return false;
		}
		String strs[] = useraccounts.split("[;,]");
		if (strs == null) {
			return false;
		}
		for (int i = 0; i < strs.length; i++) {
			if (!strs[i].equals("")
					&& testExist(strs[i], bOnlyRealAccount)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Splits at the first @, so a@b@c checks user a in domain b@c. A missing @, or one at position
	 * 0, returns false.
	 */
	public static boolean testExist(String useraccount, boolean bOnlyRealAccount) {
		if (useraccount == null) {
			return false;
		}
		int i = useraccount.indexOf("@");
		if (i <= 0) {
			return false;
		}

		try {
			String username = useraccount.substring(0, i);
			String domain = useraccount.substring(i + 1);
			return testExist(username, domain, bOnlyRealAccount);
		} catch (Exception e) {
			return false;
		}
	}

	//bOnlyRealAccount ＝ true 则只搜索账号，不搜索转发地址
	public static boolean testExist(String username, String domain,
			boolean bOnlyRealAccount) {
		String strPath = getSuitUserPath(username, domain);
		if (strPath == null) {
			return false;
		}
		File f = new File(strPath);
		if (f.exists()) {
			//先检测用户是否存在
			return true;
		}

		NodeUsers nodeusers = NodeUsers.getNodeUsers();
		User user = nodeusers.findUser(username, domain);
		if (user != null) {
			//筛查所有节点上的用户
			return true;
		}

		if (bOnlyRealAccount == false) {
			//这里也去筛查一下别名
			if (AliasAdmin.aliasIsExist(username + "@" + domain) == true) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Runs domain-limit checks and saves to the backend by default.
	 */
	public int makeUserAccount(Resource resource) throws Exception {
		return makeUserAccount(resource, true);
	}

	//make new user 1.save files
	public synchronized int makeUserAccount(Resource resource, boolean bCheckSize) throws Exception {
		return makeUserAccount(resource, bCheckSize, true);
	}

	//make new user 1.save files
	public synchronized int makeUserAccount(Resource resource, boolean bCheckSize, boolean bSaveBackend) throws Exception {

		MaildirEntry[] mdes = MailMain.s_config.getMaildirEntrys();
		if (mdes == null) {
			return 3;
		}
		Domain domain = null;
		if (m_domain.toLowerCase().equals("root")) {
			domain = DomainAdmin.getRootDomain();
		} else {
			domain = DomainAdmin.getDomain(m_domain);
		}
		if (domain == null) {
			return 3;
		}
		// Under AD auth for normal users in a non-root domain, an existing local account counts as
		// a duplicate only if its DN also exists in the directory.
		if (testExist(username, m_domain, false) == true) {
			if ("normal".equals(userfrom)
					&& ServerConf.i_AUTHTYPE == 4
					&& !"root".equals(m_domain)) {
				String dn = LDAPUtil.getUserDN(this);
				if (LDAPUtil.userexist(dn) == true) {
					return 2;
				}
			} else {
				return 2;
			}
		}
		MaildirEntry mde = null;
		// Picks the first entry that either has no user limit (-1) and already holds this domain's
		// directory, or has fewer users than its limit. When no entry qualifies, the loop ends
		// with mde at the last entry; mde stays null only when no entries are configured.
		for (int i = 0; i < mdes.length; i++) {
			mde = mdes[i];
			if (mde.m_MaxUsers == -1) {
				String domainPath = null;
				domainPath = mdes[i].m_Path + SysConts.FILE_SEPARATOR + m_domain;
				File f = new File(domainPath);
				if (f.exists() && f.isDirectory()) {
					break;
				}
			} else {
				int iNum = domain.getUserNum(mde.m_Path);
				if (iNum < mde.m_MaxUsers) {
					break;
				}
			}
		}

		if (mde == null) {
			return 3;
		}

		String domainPath = mde.m_Path + SysConts.FILE_SEPARATOR
				+ domain.DomainName.toLowerCase();
		File fDomain = new File(domainPath);
		if (!fDomain.exists()) {
			fDomain.mkdir();
		}

		StringBuffer sb = new StringBuffer();
		sb.append(mde.m_Path);
		sb.append(SysConts.FILE_SEPARATOR);
		sb.append(m_domain);
		String strDomainsPath = sb.toString();

		String strUsername = username;
		if (ServerConf.b_SYS_MAILDIR_USEHASH && !m_domain.equals("root")) {
			strUsername = MaildirUtil.getUserHashPath(username);
		}

		sb = new StringBuffer();
		sb.append(strDomainsPath);
		sb.append(SysConts.FILE_SEPARATOR);
		sb.append(strUsername);
		sb.append(SysConts.FILE_SEPARATOR);
		sb.append("account.xml");
		String strAccountPath = sb.toString();

		sb = new StringBuffer();
		sb.append(strDomainsPath);
		sb.append(SysConts.FILE_SEPARATOR);
		sb.append(strUsername);
		sb.append(SysConts.FILE_SEPARATOR);
		sb.append("profile.xml");
		String strProfilePath = sb.toString();

		sb = new StringBuffer();
		sb.append(strDomainsPath);
		sb.append(SysConts.FILE_SEPARATOR);
		sb.append(strUsername);
		sb.append(SysConts.FILE_SEPARATOR);
		sb.append("folder.xml");
		String strFolderPath = sb.toString();

		sb = new StringBuffer();
		sb.append(strDomainsPath);
		sb.append(SysConts.FILE_SEPARATOR);
		sb.append(strUsername);
		sb.append(SysConts.FILE_SEPARATOR);
		sb.append("module.xml");
		String strModulePath = sb.toString();

		m_File = strAccountPath;
		// The profile and module are pointed at the new files before saveProfile, which writes
		// through these paths.
		m_UserProfile.ProfileFile = strProfilePath;
		m_UserProfile.domain = m_domain;
		m_UserProfile.username = username;

		if (m_UserModule == null) {
			m_UserModule = new UserModule(username, m_domain);
		}
		m_UserModule.createtime = System.currentTimeMillis();
		m_UserModule.clean_spamvirus_interval = -2;
		m_UserModule.clean_mail_interval = -2;
		m_UserModule.clean_mail_interval_send = -2;
		m_UserModule.ModuleFile = strModulePath;

		bNew = true;
		int iRet = 0;
		// checkDomainSize codes are renumbered for callers: 1, 6, 7 and 8 stay the same, while 2
		// becomes 3, 3 becomes 4 and 4 becomes 5.
		if (bCheckSize) {
			if ((iRet = checkDomainSize(max_mailbox_size,
					m_UserModule.fm_size, m_UserModule.fm_upload_size,
					m_UserModule.wm_max_attachment_size, true)) > 0) {
				if (iRet == 1) {
					return 1;
				} else if (iRet == 2) {
					return 3;
				} else if (iRet == 3) {
					return 4;
				} else if (iRet == 4) {
					return 5;
				} else if (iRet == 6) {
					return 6;
				} else if (iRet == 7) {
					return 7;
				} else if (iRet == 8) {
					return 8;
				}
			}
		}

		//创建用户账号的目录
		String strPath = strDomainsPath + SysConts.FILE_SEPARATOR + strUsername;
		String welcomeSpool = "";
		// mkdir results are not checked and any exception here is swallowed, so saveProfile below
		// still runs and reports any failure.
		try {
			File f = new File(strPath);
			NodeUsers nodeusers = NodeUsers.getNodeUsers();
			User user = nodeusers.findUser(username, m_domain);
			// Checked again after the size limits: a record on another node or an existing
			// directory returns 2 before anything is created.
			if (user != null || f.exists()) {
				//用户已经存在
				return 2;
			}
			f.mkdir();
			sb = new StringBuffer();
			sb.append(strPath);
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append("file");
			String strTFile = sb.toString();
			f = new File(strTFile);
			f.mkdir();
			sb = new StringBuffer();
			sb.append(strPath);
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append("file");
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append("root");
			strTFile = sb.toString();
			f = new File(strTFile);
			f.mkdir();
			sb = new StringBuffer();
			sb.append(strPath);
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append("Maildir");
			strPath = sb.toString();
			f = new File(strPath);
			f.mkdir();
			String strFolder = "";
			sb = new StringBuffer();
			sb.append(strPath);
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append("cur");
			strFolder = sb.toString();
			f = new File(strFolder);
			f.mkdir();
			sb = new StringBuffer();
			sb.append(strPath);
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append("del");
			strFolder = sb.toString();
			f = new File(strFolder);
			f.mkdir();
			sb = new StringBuffer();
			sb.append(strPath);
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append("draft");
			strFolder = sb.toString();
			f = new File(strFolder);
			f.mkdir();
			sb = new StringBuffer();
			sb.append(strPath);
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append("new");
			strFolder = sb.toString();
			// The new folder is the delivery target for the welcome message below.
			welcomeSpool = strFolder;
			f = new File(strFolder);
			f.mkdir();
			sb = new StringBuffer();
			sb.append(strPath);
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append("send");
			strFolder = sb.toString();
			f = new File(strFolder);
			f.mkdir();
			sb = new StringBuffer();
			sb.append(strPath);
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append("tmp");
			strFolder = sb.toString();
			f = new File(strFolder);
			f.mkdir();
			sb = new StringBuffer();
			sb.append(strPath);
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append("exception");
			strFolder = sb.toString();
			f = new File(strFolder);
			f.mkdir();
			sb = new StringBuffer();
			sb.append(strPath);
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append("spam");
			strFolder = sb.toString();
			f = new File(strFolder);
			f.mkdir();
			sb = new StringBuffer();
			sb.append(strPath);
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append("virus");
			strFolder = sb.toString();
			f = new File(strFolder);
			f.mkdir();

			// Custom folders flagged bCreate get a directory named by their FolderCode.
			CustomFolderList cfl = CustomFolderAdmin.getCustomFolderList();
			if (cfl != null) {
				CustomFolder cf = null;
				for (int i = 0; i < cfl.alCustomFolder.size(); i++) {
					cf = (CustomFolder) cfl.alCustomFolder.get(i);
					if (cf != null && cf.bCreate) {
						sb = new StringBuffer();
						sb.append(strPath);
						sb.append(SysConts.FILE_SEPARATOR);
						sb.append(cf.FolderCode);
						strFolder = sb.toString();
						f = new File(strFolder);
						f.mkdir();
					}
				}
			}
		} catch (Exception e) {
		}
		// isNew is true, and alreadyCheck is true because the limits were either checked above or
		// deliberately skipped. On failure the directory held in strPath is deleted recursively
		// and saveProfile's code is returned.
		int spRet = saveProfile(true, true, bSaveBackend);
		if (spRet != 0) {
			//如果-错误,则删除strPath路径下所有文件
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				MailMain.s_log.log("0", 1,
						12171, "增加用户失败,删除用户临时目录:" + strPath);
			} else {
				MailMain.s_log.log("0", 1,
						12172, "fail to create user,will del user temp path:"
								+ strPath);
			}
			Util.deleteDir(new File(strPath), true);
			return spRet;
		}

		// folder.xml is recreated: the seven built-in folders take indexes 1 to 7 with names from
		// the resource bundle, and custom folders follow from 8 with escaped codes and names. A
		// write failure is only printed, and account creation continues.
		try {
			File f = new File(strFolderPath);
			f.delete();
			f.createNewFile();
			RandomAccessFile raf = new RandomAccessFile(strFolderPath, "rw");
			StringBuffer sbContent = new StringBuffer();
			sbContent.append("<?xml version=\"1.0\" encoding=\"");
			sbContent.append(SysConts.New_FileCharSet);
			sbContent.append("\"?>\r\n");
			sbContent.append("<folderlist>\r\n");
			sbContent.append("   <folder folderindex=\"1\" foldercode=\"new\" foldername=\"");
			sbContent.append(resource.getString("mailbox.new").trim());
			sbContent.append("\" imapname=\"INBOX\" sub=\"true\"/>\r\n");
			sbContent.append("   <folder folderindex=\"2\" foldercode=\"draft\" foldername=\"");
			sbContent.append(resource.getString("mailbox.draft").trim());
			sbContent.append("\" imapname=\"");
			sbContent.append(resource.getString("mailbox.draft").trim());
			sbContent.append("\" sub=\"true\"/>\r\n");
			sbContent.append("   <folder folderindex=\"3\" foldercode=\"send\" foldername=\"");
			sbContent.append(resource.getString("mailbox.send").trim());
			sbContent.append("\" imapname=\"");
			sbContent.append(resource.getString("mailbox.send").trim());
			sbContent.append("\" sub=\"true\"/>\r\n");
			sbContent.append("   <folder folderindex=\"4\" foldercode=\"del\" foldername=\"");
			sbContent.append(resource.getString("mailbox.del").trim());
			sbContent.append("\" imapname=\"");
			sbContent.append(resource.getString("mailbox.del").trim());
			sbContent.append("\" sub=\"true\"/>\r\n");
			sbContent.append("   <folder folderindex=\"5\" foldercode=\"exception\" foldername=\"");
			sbContent.append(resource.getString("mailbox.exception").trim());
			sbContent.append("\" imapname=\"");
			sbContent.append(resource.getString("mailbox.exception").trim());
			sbContent.append("\" sub=\"true\"/>\r\n");
			sbContent.append("   <folder folderindex=\"6\" foldercode=\"spam\" foldername=\"");
			sbContent.append(resource.getString("mailbox.spam").trim());
			sbContent.append("\" imapname=\"");
			sbContent.append(resource.getString("mailbox.spam").trim());
			sbContent.append("\" sub=\"true\"/>\r\n");
			sbContent.append("   <folder folderindex=\"7\" foldercode=\"virus\" foldername=\"");
			sbContent.append(resource.getString("mailbox.virus").trim());
			sbContent.append("\" />\r\n");

			CustomFolderList cfl = CustomFolderAdmin.getCustomFolderList();
			int iIndex = 8;
			if (cfl != null) {
				CustomFolder cf = null;
				for (int i = 0; i < cfl.alCustomFolder.size(); i++) {
					cf = (CustomFolder) cfl.alCustomFolder.get(i);
					if (cf != null && cf.bCreate) {
						sbContent.append("   <folder folderindex=\"" + iIndex
								+ "\" " + "foldercode=\""
								+ Util.htmlspecialchars(cf.FolderCode, false, false)
								+ "\" " + "foldername=\"");
						sbContent.append(Util.htmlspecialchars(cf.FolderName,
								false, false));
						sbContent.append("\" />\r\n");
						iIndex++;
					}
				}
			}
			sbContent.append("</folderlist>");
			raf.write((sbContent.toString())
					.getBytes(SysConts.New_FileCharSet));
			raf.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		//发送欢迎邮件
		//查找名为welcome的自定制消息模版，如果存在，则用该模板生成欢迎邮件
		try {
			// Only when a custom message named welcome exists: ^username and ^domain are
			// substituted in body and subject, and the mail is saved straight into the new user's
			// spool from postmaster@root. Failures are printed and do not stop the rest of the
			// setup.
			CustomMessageList cml = CustomMessageAdmin.getCustomMessageList();
			CustomMessage cm = cml.find("welcome");
			if (cm != null) {
				UserInfo userinfo = new UserInfo();
				userinfo.domain = m_domain;
				userinfo.setUid(username);
				MailSession ms = new MailSession("0", userinfo);
				Message tempMsg = new Message(Message.MSG_SPOOLLOCAL);
				cm.init();
				String tempContent = cm.getContent();
				tempContent = Util.replace(tempContent, "^username", username);
				tempContent = Util.replace(tempContent, "^domain", m_domain);
				tempMsg.setBody(tempContent);
				tempMsg.setFrom("postmaster@root");
				tempMsg.setFromUser("postmaster");
				tempContent = cm.subject;
				tempContent = Util.replace(tempContent, "^username", username);
				tempContent = Util.replace(tempContent, "^domain", m_domain);
				tempMsg.setSubject(tempContent);
				tempMsg.setTo(username + "@" + m_domain);
				tempMsg.setRealTo(username + "@" + m_domain);
				String temppath = MailMain.s_config.getTempPath();
				if (ServerConf.b_Customer_230) {
					tempMsg.SendMsg(ms, temppath, null, welcomeSpool, "sbzd",
							null, m_domain, Message.SENDTYPE_SAVEMAIL, true,
							"welcome");
				} else {
					tempMsg.SendMsg(ms, temppath, null, welcomeSpool, "new",
							null, m_domain, Message.SENDTYPE_SAVEMAIL, true,
							"welcome");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		//添加操作记录
		if (MailMain.s_config.b_UserUtile) {
			UserUtil.add(this, m_UserProfile);
		}

		// 调用回调接口增加用户，失败时记入日志
		if (m_UAI != null) {
			try {
				m_UAI.add(this);
			} catch (Exception e) {
				if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
					MailMain.s_log.log("0", 1,
							1213, "增加用户接口失败");
				} else {
					MailMain.s_log.log("0", 1,
							1213, e);
				}
				e.printStackTrace();
			}
		}

		//增加本地索引创建
		if (ServerConf.b_LocalMailStore) {
			IndexInMailStore.createIndexTable(
					dorvetix.mailstore.util.ServerInfo.getMailstoreId(),
					username, m_domain);
		}
		//独立索引存储建表
		if (IndexGVars.mailIndexStore != null) {
			IndexGVars.mailIndexStore.createTable(
					dorvetix.mailstore.util.ServerInfo.getMailstoreId(),
					username, m_domain);
		}

		ClusterUserNotify
				.notify(username + "@" + m_domain, ClusterUserNotify.ActionType_add);

		//通知所有用户需要刷新
		ControlAdmin.Setallusersneedrefresh();

		return 0;
	}

	/**
	 * Exact, case-sensitive match; afterInit, by contrast, ignores the username's case.
	 */
	public static boolean isSystemUser(String domain, String username) {
		if (domain.equals("root") && username.equals("postmaster")) {
			return true;
		}
		if (domain.equals("root") && username.equals("nobody")) {
			return true;
		}

		return false;
	}

	//判断用户角色是否包含参数中的任一角色
	public boolean isUserType(String type) {
		if (type == null) {
			return false;
		}
		String strUserType = getUserType();
		char[] csType = type.toCharArray();

		if (csType != null && csType.length > 0) {
			for (int i = 0; i < csType.length; i++) {
				if (strUserType.indexOf(csType[i]) != -1) {
					return true;
				}
			}
			return false;
		}
		return false;

	}

	//判断用户的角色是否全部包含在type中
	public boolean isOnlyUserType(String type) {
		if (type == null) {
			return false;
		}

		String strUserType = getUserType();
		char[] csType = type.toCharArray();
		int iMatchs = 0;
		if (csType != null && csType.length > 0) {
			for (int i = 0; i < csType.length; i++) {
				if (strUserType.indexOf(csType[i]) != -1) {
					iMatchs++;
				}
			}
		}
		if (iMatchs == strUserType.length()) {
			return true;
		}
		return false;
	}

	//返回用户所拥有的所有角色，组织管理者附加企业或部门管理员角色
	public String getUserType() {
		String retUserType = usertype;
		if (this.isOrganizationManager()) {

			if (this.getManagedOrgList(OrgUser.ManageRight_Str_ENTERPRISE)
					.size() > 0) {
				retUserType += this.usertype_ORGADMIN;
			} else if (this.getManagedOrgList(
					OrgUser.ManageRight_Str_DEPARTMENT).size() > 0) {
				retUserType += this.usertype_DEPTADMIN;
			}
		}

		return retUserType;
	}

}
