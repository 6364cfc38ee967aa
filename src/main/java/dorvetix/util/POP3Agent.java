package dorvetix.util;

/**
 * One outside POP3 mailbox that the server fetches for a user (pop3agent.xml in the user's
 * folder): server, port, login, whether to use SSL, whether to remove the fetched messages from
 * the outside server, and the folder the fetched mails go to (moveto). The password is kept
 * decoded here and written encoded (Password.encode).
 */
public class POP3Agent
{
	public String id = "";
	public String server = "";
	/**
	 * 110 is the standard POP3 port, used when the file gives none.
	 */
	public int port = 110;
	public String username = "";
	/**
	 * The password is held here in plain form; it is encoded only when written to the file.
	 */
	public String password = "";
	public String moveto = "";
	public boolean removemessage = false;
	public boolean ssl = false;

	public POP3Agent()
	{
	}
}
