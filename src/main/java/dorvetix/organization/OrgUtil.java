package dorvetix.organization;

import java.util.ArrayList;
import java.util.Hashtable;

import dorvetix.util.UserAccount;
import dorvetix.util.Util;
import dorvetix.web.UserAccountAdmin;

/**
 * Checks of the organization limits.
 */
public class OrgUtil {
	/**
	 * Whether the users (mail addresses separated by ",", ";" or blanks) may join the department
	 * (or enterprise) fullid without passing the limits of the department and of its enterprise.
	 * Mailbox limits are in MB (a user's max_mailbox_size is in KB); a limit <= 0 means none.
	 * Returns 0 allowed, 1 department mailbox size, 2 department users, 3 enterprise mailbox size,
	 * 4 enterprise users.
	 */
	public static int checkOrgAllowedUser(String fullid, String users) {
		OrgMain org = OrgMain.getOrgMain();
		// Without an organization, a target or a user list nothing is limited, so the join is
		// allowed.
		if (org == null || fullid == null || users == null) {
			return 0;
		}
		OrgUserList oul = OrgUserList.getOrgUserList();
		ArrayList alNew = new ArrayList();
		String[] strs = users.split("[,;\\s]+");
		for (int i = 0; i < strs.length; i++) {
			String user = Util.getCleanAddress(strs[i].trim());
			// Kept only with text before "@", not yet in fullid, and once per lowercased address.
			if (user != null && user.indexOf("@") > 0 && oul.findOrgUser(fullid, user) == null
					&& !alNew.contains(user.toLowerCase())) {
				alNew.add(user.toLowerCase());
			}
		}
		if (alNew.size() == 0) {
			return 0;
		}
		long lNewSize = 0;
		for (int i = 0; i < alNew.size(); i++) {
			UserAccount ua = UserAccountAdmin.getUserAccount((String) alNew.get(i));
			if (ua != null) {
				// KB to MB, truncated: 102400 KB adds 100, while 1500 KB adds only 1.
				lNewSize += ua.max_mailbox_size / 1024;
			}
		}
		Department d = org.findDepartment(fullid);
		if (d != null) {
			// The department is checked first, so its codes win when both levels are passed.
			int iRet = check(oul, d.getFullId(), d.iMaxUsers, d.iMaxMailboxSize, alNew, lNewSize);
			if (iRet != 0) {
				return iRet;
			}
		}
		Enterprise e = org.findEnterprise(fullid);
		if (e != null) {
			int iRet = check(oul, e.getFullId(), e.iMaxUsers, e.iMaxMailboxSize, alNew, lNewSize);
			if (iRet != 0) {
				// Maps the check codes 1 and 2 to the enterprise codes 3 and 4.
				return iRet + 2;
			}
		}
		return 0;
	}

	private static int check(OrgUserList oul, String fullid, int iMaxUsers, int iMaxMailboxSize, ArrayList alNew, long lNewSize) {
		// With no limit at all the members are not loaded.
		if (iMaxUsers <= 0 && iMaxMailboxSize <= 0) {
			return 0;
		}
		Hashtable hs = new Hashtable();
		oul.getDepartmentUsersById_UserAccount(hs, fullid, true);
		int iUsers = hs.size();
		long lSize = lNewSize;
		for (int i = 0; i < alNew.size(); i++) {
			// A new user already a member here (e.g. in another department of the enterprise) adds
			// no count, and their size is taken out again because the loop below adds every
			// member's size.
			if (hs.containsKey(alNew.get(i))) {
				UserAccount ua = (UserAccount) hs.get(alNew.get(i));
				lSize -= ua.max_mailbox_size / 1024;
			}
			else {
				iUsers++;
			}
		}
		// Example: new users of 100 and 50 MB, the 50 MB one already a member, members totalling
		// 500 MB: 150 - 50 + 500 = 600.
		java.util.Enumeration xenum = hs.elements();
		while (xenum.hasMoreElements()) {
			lSize += ((UserAccount) xenum.nextElement()).max_mailbox_size / 1024;
		}
		// Size is tested first, so 1 is returned when both limits are passed.
		if (iMaxMailboxSize > 0 && lSize > iMaxMailboxSize) {
			return 1;
		}
		if (iMaxUsers > 0 && iUsers > iMaxUsers) {
			return 2;
		}
		return 0;
	}

	/**
	 * Whether a sub-department with these limits fits into the department parentFullId: the
	 * limits of its sub-departments (the one of excludeFullId left out, it is being edited) plus
	 * the new ones may not pass the parent's limits (<= 0 means none).
	 * Returns 0 fits, 1 mailbox size, 2 users.
	 */
	public static int checkOrgAllowedDept(String parentFullId, int iMaxMailboxSize, int iMaxUsers, String excludeFullId) {
		OrgMain org = OrgMain.getOrgMain();
		Department d = org == null ? null : org.findDepartment(parentFullId);
		if (d == null) {
			return 0;
		}
		return checkSub(d.DepartmentList, d.iMaxMailboxSize, d.iMaxUsers, iMaxMailboxSize, iMaxUsers, excludeFullId);
	}

	/**
	 * Like checkOrgAllowedDept, for a department directly in the enterprise.
	 */
	public static int checkOrgAllowedEnterprise(String enterpriseFullId, int iMaxMailboxSize, int iMaxUsers, String excludeFullId) {
		OrgMain org = OrgMain.getOrgMain();
		Enterprise e = org == null ? null : org.findEnterprise(enterpriseFullId);
		if (e == null) {
			return 0;
		}
		return checkSub(e.DepartmentList, e.iMaxMailboxSize, e.iMaxUsers, iMaxMailboxSize, iMaxUsers, excludeFullId);
	}

	private static int checkSub(ArrayList alSub, int iParentSize, int iParentUsers, int iNewSize, int iNewUsers, String excludeFullId) {
		// New limits <= 0 count as 0.
		long lSize = iNewSize > 0 ? iNewSize : 0;
		long lUsers = iNewUsers > 0 ? iNewUsers : 0;
		for (int i = 0; i < alSub.size(); i++) {
			Department sub = (Department) alSub.get(i);
			if (excludeFullId != null && excludeFullId.equals(sub.getFullId())) {
				continue;
			}
			// Sub-departments without a limit add nothing. Example: parent 1000 MB, subs 400 and
			// 300, new 400 gives 1100, so 1 is returned.
			if (sub.iMaxMailboxSize > 0) {
				lSize += sub.iMaxMailboxSize;
			}
			if (sub.iMaxUsers > 0) {
				lUsers += sub.iMaxUsers;
			}
		}
		if (iParentSize > 0 && lSize > iParentSize) {
			return 1;
		}
		if (iParentUsers > 0 && lUsers > iParentUsers) {
			return 2;
		}
		return 0;
	}
}
