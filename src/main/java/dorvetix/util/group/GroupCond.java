package dorvetix.util.group;

/**
 * One condition of a conditional group member rule: m_field "deptid" (m_value a department uid
 * or an enterprise id) or "post" (m_value the id of a post the admin maintains, matched
 * by its name against the users' position), m_judge one of "equal", "notequal",
 * "include" (in the department or one below it / position contains the value), "exclude" (the
 * opposite of include).
 */
public class GroupCond
{
	public String m_id = "";
	public String m_field = "";
	/**
	 * Loaded conditions take their judge from the file. A missing one becomes "", which the
	 * matchers in GroupCondUser treat as equal.
	 */
	public String m_judge = "equal";
	public String m_value = "";

	public GroupCond()
	{
	}
}
