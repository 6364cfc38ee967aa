package dorvetix.trace;

/**
 * One traced (sent) mail in the list of a user's traced mails.
 */
public class TraceMain {
	public String Message_id = "";
	public String Msgid = "";
	public String MsgDid = "";
	public String MsgTid = "";
	public String Subject = "";
	public String Inserttime = "";
	/**
	 * Inserttime and lInserttime are separate fields, and nothing here keeps them in step.
	 */
	public long lInserttime = 0;
}
