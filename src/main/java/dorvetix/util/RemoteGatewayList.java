/*
 * Holds the remote gateways as an ordered list, looked up by mail address and reordered by
 * swapping neighbours. The list is written out as SMAIL_REMOTEGATEWAY blocks in list order, with
 * each gateway's fields as child elements one indent level deeper.
 */
package dorvetix.util;

import java.util.ArrayList;

/**
 * The remote gateways, in the order they are used; a mail address appears once.
 */
public class RemoteGatewayList
{
	public ArrayList alRemoteGateway = new ArrayList();

	public RemoteGatewayList()
	{
	}

	/**
	 * Returns the first gateway whose mail address equals the argument exactly; null when none
	 * matches, including for a null argument.
	 */
	public RemoteGateway findRemoteGateway(String mailaddress)
	{
		for (int i = 0; i < alRemoteGateway.size(); i++)
		{
			RemoteGateway rg = (RemoteGateway) alRemoteGateway.get(i);
			if (rg.SMAIL_REMOTEGATEWAY_MAILADDRESS.equals(mailaddress))
				return rg;
		}
		return null;
	}

	public void delRemoteGateway(String mailaddress)
	{
		RemoteGateway rg = findRemoteGateway(mailaddress);
		if (rg != null)
			alRemoteGateway.remove(rg);
	}

	/** Moves the gateway of that mail address one place up (-1) or down (1). */
	public void moveId(String mailaddress, int iStep)
	{
		RemoteGateway rg = findRemoteGateway(mailaddress);
		if (rg == null)
			return;
		int i = alRemoteGateway.indexOf(rg);
		int j = i + iStep;
		// Only a target inside the list swaps places: with [A, B, C], moveId(B, -1) gives i=1, j=0
		// and [B, A, C], while moving A up gives j=-1 and leaves the list unchanged.
		if (j >= 0 && j < alRemoteGateway.size())
		{
			alRemoteGateway.set(i, alRemoteGateway.get(j));
			alRemoteGateway.set(j, rg);
		}
	}

	/** The SMAIL_REMOTEGATEWAY elements, each line starting with strIndent. */
	public String getListXML(String strIndent)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < alRemoteGateway.size(); i++)
		{
			RemoteGateway rg = (RemoteGateway) alRemoteGateway.get(i);
			sb.append(strIndent).append("<SMAIL_REMOTEGATEWAY>\r\n");
			element(sb, strIndent, "SMAIL_REMOTEGATEWAY_SERVER", Util.htmlspecialchars(rg.SMAIL_REMOTEGATEWAY_SERVER, false, false));
			element(sb, strIndent, "SMAIL_REMOTEGATEWAY_MAILADDRESS", Util.htmlspecialchars(rg.SMAIL_REMOTEGATEWAY_MAILADDRESS, false, false));
			element(sb, strIndent, "SMAIL_REMOTEGATEWAY_AUTH", Util.htmlspecialchars(rg.SMAIL_REMOTEGATEWAY_AUTH, false, false));
			element(sb, strIndent, "SMAIL_REMOTEGATEWAY_USERNAME", Util.htmlspecialchars(rg.SMAIL_REMOTEGATEWAY_USERNAME, false, false));
			// The password is written through Password.encode, so the file holds the prefixed
			// form; a null password becomes an empty element.
			element(sb, strIndent, "SMAIL_REMOTEGATEWAY_PASSWORD", Password.encode(Util.nullToEmpty(rg.SMAIL_REMOTEGATEWAY_PASSWORD)));
			element(sb, strIndent, "SMAIL_REMOTEGATEWAY_SSL", Util.getStr4Bool(rg.SMAIL_REMOTEGATEWAY_SSL));
			sb.append(strIndent).append("</SMAIL_REMOTEGATEWAY>\r\n");
		}
		return sb.toString();
	}

	/**
	 * Writes one child element three spaces deeper than strIndent; value is appended as given, so
	 * callers convert it first.
	 */
	private static void element(StringBuffer sb, String strIndent, String name, String value)
	{
		sb.append(strIndent).append("   <").append(name).append('>').append(value).append("</").append(name).append(">\r\n");
	}
}
