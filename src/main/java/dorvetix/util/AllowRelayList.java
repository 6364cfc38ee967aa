/*
 * Holds relay conditions in an ordered list with lookup by condition and content, removal, and
 * output as ALLOWRELAY XML elements.
 */
package dorvetix.util;

import java.util.ArrayList;

/**
 * The relay conditions of the SMTP server; a condition with its content appears once.
 */
public class AllowRelayList
{
	public ArrayList alAllowRelay = new ArrayList();

	public AllowRelayList()
	{
	}

	/**
	 * Both parts must be equal exactly, case included; the first match is returned.
	 */
	public AllowRelay findAllowRelay(String cond, String condContent)
	{
		for (int i = 0; i < alAllowRelay.size(); i++)
		{
			AllowRelay c = (AllowRelay) alAllowRelay.get(i);
			if (c.Cond.equals(cond) && c.CondContent.equals(condContent))
				return c;
		}
		return null;
	}

	/**
	 * Removes only the first matching entry; no match does nothing.
	 */
	public void delAllowRelay(String cond, String condContent)
	{
		AllowRelay c = findAllowRelay(cond, condContent);
		if (c != null)
			alAllowRelay.remove(c);
	}

	/** The ALLOWRELAY elements, each line starting with strIndent. */
	public String getListXML(String strIndent)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < alAllowRelay.size(); i++)
		{
			AllowRelay c = (AllowRelay) alAllowRelay.get(i);
			// Entries without a condition are left out, since the condition becomes the element
			// name.
			if (c.Cond == null || c.Cond.length() == 0)
				continue;
			// The condition is written as the tag name as is, while the content is escaped with
			// Util.htmlspecialchars.
			sb.append(strIndent).append("<ALLOWRELAY><").append(c.Cond).append('>');
			sb.append(Util.htmlspecialchars(c.CondContent, false, false));
			sb.append("</").append(c.Cond).append("></ALLOWRELAY>\r\n");
		}
		return sb.toString();
	}
}
