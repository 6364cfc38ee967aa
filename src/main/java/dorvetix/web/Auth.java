package dorvetix.web;

import dorvetix.auth.LDAPSimpleAuth;
import dorvetix.util.UserAccount;

/**
 * How the web side checks a user: auth gives the UserInfo of a right user name and password,
 * createUserInfo gives it without a password (the caller has checked the user otherwise), log
 * records a sign-in. The accounts are the mail server's own (see InnerAuth); with USER_AUTH_TYPE
 * LDAP_SIMPLE the password is checked against the directory (LDAPSimpleAuth).
 */
public class Auth {

	public UserInfo auth(String uid, String pwd, String domain) {
		// Any null argument fails; an empty local password is left to checkPassword.
		if (uid == null || domain == null || pwd == null) {
			return null;
		}
		UserInfo ui = createUserInfo(uid, domain);
		if (ui == null || ui.account == null) {
			return null;
		}
		// Type 3 is LDAP_SIMPLE; the root domain always uses its own password. An empty password
		// is refused before asking the directory, since a simple bind with no password can succeed
		// without a check.
		if (ServerConf.i_AUTHTYPE == 3 && !"root".equals(ui.domain)) {
			// LDAP_SIMPLE: the accounts are the mail server's, the password is the directory's
			return !pwd.equals("") && LDAPSimpleAuth.auth(ui.getUid(), pwd, ui.domain) ? ui : null;
		}
		if (!ui.account.checkPassword(pwd)) {
			return null;
		}
		return ui;
	}

	public UserInfo createUserInfo(String uid, String domain) {
		if (uid == null || domain == null) {
			return null;
		}
		// Trimmed and lower-cased, so the lookup ignores case and surrounding spaces.
		return UserInfo.getSimpleUserInfo(uid.trim().toLowerCase(), domain.trim().toLowerCase());
	}

	/** sign-in from another application (apptype); the account and password are the same */
	public UserInfo findUserInfo(String uid, String pwd, String domain, String apptype) {
		return auth(uid, pwd, domain);
	}

	/** records a successful sign-in of cn (user@domain) at l_time from ip */
	public void log(String cn, long l_time, String ip) {
		if (MailMain.s_log != null) {
			MailMain.s_log.log("0", 2, 1002, cn + "(" + ip + ") auth at " + l_time);
		}
	}
}
