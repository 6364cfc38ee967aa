package dorvetix.api.customaction;

/**
 * A customer's password synchronisation, named by SYS_CUSTOMACTION_SYNCPASSWORD in the config and
 * loaded by class name. The tcp server command SyncPassword calls sync for one account
 * (username, domain) whose password changed in the other system. Returns 0 on success.
 */
public interface SyncUserPassword
{
	/**
	 * This is called once per changed account. 0 means success.
	 */
	public int sync(String username, String domain);
}
