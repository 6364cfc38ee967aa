/*
 * Keeps the send-failure conditions in a list keyed by name. It finds or removes one by its exact
 * name and writes them all as SENDFAILCOND elements.
 */
package dorvetix.util;

import java.util.ArrayList;

/**
 * The send-failure conditions; a name appears once.
 */
public class SendFailCondList
{
	public ArrayList alSendFailCond = new ArrayList();

	public SendFailCondList()
	{
	}

	/**
	 * Returns the first condition with exactly that name, compared case-sensitively, or null.
	 */
	public SendFailCond findSendFailCond(String name)
	{
		for (int i = 0; i < alSendFailCond.size(); i++)
		{
			SendFailCond c = (SendFailCond) alSendFailCond.get(i);
			if (c.Name.equals(name))
				return c;
		}
		return null;
	}

	public void delSendFailCond(String name)
	{
		SendFailCond c = findSendFailCond(name);
		if (c != null)
			alSendFailCond.remove(c);
	}

	/** The SENDFAILCOND elements, each line starting with strIndent. */
	public String getListXML(String strIndent)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < alSendFailCond.size(); i++)
		{
			SendFailCond c = (SendFailCond) alSendFailCond.get(i);
			// Each condition becomes one line: the indent, then NAME and CONTENT inside a single
			// SENDFAILCOND element, ending in CRLF.
			sb.append(strIndent).append("<SENDFAILCOND><NAME>").append(Util.htmlspecialchars(c.Name, false, false));
			sb.append("</NAME><CONTENT>").append(Util.htmlspecialchars(c.CondContent, false, false));
			sb.append("</CONTENT></SENDFAILCOND>\r\n");
		}
		return sb.toString();
	}
}
