/*
 * Holds the conditional member rules of one group and moves them between memory and the XML file.
 * init reads the file through ConfParam into GroupCondUser objects, and callers change the list
 * with addGroupCondUser and deleteGroupCondUser, or change a rule's conditions through
 * GroupCondUser. save then writes the whole list back to the path that init remembered. m_domain
 * must be set before init or addGroupCondUser, since both copy it into the rules, and newId gives
 * the ids for rules and for their conditions alike.
 */
package dorvetix.util.group;

import java.util.ArrayList;
import java.util.Vector;

import dorvetix.util.ConfParam;
import dorvetix.util.Param;
import dorvetix.util.SysConts;
import dorvetix.util.Util;

/**
 * The conditional member rules of a group account, kept in the group's folder (FILENAME):
 * <pre>
 * &lt;groupcondusers&gt;
 *   &lt;groupconduser id=".." desc=".."&gt;
 *     &lt;groupcond id=".." field="deptid|post" judge="equal|notequal|include|exclude" value=".."/&gt;
 *   &lt;/groupconduser&gt;
 * &lt;/groupcondusers&gt;
 * </pre>
 */
public class GroupCondUsers
{
	public static final String FILENAME = "groupcondusers.xml";

	public String m_domain = "";
	public String m_username = "";
	public ArrayList alGroupCondUser = new ArrayList();
	/**
	 * Set only by init; while it is null, save does nothing.
	 */
	private String m_File = null;
	/**
	 * The last id handed out, shared by all instances and guarded by the class lock of newId.
	 */
	private static long s_lLastId = 0;

	public GroupCondUsers()
	{
	}

	/** A new unique id (time based). */
	static synchronized String newId()
	{
		long l = System.currentTimeMillis();
		// Two calls in the same millisecond, or a clock that went back, still get rising ids: with
		// s_lLastId at 1000 and the clock at 1000, the result is 1001.
		if (l <= s_lLastId)
			l = s_lLastId + 1;
		s_lLastId = l;
		return String.valueOf(l);
	}

	/** Loads the file; a missing file gives an empty list. */
	public void init(String strFile)
	{
		m_File = strFile;
		// Cleared first, so a second init replaces the list rather than adding to it; on a failed
		// Open the list stays empty.
		alGroupCondUser.clear();
		ConfParam cf = new ConfParam();
		if (cf.Open(strFile) != 0)
			return;
		Vector v = cf.GetParamVt("groupcondusers.groupconduser");
		for (int i = 0; i < v.size(); i++)
		{
			Param p = (Param) v.get(i);
			GroupCondUser gcu = new GroupCondUser();
			gcu.m_id = Util.nullToEmpty(p.getAttribte("id"));
			gcu.m_desc = Util.nullToEmpty(p.getAttribte("desc"));
			gcu.m_domain = m_domain;
			// Rules without an id, or whose id was already read, are skipped, so the first one in
			// the file wins.
			if (gcu.m_id.length() == 0 || getGroupCondUser(gcu.m_id) != null)
				continue;
			Vector vc = p.getSubParams("groupcond");
			for (int k = 0; vc != null && k < vc.size(); k++)
			{
				Param pc = (Param) vc.get(k);
				GroupCond gc = new GroupCond();
				gc.m_id = Util.nullToEmpty(pc.getAttribte("id"));
				gc.m_field = Util.nullToEmpty(pc.getAttribte("field"));
				gc.m_judge = Util.nullToEmpty(pc.getAttribte("judge"));
				gc.m_value = Util.nullToEmpty(pc.getAttribte("value"));
				// Conditions follow the same rule within their rule; field, judge and value are
				// kept as read, even when empty.
				if (gc.m_id.length() > 0 && gcu.getGroupCond(gc.m_id) == null)
					gcu.m_alGroupCond.add(gc);
			}
			alGroupCondUser.add(gcu);
		}
	}

	public GroupCondUser getGroupCondUser(String id)
	{
		if (id == null)
			return null;
		for (int i = 0; i < alGroupCondUser.size(); i++)
		{
			GroupCondUser gcu = (GroupCondUser) alGroupCondUser.get(i);
			if (id.equals(gcu.m_id))
				return gcu;
		}
		return null;
	}

	/**
	 * Adds the rule; when one of the same id exists only its description is changed (its
	 * conditions stay). An empty id gets a new one.
	 */
	public void addGroupCondUser(GroupCondUser gcu)
	{
		if (gcu == null)
			return;
		if (gcu.m_id == null || gcu.m_id.length() == 0)
			gcu.m_id = newId();
		GroupCondUser old = getGroupCondUser(gcu.m_id);
		// In this case the object passed in is not stored, so any conditions set on it are not
		// kept.
		if (old != null)
		{
			old.m_desc = gcu.m_desc;
			return;
		}
		if (gcu.m_domain == null || gcu.m_domain.length() == 0)
			gcu.m_domain = m_domain;
		alGroupCondUser.add(gcu);
	}

	public void deleteGroupCondUser(String id)
	{
		GroupCondUser gcu = getGroupCondUser(id);
		if (gcu != null)
			alGroupCondUser.remove(gcu);
	}

	/** Writes the rules back to the file given to init. */
	public void save()
	{
		if (m_File == null)
			return;
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"" + SysConts.New_FileCharSet + "\"?>\r\n");
		sb.append("<groupcondusers>\r\n");
		for (int i = 0; i < alGroupCondUser.size(); i++)
		{
			GroupCondUser gcu = (GroupCondUser) alGroupCondUser.get(i);
			sb.append("  <groupconduser id=\"" + enc(gcu.m_id) + "\" desc=\"" + enc(gcu.m_desc) + "\">\r\n");
			for (int k = 0; k < gcu.m_alGroupCond.size(); k++)
			{
				GroupCond gc = (GroupCond) gcu.m_alGroupCond.get(k);
				sb.append("    <groupcond id=\"" + enc(gc.m_id) + "\" field=\"" + enc(gc.m_field) + "\" judge=\""
						+ enc(gc.m_judge) + "\" value=\"" + enc(gc.m_value) + "\"/>\r\n");
			}
			sb.append("  </groupconduser>\r\n");
		}
		sb.append("</groupcondusers>\r\n");
		java.io.File f = new java.io.File(m_File);
		// The parent folder is created so that the first save for a group whose folder does not
		// exist yet can write the file.
		if (f.getParentFile() != null && !f.getParentFile().exists())
			f.getParentFile().mkdirs();
		Util.lockWrite(m_File, sb, SysConts.New_FileCharSet);
	}

	private static String enc(String str)
	{
		return Util.htmlspecialchars(str, false, false);
	}
}
