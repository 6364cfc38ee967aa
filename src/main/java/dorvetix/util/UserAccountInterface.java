package dorvetix.util;

/**
 * Callback for another system that mirrors the mail accounts: an implementing class named in the
 * server configuration (SYS_USERACCOUNTINTERFACE_CLASS) is loaded at start into
 * UserAccount.m_UAI and told of every account that is added, changed or deleted and of every
 * domain that is deleted. A failure is logged by the caller and does not stop the change.
 */
public interface UserAccountInterface
{
	/**
	 * The caller logs an exception and the account change still goes through.
	 */
	public void add(UserAccount ua) throws Exception;

	public void update(UserAccount ua) throws Exception;

	/**
	 * The account is named by user and domain only.
	 */
	public void deleteUser(String username, String domain) throws Exception;

	public void deleteDomain(String domain) throws Exception;
}
