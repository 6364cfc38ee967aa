package dorvetix.web;

/**
 * A mailbox opened in a user's session: UserInfo hands out ids ("1", "2", ...) and keeps
 * each opened box by id; the box named "pub" survives UserInfo.clearMailbox.
 */
public class Mailbox
{
	/**
	 * Kept as text; it is "" until UserInfo hands out an id.
	 */
	public String id = "";
	public String name = "";
}
