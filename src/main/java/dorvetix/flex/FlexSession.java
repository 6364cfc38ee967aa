package dorvetix.flex;

/**
 * Reply of the Flex client's sign-in (Login.login): the web session opened for it, whose id the
 * client passes to the MailAdmin calls.
 */
public class FlexSession
{
	/**
	 * All three fields start as empty strings rather than null.
	 */
	public String sessionid = "";
	public String username = "";
	public String domain = "";
}
