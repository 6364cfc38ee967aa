package dorvetix.organization;

import java.util.ArrayList;

/**
 * The departments (and enterprises) a user belongs to, as built by OrgUserList.getUserDepartments.
 */
public class UserDepartments {
	/** full ids of the user's departments, in the order of the organization user list */
	public ArrayList m_alFullIds = new ArrayList();

	/** the user's Department objects (enterprise-level memberships have none) */
	public ArrayList getDepartmentList() {
		ArrayList al = new ArrayList();
		OrgMain org = OrgMain.getOrgMain();
		if (org == null) {
			return al;
		}
		for (int i = 0; i < m_alFullIds.size(); i++) {
			// Ids with no department, such as enterprise memberships, are left out, so the list
			// can be shorter than m_alFullIds.
			Department d = org.findDepartment((String) m_alFullIds.get(i));
			if (d != null) {
				al.add(d);
			}
		}
		return al;
	}

	/** true when the user is in d or in a department below it */
	public boolean belongtoDepartment(Department d) {
		if (d == null) {
			return false;
		}
		// The trailing "/" keeps d1 from matching d10: "d10/" does not start with "d1/", while
		// "d1/" and "d1/x/" do.
		String strTest = d.getFullId() + "/";
		for (int i = 0; i < m_alFullIds.size(); i++) {
			if ((m_alFullIds.get(i) + "/").startsWith(strTest)) {
				return true;
			}
		}
		return false;
	}

	/** true when the user is in e or one of its departments */
	public boolean belongtoEnterprise(Enterprise e) {
		if (e == null) {
			return false;
		}
		// Same prefix test as belongtoDepartment, against the enterprise id.
		String strTest = e.getFullId() + "/";
		for (int i = 0; i < m_alFullIds.size(); i++) {
			if ((m_alFullIds.get(i) + "/").startsWith(strTest)) {
				return true;
			}
		}
		return false;
	}

	/** the full ids, separated by ";" */
	public String getDepartmentIds() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < m_alFullIds.size(); i++) {
			if (i > 0) {
				sb.append(";");
			}
			sb.append(m_alFullIds.get(i));
		}
		return sb.toString();
	}

	private String getName(String fullid) {
		OrgMain org = OrgMain.getOrgMain();
		// Without an organization the id itself is shown.
		if (org == null) {
			return fullid;
		}
		// Falls back to the department's full name, then "/" plus the enterprise name, then the id
		// itself.
		String s = org.getDepartmentFullName(fullid);
		if (s == null) {
			Department d = org.findDepartment(fullid);
			if (d != null) {
				s = d.getFullName();
			}
			else {
				Enterprise e = org.findEnterprise(fullid);
				s = e == null ? fullid : "/" + e.Name;
			}
		}
		return s;
	}

	/** the full names, separated by ";" */
	public String getDepartmentNames() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < m_alFullIds.size(); i++) {
			if (i > 0) {
				sb.append(";");
			}
			sb.append(getName((String) m_alFullIds.get(i)));
		}
		return sb.toString();
	}

	/** the full name of the first department, "" when none */
	public String getFirstDepartmentName() {
		if (m_alFullIds.size() == 0) {
			return "";
		}
		return getName((String) m_alFullIds.get(0));
	}

	/** true when the user is in the department (or enterprise) of this full id or below it */
	public boolean belongtoDepartment_fullid(String fullid) {
		if (fullid == null) {
			return false;
		}
		// Same prefix test as belongtoDepartment, on a bare id.
		String strTest = fullid + "/";
		for (int i = 0; i < m_alFullIds.size(); i++) {
			if ((m_alFullIds.get(i) + "/").startsWith(strTest)) {
				return true;
			}
		}
		return false;
	}
}
