package dorvetix.init.convertor;

import java.util.Hashtable;

import dorvetix.web.UserInfo;

/**
 * A converter of the mail (or addresses, net disk files, accounts) of another mail system into
 * this server, driven by ConvertFromOthermail: init, getUserPath per domain, createUser, convert
 * per user, close. ConvertorAdmin finds a converter by getName().
 */
public interface Convertor
{
	/** The name the convert page passes as sourcetype. */
	public String getName();

	/** path: the other system's data path; cond: the users to convert; defaultdomain and the password given to created users. */
	public void init(String path, String cond, String defaultdomain, String defaultPassword);

	/** The same for converters that read the other system's database ("DataBaseMail"). */
	public void init(String path, String cond, String defaultdomain, String defaultPassword, String db_driver, String db_url,
			String db_user, String db_pass);

	/** user name to the user's data path, for one domain; null when the domain has none. */
	public Hashtable getUserPath(String domain);

	/** Creates the accounts found; 0 on success. */
	public int createUser(String username, String domain, String defaultPassword);

	/** Converts the data of one user; the result counts what was converted. */
	public ConvertResult convert(UserInfo userinfo);

	/**
	 * Ends the run that init started. ConvertorAdmin hands out a fresh instance for each run, so a
	 * closed converter is not reused.
	 */
	public void close();
}
