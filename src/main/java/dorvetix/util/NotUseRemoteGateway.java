package dorvetix.util;

/**
 * A condition under which outgoing mail does not go through the remote gateway: Cond is IP, FROM, FROMDOMAIN, RCPT, RCPTDOMAIN or RCPTNOTLOCAL and CondContent the
 * value to match. Written as &lt;NOTUSEREMOTEGATEWAY&gt;&lt;RCPTDOMAIN&gt;example.com&lt;/RCPTDOMAIN&gt;&lt;/NOTUSEREMOTEGATEWAY&gt;.
 */
public class NotUseRemoteGateway
{
	/**
	 * Cond is written as the tag name, so it must be a valid XML element name.
	 */
	public String Cond = "";
	public String CondContent = "";

	public NotUseRemoteGateway()
	{
	}
}
