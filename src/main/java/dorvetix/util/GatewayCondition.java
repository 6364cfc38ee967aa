package dorvetix.util;

/**
 * A condition under which outgoing mail goes through the remote gateway: Cond is IP, FROM, FROMDOMAIN, RCPT, RCPTDOMAIN or RCPTNOTLOCAL and CondContent the
 * value to match. Written as &lt;GATEWAYCONDITION&gt;&lt;RCPTDOMAIN&gt;example.com&lt;/RCPTDOMAIN&gt;&lt;/GATEWAYCONDITION&gt;.
 */
public class GatewayCondition
{
	/**
	 * Cond is written as the XML element name, so it must be a valid tag.
	 */
	public String Cond = "";
	public String CondContent = "";

	public GatewayCondition()
	{
	}
}
