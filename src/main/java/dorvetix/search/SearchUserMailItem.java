package dorvetix.search;

import dorvetix.mailindex.IndexItem;

/**
 * A mail chosen in an admin search of users' mail: the user, the folder and the mail.
 */
public class SearchUserMailItem {
	public String uid = "";
	public String domain = "";
	public String foldername = "";
	public IndexItem ii = null;
}
