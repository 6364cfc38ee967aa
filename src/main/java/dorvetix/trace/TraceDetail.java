package dorvetix.trace;

/**
 * What happened to one sent mail at one recipient: sent, failed, read, replied, deleted...
 * iSend: 0 sending, 1 delivered, 2 failed; iRead: -1 unknown, 0 unread, 1 read, 2 replied,
 * 3 forwarded; iDelete: -1 unknown, 0 no, 1 deleted, 2 fetched by POP3.
 */
public class TraceDetail {
	public String Message_id = "";
	public String Msgid = "";
	public String MsgDid = "";
	public String MsgTid = "";
	public String From = "";
	public String To = "";
	public String Subject = "";
	public String Time = "";
	public String WithdrawtimeTime = "";
	/**
	 * Fail stays null unless a failure is recorded, while the other strings start empty.
	 */
	public String Fail = null;
	public int iType = 0;
	public int iSend = 0;
	/**
	 * A new detail starts as sending (0), with read and delete state unknown (-1).
	 */
	public int iRead = -1;
	public int iDelete = -1;
}
