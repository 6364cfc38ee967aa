package dorvetix.util;

/**
 * Start-up step of the server information and licence state, run once by StartThread /
 * AutoRunMain. It takes a snapshot of the mail server information (MailServerInfo). This build
 * holds no licence verifier: no licence is ever taken as valid here (the licences the
 * administrator stores are only listed, as "unverified", by LicenceAjax).
 */
public class MailServerInfoT
{
	/** the information read at start-up */
	public static MailServerInfo s_info = null;

	/**
	 * Synchronized, so concurrent calls build and publish their snapshots one at a time.
	 */
	public static synchronized void init()
	{
		MailServerInfo msi = new MailServerInfo();
		// If msi.init fails part way, the fields filled so far are still published, so s_info is
		// never null once init() returns.
		try
		{
			msi.init();
		}
		catch (Exception e)
		{
		}
		s_info = msi;
	}
}
