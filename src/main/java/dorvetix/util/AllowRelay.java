package dorvetix.util;

/**
 * A condition under which the SMTP server relays mail (to any destination): Cond is IP, FROM, FROMDOMAIN, RCPT, RCPTDOMAIN or RCPTNOTLOCAL and CondContent the
 * value to match. Written as &lt;ALLOWRELAY&gt;&lt;RCPTDOMAIN&gt;example.com&lt;/RCPTDOMAIN&gt;&lt;/ALLOWRELAY&gt;.
 */
public class AllowRelay
{
	/**
	 * Both fields start empty rather than null, so AllowRelayList can compare them without a null
	 * check.
	 */
	public String Cond = "";
	public String CondContent = "";

	public AllowRelay()
	{
	}
}
