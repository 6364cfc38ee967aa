package dorvetix.auth;

/**
 * An outside check of web sign-ins (SYS_WEB_AUTH_CLASS, e.g. Active Directory). auth returns
 * 0: the user and password are right, 2: right but the password must be changed, 6: wrong user
 * name or password (other values: refused).
 */
public interface WebAuthInterface {
	/**
	 * The user name and the domain are passed separately. The return values are as listed above.
	 */
	public int auth(String username, String domain, String password);
}
