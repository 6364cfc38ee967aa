package dorvetix.organization;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import dorvetix.util.ConfParam;
import dorvetix.util.Param;
import dorvetix.util.SysConts;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.UserAccountAdmin;

/**
 * The users of the organization (conf/orguserlist.xml): one OrgUser per user and department.
 *
 * <pre>
 * &lt;orguserlist&gt;
 *   &lt;orguser useraccount="a@b.com" departmentfullid="/e01/d01" manageright="0" sortno="0" showflag="true"/&gt;
 * &lt;/orguserlist&gt;
 * </pre>
 */
public class OrgUserList {
	public ArrayList alOrgUser = new ArrayList();
	public String m_File = null;

	/**
	 * One list shared by all callers; locObj guards it together with the file time it was read at.
	 */
	private static OrgUserList m_CacheList = null;
	private static long m_lFileModifyTime = -1;
	private static Object locObj = new Object();

	public static void noop() {
	}

	/**
	 * The cached list, read again when the file changed since it was read.
	 */
	public static OrgUserList getOrgUserList() {
		String strFile = MailMain.s_config.getOrgUserListFile();
		synchronized (locObj) {
			File f = new File(strFile);
			// A missing file counts as time 0, which is never newer than an earlier read, so a
			// cached list then stays.
			long lModify = f.exists() ? f.lastModified() : 0;
			// Only a newer file time rereads. The new list replaces the cache whole, so callers
			// holding the old one keep it as it was.
			if (m_CacheList == null || lModify > m_lFileModifyTime) {
				OrgUserList oul = new OrgUserList();
				oul.initfromfile(strFile);
				m_CacheList = oul;
				m_lFileModifyTime = lModify;
			}
			return m_CacheList;
		}
	}

	public void initfromfile(String strFile) {
		m_File = strFile;
		alOrgUser.clear();
		if (!new File(strFile).exists()) {
			return;
		}
		ConfParam cf = new ConfParam();
		// A positive result from Open leaves the list empty.
		if (cf.Open(strFile) > 0) {
			return;
		}
		Vector v = cf.GetParamVt("orguserlist.orguser");
		if (v == null) {
			return;
		}
		Enumeration xenum = v.elements();
		while (xenum.hasMoreElements()) {
			Param p = (Param) xenum.nextElement();
			OrgUser ou = new OrgUser();
			ou.UserAccount = (String) p.Attributes.get("useraccount");
			ou.DepartmentFullId = (String) p.Attributes.get("departmentfullid");
			// Entries lacking either attribute are dropped, since the finders call methods on both
			// values.
			if (ou.UserAccount == null || ou.DepartmentFullId == null) {
				continue;
			}
			ou.ManageRight = Util.getInt4String((String) p.Attributes.get("manageright"));
			ou.SortNo = Util.getInt4String((String) p.Attributes.get("sortno"));
			String strShow = (String) p.Attributes.get("showflag");
			// Only the text "false", in any case, hides a user; a missing attribute shows it.
			ou.showFlag = strShow == null || !strShow.equalsIgnoreCase("false");
			alOrgUser.add(ou);
		}
	}

	public StringBuffer getXML() {
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"" + SysConts.New_FileCharSet + "\"?>\r\n");
		sb.append("<orguserlist>\r\n");
		for (int i = 0; i < alOrgUser.size(); i++) {
			OrgUser ou = (OrgUser) alOrgUser.get(i);
			sb.append("<orguser useraccount=\"").append(Util.htmlspecialchars(ou.UserAccount, false, false))
					.append("\" departmentfullid=\"").append(Util.htmlspecialchars(ou.DepartmentFullId, false, false))
					.append("\" manageright=\"").append(ou.ManageRight).append("\" sortno=\"").append(ou.SortNo)
					.append("\" showflag=\"").append(ou.showFlag ? "true" : "false").append("\"/>\r\n");
		}
		sb.append("</orguserlist>");
		return sb;
	}

	public synchronized void save() {
		if (m_File == null) {
			m_File = MailMain.s_config.getOrgUserListFile();
		}
		try {
			File f = new File(m_File);
			if (f.exists()) {
				File fbk = new File(m_File + ".bk");
				// The backup is refreshed only when the file is larger than it, so a shrunken file
				// never overwrites a fuller backup.
				if (f.length() > (fbk.exists() ? fbk.length() : 0)) {
					Util.copyFile(f, fbk);
				}
			}
			// Writing and recording the time under locObj keeps getOrgUserList from rereading a
			// file the cached list itself just wrote.
			synchronized (locObj) {
				Util.lockWrite(m_File, getXML().toString().getBytes(SysConts.New_FileCharSet));
				// Saving any other instance changes the file time, so the cache reloads on the
				// next get.
				if (m_CacheList == this) {
					m_lFileModifyTime = new File(m_File).lastModified();
				}
			}
		}
		catch (Exception e) {
			// Failures are only printed; callers are not told.
			e.printStackTrace();
		}
	}

	private static String clean(String s) {
		return s == null ? "" : s.trim();
	}

	private static boolean under(String fullid, String parent) {
		// Appending "/" to both sides makes "/e01" cover "/e01" and "/e01/d01" but not "/e012".
		return (fullid + "/").startsWith(parent + "/");
	}

	/** all entries of the user */
	public ArrayList findOrgUser(String useraccount) {
		ArrayList al = new ArrayList();
		useraccount = clean(useraccount);
		for (int i = 0; i < alOrgUser.size(); i++) {
			OrgUser ou = (OrgUser) alOrgUser.get(i);
			// Mail addresses match ignoring case, while department ids match exactly.
			if (ou.UserAccount.equalsIgnoreCase(useraccount)) {
				al.add(ou);
			}
		}
		return al;
	}

	/**
	 * The entry of the user in the department; fullids may list several, separated by "," or ";".
	 */
	public OrgUser findOrgUser(String fullids, String useraccount) {
		if (fullids == null) {
			return null;
		}
		useraccount = clean(useraccount);
		// Ids are tried in the given order; the first department holding the user wins.
		String[] ids = fullids.split("[,;]");
		for (int k = 0; k < ids.length; k++) {
			String id = ids[k].trim();
			for (int i = 0; i < alOrgUser.size(); i++) {
				OrgUser ou = (OrgUser) alOrgUser.get(i);
				if (ou.DepartmentFullId.equals(id) && ou.UserAccount.equalsIgnoreCase(useraccount)) {
					return ou;
				}
			}
		}
		return null;
	}

	/**
	 * The entry of the user in the department of this enterprise id and department id.
	 */
	public OrgUser findOrgUser(String enterpriseid, String departmentid, String useraccount) {
		String strFullId = getFullId_uid(enterpriseid, departmentid);
		if (strFullId == null) {
			return null;
		}
		return findOrgUser(strFullId, useraccount);
	}

	private static String getFullId_uid(String enterpriseid, String departmentid) {
		OrgMain org = OrgMain.getOrgMain();
		if (org == null) {
			return null;
		}
		Enterprise e = org.findEnterprise(enterpriseid);
		if (e == null) {
			return null;
		}
		// An empty department id means the enterprise itself.
		if (departmentid == null || departmentid.equals("")) {
			return e.getFullId();
		}
		Department d = e.findDepartment_byUid(departmentid);
		return d == null ? null : d.getFullId();
	}

	/** the users directly in the department */
	public ArrayList getDepartmentUser(String fullid) {
		ArrayList al = new ArrayList();
		if (fullid == null) {
			return al;
		}
		for (int i = 0; i < alOrgUser.size(); i++) {
			OrgUser ou = (OrgUser) alOrgUser.get(i);
			if (ou.DepartmentFullId.equals(fullid)) {
				al.add(ou);
			}
		}
		return al;
	}

	/** the users of the enterprise and all its departments */
	public ArrayList getEnterpriseUser(String enterpriseFullId) {
		ArrayList al = new ArrayList();
		if (enterpriseFullId == null) {
			return al;
		}
		// A bare id gets its leading slash, so "e01" and "/e01" select the same users.
		if (!enterpriseFullId.startsWith("/")) {
			enterpriseFullId = "/" + enterpriseFullId;
		}
		for (int i = 0; i < alOrgUser.size(); i++) {
			OrgUser ou = (OrgUser) alOrgUser.get(i);
			if (under(ou.DepartmentFullId, enterpriseFullId)) {
				al.add(ou);
			}
		}
		return al;
	}

	/**
	 * Puts lower-case mail address -> UserAccount for the users of the department (and of the
	 * departments below it when bSub).
	 */
	public void getDepartmentUsersById_UserAccount(Hashtable hs, String fullid, boolean bSub) {
		if (hs == null || fullid == null) {
			return;
		}
		for (int i = 0; i < alOrgUser.size(); i++) {
			OrgUser ou = (OrgUser) alOrgUser.get(i);
			if (ou.DepartmentFullId.equals(fullid) || (bSub && under(ou.DepartmentFullId, fullid))) {
				String key = ou.UserAccount.toLowerCase();
				// The first entry of an address wins. Addresses without an account are not stored,
				// so they are looked up again on a later entry.
				if (hs.containsKey(key)) {
					continue;
				}
				UserAccount ua = UserAccountAdmin.getUserAccount(ou.UserAccount);
				if (ua != null) {
					hs.put(key, ua);
				}
			}
		}
	}

	/**
	 * The users below fullid (all when empty) whose mail address or name contains search.
	 */
	public List getSearchUser(String search, String fullid) {
		ArrayList al = new ArrayList();
		String s = search == null ? "" : search.trim().toLowerCase();
		for (int i = 0; i < alOrgUser.size(); i++) {
			OrgUser ou = (OrgUser) alOrgUser.get(i);
			// An empty or "/" fullid searches the whole list.
			if (fullid != null && !fullid.equals("") && !fullid.equals("/") && !under(ou.DepartmentFullId, fullid)) {
				continue;
			}
			// The mail address is tried first; the account is looked up only when it does not
			// match. The search text is lower-cased once here.
			boolean bMatch = s.equals("") || ou.UserAccount.toLowerCase().indexOf(s) >= 0;
			if (!bMatch) {
				UserAccount ua = UserAccountAdmin.getUserAccount(ou.UserAccount);
				if (ua != null && ua.m_UserProfile != null) {
					bMatch = contains(ua.m_UserProfile.first_name, s) || contains(ua.m_UserProfile.last_name, s)
							|| contains(ua.m_UserProfile.mobile, s) || contains(ua.m_UserProfile.telephone, s);
				}
			}
			if (bMatch) {
				al.add(ou);
			}
		}
		return al;
	}

	private static boolean contains(String v, String s) {
		return v != null && v.toLowerCase().indexOf(s) >= 0;
	}

	public UserDepartments getUserDepartments(String useraccount) {
		UserDepartments ud = new UserDepartments();
		ArrayList al = findOrgUser(useraccount);
		for (int i = 0; i < al.size(); i++) {
			OrgUser ou = (OrgUser) al.get(i);
			// A user listed twice in one department yields that department once.
			if (!ud.m_alFullIds.contains(ou.DepartmentFullId)) {
				ud.m_alFullIds.add(ou.DepartmentFullId);
			}
		}
		return ud;
	}

	public int addUsers(String fullid, String users, boolean bSave) {
		return addUsers(fullid, users, bSave, -1, false);
	}

	public int addUsers(String fullid, String users, boolean bSave, int iSortNo) {
		return addUsers(fullid, users, bSave, iSortNo, false);
	}

	/**
	 * bOnlyOne: the users leave their other departments.
	 */
	public int addUsers(String fullid, String users, boolean bSave, boolean bOnlyOne) {
		return addUsers(fullid, users, bSave, -1, bOnlyOne);
	}

	/**
	 * Adds the users (mail addresses separated by ",", ";" or blanks) to the department.
	 * A user already there keeps the entry (its sort number is updated when iSortNo >= 0).
	 * Returns 0 (the callers take any other value as a failure).
	 */
	private int addUsers(String fullid, String users, boolean bSave, int iSortNo, boolean bOnlyOne) {
		if (fullid == null || fullid.equals("") || users == null) {
			return 0;
		}
		int iNum = 0;
		String[] strs = users.split("[,;\\s]+");
		for (int i = 0; i < strs.length; i++) {
			String user = Util.getCleanAddress(strs[i].trim());
			// Pieces without "@" are skipped, including the empty first piece of text that starts
			// with a separator.
			if (user == null || user.equals("") || user.indexOf("@") < 0) {
				continue;
			}
			if (bOnlyOne) {
				// Runs before the lookup, so the entry in fullid, if any, is kept and all others
				// go.
				clearUserExcept(user, fullid);
			}
			OrgUser ou = findOrgUser(fullid, user);
			if (ou != null) {
				// With iSortNo -1, as the shorter overloads pass, an existing sort number is kept
				// and new entries get 0.
				if (iSortNo >= 0) {
					ou.SortNo = iSortNo;
				}
				continue;
			}
			ou = new OrgUser();
			ou.UserAccount = user;
			ou.DepartmentFullId = fullid;
			ou.SortNo = iSortNo >= 0 ? iSortNo : 0;
			alOrgUser.add(ou);
			iNum++;
		}
		if (bSave) {
			save();
		}
		return 0;
	}

	private void clearUserExcept(String user, String fullid) {
		// Walks backwards so that removing an entry does not skip the next one.
		for (int i = alOrgUser.size() - 1; i >= 0; i--) {
			OrgUser ou = (OrgUser) alOrgUser.get(i);
			if (ou.UserAccount.equalsIgnoreCase(user) && !ou.DepartmentFullId.equals(fullid)) {
				alOrgUser.remove(i);
			}
		}
	}

	/**
	 * Adds the user to each department of fullids (separated by "," or ";").
	 */
	public int addUsers_MutliDepartmentpublic(String fullids, String useraccount, boolean bSave) {
		if (fullids == null) {
			return 0;
		}
		int iNum = 0;
		String[] ids = fullids.split("[,;]");
		for (int i = 0; i < ids.length; i++) {
			if (!ids[i].trim().equals("")) {
				// Passes false so the file is written once, after all departments.
				iNum += addUsers(ids[i].trim(), useraccount, false, -1, false);
			}
		}
		if (bSave) {
			save();
		}
		return iNum;
	}

	/**
	 * Like addUsers, the department given by enterprise id and department id.
	 */
	public int addUsers_uid(String enterpriseid, String departmentid, String useraccount, boolean bSave, boolean bOnlyOne) {
		String strFullId = getFullId_uid(enterpriseid, departmentid);
		if (strFullId == null) {
			return 0;
		}
		return addUsers(strFullId, useraccount, bSave, -1, bOnlyOne);
	}

	/**
	 * Adds a copy of ou (right, order, visibility) for the user in the department fullid.
	 */
	public void copyOrgUsers(String fullid, String useraccount, boolean bSave, OrgUser ou) {
		// An existing entry is updated in place, so the user is not listed twice in fullid.
		OrgUser nou = findOrgUser(fullid, useraccount);
		if (nou == null) {
			nou = new OrgUser();
			nou.UserAccount = useraccount;
			nou.DepartmentFullId = fullid;
			alOrgUser.add(nou);
		}
		if (ou != null) {
			nou.ManageRight = ou.ManageRight;
			nou.SortNo = ou.SortNo;
			nou.showFlag = ou.showFlag;
		}
		if (bSave) {
			save();
		}
	}

	/** removes the user from all departments */
	public void clearUser(String useraccount, boolean bSave) {
		useraccount = clean(useraccount);
		// Walks backwards so that removing an entry does not skip the next one.
		for (int i = alOrgUser.size() - 1; i >= 0; i--) {
			OrgUser ou = (OrgUser) alOrgUser.get(i);
			if (ou.UserAccount.equalsIgnoreCase(useraccount)) {
				alOrgUser.remove(i);
			}
		}
		if (bSave) {
			save();
		}
	}

	/** removes the user from the enterprise of this id and all its departments */
	public void clearOrgUser(String enterpriseid, String useraccount, boolean bSave) {
		useraccount = clean(useraccount);
		String strFullId = "/" + enterpriseid;
		for (int i = alOrgUser.size() - 1; i >= 0; i--) {
			OrgUser ou = (OrgUser) alOrgUser.get(i);
			if (ou.UserAccount.equalsIgnoreCase(useraccount) && under(ou.DepartmentFullId, strFullId)) {
				alOrgUser.remove(i);
			}
		}
		if (bSave) {
			save();
		}
	}

	/** removes the user from all departments and saves */
	public void delOrgUser(String useraccount) {
		clearUser(useraccount, true);
	}

	/** removes the users of the domain (the caller saves) */
	public void delOrgUserByDomain(String domain) {
		if (domain == null || domain.equals("")) {
			return;
		}
		String strTail = "@" + domain.toLowerCase();
		for (int i = alOrgUser.size() - 1; i >= 0; i--) {
			OrgUser ou = (OrgUser) alOrgUser.get(i);
			if (ou.UserAccount.toLowerCase().endsWith(strTail)) {
				alOrgUser.remove(i);
			}
		}
	}

	/** removes all users of the department (or enterprise) and of the departments below, and saves */
	public void delUsers(String fullid) {
		if (fullid == null || fullid.equals("")) {
			return;
		}
		for (int i = alOrgUser.size() - 1; i >= 0; i--) {
			OrgUser ou = (OrgUser) alOrgUser.get(i);
			// Takes the department itself as well as every department below it.
			if (under(ou.DepartmentFullId, fullid)) {
				alOrgUser.remove(i);
			}
		}
		save();
	}

	/** removes the given users from the department and saves */
	public void delUsers(String fullid, String[] users) {
		if (fullid == null || users == null) {
			return;
		}
		for (int k = 0; k < users.length; k++) {
			OrgUser ou = findOrgUser(fullid, users[k]);
			if (ou != null) {
				alOrgUser.remove(ou);
			}
		}
		save();
	}

	/**
	 * Moves the user one place up (-1) or down (1) among the users of the department, and saves.
	 */
	public void moveOrgUser(String fullid, String useraccount, int iMoveTo) {
		OrgUser ou = findOrgUser(fullid, useraccount);
		if (ou == null) {
			return;
		}
		// Neighbours are taken in list order among the department's users, not by SortNo.
		ArrayList al = getDepartmentUser(fullid);
		int i = al.indexOf(ou);
		int j = i + iMoveTo;
		// Moving past either end does nothing and does not save.
		if (j < 0 || j >= al.size()) {
			return;
		}
		OrgUser other = (OrgUser) al.get(j);
		int iA = alOrgUser.indexOf(ou);
		int iB = alOrgUser.indexOf(other);
		// Swapping both the list places and the sort numbers keeps the two orders in step for this
		// pair.
		alOrgUser.set(iA, other);
		alOrgUser.set(iB, ou);
		int iSort = ou.SortNo;
		ou.SortNo = other.SortNo;
		other.SortNo = iSort;
		save();
	}
}
