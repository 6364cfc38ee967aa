package dorvetix.organization;

import java.util.ArrayList;

import dorvetix.util.StringUtil;
import dorvetix.util.Util;

/**
 * An enterprise (top node) of the organization, with its departments. Its full id is "/" + Id.
 */
public class Enterprise {
	public String Id = "";
	public String Name = "";
	public String Desc = "";
	public int SortNo = 0;
	public int iMaxUsers = -1;
	public int iMaxMailboxSize = -1;
	public String MailAddress = "";
	/** who may send to MailAddress: "all", or restricted values kept as given */
	public String receivecond = "all";
	public String receivecond_xmpp = "all";
	public String exclude_groupsend_addr = "";
	/** the domain the enterprise is bound to ("" for none) */
	public String binddomain = "";
	public String domain = "";
	public String isLeaf = "";
	public String pid = "/";
	public String type = "enterprise";
	/** order in database mode */
	public int move = 0;
	public ArrayList DepartmentList = new ArrayList();

	public String getFullId() {
		return "/" + Id;
	}

	/**
	 * A direct department of this id.
	 */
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
	 * A direct department of this name.
	 */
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
	 * A department by its path of names, "Dept/Sub" or "/Enterprise/Dept/Sub".
	 */
	public Department findSubDepartment_byFullName(String fullname) {
		if (fullname == null) {
			return null;
		}
		String[] strs = StringUtil.supertrim(fullname, "/").split("/");
		int i = 0;
		// The first part is taken as the enterprise name and skipped only when more parts follow
		// and no direct department carries that name, so "E/Dept" and "Dept" both find Dept.
		if (strs.length > 1 && strs[0].equals(Name) && findSubDepartment_byName(strs[0]) == null) {
			i = 1;
		}
		// An empty path, or one holding only the enterprise name, finds nothing.
		if (i >= strs.length || strs[i].equals("")) {
			return null;
		}
		Department d = findSubDepartment_byName(strs[i]);
		if (d == null) {
			return null;
		}
		// The parts after i are matched level by level below d.
		return d.findSubDepartment_byName(strs, i + 1);
	}

	/**
	 * A department anywhere in this enterprise by its own id.
	 */
	public Department findDepartment_byUid(String uid) {
		if (uid == null) {
			return null;
		}
		// Each direct department is checked before its subtree, depth first in list order; the
		// first match wins.
		for (int i = 0; i < DepartmentList.size(); i++) {
			Department d = (Department) DepartmentList.get(i);
			if (uid.equals(d.Id)) {
				return d;
			}
			d = d.findAllSubDepartment(uid);
			if (d != null) {
				return d;
			}
		}
		return null;
	}

	/**
	 * Escapes text for an XML attribute or element; null is written as empty.
	 */
	static String attr(String s) {
		return Util.htmlspecialchars(s == null ? "" : s, false, false);
	}

	/**
	 * The enterprise element of organization.xml, read back by OrgMain.parseEnterprise.
	 */
	public StringBuffer getXML() {
		StringBuffer sb = new StringBuffer();
		sb.append("<enterprise name=\"").append(attr(Name)).append("\" id=\"").append(attr(Id))
				.append("\" sortno=\"").append(SortNo).append("\" maxusers=\"").append(iMaxUsers)
				.append("\" maxmailboxsize=\"").append(iMaxMailboxSize).append("\" mailaddress=\"")
				.append(attr(MailAddress)).append("\">\r\n");
		sb.append("<receivecond>").append(attr(receivecond)).append("</receivecond>\r\n");
		sb.append("<binddomain>").append(attr(binddomain)).append("</binddomain>\r\n");
		for (int i = 0; i < DepartmentList.size(); i++) {
			sb.append(((Department) DepartmentList.get(i)).getXML());
		}
		sb.append("</enterprise>");
		return sb;
	}

	/** whether a department of this id is in al or below one of its departments */
	public boolean findSubDepartment_byId(ArrayList al, String id) {
		if (al == null || id == null) {
			return false;
		}
		for (int i = 0; i < al.size(); i++) {
			Department d = (Department) al.get(i);
			// Recurses into every department, so a match at any depth counts.
			if (id.equals(d.Id) || findSubDepartment_byId(d.DepartmentList, id)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes the last department of this id found in al or below it, when more than iKeep
	 * departments carry the id. Returns how many carried it.
	 */
	public int delSubDepartment_byId(ArrayList al, String id, int iKeep) {
		// Each hit keeps the list holding it together with the department, so the last hit can be
		// removed from its own list, which may be a nested one.
		ArrayList alFound = new ArrayList();
		collect(al, id, alFound);
		// The size check keeps a negative iKeep from indexing an empty list. With iKeep 1, one
		// copy goes only when the id occurs twice or more.
		if (alFound.size() > iKeep && alFound.size() > 0) {
			Object[] last = (Object[]) alFound.get(alFound.size() - 1);
			((ArrayList) last[0]).remove(last[1]);
		}
		// Counted before the removal: 2 found with iKeep 1 removes one and still returns 2.
		return alFound.size();
	}

	private static void collect(ArrayList al, String id, ArrayList alFound) {
		if (al == null || id == null) {
			return;
		}
		for (int i = 0; i < al.size(); i++) {
			Department d = (Department) al.get(i);
			if (id.equals(d.Id)) {
				alFound.add(new Object[] { al, d });
			}
			// Searches below every department, matched or not, so nested duplicates are collected
			// in depth-first order.
			collect(d.DepartmentList, id, alFound);
		}
	}
}
