package dorvetix.mime;

import java.util.Hashtable;

import dorvetix.tbox.TBoxFile;

/**
 * What a mail being parsed shares with all its MIME parts: the file it is read from, the
 * parse mode, the attachments found so far and the paths/URLs used to show them.
 */
public class MessageBase
{
	/** the mail file (maildir file, spool file...) */
	public String m_MsgFileName = "";
	/** set when the mail is a record in a T-box data file instead of a file of its own */
	public TBoxFile m_tbf = null;

	/** 0 whole mail, 1 profile (stop at the first attachment), 2 extract attachments */
	public int ParseType = 0;
	/** number of MIME parts parsed so far */
	public int Num = 0;
	/** set by a profile parse that met an attachment */
	public boolean m_bProfileAttach = false;

	/** directory the attachments are written to (ParseType 2) */
	public String m_TempAttachPath = "";
	public String m_ViewfilePath = "";
	public String m_Session_id = "";
	public String m_EditorPath = null;
	public String m_EditorSession = null;

	/** part number (String) -> MimeAttach */
	public Hashtable m_hsMimeAttach = new Hashtable();
	/** Content-ID -> part number (String) */
	public Hashtable m_hsContentID = new Hashtable();
	/** view URL -> editor file name */
	public Hashtable m_hsRetEditorPath = null;
	/** Content-ID -> view URL */
	public Hashtable m_hsEditorCidUrl = null;

	/** a whole mail source given by the caller (e.g. ActiveSync SendMail) */
	public StringBuffer m_sbMailSourceCode = null;

	public void setMailSourceCode(StringBuffer sb)
	{
		m_sbMailSourceCode = sb;
	}
}
