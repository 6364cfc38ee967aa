package dorvetix.distribute;

/**
 * An account that lives on another node of the distributed installation.
 */
public class User {
	public String ip = "";

	public String username = "";

	public String domain = "";

	/** The key of the account in lists: ip|username|domain. */
	public String getUserKey() {
		return ip + "|" + username + "|" + domain;
	}
}
