package dorvetix.util;

/**
 * A remote gateway for outgoing mail: an account (SMAIL_REMOTEGATEWAY_MAILADDRESS) on another
 * SMTP server (SMAIL_REMOTEGATEWAY_SERVER) that mail is sent through, with the login
 * (SMAIL_REMOTEGATEWAY_AUTH, _USERNAME, _PASSWORD in clear text; encoded in the file) and SSL.
 */
public class RemoteGateway
{
	/**
	 * All fields start empty. The password is held in clear text here and is only encoded when
	 * getListXML writes it.
	 */
	public String SMAIL_REMOTEGATEWAY_SERVER = "";
	public String SMAIL_REMOTEGATEWAY_MAILADDRESS = "";
	public String SMAIL_REMOTEGATEWAY_AUTH = "";
	public String SMAIL_REMOTEGATEWAY_USERNAME = "";
	public String SMAIL_REMOTEGATEWAY_PASSWORD = "";
	public boolean SMAIL_REMOTEGATEWAY_SSL = false;

	public RemoteGateway()
	{
	}
}
