package dorvetix.search;

/**
 * One mail found by a search of a user's mail index.
 */
public class SearchEntity {
	public String sUsername = "";
	public String sDomain = "";
	public String sFolderCode = "";
	public String sMsgid = "";
	public String sFrom = "";
	public String sTo = "";
	public String sSubject = "";
	/**
	 * Filled from the index field showdate and written to JSON as date.
	 */
	public String sDate = "";
	public String sSize = "";
	public String sContent = "";
	/** names of the attachments, or null */
	public String sAttachment = null;
	/** 0 new, 1 read */
	public int mail_flag = 0;
}
