package dorvetix.search;

/**
 * One in/out record (a mail sent or received) of a user's trace.
 */
public class InoutEntity {
	public int iType = 0;
	/**
	 * Strings start empty rather than null.
	 */
	public String MessageID = "";
	public long lTime = 0;
	public String From = "";
	public String To = "";
	public String Subject = "";
}
