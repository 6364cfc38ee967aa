package dorvetix.mailindex.mailstore.mailindex2;

import java.io.Serializable;

/**
 * One mail in a MailIndex2 index file: what sorting and counting need, and where the full
 * IndexItem record lies in the folder's data file (m_lStart, m_lObjSize).
 */
public class IndexItem2 implements Serializable {
	private static final long serialVersionUID = 1L;

	public String m_sMailFileName = "";
	/** 0 new (unread), 1 read */
	public int m_iMailFlag = 0;
	public long m_lMessageDate = 0;
	public long m_lModifyTime = 0;
	public long m_lStart = 0;
	public long m_lObjSize = 0;
}
