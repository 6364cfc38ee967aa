package dorvetix.virtual;

/**
 * A virtual domain: another name under which the mailboxes of a real domain are reached.
 */
public class VirtualDomain {
	/**
	 * Held trimmed and lower-cased when read from the file, and never empty there.
	 */
	public String virtualname = "";

	public String realname = "";
}
