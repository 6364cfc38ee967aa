package dorvetix.util;

/**
 * One listening address of a server (SMTP, POP3, IMAP4, XMPP ...): ip ("all" for every
 * address), port and whether the connection is SSL. Written in the configuration as
 * &lt;LISTENER&gt;&lt;IP&gt;..&lt;/IP&gt;&lt;PORT&gt;..&lt;/PORT&gt;&lt;SSL&gt;..&lt;/SSL&gt;&lt;/LISTENER&gt;.
 */
public class Listener
{
	/**
	 * "all" stands for every address.
	 */
	public String ip = "all";
	public int port = 0;
	public boolean ssl = false;

	public Listener()
	{
	}
}
