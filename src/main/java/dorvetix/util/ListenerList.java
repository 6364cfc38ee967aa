package dorvetix.util;

import java.util.ArrayList;

/**
 * The listeners of one server; an ip and port pair appears once.
 */
public class ListenerList
{
	public ArrayList alListener = new ArrayList();

	public ListenerList()
	{
	}

	public Listener findListener(String ip, int port)
	{
		for (int i = 0; i < alListener.size(); i++)
		{
			Listener l = (Listener) alListener.get(i);
			// The ip must match exactly and case-sensitively; a listener with a null ip never
			// matches.
			if (l.port == port && l.ip != null && l.ip.equals(ip))
				return l;
		}
		return null;
	}

	public void delListener(String ip, int port)
	{
		Listener l = findListener(ip, port);
		// Only the first match is removed.
		if (l != null)
			alListener.remove(l);
	}

	/** The LISTENER elements, one a line, each line starting with strIndent. */
	public String getListXML(String strIndent)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < alListener.size(); i++)
		{
			Listener l = (Listener) alListener.get(i);
			sb.append(strIndent).append("<LISTENER>");
			// Only ip is escaped; port and ssl are written as a number and a flag.
			sb.append("<IP>").append(Util.htmlspecialchars(l.ip, false, false)).append("</IP>");
			sb.append("<PORT>").append(l.port).append("</PORT>");
			sb.append("<SSL>").append(Util.getStr4Bool(l.ssl)).append("</SSL>");
			sb.append("</LISTENER>\r\n");
		}
		return sb.toString();
	}
}
