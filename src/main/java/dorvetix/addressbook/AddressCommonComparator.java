/*
 * Compares two Address objects: compare walks m_sortBy in order, reads each named field through
 * field, and compares the values ignoring case, so null fields and unknown names count as empty
 * strings.
 */
package dorvetix.addressbook;

import java.util.Comparator;

/**
 * Orders addresses by the given fields (name, email, first_name, last_name, mobile, telephone,
 * organization, department, employment, ...), the first differing field deciding.
 * orderByWay 1 sorts ascending, any other value descending.
 */
public class AddressCommonComparator implements Comparator {
	private String[] m_sortBy;
	private int m_orderByWay;

	public AddressCommonComparator(String[] sortBy, int orderByWay) {
		// A null sortBy becomes an empty array, so compare then returns 0 for every pair.
		m_sortBy = sortBy == null ? new String[0] : sortBy;
		m_orderByWay = orderByWay;
	}

	static String field(Address a, String f) {
		// Trimming and lower-casing makes " Email " match "email".
		f = f.trim().toLowerCase();
		String v = null;
		if (f.equals("name")) v = a.Name;
		else if (f.equals("email") || f.equals("emailaddress")) v = a.EmailAddress;
		else if (f.equals("first_name") || f.equals("firstname")) v = a.First_name;
		else if (f.equals("last_name") || f.equals("lastname")) v = a.Last_name;
		else if (f.equals("mobile")) v = a.Mobile;
		else if (f.equals("telephone")) v = a.Telephone;
		else if (f.equals("organization")) v = a.Organization;
		else if (f.equals("department")) v = a.Department;
		else if (f.equals("employment")) v = a.Employment;
		else if (f.equals("city")) v = a.City;
		else if (f.equals("country")) v = a.Country;
		else if (f.equals("jid")) v = a.Jid;
		else if (f.equals("address")) v = a.Address;
		return v == null ? "" : v;
	}

	public int compare(Object o1, Object o2) {
		Address a1 = (Address) o1;
		Address a2 = (Address) o2;
		for (int i = 0; i < m_sortBy.length; i++) {
			// Null or blank entries are skipped here, since field would throw on trimming null.
			if (m_sortBy[i] == null || m_sortBy[i].trim().equals("")) {
				continue;
			}
			int c = field(a1, m_sortBy[i]).compareToIgnoreCase(field(a2, m_sortBy[i]));
			if (c != 0) {
				// For "bob" against "Alice" c is positive; any way other than 1 negates it.
				return m_orderByWay == 1 ? c : -c;
			}
		}
		return 0;
	}
}
