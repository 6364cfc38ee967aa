/*
 * Sorts organization users by a list of profile fields, tried in order until one differs. Each
 * user's account is fetched once through UserAccountAdmin and kept in this comparator's cache, so
 * one instance serves a whole sort without repeated lookups.
 */
package dorvetix.organization;

import java.util.Comparator;
import java.util.Hashtable;

import dorvetix.util.UserAccount;
import dorvetix.web.UserAccountAdmin;

/**
 * Orders organization users by fields of their user profiles (first_name, last_name, telephone,
 * mobile, ...). orderByWay 1 sorts ascending, any other value descending.
 */
public class OrgUser_UserName_Comparator implements Comparator {
	private String[] m_sortBy;
	private int m_orderByWay;
	/**
	 * Cache keyed by OrgUser.UserAccount; it holds "" when no account was found, so a miss is not
	 * looked up again.
	 */
	private Hashtable m_hsUsers = new Hashtable();

	public OrgUser_UserName_Comparator(String[] sortBy, int orderByWay) {
		m_sortBy = sortBy == null ? new String[0] : sortBy;
		m_orderByWay = orderByWay;
	}

	private String field(OrgUser ou, String f) {
		Object o = m_hsUsers.get(ou.UserAccount);
		if (o == null) {
			o = UserAccountAdmin.getUserAccount(ou.UserAccount);
			if (o == null) {
				o = "";
			}
			m_hsUsers.put(ou.UserAccount, o);
		}
		if (!(o instanceof UserAccount) || ((UserAccount) o).m_UserProfile == null) {
			return "";
		}
		UserAccount ua = (UserAccount) o;
		String v = null;
		// An unknown field name leaves v null, so both sides give "" and that field never decides
		// the order.
		if (f.equals("first_name") || f.equals("name")) v = ua.m_UserProfile.first_name;
		else if (f.equals("last_name")) v = ua.m_UserProfile.last_name;
		else if (f.equals("telephone")) v = ua.m_UserProfile.telephone;
		else if (f.equals("mobile")) v = ua.m_UserProfile.mobile;
		else if (f.equals("position") || f.equals("employment")) v = ua.m_UserProfile.position;
		else if (f.equals("department")) v = ua.m_UserProfile.department;
		return v == null ? "" : v;
	}

	public int compare(Object o1, Object o2) {
		OrgUser u1 = (OrgUser) o1;
		OrgUser u2 = (OrgUser) o2;
		for (int i = 0; i < m_sortBy.length; i++) {
			String f = m_sortBy[i] == null ? "" : m_sortBy[i].trim().toLowerCase();
			if (f.equals("")) {
				continue;
			}
			int c = field(u1, f).compareTo(field(u2, f));
			if (c != 0) {
				// compareTo is case-sensitive; for example "Ann" against "Bob" is negative, and it
				// turns positive unless orderByWay is 1.
				return m_orderByWay == 1 ? c : -c;
			}
		}
		return 0;
	}
}
