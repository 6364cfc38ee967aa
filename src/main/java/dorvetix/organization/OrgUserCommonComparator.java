/*
 * Compares two OrgUser entries key by key in the given order and returns the first nonzero result,
 * negated unless the order is 1.
 */
package dorvetix.organization;

import java.util.Comparator;

/**
 * Orders organization users by the given fields: sortno, useraccount (email), manageright,
 * departmentfullid. orderByWay 1 sorts ascending, any other value descending.
 */
public class OrgUserCommonComparator implements Comparator {
	private String[] m_sortBy;
	private int m_orderByWay;

	public OrgUserCommonComparator(String[] sortBy, int orderByWay) {
		m_sortBy = sortBy == null ? new String[0] : sortBy;
		m_orderByWay = orderByWay;
	}

	public int compare(Object o1, Object o2) {
		OrgUser u1 = (OrgUser) o1;
		OrgUser u2 = (OrgUser) o2;
		for (int i = 0; i < m_sortBy.length; i++) {
			// Keys are trimmed and lower-cased; a null or empty key is skipped, and any
			// unrecognised key compares UserAccount ignoring case.
			String f = m_sortBy[i] == null ? "" : m_sortBy[i].trim().toLowerCase();
			int c = 0;
			if (f.equals("sortno")) {
				c = u1.SortNo < u2.SortNo ? -1 : (u1.SortNo == u2.SortNo ? 0 : 1);
			}
			else if (f.equals("manageright") || f.equals("right")) {
				c = u1.ManageRight < u2.ManageRight ? -1 : (u1.ManageRight == u2.ManageRight ? 0 : 1);
			}
			else if (f.equals("departmentfullid") || f.equals("fullid")) {
				c = u1.DepartmentFullId.compareTo(u2.DepartmentFullId);
			}
			else if (!f.equals("")) {
				c = u1.UserAccount.compareToIgnoreCase(u2.UserAccount);
			}
			if (c != 0) {
				// Example: keys {"sortno","email"}, both SortNo 3, accounts "a@x" and "b@x": c is
				// -1, so order 2 returns 1.
				return m_orderByWay == 1 ? c : -c;
			}
		}
		// Reached when every key ties or no keys were given.
		return 0;
	}
}
