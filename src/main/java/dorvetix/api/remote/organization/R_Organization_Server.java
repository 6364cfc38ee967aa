/*
 * Handles remote API requests that add, change, delete and move enterprises and departments in the
 * shared OrgMain tree. Each public do-method parses the request XML with ConfParam and returns
 * null when OpenString returns 1. It then works under a lock on the OrgMain instance, so its
 * lookups, duplicate checks and changes run as one step against other requests of this class. Adds
 * and updates end with org.save. Replies are RemoteAPIServer's general ok or fail strings, or a
 * result element carrying exist or notexist. Deletes and updates by name path, id path and uid
 * share del and update, which locate the department through find.
 */
package dorvetix.api.remote.organization;

import java.util.ArrayList;

import dorvetix.api.remote.RemoteAPIServer;
import dorvetix.organization.Department;
import dorvetix.organization.Enterprise;
import dorvetix.organization.OrgMain;
import dorvetix.util.ConfParam;
import dorvetix.util.Util;
import dorvetix.web.MailMain;

/**
 * Server side of R_Organization: enterprises and departments of the organisation tree (OrgMain).
 * An enterprise is named by its name (a leading '/' is ignored) or else by its id. Within it a
 * department is named by a path of names ("/sales/group1"), a path of ids ("/1000/10000") or its
 * own id, as the action says.
 */
public class R_Organization_Server extends R_Organization
{
	/**
	 * The name is required. A blank id gets a serial number from Util.getSNO, and a blank
	 * description falls back to the name. The duplicate check and the append both run under the
	 * OrgMain lock, so no other locked request can add the same name in between.
	 */
	public static String doAddEnterprise(String strXml)
	{
		ConfParam cp = new ConfParam();
		if (cp.OpenString(strXml) == 1) return null;
		String name = cp.GetParamString("request.property.name").trim();
		String id = cp.GetParamString("request.property.id").trim();
		if (name.length() == 0) return RemoteAPIServer.getGeneralFail();
		OrgMain org = OrgMain.getOrgMain();
		synchronized (org)
		{
			// Both an existing name and an explicit id that is already used are rejected. The id
			// lookup is skipped when the id is blank, because a generated one is assigned below.
			if (org.findEnterprise_byName(name) != null || (id.length() > 0 && org.findEnterprise(id) != null))
				return result("exist");
			Enterprise e = new Enterprise();
			e.Id = id.length() > 0 ? id : Util.getSNO();
			e.Name = name;
			e.Desc = cp.GetParamString("request.property.desc");
			if (e.Desc.length() == 0) e.Desc = name;
			e.MailAddress = cp.GetParamString("request.property.mailaddress");
			e.binddomain = cp.GetParamString("request.property.binddomain");
			// Both limits are stored as -1, the same values add gives new departments.
			e.iMaxMailboxSize = -1;
			e.iMaxUsers = -1;
			// The enterprise joins the list before save, so the saved tree includes it.
			org.EnterpriseList.add(e);
			org.save();
		}
		log("add enterprise " + name);
		return RemoteAPIServer.getGeneralOk();
	}

	/**
	 * Each of the name and id fields goes through findEnterprise, which tries the value as a name
	 * and then as an id. Either field may therefore hold either form, and the name field is tried
	 * first.
	 */
	public static String doDelEnterprise(String strXml)
	{
		ConfParam cp = new ConfParam();
		if (cp.OpenString(strXml) == 1) return null;
		OrgMain org = OrgMain.getOrgMain();
		synchronized (org)
		{
			Enterprise e = findEnterprise(org, cp.GetParamString("request.property.name"));
			if (e == null) e = findEnterprise(org, cp.GetParamString("request.property.id"));
			if (e == null) return result("notexist");
			org.delEnterprise(e.getFullId());
			log("delete enterprise " + e.Name);
		}
		return RemoteAPIServer.getGeneralOk();
	}

	/** With newname: renames the enterprise called name. Else: changes the enterprise with id. */
	public static String doUpdateEnterprise(String strXml)
	{
		ConfParam cp = new ConfParam();
		if (cp.OpenString(strXml) == 1) return null;
		OrgMain org = OrgMain.getOrgMain();
		synchronized (org)
		{
			// The presence of newname picks the mode. When it is present, even if empty, the
			// enterprise called name is renamed. When it is absent, the enterprise with the given
			// id is edited.
			String newname = cp.GetParamString_null("request.property.newname");
			Enterprise e = null;
			if (newname != null)
			{
				newname = newname.trim();
				e = findEnterprise(org, cp.GetParamString("request.property.name"));
				if (e == null) return result("notexist");
				// An empty new name is refused only after the enterprise is found, so a missing
				// enterprise reports notexist first.
				if (newname.length() == 0) return RemoteAPIServer.getGeneralFail();
				Enterprise same = org.findEnterprise_byName(newname);
				// Renaming an enterprise to its own name passes, because same is then e itself.
				if (same != null && same != e) return result("exist");
				e.Name = newname;
			}
			else
			{
				// In this mode the lookup is by id only, through org.findEnterprise, without
				// findEnterprise's name fallback.
				e = org.findEnterprise(cp.GetParamString("request.property.id"));
				if (e == null) return result("notexist");
				String name = cp.GetParamString("request.property.name").trim();
				// A blank name or description keeps the old value. Mail address and bound domain
				// are always assigned from the request.
				if (name.length() > 0)
				{
					Enterprise same = org.findEnterprise_byName(name);
					if (same != null && same != e) return result("exist");
					e.Name = name;
				}
				String desc = cp.GetParamString("request.property.desc");
				if (desc.length() > 0) e.Desc = desc;
				e.MailAddress = cp.GetParamString("request.property.mailaddress");
				e.binddomain = cp.GetParamString("request.property.binddomain");
			}
			org.save();
			log("update enterprise " + e.Name);
		}
		return RemoteAPIServer.getGeneralOk();
	}

	/** parent: a path of names when it starts with '/', else a department id; empty: at the top. */
	public static String doAddDepartment(String strXml)
	{
		ConfParam cp = new ConfParam();
		if (cp.OpenString(strXml) == 1) return null;
		String parent = cp.GetParamString("request.property.parent").trim();
		OrgMain org = OrgMain.getOrgMain();
		synchronized (org)
		{
			Enterprise e = findEnterprise(org, cp.GetParamString("request.property.enterprise"));
			if (e == null) return result("notexist");
			Department dParent = null;
			// A blank parent or "/" adds the department at the top level. A path is prefixed with
			// the enterprise name, so with enterprise "acme" the parent "/sales" is looked up as
			// "/acme/sales".
			if (parent.length() > 0 && !parent.equals("/"))
			{
				dParent = parent.startsWith("/") ? org.findDepartment_byName("/" + e.Name + parent) : e.findDepartment_byUid(parent);
				if (dParent == null) return result("notexist");
			}
			// add runs inside the synchronized block, so its sibling checks and the append share
			// the lock.
			return add(org, e, dParent, cp);
		}
	}

	/**
	 * Works like doAddDepartment, except that parentuid is always read as a department id; a blank
	 * value means the top level.
	 */
	public static String doAddDepartment_byParentUid(String strXml)
	{
		ConfParam cp = new ConfParam();
		if (cp.OpenString(strXml) == 1) return null;
		String parentUid = cp.GetParamString("request.property.parentuid").trim();
		OrgMain org = OrgMain.getOrgMain();
		synchronized (org)
		{
			Enterprise e = findEnterprise(org, cp.GetParamString("request.property.enterprise"));
			if (e == null) return result("notexist");
			Department dParent = null;
			if (parentUid.length() > 0)
			{
				dParent = e.findDepartment_byUid(parentUid);
				if (dParent == null) return result("notexist");
			}
			return add(org, e, dParent, cp);
		}
	}

	/** Changes name, description, mail address and bound domain of the department with the given id. */
	public static String doUpdateDepartment(String strXml)
	{
		ConfParam cp = new ConfParam();
		if (cp.OpenString(strXml) == 1) return null;
		OrgMain org = OrgMain.getOrgMain();
		synchronized (org)
		{
			Enterprise e = findEnterprise(org, cp.GetParamString("request.property.enterprise"));
			if (e == null) return result("notexist");
			Department d = e.findDepartment_byUid(cp.GetParamString("request.property.id"));
			if (d == null) return result("notexist");
			String name = cp.GetParamString("request.property.name").trim();
			if (name.length() > 0)
			{
				// The new name must be unique only among the department's siblings; the department
				// itself is skipped, so keeping its current name is allowed.
				if (sameNameSibling(e, d, name)) return result("exist");
				d.Name = name;
			}
			String desc = cp.GetParamString("request.property.desc");
			if (desc.length() > 0) d.Desc = desc;
			// As with enterprises, mail address and bound domain are always assigned from the
			// request, while a blank name or description is left unchanged.
			d.MailAddress = cp.GetParamString("request.property.mailaddress");
			d.binddomain = cp.GetParamString("request.property.binddomain");
			org.save();
			log("update department " + d.getFullName());
		}
		return RemoteAPIServer.getGeneralOk();
	}

	public static String doDelDepartment_byName(String strXml)
	{
		return del(strXml, "namepath");
	}

	public static String doDelDepartment_byId(String strXml)
	{
		return del(strXml, "idpath");
	}

	public static String doDelDepartment_byUid(String strXml)
	{
		return del(strXml, "uid");
	}

	public static String doUpdateDepartment_byName(String strXml)
	{
		return update(strXml, "namepath");
	}

	public static String doUpdateDepartment_byId(String strXml)
	{
		return update(strXml, "idpath");
	}

	public static String doUpdateDepartment_byUid(String strXml)
	{
		return update(strXml, "uid");
	}

	/**
	 * The department is found by uid through update, which sets the sort number when sortno is
	 * present and renames it when newname is present.
	 */
	public static String doUpdateDepartment_sort_byUid(String strXml)
	{
		return update(strXml, "uid");
	}

	/**
	 * Moves the department found by id path by step positions through org.move. A step of 0
	 * changes nothing but still replies ok.
	 */
	public static String doMoveDepartment_byId(String strXml)
	{
		ConfParam cp = new ConfParam();
		if (cp.OpenString(strXml) == 1) return null;
		int iStep = Util.getInt4String(cp.GetParamString("request.property.step"));
		OrgMain org = OrgMain.getOrgMain();
		synchronized (org)
		{
			Enterprise e = findEnterprise(org, cp.GetParamString("request.property.enterprise"));
			if (e == null) return result("notexist");
			Department d = find(org, e, cp, "idpath");
			if (d == null) return result("notexist");
			if (iStep != 0)
				org.move(d.getFullId(), iStep);
		}
		return RemoteAPIServer.getGeneralOk();
	}

	/**
	 * The caller holds the OrgMain lock. The new department goes under dParent, or at the
	 * enterprise's top level when dParent is null.
	 */
	private static String add(OrgMain org, Enterprise e, Department dParent, ConfParam cp)
	{
		String name = cp.GetParamString("request.property.name").trim();
		String id = cp.GetParamString("request.property.id").trim();
		// A '/' is refused in the id because find joins ids into paths such as "/1000/10000", and
		// a slash inside one id would split it.
		if (name.length() == 0 || id.indexOf('/') >= 0) return RemoteAPIServer.getGeneralFail();
		// Ids must be unique across the whole enterprise, while names need to be unique only among
		// siblings.
		if (id.length() > 0 && e.findDepartment_byUid(id) != null) return result("exist");
		ArrayList alSiblings = dParent != null ? dParent.DepartmentList : e.DepartmentList;
		for (int i = 0; i < alSiblings.size(); i++)
			if (((Department) alSiblings.get(i)).Name.equals(name)) return result("exist");
		Department d = new Department();
		d.Id = id.length() > 0 ? id : Util.getSNO();
		d.Name = name;
		d.Desc = cp.GetParamString("request.property.desc");
		if (d.Desc.length() == 0) d.Desc = name;
		d.MailAddress = cp.GetParamString("request.property.mailaddress");
		d.binddomain = cp.GetParamString("request.property.binddomain");
		// Back references to the enterprise and the parent are set on the new department; the
		// parent is null at the top level.
		d.m_Enterprise = e;
		d.m_ParentDepartment = dParent;
		d.iMaxMailboxSize = -1;
		d.iMaxUsers = -1;
		alSiblings.add(d);
		org.save();
		log("add department " + d.getFullName());
		return RemoteAPIServer.getGeneralOk();
	}

	/**
	 * Shared by the three delete actions. The key names the request property that holds the
	 * department reference and tells find how to read it.
	 */
	private static String del(String strXml, String key)
	{
		ConfParam cp = new ConfParam();
		if (cp.OpenString(strXml) == 1) return null;
		OrgMain org = OrgMain.getOrgMain();
		synchronized (org)
		{
			Enterprise e = findEnterprise(org, cp.GetParamString("request.property.enterprise"));
			if (e == null) return result("notexist");
			Department d = find(org, e, cp, key);
			if (d == null) return result("notexist");
			// The full name is logged before deletion, while the department is still in the tree.
			log("delete department " + d.getFullName());
			org.delDepartment(d.getFullId());
		}
		return RemoteAPIServer.getGeneralOk();
	}

	/** Renames the department (newname) or sets its sort number (sortno). */
	private static String update(String strXml, String key)
	{
		ConfParam cp = new ConfParam();
		if (cp.OpenString(strXml) == 1) return null;
		OrgMain org = OrgMain.getOrgMain();
		synchronized (org)
		{
			Enterprise e = findEnterprise(org, cp.GetParamString("request.property.enterprise"));
			if (e == null) return result("notexist");
			Department d = find(org, e, cp, key);
			if (d == null) return result("notexist");
			// A newname that is present but blank fails. A sortno that is present is parsed with
			// Util.getInt4String. Both may come in one request, and a request with neither still
			// saves and replies ok.
			String newname = cp.GetParamString_null("request.property.newname");
			if (newname != null)
			{
				newname = newname.trim();
				if (newname.length() == 0) return RemoteAPIServer.getGeneralFail();
				if (sameNameSibling(e, d, newname)) return result("exist");
				d.Name = newname;
			}
			String sortno = cp.GetParamString_null("request.property.sortno");
			if (sortno != null)
				d.SortNo = Util.getInt4String(sortno.trim());
			org.save();
			log("update department " + d.getFullName());
		}
		return RemoteAPIServer.getGeneralOk();
	}

	/**
	 * With enterprise "acme", a namepath of "sales/g1" or "/sales/g1" becomes "/acme/sales/g1". An
	 * idpath of "1000/10000" becomes getFullId() + "/1000/10000". Any other key treats the value
	 * as a uid. A blank value gives null, which callers report as notexist.
	 */
	private static Department find(OrgMain org, Enterprise e, ConfParam cp, String key)
	{
		String value = cp.GetParamString("request.property." + key).trim();
		if (value.length() == 0) return null;
		if (key.equals("namepath"))
			return org.findDepartment_byName("/" + e.Name + (value.startsWith("/") ? "" : "/") + value);
		if (key.equals("idpath"))
			return org.findDepartment(e.getFullId() + (value.startsWith("/") ? "" : "/") + value);
		return e.findDepartment_byUid(value);
	}

	/**
	 * The trimmed value is tried as a name before it is tried as an id. A null or blank value
	 * gives null.
	 */
	private static Enterprise findEnterprise(OrgMain org, String nameOrId)
	{
		if (nameOrId == null || nameOrId.trim().length() == 0) return null;
		Enterprise e = org.findEnterprise_byName(nameOrId.trim());
		if (e == null) e = org.findEnterprise(nameOrId.trim());
		return e;
	}

	/**
	 * Looks among the parent's children, or among the enterprise's top-level departments when
	 * there is no parent. Returns true when a department other than d already has the name.
	 */
	private static boolean sameNameSibling(Enterprise e, Department d, String name)
	{
		ArrayList alSiblings = d.m_ParentDepartment != null ? d.m_ParentDepartment.DepartmentList : e.DepartmentList;
		for (int i = 0; i < alSiblings.size(); i++)
		{
			Department other = (Department) alSiblings.get(i);
			if (other != d && other.Name.equals(name)) return true;
		}
		return false;
	}

	/**
	 * Callers pass only the fixed words exist and notexist.
	 */
	private static String result(String res)
	{
		return "<response><result>" + res + "</result></response>";
	}

	/**
	 * Does nothing when MailMain.s_ApiLog is null.
	 */
	private static void log(String msg)
	{
		if (MailMain.s_ApiLog != null)
			MailMain.s_ApiLog.log("0", 4, 2010, msg);
	}
}
