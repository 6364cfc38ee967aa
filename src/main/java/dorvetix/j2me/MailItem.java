package dorvetix.j2me;

/**
 * One line of a message list (folder list, unread list, search result) for the J2ME client.
 * Flag is the index's mail flag (1 = read); hasAttach 0 or 1; mbtype the folder and content the
 * text found, both set only for search results.
 */
public class MailItem
{
	/**
	 * Strings start empty and numbers at zero. mbtype and content stay empty outside search
	 * results.
	 */
	public String Id = "";
	public String Subject = "";
	public String MessageDate = "";
	public String ReceviceDate = "";
	public String From = "";
	public String To = "";
	public long Size = 0;
	public int Flag = 0;
	public int hasAttach = 0;
	public String mbtype = "";
	public String content = "";
}
