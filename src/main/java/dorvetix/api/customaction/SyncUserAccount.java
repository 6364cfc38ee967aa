package dorvetix.api.customaction;

/**
 * A customer's account synchronisation, named by SYS_CUSTOMACTION_SYNCUSERACCOUNT in the config
 * and loaded by class name (public no-argument constructor). The AutoSyncAccount job calls sync
 * every SYS_CUSTOMACTION_SYNCUSERACCOUNT_INTERVAL minutes: it brings the mail accounts (and the
 * organisation) in line with the other system. Returns 0 on success.
 */
public interface SyncUserAccount
{
	/**
	 * This is called once per interval by AutoSyncAccount. 0 means success.
	 */
	public int sync();
}
