package dorvetix.api.remote.organization;

import dorvetix.api.remote.Env;
import dorvetix.api.remote.RemoteApiUtil;
import dorvetix.organization.Department;
import dorvetix.organization.Enterprise;

/**
 * Remote API client for the organisation tree: enterprises and their departments. A department is
 * named by its path of names ("/sales/group1"), by its path of ids ("/1000/10000") or by its own
 * id (uid), as the method name says. Return codes: 0 ok, -1 no reply from the server, 1 the
 * enterprise or department does not exist, 2 it exists already, 3 fail.
 */
public class R_Organization
{
	public static String m_classname = "R_Organization";

	public static String ACTION_AddEnterprise					= "AddEnterprise";
	public static String ACTION_DelEnterprise					= "DelEnterprise";
	public static String ACTION_UpdateEnterprise				= "UpdateEnterprise";
	public static String ACTION_AddDepartment					= "AddDepartment";
	public static String ACTION_AddDepartment_byParentUid		= "AddDepartment_byParentUid";
	public static String ACTION_UpdateDepartment				= "UpdateDepartment";
	public static String ACTION_DelDepartment_byName			= "DelDepartment_byName";
	public static String ACTION_DelDepartment_byId				= "DelDepartment_byId";
	public static String ACTION_DelDepartment_byUid				= "DelDepartment_byUid";
	public static String ACTION_UpdateDepartment_byName			= "UpdateDepartment_byName";
	public static String ACTION_UpdateDepartment_byId			= "UpdateDepartment_byId";
	public static String ACTION_UpdateDepartment_byUid			= "UpdateDepartment_byUid";
	public static String ACTION_UpdateDepartment_sort_byUid		= "UpdateDepartment_sort_byUid";
	public static String ACTION_MoveDepartment_byId				= "MoveDepartment_byId";

	public static int addEnterprise(Env env, Enterprise e)
	{
		return call(env, ACTION_AddEnterprise, enterprise(e, null));
	}

	public static int delEnterprise(Env env, Enterprise e)
	{
		return call(env, ACTION_DelEnterprise, enterprise(e, null));
	}

	/** Renames the enterprise called name to newname. */
	public static int updateEnterprise(Env env, String name, String newname)
	{
		return call(env, ACTION_UpdateEnterprise, new String[] { "name", name, "newname", newname });
	}

	/** Changes name, description, mail address and bound domain of the enterprise with e.Id. */
	public static int updateEnterprise(Env env, Enterprise e)
	{
		// Same action as the rename form, but this one sends id, name, desc, mailaddress and
		// binddomain instead of name and newname.
		return call(env, ACTION_UpdateEnterprise, enterprise(e, e == null ? null : e.Id));
	}

	/**
	 * Adds d under the department parent of the enterprise (parent null or "": at the top).
	 * enterprise and parent are name paths when they start with '/', else ids.
	 */
	public static int addDepartment(Env env, String enterprise, String parent, Department d)
	{
		return call(env, ACTION_AddDepartment, department(enterprise, "parent", parent, d));
	}

	/** Adds d under the department whose id is parentUid ("": at the top). */
	public static int addDepartment_byParentUid(Env env, String enterprise, String parentUid, Department d)
	{
		return call(env, ACTION_AddDepartment_byParentUid, department(enterprise, "parentuid", parentUid, d));
	}

	/** Changes the department with d.Id (under parent, "" anywhere) of the enterprise with id enterpriseId. */
	public static int updateDepartment(Env env, String enterpriseId, String parent, Department d)
	{
		// enterpriseId travels in the enterprise element, the same element the other calls use for
		// the enterprise.
		return call(env, ACTION_UpdateDepartment, department(enterpriseId, "parent", parent, d));
	}

	public static int delDepartment_byName(Env env, String enterprise, String namepath)
	{
		return call(env, ACTION_DelDepartment_byName, new String[] { "enterprise", enterprise, "namepath", namepath });
	}

	public static int delDepartment_byId(Env env, String enterprise, String idpath)
	{
		return call(env, ACTION_DelDepartment_byId, new String[] { "enterprise", enterprise, "idpath", idpath });
	}

	public static int delDepartment_byUid(Env env, String enterprise, String uid)
	{
		return call(env, ACTION_DelDepartment_byUid, new String[] { "enterprise", enterprise, "uid", uid });
	}

	public static int updateDepartment_byName(Env env, String enterprise, String namepath, String newname)
	{
		return call(env, ACTION_UpdateDepartment_byName, new String[] { "enterprise", enterprise, "namepath", namepath, "newname", newname });
	}

	public static int updateDepartment_byId(Env env, String enterprise, String idpath, String newname)
	{
		return call(env, ACTION_UpdateDepartment_byId, new String[] { "enterprise", enterprise, "idpath", idpath, "newname", newname });
	}

	public static int updateDepartment_byUid(Env env, String enterprise, String uid, String newname)
	{
		return call(env, ACTION_UpdateDepartment_byUid, new String[] { "enterprise", enterprise, "uid", uid, "newname", newname });
	}

	public static int updateDepartment_sort_byUid(Env env, String enterprise, String uid, int iSortno)
	{
		// sortno travels as a decimal string.
		return call(env, ACTION_UpdateDepartment_sort_byUid, new String[] { "enterprise", enterprise, "uid", uid, "sortno", String.valueOf(iSortno) });
	}

	/** Moves the department one place among its siblings: up when iStep is negative, down when positive. */
	public static int moveDepartment_byId(Env env, String enterprise, String idpath, int iStep)
	{
		// step travels as a decimal string, and its sign picks the direction.
		return call(env, ACTION_MoveDepartment_byId, new String[] { "enterprise", enterprise, "idpath", idpath, "step", String.valueOf(iStep) });
	}

	private static String[] enterprise(Enterprise e, String id)
	{
		if (e == null)
			return null;
		// id, when given, replaces e.Id in the request.
		return new String[] { "id", id == null ? e.Id : id, "name", e.Name, "desc", e.Desc, "mailaddress", e.MailAddress, "binddomain", e.binddomain };
	}

	private static String[] department(String enterprise, String parentName, String parent, Department d)
	{
		if (d == null)
			return null;
		// parentName names the element that carries parent, "parent" or "parentuid", so both add
		// forms share this layout.
		return new String[] { "enterprise", enterprise, parentName, parent, "id", d.Id, "name", d.Name, "desc", d.Desc,
			"mailaddress", d.MailAddress, "binddomain", d.binddomain };
	}

	private static int call(Env env, String action, String[] nameValues)
	{
		// A null Enterprise or Department arrives here as null and is answered with 3 without
		// contacting the server.
		if (nameValues == null)
			return 3;
		String strXml = RemoteApiUtil.encodeRequest(m_classname, action, null, nameValues);
		return RemoteApiUtil.getResultCode(RemoteApiUtil.executeRequest(env, m_classname, action, strXml));
	}
}
