/*
 * Keeps the SMTP gateway rules in an ordered list that callers fill and edit directly. Lookup and
 * removal key on Cond and CondContent with exact, case-sensitive equality, moveId reorders by
 * swapping neighbours, and getListXML writes the list, in order, as GATEWAY elements.
 */
package dorvetix.util;

import java.util.ArrayList;

/**
 * The gateway rules of the SMTP server, in the order they are tried; a condition with its
 * content appears once.
 */
public class GatewayList
{
	public ArrayList alGateway = new ArrayList();

	public GatewayList()
	{
	}

	public Gateway findGateway(String cond, String condContent)
	{
		for (int i = 0; i < alGateway.size(); i++)
		{
			Gateway g = (Gateway) alGateway.get(i);
			// Both fields must be non-null here, since equals is called on them.
			if (g.Cond.equals(cond) && g.CondContent.equals(condContent))
				return g;
		}
		return null;
	}

	public void delGateway(String cond, String condContent)
	{
		Gateway g = findGateway(cond, condContent);
		// Only the first match is removed; nothing happens when there is none.
		if (g != null)
			alGateway.remove(g);
	}

	/** Moves the gateway with that id (Cond_CondContent) one place up (-1) or down (1). */
	public void moveId(String id, int iStep)
	{
		for (int i = 0; i < alGateway.size(); i++)
		{
			Gateway g = (Gateway) alGateway.get(i);
			if ((g.Cond + "_" + g.CondContent).equals(id))
			{
				int j = i + iStep;
				// A step past either end does nothing: moving the first rule up gives j = -1, so
				// the list stays as it is and the method still returns.
				if (j >= 0 && j < alGateway.size())
				{
					alGateway.set(i, alGateway.get(j));
					alGateway.set(j, g);
				}
				return;
			}
		}
	}

	/** The GATEWAY elements, each line starting with strIndent. */
	public String getListXML(String strIndent)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < alGateway.size(); i++)
		{
			Gateway g = (Gateway) alGateway.get(i);
			sb.append(strIndent).append("<GATEWAY>\r\n");
			sb.append(strIndent).append("   <CONDITION>").append(g.Cond).append(':');
			sb.append(Util.htmlspecialchars(Util.nullToEmpty(g.CondContent), false, false)).append("</CONDITION>\r\n");
			sb.append(strIndent).append("   <FORWARD>").append(Util.htmlspecialchars(Util.nullToEmpty(g.Forward), false, false)).append("</FORWARD>\r\n");
			sb.append(strIndent).append("   <REPLACESENDER>").append(Util.htmlspecialchars(Util.nullToEmpty(g.ReplaceSender), false, false)).append("</REPLACESENDER>\r\n");
			sb.append(strIndent).append("   <REPLACERCPT>").append(Util.htmlspecialchars(Util.nullToEmpty(g.ReplaceRcpt), false, false)).append("</REPLACERCPT>\r\n");
			sb.append(strIndent).append("   <NEEDAUTH>").append(Util.getStr4Bool(g.NeedAuth)).append("</NEEDAUTH>\r\n");
			sb.append(strIndent).append("   <INNER>").append(Util.getStr4Bool(g.Inner)).append("</INNER>\r\n");
			sb.append(strIndent).append("   <AUTHTYPE>").append(Util.htmlspecialchars(Util.nullToEmpty(g.AuthType), false, false)).append("</AUTHTYPE>\r\n");
			sb.append(strIndent).append("</GATEWAY>\r\n");
		}
		return sb.toString();
	}
}
