package dorvetix.maildir;

/**
 * One root directory of the user mail folders (&lt;path&gt;/&lt;domain&gt;/&lt;user&gt;) and how many
 * users it may take (-1 no limit).
 */
public class MaildirEntry {
	public String m_Path = "";
	/**
	 * -1 means this root takes any number of users.
	 */
	public int m_MaxUsers = -1;
}
