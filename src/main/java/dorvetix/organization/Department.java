package dorvetix.organization;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * A department of an enterprise. Its full id is the enterprise's full id followed by the ids of
 * the departments down to it ("/e01/d02/d05"), its full name likewise with names.
 */
public class Department {
	public String Id = "";
	public String Name = "";
	public String Desc = "";
	public int SortNo = 0;
	public int iMaxUsers = -1;
	public int iMaxMailboxSize = -1;
	public String MailAddress = "";
	public String receivecond = "all";
	public String receivecond_xmpp = "all";
	public boolean notshowxmpp = false;
	public String exclude_groupsend_addr = "";
	public String binddomain = "";
	public String domain = "";
	public String isLeaf = "";
	public String pid = "";
	public String type = "department";
	/** order in database mode */
	public int move = 0;
	public Enterprise m_Enterprise = null;
	public Department m_ParentDepartment = null;
	public ArrayList DepartmentList = new ArrayList();

	/**
	 * A parent department takes precedence over the enterprise, so only top-level departments use
	 * m_Enterprise. For example, d05 under d02 under enterprise "/e01" gives "/e01/d02/d05".
	 */
	public String getFullId() {
		if (m_ParentDepartment != null) {
			return m_ParentDepartment.getFullId() + "/" + Id;
		}
		if (m_Enterprise != null) {
			return m_Enterprise.getFullId() + "/" + Id;
		}
		return "/" + Id;
	}

	/** "/Enterprise/Department/Sub" */
	public String getFullName() {
		// Uses the enterprise's Name, not a full name, so a top-level department gives
		// "/Enterprise/Department".
		if (m_ParentDepartment != null) {
			return m_ParentDepartment.getFullName() + "/" + Name;
		}
		if (m_Enterprise != null) {
			return "/" + m_Enterprise.Name + "/" + Name;
		}
		return "/" + Name;
	}

	/**
	 * The LDAP organizational units of this department, innermost first:
	 * "ou=Sub,ou=Department,ou=Enterprise".
	 */
	public String getLDAPOu() {
		// Walks upward from this department, appending each name. The enterprise is taken from
		// this department's own m_Enterprise.
		StringBuffer sb = new StringBuffer();
		Department d = this;
		while (d != null) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append("ou=").append(d.Name);
			d = d.m_ParentDepartment;
		}
		if (m_Enterprise != null) {
			sb.append(",ou=").append(m_Enterprise.Name);
		}
		return sb.toString();
	}

	/** a direct sub-department of this id */
	public Department findSubDepartment(String id) {
		if (id == null) {
			return null;
		}
		for (int i = 0; i < DepartmentList.size(); i++) {
			Department d = (Department) DepartmentList.get(i);
			if (id.equals(d.Id)) {
				return d;
			}
		}
		return null;
	}

	/**
	 * Follows the ids strs[i], strs[i+1], ... down from this department.
	 */
	public Department findSubDepartment(String[] strs, int i) {
		// A null array or one that is used up returns the starting department itself, so an empty
		// chain means "here".
		if (strs == null || i >= strs.length) {
			return this;
		}
		Department d = findSubDepartment(strs[i]);
		if (d == null) {
			return null;
		}
		return d.findSubDepartment(strs, i + 1);
	}

	/** a direct sub-department of this name */
	public Department findSubDepartment_byName(String name) {
		if (name == null) {
			return null;
		}
		for (int i = 0; i < DepartmentList.size(); i++) {
			Department d = (Department) DepartmentList.get(i);
			if (name.equals(d.Name)) {
				return d;
			}
		}
		return null;
	}

	/**
	 * Follows the names strs[i], strs[i+1], ... down from this department.
	 */
	public Department findSubDepartment_byName(String[] strs, int i) {
		if (strs == null || i >= strs.length) {
			return this;
		}
		Department d = findSubDepartment_byName(strs[i]);
		if (d == null) {
			return null;
		}
		return d.findSubDepartment_byName(strs, i + 1);
	}

	/** a sub-department at any depth below this one, by its own id */
	public Department findAllSubDepartment(String id) {
		if (id == null) {
			return null;
		}
		// Depth first in list order, so with repeated ids the first one met wins.
		for (int i = 0; i < DepartmentList.size(); i++) {
			Department d = (Department) DepartmentList.get(i);
			if (id.equals(d.Id)) {
				return d;
			}
			d = d.findAllSubDepartment(id);
			if (d != null) {
				return d;
			}
		}
		return null;
	}

	/** all sub-departments at any depth below this one */
	public ArrayList getChildrenDepartment() {
		// Pre-order: each child is followed by all its descendants.
		ArrayList al = new ArrayList();
		for (int i = 0; i < DepartmentList.size(); i++) {
			Department d = (Department) DepartmentList.get(i);
			al.add(d);
			al.addAll(d.getChildrenDepartment());
		}
		return al;
	}

	/** puts own id -> full id of this department and all below it */
	public void getDepartmentIds(Hashtable hsIds) {
		// Keys are the departments' own ids, so a repeated id overwrites the earlier full id.
		hsIds.put(Id, getFullId());
		for (int i = 0; i < DepartmentList.size(); i++) {
			((Department) DepartmentList.get(i)).getDepartmentIds(hsIds);
		}
	}

	/** puts full id -> full name of this department and all below it */
	public void getDepartmentFullNames(Hashtable hsIds) {
		hsIds.put(getFullId(), getFullName());
		for (int i = 0; i < DepartmentList.size(); i++) {
			((Department) DepartmentList.get(i)).getDepartmentFullNames(hsIds);
		}
	}

	/**
	 * True when this department is one of the departments of al or lies below one of them.
	 */
	public boolean belongTo(ArrayList al) {
		if (al == null) {
			return false;
		}
		// The trailing "/" stops prefix false matches. For example, "/e01/d10/" does not start
		// with "/e01/d1/", so d10 is not under d1.
		String strFullId = getFullId() + "/";
		for (int i = 0; i < al.size(); i++) {
			Department d = (Department) al.get(i);
			if (d != null && strFullId.startsWith(d.getFullId() + "/")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when this department belongs to one of al (see belongTo) or is above one of them.
	 */
	public boolean belongTo_or_pareantOf(ArrayList al) {
		if (al == null) {
			return false;
		}
		if (belongTo(al)) {
			return true;
		}
		String strFullId = getFullId() + "/";
		for (int i = 0; i < al.size(); i++) {
			Department d = (Department) al.get(i);
			// The reverse test: d lies at or below this department.
			if (d != null && (d.getFullId() + "/").startsWith(strFullId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The department element of organization.xml, read back by OrgMain.parseDepartment.
	 */
	public StringBuffer getXML() {
		StringBuffer sb = new StringBuffer();
		// Only these fields and the sub-departments are written; binddomain, domain, pid, type and
		// the others are not. Sub-departments nest inside this element.
		sb.append("<department name=\"").append(Enterprise.attr(Name)).append("\" id=\"").append(Enterprise.attr(Id))
				.append("\" mailaddress=\"").append(Enterprise.attr(MailAddress)).append("\" sortno=\"").append(SortNo)
				.append("\" maxusers=\"").append(iMaxUsers).append("\" maxmailboxsize=\"").append(iMaxMailboxSize)
				.append("\">\r\n");
		sb.append("<receivecond>").append(Enterprise.attr(receivecond)).append("</receivecond>\r\n");
		sb.append("<receivecond_xmpp>").append(Enterprise.attr(receivecond_xmpp)).append("</receivecond_xmpp>\r\n");
		sb.append("<notshowxmpp>").append(notshowxmpp ? "true" : "false").append("</notshowxmpp>\r\n");
		for (int i = 0; i < DepartmentList.size(); i++) {
			sb.append(((Department) DepartmentList.get(i)).getXML());
		}
		sb.append("</department>\r\n");
		return sb;
	}
}
