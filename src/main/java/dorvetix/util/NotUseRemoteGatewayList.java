/*
 * Keeps the conditions for skipping the remote gateway in one list. It finds or removes an entry
 * by its exact condition and content pair, and writes the whole list as NOTUSEREMOTEGATEWAY
 * elements.
 */
package dorvetix.util;

import java.util.ArrayList;

/**
 * The conditions under which the remote gateway is not used; a condition with its content appears once.
 */
public class NotUseRemoteGatewayList
{
	public ArrayList alNotUseRemoteGateway = new ArrayList();

	public NotUseRemoteGatewayList()
	{
	}

	/**
	 * Returns the first entry whose Cond and CondContent both equal the arguments, compared
	 * case-sensitively; a null argument matches nothing.
	 */
	public NotUseRemoteGateway findNotUseRemoteGateway(String cond, String condContent)
	{
		for (int i = 0; i < alNotUseRemoteGateway.size(); i++)
		{
			NotUseRemoteGateway c = (NotUseRemoteGateway) alNotUseRemoteGateway.get(i);
			if (c.Cond.equals(cond) && c.CondContent.equals(condContent))
				return c;
		}
		return null;
	}

	public void delNotUseRemoteGateway(String cond, String condContent)
	{
		NotUseRemoteGateway c = findNotUseRemoteGateway(cond, condContent);
		if (c != null)
			alNotUseRemoteGateway.remove(c);
	}

	/** The NOTUSEREMOTEGATEWAY elements, each line starting with strIndent. */
	public String getListXML(String strIndent)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < alNotUseRemoteGateway.size(); i++)
		{
			NotUseRemoteGateway c = (NotUseRemoteGateway) alNotUseRemoteGateway.get(i);
			// An entry without a condition name would give an empty tag, so it is left out of the
			// output.
			if (c.Cond == null || c.Cond.length() == 0)
				continue;
			sb.append(strIndent).append("<NOTUSEREMOTEGATEWAY><").append(c.Cond).append('>');
			sb.append(Util.htmlspecialchars(c.CondContent, false, false));
			sb.append("</").append(c.Cond).append("></NOTUSEREMOTEGATEWAY>\r\n");
		}
		return sb.toString();
	}
}
