package dorvetix.auth;

/**
 * A one-time sign-in ticket given to another system (remote API, web service, cluster peer):
 * whoever brings sid before ltimeout signs in as username@domain without a password.
 */
public class SidLogin {
	/**
	 * putSidLogin stores a ticket under the sid it is given, not under this field.
	 */
	public String sid = null;
	public String username = null;
	public String domain = null;
	/** expiry time in ms since 1970 */
	public long ltimeout = 0;
}
