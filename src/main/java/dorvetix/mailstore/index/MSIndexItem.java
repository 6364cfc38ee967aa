package dorvetix.mailstore.index;

import java.io.Serializable;
import java.util.Date;
import java.util.Hashtable;

/**
 * One mail as the mail store index (MailIndex3, DaldaZo, Mongo) keeps it: the list values,
 * flags, the other headers, and for full items the headers, text contents and attachments.
 */
public class MSIndexItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public String m_sAccount = "";
	public String m_sUsername = "";
	public String m_sDomain = "";
	public String m_sMbtype = "";
	public String m_sMsgid = "";
	public String m_sMailFileName = "";
	public int m_iMsguid = 0;

	public String m_sSubject = "";
	public String m_sFrom = "";
	public String m_sTo = "";
	public String m_sMessage_id = null;
	public String m_sMsgDid = null;
	public String m_sMsgTid = null;
	public String m_sThread_Index = null;
	public String m_sLabel = "";

	public long m_lSize = 0;
	public long m_lModifyTime = 0;
	public Date m_dMessageDate = null;
	public Date m_dReceviceDate = null;
	public boolean m_bHasAttach = false;

	/** 0 new (unread), 1 read */
	public int m_iMailFlag = 0;
	public int m_iFlag2 = 0;
	public int m_iFlag3 = 0;
	public int m_iFlag4 = 0;
	public int m_iFlag5 = 0;
	public int m_iFlag6 = 0;
	public int m_iThreadNum = 0;
	/** spam/virus box: 1 when the mail was sent on to the user */
	public int m_iSend = 0;
	/** spam/virus box: time (ms) of the last resend, 0 none */
	public long m_lResend = 0;

	/** other header lines: name -> raw bytes */
	public Hashtable m_hsOhterHeader = new Hashtable();

	public MSHeader[] m_MSHeaders = null;
	public MSContent[] m_MSContents = null;
	public MSAttach[] m_MSAttachs = null;
}
