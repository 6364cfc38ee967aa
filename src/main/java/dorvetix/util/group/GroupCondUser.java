package dorvetix.util.group;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import dorvetix.organization.Department;
import dorvetix.organization.Enterprise;
import dorvetix.organization.OrgMain;
import dorvetix.organization.OrgUser;
import dorvetix.organization.OrgUserList;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;
import dorvetix.web.MaintenanceAjax;
import dorvetix.web.UserAccountAdmin;

/**
 * A conditional member rule of a group account: the users of the organization that meet all of
 * its conditions (m_alGroupCond, GroupCond) are members of the group.
 */
public class GroupCondUser
{
	public String m_id = "";
	public String m_desc = "";
	/**
	 * GroupCond objects; addGroupCond keeps their ids unique within the rule.
	 */
	public ArrayList m_alGroupCond = new ArrayList();
	/** when set, only users of this mail domain are matched */
	public String m_domain = "";

	public GroupCondUser()
	{
	}

	public GroupCond getGroupCond(String id)
	{
		if (id == null)
			return null;
		for (int i = 0; i < m_alGroupCond.size(); i++)
		{
			GroupCond gc = (GroupCond) m_alGroupCond.get(i);
			if (id.equals(gc.m_id))
				return gc;
		}
		return null;
	}

	/** Adds the condition, or replaces the one of the same id; an empty id gets a new one. */
	public void addGroupCond(GroupCond cond)
	{
		if (cond == null)
			return;
		// The condition object itself receives the new id.
		if (cond.m_id == null || cond.m_id.length() == 0)
			cond.m_id = GroupCondUsers.newId();
		GroupCond old = getGroupCond(cond.m_id);
		if (old != null)
			m_alGroupCond.set(m_alGroupCond.indexOf(old), cond);
		else
			m_alGroupCond.add(cond);
	}

	public void deleteGroupCond(String id)
	{
		GroupCond gc = getGroupCond(id);
		if (gc != null)
			m_alGroupCond.remove(gc);
	}

	/**
	 * The mail addresses (user@domain) of the organization's users that meet every condition; no
	 * conditions, no users.
	 */
	public List getAccountUsers()
	{
		ArrayList alRet = new ArrayList();
		if (m_alGroupCond.size() == 0)
			return alRet;
		OrgUserList oul = OrgUserList.getOrgUserList();
		OrgMain org = OrgMain.getOrgMain();
		// user -> the department full ids the user is in, in first-seen order
		Hashtable hsDepts = new Hashtable();
		ArrayList alUsers = new ArrayList();
		for (int i = 0; i < oul.alOrgUser.size(); i++)
		{
			OrgUser ou = (OrgUser) oul.alOrgUser.get(i);
			if (ou.UserAccount == null || ou.UserAccount.length() == 0)
				continue;
			// Addresses are grouped case-insensitively. The spelling first seen is the one
			// returned.
			String key = ou.UserAccount.toLowerCase();
			// The domain filter is a case-insensitive suffix match on "@" plus the domain.
			if (m_domain != null && m_domain.length() > 0 && !key.endsWith("@" + m_domain.toLowerCase()))
				continue;
			ArrayList al = (ArrayList) hsDepts.get(key);
			if (al == null)
			{
				al = new ArrayList();
				hsDepts.put(key, al);
				alUsers.add(ou.UserAccount);
			}
			// A user in several departments collects all of them. Null full ids are skipped by
			// matchDept.
			al.add(ou.DepartmentFullId);
		}
		// post id -> post name
		Hashtable hsPostName = new Hashtable();
		// Post names are looked up at most once per id in each call.
		for (int i = 0; i < alUsers.size(); i++)
		{
			String account = (String) alUsers.get(i);
			ArrayList alFullIds = (ArrayList) hsDepts.get(account.toLowerCase());
			String position = null;
			boolean bMatch = true;
			// All conditions must hold. The loop stops at the first one that fails.
			for (int k = 0; k < m_alGroupCond.size() && bMatch; k++)
			{
				GroupCond gc = (GroupCond) m_alGroupCond.get(k);
				// Any field other than "deptid" is treated as a post condition.
				if ("deptid".equals(gc.m_field))
				{
					bMatch = matchDept(org, gc, alFullIds);
				}
				else
				{
					if (gc.m_value != null && !hsPostName.containsKey(gc.m_value))
						hsPostName.put(gc.m_value, getPostName(gc.m_value));
					// The position is read lazily, once per user, and only when a post condition
					// is reached.
					if (position == null)
					{
						// A missing account or profile gives an empty position.
						UserAccount ua = UserAccountAdmin.getUserAccount(account);
						position = (ua == null || ua.m_UserProfile == null || ua.m_UserProfile.position == null)
								? "" : ua.m_UserProfile.position;
					}
					bMatch = matchText(gc, (String) hsPostName.get(Util.nullToEmpty(gc.m_value)), position);
				}
			}
			if (bMatch)
				alRet.add(account);
		}
		return alRet;
	}

	private static boolean matchDept(OrgMain org, GroupCond gc, ArrayList alFullIds)
	{
		String target = null;
		if (org != null && gc.m_value != null)
		{
			// The value is tried as a department uid first, then as an enterprise id.
			Department d = org.findDepartment_uid(gc.m_value);
			if (d != null)
				target = d.getFullId();
			else
			{
				Enterprise e = org.findEnterprise(gc.m_value);
				if (e != null)
					target = e.getFullId();
			}
		}
		boolean bEqual = false;
		boolean bUnder = false;
		// An unknown target sets neither flag. Then equal and include fail, and notequal and
		// exclude hold.
		if (target != null)
		{
			for (int i = 0; i < alFullIds.size(); i++)
			{
				String fullid = (String) alFullIds.get(i);
				if (fullid == null)
					continue;
				if (fullid.equals(target))
					bEqual = true;
				// The added "/" makes "1/2" cover "1/2" and "1/2/5" but not "1/23".
				if ((fullid + "/").startsWith(target + "/"))
					bUnder = true;
			}
		}
		if ("notequal".equals(gc.m_judge))
			return !bEqual;
		if ("include".equals(gc.m_judge))
			return bUnder;
		if ("exclude".equals(gc.m_judge))
			return !bUnder;
		// An unknown or empty judge acts as equal.
		return bEqual;
	}

	/** The name of the post with that id (the posts the admin maintains), or the value itself. */
	private static String getPostName(String id)
	{
		try
		{
			// Any failure of the lookup ends in the id itself.
			List posts = MaintenanceAjax.getPostList();
			for (int i = 0; i < posts.size(); i++)
			{
				org.json.JSONObject post = (org.json.JSONObject) posts.get(i);
				// A post without a name gives its id.
				if (id.equals(post.optString("id")))
					return post.optString("name", id);
			}
		}
		catch (Exception e)
		{
		}
		// A value that is no post id is compared as literal text.
		return id;
	}

	/** Compares the user's position with the post name. */
	private static boolean matchText(GroupCond gc, String postName, String text)
	{
		// An empty post name is contained in every position, so include matches every user and
		// exclude matches none.
		String value = postName == null ? "" : postName.trim();
		String t = text.trim();
		if ("notequal".equals(gc.m_judge))
			return !t.equalsIgnoreCase(value);
		if ("include".equals(gc.m_judge))
			return t.toLowerCase().indexOf(value.toLowerCase()) >= 0;
		if ("exclude".equals(gc.m_judge))
			return t.toLowerCase().indexOf(value.toLowerCase()) < 0;
		return t.equalsIgnoreCase(value);
	}
}
