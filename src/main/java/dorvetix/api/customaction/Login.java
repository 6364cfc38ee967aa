package dorvetix.api.customaction;

import dorvetix.web.UserInfo;

/**
 * A customer's sign-in check, named by SYS_CUSTOMACTION_LOGINCLASS in the config and loaded by
 * class name. Login calls it for every account other than postmaster@root: it checks the password
 * against the other system and returns the signed-in user, or null to refuse.
 */
public interface Login
{
	/**
	 * Returning null refuses the sign-in. postmaster@root never comes here.
	 */
	public UserInfo login(String username, String domain, String password);
}
