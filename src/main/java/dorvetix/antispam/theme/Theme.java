package dorvetix.antispam.theme;

/**
 * A spam theme of conf/themelist.xml: words looked for in subject, content and attachment
 * names; a mail that hits matchnum of them gets the score.
 */
public class Theme {
	public String id = "";
	public String name = "";
	/**
	 * The score is added to the total when the theme matches.
	 */
	public float score = 0;
	/**
	 * This is the least number of distinct words that must be found. Zero still needs at least one
	 * hit.
	 */
	public int matchnum = 0;
	public String subject = "";
	public String content = "";
	public String attachmentname = "";
}
