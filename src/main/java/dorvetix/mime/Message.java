/*
 * Reads stored mail files and composes outgoing ones. A Message is created with a format code.
 * Each Open variant opens the file, or a byte range of a shared .tbdata file, and lets a
 * format-specific head reader consume the spool or Maildir head lines and record m_i_MsgStart.
 * Except for OpenOrg, it then passes the same RandomAccessFile, now positioned at the MIME data,
 * to MimePart.ParseMime and derives the message and receive dates. The display methods walk the
 * resulting m_MimePart tree to pick, decode and rewrite the body, and the getters decode single
 * headers. For sending, the m_c fields and attachments are filled through the setters; SendMsg
 * builds a content file and prefixes it with envelope and header lines to produce spool, saved and
 * delayed-send files plus index entries, while Resend re-spools an opened message.
 */
package dorvetix.mime;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import dorvetix.i18n.Resource;
import dorvetix.io.ReadLineInput;
import dorvetix.io.TMRandomAccessFile;
import dorvetix.mailindex.IndexGVars;
import dorvetix.mailindex.mailstore.MailStoreUtil;
import dorvetix.mailindex.mailstore.mailindex3.MailIndexStoreInterfaceImpl_MailIndex3;
import dorvetix.mailindex.mailstore.daldazo.MailIndexStoreInterfaceImpl_DaldaZo;
import dorvetix.mailstore.index.MSAttach;
import dorvetix.mailstore.index.MSIndexItem;
import dorvetix.tbox.TBoxFile;
import dorvetix.util.Base64Decoder;
import dorvetix.util.Base64Encoder;
import dorvetix.util.ByteBuffer;
import dorvetix.util.FullMailAddress;
import dorvetix.util.LongObj;
import dorvetix.util.MailCoder;
import dorvetix.util.QuotedPrintableDecoder;
import dorvetix.util.StringUtil;
import dorvetix.util.SysConts;
import dorvetix.util.Util;
import dorvetix.util.cache.ByteBufferPoolManager;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.ServerConf;
import dorvetix.web.UserInfo;

public class Message extends MessageBase
{
	/**
	 * Format codes for m_iFormat. The Open methods use the code to pick which head reader consumes
	 * the bytes before the MIME data; MSG_MAIL means there is no head at all. A file name that
	 * TBoxFile.parseTBoxFile accepts forces MSG_MAIL, whatever the constructor was given.
	 */
	public static int		MSG_MAIL				= 0;
	public static int		MSG_MAILDIR				= 1;
	public static int		MSG_SPOOLLOCAL			= 2;
	public static int		MSG_SPOOLQUEUE			= 3;
	public static int		MSG_SPOOLSMS			= 4;
	public static int		MSG_SENDSOMETIME		= 5;
	public static int		MSG_APPROVE				= 6;
	public static int		MSG_MAILSTORESPOOL		= 7;

	/**
	 * First byte of a Maildir-format file. writeMaildirHeader writes FLAG_UNREAD or FLAG_READ
	 * there, ReadMaildirHead sets m_iMailFlag to 1 only on FLAG_READ, and setRead overwrites byte
	 * 0 with FLAG_READ.
	 */
	public static byte		FLAG_READ				= 82;
	public static byte		FLAG_UNREAD				= 78;

	/**
	 * Source file read by the Open methods. The head readers and MimePart.ParseMime share its file
	 * pointer, so each head reader must leave it on the first MIME byte.
	 */
	private RandomAccessFile	m_Org_File				= null;
	private RandomAccessFile	m_To_File				= null;
	/**
	 * Raw head lines kept for Maildir files; every other spool format's head goes into
	 * m_pszSpoolLocalHead.
	 */
	private ByteBuffer			m_pszMaildirHead		= new ByteBuffer();
	/**
	 * Raw head lines read by the SMS, local, queue, send-sometime, approve and mail-store spool
	 * readers, stored with their line endings; the line that ends each head is not stored.
	 */
	private ByteBuffer			m_pszSpoolLocalHead		= new ByteBuffer();
	private ByteBuffer			m_pszSpoolQueueHead		= new ByteBuffer();
	public int					m_iFormat				= 0;
	public String				m_iMsgid				= "";
	public String				m_Mbtype				= "";
	public String				m_Mbid					= "0";
	public int					m_iMailFlag				= 0;
	/**
	 * Number of bytes the head reader consumed, i.e. where the MIME data starts in the file. It is
	 * 0 for MSG_MAIL and 30 for a head laid out by writeMaildirHeader.
	 */
	public long					m_i_MsgStart			= 0;
	/**
	 * Root of the parsed MIME tree built by the Open methods; the header getters, the display
	 * methods and Resend all dereference it and assume an Open has run.
	 */
	public MimePart				m_MimePart				= null;
	public String				m_ShowCharset			= "";
	public long					m_lMsgSize				= 0;
	private long				m_lLastModified			= 0;
	public String				m_cFromUser				= "";
	public String				m_cFrom					= "";
	public String				m_cTo					= "";
	public String				m_cCc					= "";
	public String				m_cBcc					= "";
	public Date					m_SendSomeTimeDate		= null;
	public Date					m_ApproveDate			= null;
	public String				m_cRealTo				= "";
	public String				m_cSubject				= "";
	public String				m_cBody					= "";
	/**
	 * Optional plain-text alternative; when non-null, wiretMailBody_alternative emits
	 * multipart/alternative instead of a lone text/html part.
	 */
	private String				m_cBody_txt				= null;
	/**
	 * Charset SendMsg uses to encode the subject, the bodies, the attachment names and the sender
	 * display name.
	 */
	public String				m_SendCharset			= SysConts.New_InCharSet;
	public int					m_iMsgUID				= 0;
	public String				m_showContentSubType	= "";
	/**
	 * Attachments to send: the key is the path of the file on disk and the value is the name shown
	 * in the mail.
	 */
	private Hashtable			m_cFileName				= new Hashtable();
	/**
	 * Optional security class per attachment path; SendMsg writes it as an X-Sec-Class header and
	 * copies it into the attachment's index record.
	 */
	private Hashtable			m_hsAttSecClass			= new Hashtable();
	/**
	 * Extra headers that SendMsg writes after Subject, with CR and LF removed from both names and
	 * values.
	 */
	public Hashtable			m_hsOtherHeader			= null;
	public Date					m_MessageDate			= new Date();
	public Date					m_ReceviceDate			= new Date();
	/**
	 * Starts at 0 and is set to 1 by GetShowMsgFromPart when it picks an HTML part; this class
	 * only ever assigns 1 to it.
	 */
	public int					m_iShowType				= 0;
	/**
	 * Key/value maps filled by ReadSMSHead, ReadSendSomeTimeHead and ReadApproveHead respectively;
	 * each reader replaces its map with a new one on every call.
	 */
	public Hashtable			m_htSMSHeader			= null;
	public Hashtable			m_htSendSomeTimeHeader	= null;
	public Hashtable			m_htApproveHeader		= null;
	/**
	 * Text of an SMS spool file whose MESSAGE TYPE is not FILTER_MAIL, decoded from the bytes that
	 * follow its head.
	 */
	public String				m_SMSText				= "";
	/**
	 * Cleared by Open and OpenWhole when an SMS spool head lacks MESSAGE TYPE FILTER_MAIL; such
	 * files skip MIME parsing.
	 */
	public boolean				m_bFILTER_MAIL			= true;

	/**
	 * Runs splitMailLine, time-zone formatting and OpenProfile against fixed inputs and a fixed
	 * Windows path; every result stays in locals, and only stack traces are printed.
	 */
	public static void main(String[] args)
	{
		String ssTo = "aaaaaeeeeedddddggggg";
		StringBuffer sb = splitMailLine(ssTo);
		ssTo = sb.toString();

		MailMain.s_config = new ServerConf();

		Calendar c = Calendar.getInstance();
		int iOs = c.getTimeZone().getOffset(System.currentTimeMillis());
		String strTz = c.getTimeZone().getDisplayName();
		TimeZone tz = TimeZone.getTimeZone("America/Los_Angeles");
		iOs = tz.getOffset(System.currentTimeMillis());
		SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT, Locale.US);
		sdf.applyPattern("EEE, dd MMM yyyy HH:mm:ss Z");
		String strd = sdf.format(new Date());

		String strTempMsgFile = "E:\\temp\\accounts\\root\\postmaster\\Maildir\\new\\146646431268_7444_ibm-d6bb88aa29a";
		Message tempMsg = new Message(MSG_MAILDIR);
		try
		{
			tempMsg.OpenProfile(strTempMsgFile, false);
			boolean bAtt = tempMsg.hasAttach();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			tempMsg = new Message(Message.MSG_SPOOLQUEUE);
			tempMsg.m_iMsgid = "1124913585.32592.ardi";
			tempMsg.m_Mbtype = new String("new");
			String sAttachTempPath = "e:\\temp";
			String sHrefAttachTempPath = "e:\\temp";
			tempMsg.OpenProfile(strTempMsgFile, false);
			HeaderPair hp = tempMsg.m_MimePart.m_MimeHeader.FindHeaderPair("from");
			hp = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		int x = 0;
		x = 4;
	}

	/**
	 * Set by ReadMaildirHead when the fourth head line has 'S' as its second byte;
	 * WriteNotification writes that same byte.
	 */
	public boolean		m_bNotification	= false;

	public void WriteNotification(boolean b)
	{
		try
		{
			RandomAccessFile raf1 = null;
			if (m_tbf != null)
			{
				raf1 = new TMRandomAccessFile(m_tbf.m_sDataFile, "r", m_tbf.m_lStart, m_tbf.m_lEnd);
			}
			else
			{
				raf1 = new RandomAccessFile(m_MsgFileName, "rw");
			}
			raf1.seek(18L);
			if (b)
			{
				raf1.writeByte('S');
			}
			else
			{
				raf1.writeByte('N');
			}
			raf1.close();
		}
		catch (Exception e)
		{}
	}

	/**
	 * Reads the Maildir head: the flag byte, the UID in server byte order, then lines until one
	 * starts with '.', a line is empty, or input ends. Every line read, including the '.' line,
	 * counts toward m_i_MsgStart with its line ending. For writeMaildirHeader's layout this gives
	 * 5 + 2 + 3 + 7 + 10 + 3 = 30. The method returns 0 in every case, including when the first
	 * bytes cannot be read.
	 */
	private int ReadMaildirHead()
	{
		byte[] szSpoolLine = null;
		long curpos = 0;
		LongObj lObj = new LongObj();
		int i = 1;

		try
		{
			byte bMailFlag = m_Org_File.readByte();
			if (bMailFlag == FLAG_READ)
			{
				m_iMailFlag = 1;
			}
			m_iMsgUID = Util.ReadOSInt(this.m_Org_File, ServerConf.getOSEngian());
		}
		catch (Exception e)
		{
			return 0;
		}
		// One flag byte plus the UID, which ReadOSInt reads as four bytes.
		curpos += 5;

		ByteBuffer bb = new ByteBuffer();
		byte[] temp_bs = new byte[1024];

		while ((szSpoolLine = ReadLineInput.ReadLine(m_Org_File, true, lObj, bb, temp_bs)) != null)
		{
			if (szSpoolLine.length == 0)
			{
				break;
			}
			curpos += szSpoolLine.length;
			// 第4行记录回执标记
			if (i == 4)
			{
				// Only a line of at least 8 bytes is tested, which the eight-dash line from
				// writeMaildirHeader satisfies.
				if (szSpoolLine.length >= 8)
				{
					if (szSpoolLine[1] == 'S')
					{
						m_bNotification = true;
					}
				}
			}

			// The '.' line is already counted in curpos but is not stored, so the MIME parse
			// begins right after it.
			if (szSpoolLine[0] == '.')
			{
				break;
			}
			m_pszMaildirHead.add(szSpoolLine, 0, szSpoolLine.length);
			i++;
		}
		m_i_MsgStart = curpos;
		return 0;
	}

	private int ReadSMSHead()
	{
		byte[] szSpoolLine = null;
		long curpos = 0;
		LongObj lObj = new LongObj();
		m_htSMSHeader = new Hashtable();

		String strTemp = "";
		String strKey = "";
		String strValue = "";
		StringTokenizer st = null;

		ByteBuffer bb = new ByteBuffer();
		byte[] temp_bs = new byte[1024];

		while ((szSpoolLine = ReadLineInput.ReadLine(m_Org_File, true, lObj, bb, temp_bs)) != null)
		{
			if (szSpoolLine.length == 0)
			{
				break;
			}
			curpos += szSpoolLine.length;
			strTemp = new String(szSpoolLine);
			strTemp = StringUtil.supertrim(strTemp, "\r\n");
			if (strTemp.equals(SysConts.SPOOL_FILE_DATA_START))
			{
				break;
			}
			m_pszSpoolLocalHead.add(szSpoolLine, 0, szSpoolLine.length);
			st = new StringTokenizer(strTemp, ":");
			strKey = "";
			strValue = "";
			if (st.hasMoreTokens())
			{
				strKey = st.nextToken().trim();
			}
			if (st.hasMoreTokens())
			{
				strValue = st.nextToken().trim();
			}
			m_htSMSHeader.put(strKey, strValue);
		}
		// The marker line was counted before the loop broke, so m_i_MsgStart points just past it.
		m_i_MsgStart = curpos;
		return 0;
	}

	/**
	 * Copies head lines until the first line that starts with CR, the blank line ending the head;
	 * that line is counted in m_i_MsgStart but not stored.
	 */
	private int ReadSpoolLocalHead()
	{
		byte[] szSpoolLine = null;
		long curpos = 0;
		LongObj lObj = new LongObj();

		ByteBuffer bb = new ByteBuffer();
		byte[] temp_bs = new byte[1024];

		while ((szSpoolLine = ReadLineInput.ReadLine(m_Org_File, true, lObj, bb, temp_bs)) != null)
		{
			if (szSpoolLine.length == 0)
			{
				break;
			}
			curpos += szSpoolLine.length;
			if (szSpoolLine[0] == '\r')
			{
				break;
			}
			m_pszSpoolLocalHead.add(szSpoolLine, 0, szSpoolLine.length);
		}
		m_i_MsgStart = curpos;
		return 0;
	}

	/**
	 * Works like ReadSpoolLocalHead but also picks out three fields. The split is at the first ':'
	 * only, so values may contain colons. Only CR and LF are passed to supertrim, so "to: a@x"
	 * leaves m_cTo as " a@x" with its leading space. Keys are matched exactly and
	 * case-sensitively: to, messageid, mbtype.
	 */
	private int ReadMailStoreSpoolHead()
	{
		byte[] szSpoolLine = null;
		long curpos = 0;
		LongObj lObj = new LongObj();

		ByteBuffer bb = new ByteBuffer();
		byte[] temp_bs = new byte[1024];

		while ((szSpoolLine = ReadLineInput.ReadLine(m_Org_File, true, lObj, bb, temp_bs)) != null)
		{
			if (szSpoolLine.length == 0)
			{
				break;
			}
			curpos += szSpoolLine.length;
			if (szSpoolLine[0] == '\r')
			{
				break;
			}
			m_pszSpoolLocalHead.add(szSpoolLine, 0, szSpoolLine.length);
			String strHeader = new String(szSpoolLine);

			int iIndex = strHeader.indexOf(":");

			if (iIndex != -1)
			{
				String key = strHeader.substring(0, iIndex);
				String value = strHeader.substring(iIndex + 1);
				value = StringUtil.supertrim(value, "\r\n");

				if (key.equals("to"))
				{
					m_cTo = value;
				}
				else if (key.equals("messageid"))
				{
					m_iMsgid = value;
				}
				else if (key.equals("mbtype"))
				{
					m_Mbtype = value;
				}
			}
		}

		m_i_MsgStart = curpos;
		return 0;
	}

	/**
	 * Reads an approval spool head up to the blank CR line. Every RCPT TO value is collected in an
	 * ArrayList in file order, while any other key keeps its last value. APPROVE_TIME is then read
	 * as epoch milliseconds: an unparsable value gives the current time, and a missing one leaves
	 * m_ApproveDate as it was. MAIL FROM becomes m_cFrom without angle brackets.
	 */
	private int ReadApproveHead()
	{
		byte[] szSpoolLine = null;
		long curpos = 0;
		LongObj lObj = new LongObj();
		m_htApproveHeader = new Hashtable();

		String strTemp = "";
		String strKey = "";
		String strValue = "";
		StringTokenizer st = null;
		ArrayList al = null;

		ByteBuffer bb = new ByteBuffer();
		byte[] temp_bs = new byte[1024];

		while ((szSpoolLine = ReadLineInput.ReadLine(m_Org_File, true, lObj, bb, temp_bs)) != null)
		{
			if (szSpoolLine.length == 0)
			{
				break;
			}
			curpos += szSpoolLine.length;
			if (szSpoolLine[0] == '\r')
			{
				break;
			}
			m_pszSpoolLocalHead.add(szSpoolLine, 0, szSpoolLine.length);
			strTemp = new String(szSpoolLine);
			// The tokens are cut with String.trim, which also drops the CR LF still attached to
			// the raw line.
			st = new StringTokenizer(strTemp, ":");
			strKey = "";
			strValue = "";
			if (st.hasMoreTokens())
			{
				strKey = st.nextToken().trim();
			}
			if (st.hasMoreTokens())
			{
				strValue = st.nextToken().trim();
			}
			if (strKey.equals("RCPT TO"))
			{
				al = (ArrayList) m_htApproveHeader.get(strKey);
				if (al == null)
				{
					al = new ArrayList();
					al.add(strValue);
					m_htApproveHeader.put(strKey, al);
				}
				else
				{
					al.add(strValue);
				}
			}
			else
			{
				m_htApproveHeader.put(strKey, strValue);
			}
		}
		m_i_MsgStart = curpos;
		strValue = (String) m_htApproveHeader.get("APPROVE_TIME");
		if (strValue != null)
		{
			try
			{
				m_ApproveDate = new Date(Long.parseLong(strValue));
			}
			catch (Exception e)
			{
				m_ApproveDate = new Date();
			}
		}
		strValue = (String) m_htApproveHeader.get("MAIL FROM");
		if (strValue != null)
		{
			m_cFrom = strValue;
			m_cFrom = StringUtil.supertrim(m_cFrom, "<>");
		}
		// Recipients are joined with ';' after their angle brackets are stripped; the lines RCPT
		// TO: <a@x> and RCPT TO: <b@y> give m_cTo "a@x;b@y".
		ArrayList alRcpt = (ArrayList) m_htApproveHeader.get("RCPT TO");
		if (alRcpt != null)
		{
			int iSize = alRcpt.size();
			for (int i = 0; i < iSize; i++)
			{
				strValue = (String) alRcpt.get(i);
				strValue = StringUtil.supertrim(strValue, "<>");
				if (strValue != null)
				{
					if (i == 0)
					{
						m_cTo = strValue;
					}
					else
					{
						m_cTo = m_cTo + ";" + strValue;
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Parses a head in the form SendMsg writes for delayed sends (SOMETIME, MAIL FROM, RCPT TO) up
	 * to the blank line. SOMETIME is epoch milliseconds, and a missing or unparsable value sets
	 * m_SendSomeTimeDate to now. RCPT TO goes into a Hashtable, so when there are several RCPT TO
	 * lines only the last survives and m_cTo receives one address.
	 */
	private int ReadSendSomeTimeHead()
	{
		byte[] szSpoolLine = null;
		long curpos = 0;
		LongObj lObj = new LongObj();
		m_htSendSomeTimeHeader = new Hashtable();

		String strTemp = "";
		String strKey = "";
		String strValue = "";
		StringTokenizer st = null;

		ByteBuffer bb = new ByteBuffer();
		byte[] temp_bs = new byte[1024];

		while ((szSpoolLine = ReadLineInput.ReadLine(m_Org_File, true, lObj, bb, temp_bs)) != null)
		{
			if (szSpoolLine.length == 0)
			{
				break;
			}
			curpos += szSpoolLine.length;
			if (szSpoolLine[0] == '\r')
			{
				break;
			}
			m_pszSpoolLocalHead.add(szSpoolLine, 0, szSpoolLine.length);
			strTemp = new String(szSpoolLine);
			st = new StringTokenizer(strTemp, ":");
			strKey = "";
			strValue = "";
			if (st.hasMoreTokens())
			{
				strKey = st.nextToken().trim();
			}
			if (st.hasMoreTokens())
			{
				strValue = st.nextToken().trim();
			}
			m_htSendSomeTimeHeader.put(strKey, strValue);
		}
		m_i_MsgStart = curpos;
		strValue = (String) m_htSendSomeTimeHeader.get("SOMETIME");
		if (strValue != null)
		{
			try
			{
				m_SendSomeTimeDate = new Date(Long.parseLong(strValue));
			}
			catch (Exception e)
			{
				m_SendSomeTimeDate = new Date();
			}
		}
		else
		{
			m_SendSomeTimeDate = new Date();
		}
		strValue = (String) m_htSendSomeTimeHeader.get("MAIL FROM");
		if (strValue != null)
		{
			m_cFrom = strValue;
			m_cFrom = StringUtil.supertrim(m_cFrom, "<>");
		}
		strValue = (String) m_htSendSomeTimeHeader.get("RCPT TO");
		if (strValue != null)
		{
			m_cTo = strValue;
			m_cTo = StringUtil.supertrim(m_cTo, "<>");
		}
		return 0;
	}

	/**
	 * Copies queue spool head lines into m_pszSpoolLocalHead until the SPOOL_FILE_DATA_START
	 * marker line; no fields are parsed.
	 */
	private int ReadSpoolQueueHead()
	{
		byte[] szSpoolLine = null;
		long curpos = 0;
		LongObj lObj = new LongObj();

		ByteBuffer bb = new ByteBuffer();
		byte[] temp_bs = new byte[1024];

		while ((szSpoolLine = ReadLineInput.ReadLine(m_Org_File, true, lObj, bb, temp_bs)) != null)
		{
			if (szSpoolLine.length == 0)
			{
				break;
			}
			curpos += szSpoolLine.length;
			String strSpoolLine = new String(szSpoolLine);
			strSpoolLine = StringUtil.supertrim(strSpoolLine, "\r\n");
			if (strSpoolLine.equals(SysConts.SPOOL_FILE_DATA_START))
			{
				break;
			}
			m_pszSpoolLocalHead.add(szSpoolLine, 0, szSpoolLine.length);
		}
		m_i_MsgStart = curpos;
		return 0;
	}

	private void FreeHead()
	{}

	public int AddTail(MimePart pFromMP, String pszTail, int iLevel, int iMaxLevel)
	{
		return 0;
	}

	/**
	 * Only records the format and fresh head buffers; no file is touched until an Open method
	 * runs, and that method may still switch the format to MSG_MAIL for a TBox file name.
	 */
	public Message(int iFormat)
	{
		m_iFormat = iFormat;
		m_Org_File = null;
		m_To_File = null;
		m_pszMaildirHead = new ByteBuffer();
		m_pszSpoolLocalHead = new ByteBuffer();
		m_pszSpoolQueueHead = new ByteBuffer();
	}

	/**
	 * Closes any open files and sets the head buffers to null. The head readers append to those
	 * buffers, so no Open method may be called on this object afterwards.
	 */
	public void Message_Finish()
	{
		Close();
		m_pszMaildirHead = null;
		m_pszSpoolLocalHead = null;
		m_pszSpoolQueueHead = null;
		FreeHead();
	}

	/**
	 * Caches the file's modification time after the first positive result. File.lastModified
	 * returns 0 for a missing file, so that case is not cached and is queried again on the next
	 * call.
	 */
	public long getLastModified()
	{
		if (m_lLastModified > 0)
		{
			return m_lLastModified;
		}
		File f = new File(m_MsgFileName);
		m_lLastModified = f.lastModified();
		return m_lLastModified;
	}

	/**
	 * Opens the message, skips the head for m_iFormat and returns the remaining bytes without MIME
	 * parsing; it returns null for a null path or an open failure. The buffer is sized to the
	 * whole message, but the head has already been consumed, so only the bytes the single read
	 * delivers are copied. For example, a 500-byte file with a 30-byte Maildir head yields up to
	 * 470 bytes. Unlike OpenProfile, it leaves m_iMsgid unchanged.
	 */
	public byte[] OpenOrg(String pszMsgFile) throws Exception
	{
		if (pszMsgFile == null)
		{
			return null;
		}

		try
		{
			// TBox messages are a byte range of a shared data file. For a name TBoxFile accepts,
			// the bytes come from <uid>.tbdata in the same folder, limited to m_lStart..m_lEnd, so
			// a slice from 100 to 600 gives m_lMsgSize 500. Such data has no spool head, hence
			// MSG_MAIL. The other Open methods resolve names the same way.
			int iIndex = pszMsgFile.lastIndexOf(SysConts.FILE_SEPARATOR);
			String strFileName = pszMsgFile.substring(iIndex + 1);
			TBoxFile tbf = TBoxFile.parseTBoxFile(strFileName);
			if (tbf != null)
			{
				String strNewMsgFile = pszMsgFile.substring(0, iIndex);
				strNewMsgFile = strNewMsgFile + SysConts.FILE_SEPARATOR + tbf.m_sFileUid + ".tbdata";

				tbf.m_sDataFile = strNewMsgFile;
				m_Org_File = new TMRandomAccessFile(strNewMsgFile, "r", tbf.m_lStart, tbf.m_lEnd);
				m_lMsgSize = tbf.m_lEnd - tbf.m_lStart;
				m_iFormat = MSG_MAIL;
				m_tbf = tbf;
			}
			else
			{
				m_Org_File = new RandomAccessFile(pszMsgFile, "r");
				m_lMsgSize = m_Org_File.length();
			}
		}
		catch (IOException e)
		{
			return null;
		}
		m_MsgFileName = pszMsgFile;
		if (m_Org_File == null)
		{
			try
			{
				m_Org_File.close();
			}
			catch (Exception e)
			{}
			return null;
		}
		// ParseType records which Open variant loaded the message: 1 here and in OpenProfile, 0 in
		// Open, and 2 in OpenWhole and OpenWholeHref.
		ParseType = 1;
		FreeHead();
		m_To_File = null;
		if (m_iFormat == MSG_MAIL)
		{
			m_i_MsgStart = 0;
		}
		else if (m_iFormat == MSG_MAILDIR)
		{
			ReadMaildirHead();
		}
		else if (m_iFormat == MSG_SPOOLLOCAL)
		{
			ReadSpoolLocalHead();
		}
		else if (m_iFormat == MSG_SPOOLQUEUE)
		{
			ReadSpoolQueueHead();
		}
		else if (m_iFormat == MSG_SPOOLSMS)
		{
			ReadSMSHead();
		}
		else if (m_iFormat == MSG_SENDSOMETIME)
		{
			ReadSendSomeTimeHead();
		}
		else if (m_iFormat == MSG_APPROVE)
		{
			ReadApproveHead();
		}
		else if (m_iFormat == MSG_MAILSTORESPOOL)
		{
			ReadMailStoreSpoolHead();
		}
		byte[] bsTemp = new byte[(int) m_lMsgSize];

		int iRealLen = 0;

		try
		{
			iRealLen = m_Org_File.read(bsTemp);
		}
		catch (Exception e)
		{
			bsTemp = null;
		}
		byte[] bsRet = new byte[iRealLen];
		System.arraycopy(bsTemp, 0, bsRet, 0, iRealLen);
		try
		{
			m_Org_File.close();
		}
		catch (Exception tch)
		{}
		return bsRet;
	}

	public int OpenProfile(String pszMsgFile, boolean bOnlyHeader) throws Exception
	{
		return OpenProfile(pszMsgFile, bOnlyHeader, false);
	}

	/**
	 * Opens and MIME-parses a message, reading headers only when bOnlyHeader is set, then closes
	 * the file and derives m_MessageDate and m_ReceviceDate. It returns ParseMime's result, or -1
	 * for a null path or an open failure. m_iMsgid becomes the last path component, which
	 * parseMailDate then reads as a timestamp.
	 */
	public int OpenProfile(String pszMsgFile, boolean bOnlyHeader, boolean bxDebug) throws Exception
	{
		if (pszMsgFile == null)
		{
			return -1;
		}
		try
		{
			int iIndex = pszMsgFile.lastIndexOf(SysConts.FILE_SEPARATOR);
			String strFileName = pszMsgFile.substring(iIndex + 1);
			TBoxFile tbf = TBoxFile.parseTBoxFile(strFileName);
			if (tbf != null)
			{
				String strNewMsgFile = pszMsgFile.substring(0, iIndex);
				strNewMsgFile = strNewMsgFile + SysConts.FILE_SEPARATOR + tbf.m_sFileUid + ".tbdata";

				tbf.m_sDataFile = strNewMsgFile;
				m_Org_File = new TMRandomAccessFile(strNewMsgFile, "r", tbf.m_lStart, tbf.m_lEnd);
				m_lMsgSize = tbf.m_lEnd - tbf.m_lStart;
				m_iFormat = MSG_MAIL;
				m_tbf = tbf;
			}
			else
			{
				m_Org_File = new RandomAccessFile(pszMsgFile, "r");
				m_lMsgSize = m_Org_File.length();
			}
		}
		catch (IOException e)
		{
			return -1;
		}

		// m_MsgFileName keeps the path as given, even for TBox messages whose bytes came from the
		// .tbdata file; getLastModified, setRead, getPath and Resend all use this path.
		m_MsgFileName = pszMsgFile;
		int iLastIndex = m_MsgFileName.lastIndexOf(SysConts.FILE_SEPARATOR);
		if (iLastIndex != -1)
		{
			m_iMsgid = m_MsgFileName.substring(iLastIndex + 1);
		}
		else
		{
			m_iMsgid = m_MsgFileName;
		}

		if (m_Org_File == null)
		{
			try
			{
				m_Org_File.close();
			}
			catch (Exception e)
			{}
			return -2;
		}
		ParseType = 1;
		FreeHead();
		m_To_File = null;
		if (m_iFormat == MSG_MAIL)
		{
			m_i_MsgStart = 0;
		}
		else if (m_iFormat == MSG_MAILDIR)
		{
			ReadMaildirHead();
		}
		else if (m_iFormat == MSG_SPOOLLOCAL)
		{
			ReadSpoolLocalHead();
		}
		else if (m_iFormat == MSG_SPOOLQUEUE)
		{
			ReadSpoolQueueHead();
		}
		else if (m_iFormat == MSG_SPOOLSMS)
		{
			ReadSMSHead();
		}
		else if (m_iFormat == MSG_SENDSOMETIME)
		{
			ReadSendSomeTimeHead();
		}
		else if (m_iFormat == MSG_APPROVE)
		{
			ReadApproveHead();
		}
		else if (m_iFormat == MSG_MAILSTORESPOOL)
		{
			ReadMailStoreSpoolHead();
		}

		// ParseMime reads from the current file pointer, which the head reader left on the first
		// MIME byte.
		m_MimePart = new MimePart(this);
		int iRet = m_MimePart.ParseMime(m_Org_File, 1, bOnlyHeader);
		try
		{
			m_Org_File.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Any exception from parseMailDate falls back to the file's modification time for the
		// message date.
		try
		{
			parseMailDate(pszMsgFile);
		}
		catch (Exception e)
		{
			File f = new File(pszMsgFile);
			m_MessageDate = new Date(f.lastModified());
		}
		return iRet;
	}

	/**
	 * Sets m_MessageDate from the Date header using the legacy Date(String) parser. It sets
	 * m_ReceviceDate from the part of m_iMsgid before the first '.', read as milliseconds. Either
	 * date falls back to the file's modification time. For example, msgid "1124913585.32592.ardi"
	 * gives new Date(1124913585L), while a name such as "abc.eml" fails Long.parseLong and uses
	 * the file time.
	 */
	private void parseMailDate(String pszMsgFile)
	{
		HeaderPair pHP = m_MimePart.m_MimeHeader.FindHeaderPair("Date");
		m_MessageDate = null;
		if (pHP != null)
		{
			try
			{
				m_MessageDate = new Date(pHP.m_pValue);
			}
			catch (Exception e)
			{}
		}

		if (m_iMsgid != null)
		{
			String ss[] = m_iMsgid.split("\\.");
			m_ReceviceDate = null;
			try
			{
				if (ss != null)
				{
					m_ReceviceDate = new Date(Long.parseLong(ss[0]));
				}
			}
			catch (Exception e)
			{}
		}
		if (m_ReceviceDate == null)
		{
			try
			{
				File f = new File(pszMsgFile);
				m_ReceviceDate = new Date(f.lastModified());
			}
			catch (Exception e)
			{
				m_ReceviceDate = new Date();
			}
		}
		if (m_MessageDate == null)
		{
			try
			{
				File f = new File(pszMsgFile);
				m_MessageDate = new Date(f.lastModified());
			}
			catch (Exception e)
			{
				m_MessageDate = new Date();
			}
		}
	}

	/**
	 * Full-parse variant (ParseType 0). For SMS spool files, only MESSAGE TYPE FILTER_MAIL is
	 * MIME-parsed. Any other value, or none, decodes the rest of the file as New_InCharSet text
	 * into m_SMSText and leaves m_MimePart as it was, returning 0. parseMailDate then needs
	 * m_MimePart, and any exception there sets the message date from the file time.
	 */
	public int Open(String pszMsgFile) throws Exception
	{
		if (pszMsgFile == null)
		{
			return -1;
		}

		try
		{
			int iIndex = pszMsgFile.lastIndexOf(SysConts.FILE_SEPARATOR);
			String strFileName = pszMsgFile.substring(iIndex + 1);
			TBoxFile tbf = TBoxFile.parseTBoxFile(strFileName);
			if (tbf != null)
			{
				String strNewMsgFile = pszMsgFile.substring(0, iIndex);
				strNewMsgFile = strNewMsgFile + SysConts.FILE_SEPARATOR + tbf.m_sFileUid + ".tbdata";

				tbf.m_sDataFile = strNewMsgFile;
				m_Org_File = new TMRandomAccessFile(strNewMsgFile, "r", tbf.m_lStart, tbf.m_lEnd);
				m_lMsgSize = tbf.m_lEnd - tbf.m_lStart;
				m_iFormat = MSG_MAIL;
				m_tbf = tbf;
			}
			else
			{
				m_Org_File = new RandomAccessFile(pszMsgFile, "r");
				m_lMsgSize = m_Org_File.length();
			}
		}
		catch (IOException e)
		{
			return -1;
		}
		long lSize = m_Org_File.length();
		m_MsgFileName = new String(pszMsgFile);
		if (m_Org_File == null)
		{
			try
			{
				m_Org_File.close();
			}
			catch (Exception e)
			{}
			return -2;
		}
		ParseType = 0;
		FreeHead();
		m_To_File = null;
		boolean bParse_Mail = true;
		if (m_iFormat == MSG_MAIL)
		{
			m_i_MsgStart = 0;
		}
		else if (m_iFormat == MSG_MAILDIR)
		{
			ReadMaildirHead();
		}
		else if (m_iFormat == MSG_SPOOLLOCAL)
		{
			ReadSpoolLocalHead();
		}
		else if (m_iFormat == MSG_SPOOLQUEUE)
		{
			ReadSpoolQueueHead();
		}
		else if (m_iFormat == MSG_SPOOLSMS)
		{
			ReadSMSHead();
			String strValue = (String) m_htSMSHeader.get("MESSAGE TYPE");
			if (strValue == null)
			{
				bParse_Mail = false;
				m_bFILTER_MAIL = false;
			}
			else if (!strValue.equals("FILTER_MAIL"))
			{
				bParse_Mail = false;
				m_bFILTER_MAIL = false;
			}
		}
		else if (m_iFormat == MSG_SENDSOMETIME)
		{
			ReadSendSomeTimeHead();
		}
		else if (m_iFormat == MSG_APPROVE)
		{
			ReadApproveHead();
		}
		else if (m_iFormat == MSG_MAILSTORESPOOL)
		{
			ReadMailStoreSpoolHead();
		}

		int iRet = 0;

		if (bParse_Mail)
		{
			m_MimePart = new MimePart(this);
			iRet = m_MimePart.ParseMime(m_Org_File, 1, false);
			try
			{
				m_Org_File.close();
			}
			catch (Exception e)
			{}
		}
		else
		{
			// The buffer is sized to the whole file, but the head was already consumed, so only
			// iRead bytes are kept; a 1,000-byte file with a 120-byte head keeps up to 880.
			File fTemp = new File(pszMsgFile);
			int iLen = (int) fTemp.length();
			byte[] bs = new byte[iLen];
			int iRead = m_Org_File.read(bs);
			byte[] bsRes = new byte[iRead];
			System.arraycopy(bs, 0, bsRes, 0, iRead);
			m_SMSText = new String(bsRes, SysConts.New_InCharSet);
			try
			{
				m_Org_File.close();
			}
			catch (Exception e)
			{}
		}
		try
		{
			parseMailDate(pszMsgFile);
		}
		catch (Exception e)
		{
			File f = new File(pszMsgFile);
			m_MessageDate = new Date(f.lastModified());
		}
		return iRet;
	}

	/**
	 * Works like Open but uses ParseType 2 and sets m_TempAttachPath before ParseMime runs.
	 * Non-mail SMS text is decoded with New_FileCharSet rather than New_InCharSet.
	 */
	public int OpenWhole(String pszMsgFile, String sTempAttachPath) throws Exception
	{
		if (pszMsgFile == null)
		{
			return -1;
		}

		try
		{
			int iIndex = pszMsgFile.lastIndexOf(SysConts.FILE_SEPARATOR);
			String strFileName = pszMsgFile.substring(iIndex + 1);
			TBoxFile tbf = TBoxFile.parseTBoxFile(strFileName);
			if (tbf != null)
			{
				String strNewMsgFile = pszMsgFile.substring(0, iIndex);
				strNewMsgFile = strNewMsgFile + SysConts.FILE_SEPARATOR + tbf.m_sFileUid + ".tbdata";

				tbf.m_sDataFile = strNewMsgFile;
				m_Org_File = new TMRandomAccessFile(strNewMsgFile, "r", tbf.m_lStart, tbf.m_lEnd);
				m_lMsgSize = tbf.m_lEnd - tbf.m_lStart;
				m_iFormat = MSG_MAIL;
				m_tbf = tbf;
			}
			else
			{
				m_Org_File = new RandomAccessFile(pszMsgFile, "r");
				m_lMsgSize = m_Org_File.length();
			}
		}
		catch (IOException e)
		{
			return -1;
		}

		m_TempAttachPath = sTempAttachPath;

		m_MsgFileName = pszMsgFile;
		if (m_Org_File == null)
		{
			try
			{
				m_Org_File.close();
			}
			catch (Exception e)
			{}
			return -2;
		}
		ParseType = 2;
		FreeHead();
		m_To_File = null;
		boolean bParse_Mail = true;
		if (m_iFormat == MSG_MAIL)
		{
			m_i_MsgStart = 0;
		}
		else if (m_iFormat == MSG_MAILDIR)
		{
			ReadMaildirHead();
		}
		else if (m_iFormat == MSG_SPOOLLOCAL)
		{
			ReadSpoolLocalHead();
		}
		else if (m_iFormat == MSG_SPOOLQUEUE)
		{
			ReadSpoolQueueHead();
		}
		else if (m_iFormat == MSG_SPOOLSMS)
		{
			ReadSMSHead();
			String strValue = (String) m_htSMSHeader.get("MESSAGE TYPE");
			if (strValue == null || !strValue.equals("FILTER_MAIL"))
			{
				bParse_Mail = false;
				m_bFILTER_MAIL = false;
			}
		}
		else if (m_iFormat == MSG_SENDSOMETIME)
		{
			ReadSendSomeTimeHead();
		}
		else if (m_iFormat == MSG_APPROVE)
		{
			ReadApproveHead();
		}
		else if (m_iFormat == MSG_MAILSTORESPOOL)
		{
			ReadMailStoreSpoolHead();
		}

		int iRet = 0;
		if (bParse_Mail)
		{
			m_MimePart = new MimePart(this);
			iRet = m_MimePart.ParseMime(m_Org_File, 1, false);
			try
			{
				m_Org_File.close();
			}
			catch (Exception e)
			{}
		}
		else
		{
			File fTemp = new File(pszMsgFile);
			int iLen = (int) fTemp.length();
			byte[] bs = new byte[iLen];
			int iRead = m_Org_File.read(bs);
			byte[] bsRes = new byte[iRead];
			System.arraycopy(bs, 0, bsRes, 0, iRead);
			m_SMSText = new String(bsRes, SysConts.New_FileCharSet);
			try
			{
				m_Org_File.close();
			}
			catch (Exception tch)
			{}
		}
		try
		{
			parseMailDate(pszMsgFile);
		}
		catch (Exception e)
		{
			File f = new File(pszMsgFile);
			m_MessageDate = new Date(f.lastModified());
		}
		return iRet;
	}

	/**
	 * Performs the same steps as OpenWhole but without the SMS check, so every format is
	 * MIME-parsed. Failures return positive codes: 1 for a null path or an open failure, and 2
	 * where the other variants return -2.
	 */
	public int OpenWholeHref(String pszMsgFile, String sTempAttachPath, String sHrefTempAttachPath) throws Exception
	{
		if (pszMsgFile == null)
		{
			return 1;
		}

		try
		{
			int iIndex = pszMsgFile.lastIndexOf(SysConts.FILE_SEPARATOR);
			String strFileName = pszMsgFile.substring(iIndex + 1);
			TBoxFile tbf = TBoxFile.parseTBoxFile(strFileName);
			if (tbf != null)
			{
				String strNewMsgFile = pszMsgFile.substring(0, iIndex);
				strNewMsgFile = strNewMsgFile + SysConts.FILE_SEPARATOR + tbf.m_sFileUid + ".tbdata";

				tbf.m_sDataFile = strNewMsgFile;
				m_Org_File = new TMRandomAccessFile(strNewMsgFile, "r", tbf.m_lStart, tbf.m_lEnd);
				m_lMsgSize = tbf.m_lEnd - tbf.m_lStart;
				m_iFormat = MSG_MAIL;
				m_tbf = tbf;
			}
			else
			{
				m_Org_File = new RandomAccessFile(pszMsgFile, "r");
				m_lMsgSize = m_Org_File.length();
			}
		}
		catch (IOException e)
		{
			return 1;
		}

		m_TempAttachPath = sTempAttachPath;

		m_MsgFileName = pszMsgFile;
		if (m_Org_File == null)
		{
			try
			{
				m_Org_File.close();
			}
			catch (Exception e)
			{}
			return 2;
		}
		ParseType = 2;
		FreeHead();
		m_To_File = null;
		if (m_iFormat == MSG_MAIL)
		{
			m_i_MsgStart = 0;
		}
		else if (m_iFormat == MSG_MAILDIR)
		{
			ReadMaildirHead();
		}
		else if (m_iFormat == MSG_SPOOLLOCAL)
		{
			ReadSpoolLocalHead();
		}
		else if (m_iFormat == MSG_SPOOLQUEUE)
		{
			ReadSpoolQueueHead();
		}
		else if (m_iFormat == MSG_SPOOLSMS)
		{
			ReadSMSHead();
		}
		else if (m_iFormat == MSG_SENDSOMETIME)
		{
			ReadSendSomeTimeHead();
		}
		else if (m_iFormat == MSG_APPROVE)
		{
			ReadApproveHead();
		}
		else if (m_iFormat == MSG_MAILSTORESPOOL)
		{
			ReadMailStoreSpoolHead();
		}

		m_MimePart = new MimePart(this);
		int iRet = m_MimePart.ParseMime(m_Org_File, 1, false);
		try
		{
			m_Org_File.close();
		}
		catch (Exception e)
		{}
		try
		{
			parseMailDate(pszMsgFile);
		}
		catch (Exception e)
		{
			File f = new File(pszMsgFile);
			m_MessageDate = new Date(f.lastModified());
		}

		return iRet;
	}

	/**
	 * Closes whichever files are open and ignores errors; closing an already closed
	 * RandomAccessFile has no effect, so calling this after an Open method has closed m_Org_File
	 * does no harm. It always returns 0.
	 */
	public int Close()
	{
		try
		{
			if (m_Org_File != null)
			{
				m_Org_File.close();
			}
			if (m_To_File != null)
			{
				m_To_File.close();
			}
		}
		catch (Exception e)
		{}
		return 0;
	}

	int WriteTo(String pszToMsg)
	{
		return 0;
	}

	int AddTail(String pszTail)
	{
		return 0;
	}

	public int ComposeMail(String pszFromName, String pszFrom, String pszTo, String pszSubject, String pszMsg)
	{
		return 0;
	}

	public String GetMsg(String pszFromDomain, String pszMessageID)
	{
		return null;
	}

	/**
	 * Decodes the display bytes of tempMP into a String using the charset GetShowMsgFromPart left
	 * in sbEncode, or New_InCharSet when none was left; it returns "" when no part is found or
	 * decoding fails.
	 */
	private String GetShowMsgFromPart_str(String tmpPath, MimePart tempMP, int iType, StringBuffer sbEncode, StringBuffer sbContentType)
	{
		byte[] bsContent = GetShowMsgFromPart(tmpPath, tempMP, iType, sbEncode, sbContentType);
		if (bsContent == null)
		{
			return "";
		}
		String strContent = null;
		String strEncode = SysConts.New_InCharSet;
		if (sbEncode != null)
		{
			strEncode = sbEncode.toString();
		}
		if (strEncode.equals(""))
		{
			strEncode = SysConts.New_InCharSet;
		}
		try
		{
			strContent = Util.newString(bsContent, strEncode);
		}
		catch (Exception e)
		{}
		if (strContent == null)
		{
			strContent = "";
		}
		return strContent;
	}

	/**
	 * Byte cap passed to MimePart.getBody when reading a display body: 10 * 1024 * 1024 =
	 * 10,485,760.
	 */
	static int	m_iMaxReadBody	= 10 * 1024 * 1024;

	/**
	 * Searches depth-first for the part to display and returns its decoded bytes, or null. A leaf
	 * counts as text when its type is text or its subtype is html or text, except calendar. A part
	 * whose Content-Disposition says attachment, or inline together with filename, returns null so
	 * the caller tries the next sibling. The search also sets m_ShowCharset, m_showContentSubType
	 * and m_iShowType, the first charset into sbEncode, and the type/subtype into sbContentType.
	 * Any exception, including one from a null sbEncode, returns null.
	 */
	private byte[] GetShowMsgFromPart(String tmpPath, MimePart tempMP, int iType, StringBuffer sbEncode, StringBuffer sbContentType)
	{
		HeaderPair hp = null;
		byte[] bsContent = null;
		String strCharSet = ServerConf.s_Default_Encoding;
		byte[] bsBody = null;
		try
		{
			boolean bAttach = false;
			HeaderPair pHP = tempMP.m_MimeHeader.FindHeaderPair("content-disposition");

			if (pHP != null)
			{
				if (pHP.m_pValue.toLowerCase().indexOf("attachment") != -1
						|| (pHP.m_pValue.toLowerCase().indexOf("inline") != -1 && pHP.m_pValue.toLowerCase().indexOf("filename") != -1))
				{
					return null;
				}
			}

			if (!bAttach
					&& (tempMP.m_MimeHeader.m_pContentType.toLowerCase().equals("text")
							|| tempMP.m_MimeHeader.m_pContentSubType.toLowerCase().equals("html") || tempMP.m_MimeHeader.m_pContentSubType
							.toLowerCase().equals("text"))
					&& !tempMP.m_MimeHeader.m_pContentSubType.toLowerCase().equals("calendar"))
			{
				// The charset parameter of Content-Type wins over the server default, and the
				// chosen name is passed through Util.getCharset before it is stored.
				hp = tempMP.m_MimeHeader.FindContentParam("charset");
				if (hp == null)
				{
					strCharSet = ServerConf.s_Default_Encoding;
				}
				else
				{
					strCharSet = new String(hp.m_pValue);
				}
				strCharSet = Util.getCharset(strCharSet);

				m_ShowCharset = strCharSet;
				hp = tempMP.m_MimeHeader.FindHeaderPair("Content-Transfer-Encoding");

				m_showContentSubType = tempMP.m_MimeHeader.m_pContentSubType.toLowerCase();
				// Without a Content-Transfer-Encoding header, the body bytes are used as read.
				// Quoted-printable and base64 are decoded, and any other value is also used as
				// read. A decoder exception makes the whole part count as not found.
				if (hp == null)
				{
					bsContent = tempMP.getBody(m_iMaxReadBody);
					if (m_showContentSubType.equals("html"))
					{
						m_iShowType = 1;
					}
				}
				else
				{
					if (hp.m_pValue.toLowerCase().equals("quoted-printable"))
					{
						QuotedPrintableDecoder qd = new QuotedPrintableDecoder();
						bsBody = tempMP.getBody(m_iMaxReadBody);
						try
						{
							bsContent = qd.decode(bsBody);
						}
						catch (Exception e)
						{
							return null;
						}
					}
					else if (hp.m_pValue.toLowerCase().equals("base64"))
					{
						Base64Decoder b64d = new Base64Decoder();
						bsBody = tempMP.getBody(m_iMaxReadBody);
						try
						{
							bsContent = b64d.decode(bsBody);
						}
						catch (Exception e)
						{
							return null;
						}
					}
					else
					{
						bsBody = tempMP.getBody(m_iMaxReadBody);
						try
						{
							bsContent = bsBody;
						}
						catch (Exception e)
						{
							return null;
						}
					}

					if (m_showContentSubType.equals("html"))
					{
						m_iShowType = 1;
					}
				}

				// For HTML, every cid: reference listed in m_hsContentID is rewritten to a URL.
				// With an editor session, the replacement comes from m_hsEditorCidUrl, and ids
				// without an entry stay as cid:. Otherwise the reference becomes a viewfile URL:
				// for id img1 it is m_ViewfilePath + "viewfile/" + RealFileName +
				// "?type=vf&mbid=0&sessionid=S&mbtype=new&msgid=M&fname=/" + EncodeFileName. The
				// sessionid pair is left out when there is no session id.
				if (m_iShowType == 1)
				{
					MimeAttach ma = null;
					Enumeration enumKey = m_hsContentID.keys();
					String sAttachID = null;
					String sContentID = null;
					String sEncodeFileName = null;
					while (enumKey.hasMoreElements())
					{
						sContentID = (String) enumKey.nextElement();
						sAttachID = (String) m_hsContentID.get(sContentID);
						// 如果下面出现空指针 找不到属于自己的附件 后面回复的数据
						// 这时 应该检查 m_hsContentID 跟 m_hsMimeAttach 的数据中附件是否对应
						ma = (MimeAttach) m_hsMimeAttach.get(sAttachID);
						sEncodeFileName = URLEncoder.encode(ma.FileName);

						if (m_EditorSession != null)
						{
							String tempUrl = (String) m_hsEditorCidUrl.get(sContentID);
							if (tempUrl != null)
							{
								byte[] bsTempUrl = tempUrl.getBytes();
								byte[] bsFind = new StringBuilder("cid:").append(sContentID).toString().getBytes();
								bsContent = Util.replacebs(bsContent, bsFind, bsTempUrl);
							}
						}
						else
						{
							byte[] bsFind = new StringBuilder("cid:").append(sContentID).toString().getBytes();
							byte[] bsTempUrl = null;
							if ((m_Session_id != null) && !m_Session_id.equals(""))
							{
								bsTempUrl = new StringBuilder().append(m_ViewfilePath).append("viewfile/").append(ma.RealFileName).append("?type=vf")
										.append("&mbid=").append(m_Mbid).append("&sessionid=").append(m_Session_id).append("&mbtype=")
										.append(m_Mbtype).append("&msgid=").append(m_iMsgid).append("&fname=/").append(ma.EncodeFileName).toString()
										.getBytes();
							}
							else
							{
								bsTempUrl = new StringBuilder().append(m_ViewfilePath).append("viewfile/").append(ma.RealFileName).append("?type=vf")
										.append("&mbid=").append(m_Mbid).append("&mbtype=").append(m_Mbtype).append("&msgid=").append(m_iMsgid)
										.append("&fname=/").append(ma.EncodeFileName).toString().getBytes();
							}
							bsContent = Util.replacebs(bsContent, bsFind, bsTempUrl);
						}
					}
				}
				// Only the first charset is kept: once sbEncode is non-empty, later parts do not
				// change it.
				int iCharSetLen = sbEncode.length();
				if (iCharSetLen == 0)
				{
					sbEncode.append(strCharSet);
				}
				// sbContentType is reset and then holds, for example, "text/html"; with an empty
				// subtype, only the main type is written.
				if (sbContentType != null)
				{
					sbContentType.setLength(0);
					if (m_showContentSubType != null && !m_showContentSubType.equals(""))
					{
						sbContentType.append(tempMP.m_MimeHeader.m_pContentType + "/" + m_showContentSubType);
					}
					else
					{
						sbContentType.append(tempMP.m_MimeHeader.m_pContentType);
					}
				}
				return bsContent;
			}
			else
			{
				MimePart submp = null;
				// For multipart/alternative, iType 1 asks for text/plain only; any other iType
				// prefers html, then htm, then plain, then the last subpart. The chosen subpart is
				// searched recursively, and its result is returned as is.
				if (tempMP.m_MimeHeader.m_pContentType.toLowerCase().equals("multipart")
						&& tempMP.m_MimeHeader.m_pContentSubType.toLowerCase().equals("alternative"))
				{
					if (iType == 1)
					{
						submp = tempMP.getTheSubPart("text", "plain", false);
					}
					else
					{
						submp = tempMP.getTheSubPart("text", "html", true);
						if (submp == null)
						{
							submp = tempMP.getTheSubPart("text", "htm", true);
							if (submp == null)
							{
								submp = tempMP.getTheSubPart("text", "plain", false);
								if (submp == null)
								{
									submp = (MimePart) tempMP.m_pSL_SubMimePart.lastElement();
								}
							}
						}
					}
					bsContent = GetShowMsgFromPart(tmpPath, submp, iType, sbEncode, sbContentType);
				}
				else
				{
					// Any other container returns the first subpart that yields content. For
					// example, in multipart/mixed holding an alternative and a PDF, the
					// alternative's pick is returned and the PDF is never reached.
					Enumeration enu = tempMP.m_pSL_SubMimePart.elements();
					while (enu.hasMoreElements())
					{
						submp = (MimePart) enu.nextElement();
						bsContent = GetShowMsgFromPart(tmpPath, submp, iType, sbEncode, sbContentType);
						if (bsContent != null)
						{
							break;
						}
					}
				}
			}
			// When no leaf stored a charset, the server default is appended so sbEncode is never
			// left empty after a successful search.
			int iCharSetLen = sbEncode.length();
			if (iCharSetLen == 0)
			{
				sbEncode.append(strCharSet);
			}
			return bsContent;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	public String GetShowMsg(String tmpPath, int iType, boolean bFormatContent, StringBuffer sbEncode)
	{
		return GetShowMsg(tmpPath, iType, bFormatContent, sbEncode, null);
	}

	/**
	 * Decodes the display bytes with the charset left in sbEncode, or New_InCharSet when it is
	 * empty, and retries with New_InCharSet if that charset fails. For text/plain content it
	 * optionally runs Util.formatTextPlain. It returns "" when no displayable part exists.
	 * sbEncode must be non-null, otherwise the search returns null and the result is "".
	 */
	public String GetShowMsg(String tmpPath, int iType, boolean bFormatContent, StringBuffer sbEncode, StringBuffer sbContentType)
	{
		if (sbContentType == null)
		{
			sbContentType = new StringBuffer();
		}
		byte[] bsContent = GetShowMsgFromPart(tmpPath, m_MimePart, iType, sbEncode, sbContentType);

		if (bsContent == null)
		{
			return "";
		}

		String strEncode = SysConts.New_InCharSet;
		if (sbEncode != null)
		{
			if (sbEncode.length() > 0)
			{
				strEncode = sbEncode.toString();
			}
		}
		if (strEncode.equals(""))
		{
			strEncode = SysConts.New_InCharSet;
		}

		String strContent = "";

		try
		{
			strContent = Util.newString(bsContent, strEncode);
		}
		catch (Exception e)
		{
			try
			{
				strContent = new String(bsContent, SysConts.New_InCharSet);
			}
			catch (Exception ex)
			{}
		}

		if (bFormatContent)
		{
			if (sbContentType.toString().toLowerCase().equals("text/plain"))
			{
				strContent = Util.formatTextPlain(strContent, false);
			}
		}
		return strContent;
	}

	/**
	 * 解码邮件正文
	 */
	public byte[] GetShowMsgbs(String tmpPath, int iType, StringBuffer sbEncode, StringBuffer sbContentType)
	{
		if (sbContentType == null)
		{
			sbContentType = new StringBuffer();
		}

		// Returns the decoded bytes without turning them into characters; the charset to apply is
		// left in sbEncode, which must be non-null.
		byte[] bsContent = GetShowMsgFromPart(tmpPath, m_MimePart, iType, sbEncode, sbContentType);

		return bsContent;
	}

	/**
	 * The plain-text "original message" header in the default language.
	 */
	public String GetReturnContentHeader()
	{
		return GetReturnContentHeader(false, null);
	}

	/**
	 * Picks the resource bundle for lang through MailMain.i18n_resmgr.getDefault and delegates to
	 * the Resource form.
	 */
	public String GetReturnContentHeader(boolean bHtml, String lang)
	{
		Resource resmgr = MailMain.i18n_resmgr.getDefault(lang);
		return GetReturnContentHeader(resmgr, bHtml);
	}

	/**
	 * Builds a block headed "----- <mail.OriginalMessage> -----", followed by From, To, Cc, Date
	 * and Subject lines for each header present, with labels taken from the resource. From, To, Cc
	 * and Subject are decoded from their raw bytes with MailCoder.ext_decode. In plain mode each
	 * line is "Label:value" plus CRLF. In HTML mode the values are escaped with
	 * Util.htmlspecialchars and wrapped in styled divs inside one grey box.
	 */
	public String GetReturnContentHeader(Resource resource, boolean bHtml)
	{
		StringBuffer sbRet = new StringBuffer();
		String strOriginalMessage = resource.getString("mail.OriginalMessage");
		if (bHtml)
		{
			sbRet.append("<p style=\"font-size: 13px;padding:2px 0 2px 0;\">");
			sbRet.append("----- " + strOriginalMessage + " -----");
			sbRet.append("</p>");
		}
		else
		{
			sbRet.append("----- " + strOriginalMessage + " -----\r\n");
		}

		HeaderPair pHP = m_MimePart.m_MimeHeader.FindHeaderPair("from");
		if (bHtml)
		{
			sbRet.append("<div style=\"font-size: 13px;margin-top: 8px;background:#efefef;padding:8px;\">");
		}
		if (pHP != null)
		{
			if (bHtml)
			{
				sbRet.append("<div style=\"word-break: break-all;\"><b>");
			}
			sbRet.append(resource.getString("mail.from") + ":");
			if (bHtml)
			{
				sbRet.append("</b>");
			}
			String strTemp = MailCoder.ext_decode(pHP.m_bsValue);
			if (bHtml)
			{
				sbRet.append(Util.htmlspecialchars(strTemp, true, true, true));
				sbRet.append("<br/>");
			}
			else
			{
				sbRet.append(strTemp);
				sbRet.append("\r\n");
			}
			if (bHtml)
			{
				sbRet.append("</div>");
			}
		}
		pHP = m_MimePart.m_MimeHeader.FindHeaderPair("to");
		if (pHP != null)
		{
			if (bHtml)
			{
				sbRet.append("<div style=\"word-break: break-all;\"><b>");
			}
			sbRet.append(resource.getString("mail.to") + ":");
			if (bHtml)
			{
				sbRet.append("</b>");
			}
			String strTemp = MailCoder.ext_decode(pHP.m_bsValue);
			if (bHtml)
			{
				sbRet.append(Util.htmlspecialchars(strTemp, true, true, true));
				sbRet.append("<br/>");
			}
			else
			{
				sbRet.append(strTemp);
				sbRet.append("\r\n");
			}
			if (bHtml)
			{
				sbRet.append("</div>");
			}
		}
		pHP = m_MimePart.m_MimeHeader.FindHeaderPair("cc");
		if (pHP != null)
		{
			if (bHtml)
			{
				sbRet.append("<div style=\"word-break: break-all;\"><b>");
			}
			sbRet.append(resource.getString("mail.cc") + ":");
			if (bHtml)
			{
				sbRet.append("</b>");
			}
			String strTemp = MailCoder.ext_decode(pHP.m_bsValue);
			if (bHtml)
			{
				sbRet.append(Util.htmlspecialchars(strTemp, true, true, true));
				sbRet.append("<br/>");
			}
			else
			{
				sbRet.append(strTemp);
				sbRet.append("\r\n");
			}
			if (bHtml)
			{
				sbRet.append("</div>");
			}
		}
		// Date is copied from m_pValue as stored, without the ext_decode applied to the address
		// and subject headers.
		pHP = m_MimePart.m_MimeHeader.FindHeaderPair("date");
		if (pHP != null)
		{
			if (bHtml)
			{
				sbRet.append("<div><b>");
			}
			sbRet.append(resource.getString("mail.sendtime") + ":");
			if (bHtml)
			{
				sbRet.append("</b>");
			}
			if (bHtml)
			{
				sbRet.append(Util.htmlspecialchars(pHP.m_pValue, true, true, true));
			}
			else
			{
				sbRet.append(pHP.m_pValue);
			}
			if (bHtml)
			{
				sbRet.append("<br/>");
			}
			else
			{
				sbRet.append("\r\n");
			}
			if (bHtml)
			{
				sbRet.append("</div>");
			}
		}
		pHP = m_MimePart.m_MimeHeader.FindHeaderPair("subject");
		if (pHP != null)
		{
			if (bHtml)
			{
				sbRet.append("<div><b>");
			}
			sbRet.append(resource.getString("cm.subject") + ":");
			if (bHtml)
			{
				sbRet.append("</b>");
			}
			String strTemp = MailCoder.ext_decode(pHP.m_bsValue);
			if (bHtml)
			{
				sbRet.append(Util.htmlspecialchars(strTemp, true, true, true));
			}
			else
			{
				sbRet.append(strTemp);
			}
			if (bHtml)
			{
				sbRet.append("<br/>");
			}
			else
			{
				sbRet.append("\r\n");
			}
			if (bHtml)
			{
				sbRet.append("</div>");
			}
		}
		if (bHtml)
		{
			sbRet.append("</div>");
		}
		return sbRet.toString();
	}

	/**
	 * Returns the display body as plain text; when m_iShowType is 1, the content goes through
	 * Util.getHtmlText to strip the markup. Null or empty content gives "".
	 */
	public String GetShowMsg_Text(String tmpPath, int iType, boolean bFormatContent, StringBuffer sbEncode)
	{
		StringBuffer sbContentType = new StringBuffer();
		String strContent = GetShowMsg(tmpPath, iType, bFormatContent, sbEncode, sbContentType);
		if (strContent == null)
		{
			return "";
		}
		if (strContent.equals(""))
		{
			return "";
		}
		if (m_iShowType == 0)
		{
			return strContent;
		}
		strContent = Util.getHtmlText(strContent);
		return strContent;
	}

	/**
	 * 见发送邮件封装
	 * 
	 * @param sFromUser,
	 *            发出人称呼
	 */
	public void setFromUser(String sFromUser)
	{
		m_cFromUser = sFromUser;
	}

	/**
	 * 见发送邮件封装
	 * 
	 * @param sFrom
	 *            邮件发出地址
	 */
	public void setFrom(String sFrom)
	{
		m_cFrom = sFrom;
	}

	/**
	 * 见发送邮件封装
	 * 
	 * @param sTo
	 *            邮件目标地收件人
	 */
	public void setTo(String sTo)
	{
		m_cTo = sTo;
	}

	public void setCc(String sCc)
	{
		m_cCc = sCc;
	}

	public void setBCc(String sBcc)
	{
		m_cBcc = sBcc;
	}

	/**
	 * 见发送邮件封装
	 * 
	 * @param sTo
	 *            邮件真实目标地收件人
	 */
	public void setRealTo(String sTo)
	{
		m_cRealTo = sTo;
	}

	/**
	 * 见发送邮件封装
	 * 
	 * @param sSubject
	 *            邮件主题
	 */
	public void setSubject(String sSubject)
	{
		m_cSubject = sSubject;
	}

	/**
	 * 见发送邮件封装
	 * 
	 * @param sBody
	 *            邮件正文
	 */
	public void setBody(String sBody)
	{
		m_cBody = sBody;
	}

	public void setTxtBody(String txtBody)
	{
		m_cBody_txt = txtBody;
	}

	/**
	 * 见发送邮件封装
	 * 
	 * @param sFileAlias
	 *            附件文件所在全路径名
	 * @param sFileName
	 *            邮件附件中显示的文件名称
	 */
	public void addAttachFile(String sFileAlias, String sFileName)
	{
		addAttachFile(sFileAlias, sFileName, null);
	}

	/**
	 * Keyed by the file path, so adding the same path twice keeps the later display name. A null
	 * secclass leaves any class stored earlier for that path in place.
	 */
	public void addAttachFile(String sFileAlias, String sFileName, String secclass)
	{
		m_cFileName.put(sFileAlias, sFileName);
		if (secclass != null)
		{
			m_hsAttSecClass.put(sFileAlias, secclass);
		}
	}

	/**
	 * Writes the head ReadMaildirHead expects: one flag byte (FLAG_UNREAD when bNew), the UID as a
	 * four-byte int, then the lines "", "R", five dashes, eight dashes and ".", each
	 * CRLF-terminated, 30 bytes in all. The UID comes from userinfo.GetNextMSGID(0) in server byte
	 * order, or is 0 without userinfo. It is returned and also stored in msg.m_iMsgUID.
	 */
	public static int writeMaildirHeader(UserInfo userinfo, RandomAccessFile rfMsg, boolean bNew, Message msg) throws Exception
	{
		if (bNew)
		{
			rfMsg.writeByte(FLAG_UNREAD);
		}
		else
		{
			rfMsg.writeByte(FLAG_READ);
		}
		int j = 0;
		if (userinfo != null)
		{
			j = userinfo.GetNextMSGID(0);
			Util.WriteOSInt(rfMsg, ServerConf.getOSEngian(), j);
		}
		else
		{
			Util.WriteOSInt(rfMsg, 0, 0);
		}
		if (msg != null)
		{
			msg.m_iMsgUID = j;
		}
		rfMsg.write("\r\nR\r\n-----\r\n--------\r\n.\r\n".getBytes());
		return j;
	}

	/**
	 * Values for SendMsg's iType, which select whether a spool file for sending, a saved copy and
	 * a delayed-send file are produced.
	 */
	public static int	SENDTYPE_SENDMAIL			= 0;
	public static int	SENDTYPE_SAVEMAIL			= 1;
	public static int	SENDTYPE_SENDSOMETIME		= 2;
	public static int	SENDTYPE_SENDMAIL_SAVEMAIL	= 3;
	public static int	SENDTYPE_SENDSOMETIME_SAVEMAIL = 4;

	/**
	 * Longest run of characters splitMailLine leaves on one line before folding.
	 */
	public static int	MAX_SENDMAIL_LINE			= 512;

	/**
	 * 把一段字符串根据RFC2822要求分行
	 */
	public static StringBuffer splitMailLine(String sLine)
	{
		// A line longer than 512 characters is cut into 512-character chunks joined by CRLF and
		// two tabs, so each continuation line is folded. For example, 1,100 characters give chunks
		// 0-511, 512-1023 and a 76-character rest. Exactly 1,024 characters give two chunks and no
		// empty tail. The input is trimmed first.
		sLine = sLine.trim();
		StringBuffer sb = new StringBuffer();
		if (sLine == null)
		{
			return sb;
		}
		int iLen = sLine.length();
		if (iLen <= MAX_SENDMAIL_LINE)
		{
			return sb.append(sLine);
		}
		int iNum = iLen / MAX_SENDMAIL_LINE;
		int iStart = 0;
		int iEnd = 0;
		boolean bFirst = true;
		for (int i = 0; i < iNum; i++)
		{
			iStart = i * MAX_SENDMAIL_LINE;
			iEnd = (i + 1) * MAX_SENDMAIL_LINE;
			if (bFirst)
			{
				sb.append(sLine.substring(iStart, iEnd));
				bFirst = false;
			}
			else
			{
				sb.append("\r\n\t\t");
				sb.append(sLine.substring(iStart, iEnd));
			}
		}
		String strTemp = sLine.substring(iEnd);
		if (!strTemp.equals(""))
		{
			sb.append("\r\n\t\t");
			sb.append(strTemp);
		}

		return sb;
	}

	/**
	 * The Content-* header lines and the body of the caller's whole mail source (m_sbMailSourceCode),
	 * so the mail carries the text and attachments as the caller made them.
	 */
	private void appendMailSourceContent(ByteBuffer bb)
	{
		// Line endings are normalised to CRLF so the end of the header block can be found as the
		// first blank line. Only Content-* header lines and their folded continuations are copied,
		// because SendMsg writes its own Subject and addresses. For example, Subject x,
		// Content-Type text/html; with a tab-folded charset line, a blank line and Hi yields the
		// two Content-Type lines, a blank line and Hi.
		String src = m_sbMailSourceCode.toString().replaceAll("\r?\n", "\r\n");
		int iEnd = src.indexOf("\r\n\r\n");
		String[] lines = (iEnd < 0 ? src : src.substring(0, iEnd)).split("\r\n");
		boolean bContent = false;
		for (int i = 0; i < lines.length; i++)
		{
			// a folded line (starting with space or tab) goes with the header before it
			if (!lines[i].startsWith(" ") && !lines[i].startsWith("\t"))
				bContent = lines[i].toLowerCase().startsWith("content-");
			if (bContent)
				bb.append(lines[i] + "\r\n");
		}
		bb.append("\r\n");
		// Without a blank line, the whole source is treated as header and no body is written; the
		// body is appended as UTF-8 bytes.
		if (iEnd >= 0)
		{
			try
			{
				bb.append(src.substring(iEnd + 4), "UTF-8");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * 把以逗号或分号分隔的收件人生成 RCPT TO 行
	 */
	private static StringBuffer splitRcptTo(String sTo)
	{
		// Null or empty input gives null, which SendMsg replaces with a ServerConf.NOBODY
		// recipient; input made only of separators gives an empty buffer. Empty pieces are skipped
		// but spaces are kept, so "a@x, b@y;" gives "RCPT TO: <a@x>", a CRLF, "RCPT TO: < b@y>"
		// and a final CRLF.
		if (sTo == null)
		{
			return null;
		}
		if (sTo.length() == 0)
		{
			return null;
		}
		String[] sTos = sTo.split("[,;]");
		if (sTos == null)
		{
			return null;
		}
		StringBuffer sbTo = new StringBuffer();
		for (int i = 0; i < sTos.length; i++)
		{
			if (sTos[i].equals(""))
			{
				continue;
			}
			// A piece that contains '{' and ends in '}' is written as given, without angle
			// brackets.
			if (sTos[i].indexOf("{") != -1 && sTos[i].endsWith("}"))
			{
				if (sbTo.length() == 0)
				{
					sbTo.append("RCPT TO: ");
				}
				else
				{
					sbTo.append("\r\nRCPT TO: ");
				}
				sbTo.append(sTos[i]);
			}
			else
			{
				if (sbTo.length() == 0)
				{
					sbTo.append("RCPT TO: <");
					sbTo.append(sTos[i]);
					sbTo.append(">");
				}
				else
				{
					sbTo.append("\r\nRCPT TO: <");
					sbTo.append(sTos[i]);
					sbTo.append(">");
				}
			}
		}

		if (sbTo.length() > 0)
		{
			sbTo.append("\r\n");
		}
		return sbTo;
	}

	/**
	 * 生成发件邮件文件, 并可保存到发件箱.
	 * 
	 * @param temppath
	 * @param spoolpath
	 * @param savepath
	 * @param DomainName
	 */
	public int SendMsg(MailSession ms, String temppath, String spoolpath, String savepath, String spool_mbtype, String save_mbtype,
			String DomainName, int iType, boolean useHtml, String xtmType)
	{
		// Delegates with no message file id, no thread ids, no inline image map, no inline path
		// and no per-recipient sending.
		return SendMsg(ms, temppath, spoolpath, savepath, spool_mbtype, save_mbtype, DomainName, iType, useHtml, xtmType, null, null, null, null);
	}

	/**
	 * The older form without spool_mbtype/save_mbtype (both null).
	 */
	public int SendMsg(MailSession ms, String temppath, String spoolpath, String savepath, String DomainName, int iType,
			boolean useHtml, String xtmType)
	{
		return SendMsg(ms, temppath, spoolpath, savepath, null, null, DomainName, iType, useHtml, xtmType);
	}

	/**
	 * When set, this date replaces now for the Date header and for the seed of the multipart/mixed
	 * boundaries.
	 */
	private Date	m_sendDate	= null;

	public void setSendDate(Date dSend)
	{
		m_sendDate = dSend;
	}

	public int SendMsg(MailSession ms, String temppath, String spoolpath, String savepath, String spool_mbtype, String save_mbtype,
			String DomainName, int iType, boolean useHtml, String xtmType, String msgfileid, String msgtid, String msgid_org, String message_id_org)
	{
		return SendMsg(ms, temppath, spoolpath, savepath, spool_mbtype, save_mbtype, DomainName, iType, useHtml, xtmType, msgfileid, msgtid,
				msgid_org, message_id_org, null, null, false, null, null);
	}

	/**
	 * Composes one outgoing mail and writes it as spool and/or saved files. It returns 0 on
	 * success and 1 when a required file cannot be written. The headers and body are first built
	 * into a content file, <temppath>/<msgfile>_content. Each output file is then a prefix of
	 * envelope and header lines from bbMsg followed by that content file, which is deleted at the
	 * end. Both ByteBuffers are borrowed from ByteBufferPoolManager and handed back on every
	 * return path.
	 */
	public int SendMsg(MailSession ms, String temppath, String spoolpath, String savepath, String spool_mbtype, String save_mbtype,
			String DomainName, int iType, boolean useHtml, String xtmType, String msgfileid, String msgtid, String msgid_org,
			String message_id_org, Hashtable hsInline, String strInlinePath, boolean bSendSingle, Hashtable hsTos, String msgdid)
	{
		if (xtmType == null)
			xtmType = "webmail";
		Date date = m_sendDate;
		if (date == null)
		{
			date = new Date();
		}
		if (m_cFrom == null)
		{
			m_cFrom = "";
		}
		// CR and LF are removed so the address cannot end the MAIL FROM, From or X-TM line early.
		m_cFrom = stripLineBreaks(m_cFrom);
		m_cRealTo = stripLineBreaks(m_cRealTo);

		String msgfile = null;
		if (msgfileid == null)
		{
			// By default the file name is the current milliseconds, a serial from Util.getSNO and
			// "_wm". It names the content file, the spool file and the saved copy, and becomes
			// m_iMsgid.
			msgfile = new StringBuilder("").append(System.currentTimeMillis()).append("_").append(Util.getSNO()).append("_wm").toString();
		}
		else
		{
			msgfile = msgfileid;
		}
		if (iType != SENDTYPE_SENDSOMETIME)
		{
		}
		this.m_iMsgid = msgfile;

		byte[] bsTemp = null;
		ByteBuffer bbMsg = (ByteBuffer)ByteBufferPoolManager.SINGLETON.getObject();
		StringBuffer sbTo = null;
		String strTempLine = null;
		int tmHeaderLen = 0;

		if (Util.strIsEmpty(msgtid))
		{
			msgtid = null;
		}

		RandomAccessFile rfContent = null;
		String filename_content = new StringBuilder().append(temppath).append(SysConts.FILE_SEPARATOR).append(msgfile).append("_content").toString();

		ByteBuffer bbContent = (ByteBuffer)ByteBufferPoolManager.SINGLETON.getObject();
		
		// The Message-ID is a fresh serial at DomainName; X-TX-TID and X-TM-DID lines are added
		// only when their values are given.
		String msgid = new StringBuilder().append(Util.getSNO()).append("@").append(DomainName).toString();
		bbContent.append("Message-ID: <");
		bbContent.append(msgid);
		bbContent.append(">\r\n");
		if (msgtid != null && !msgtid.equals(""))
		{
			bbContent.append("X-TX-TID:");
			bbContent.append(msgtid);
			bbContent.append("\r\n");
		}

		if (msgdid != null && !msgdid.equals(""))
		{
			bbContent.append("X-TM-DID:");
			bbContent.append(msgdid);
			bbContent.append("\r\n");
		}

		bbContent.append("Date: ");
		SimpleDateFormat sdfRFC822 = (SimpleDateFormat) SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT, Locale.US);
		sdfRFC822.applyPattern("EEE, dd MMM yyyy HH:mm:ss Z");
		// Delayed sends date the mail with m_SendSomeTimeDate, the time also written as SOMETIME,
		// rather than with the send date.
		if (iType == SENDTYPE_SENDSOMETIME || iType == SENDTYPE_SENDSOMETIME_SAVEMAIL)
		{
			bbContent.append(sdfRFC822.format(m_SendSomeTimeDate));
		}
		else
		{
			bbContent.append(sdfRFC822.format(date));
		}
		bbContent.append("\r\n");
		bbContent.append("Mime-Version: 1.0\r\n");

		// Subject chunks are 48 characters, or 24 when the subject's bytes in m_SendCharset exceed
		// 1.5 per character. For example, 10 CJK characters take 30 UTF-8 bytes, and 30 > 15. Each
		// chunk is encoded separately, and every later chunk starts on a new line with a tab.
		int iLineSize = 48;
		try
		{
			try
			{
				char[] chrs = m_cSubject.toCharArray();
				byte[] bsSubject = m_cSubject.getBytes(m_SendCharset);
				if (bsSubject.length > chrs.length * 1.5)
				{
					iLineSize = 24;
				}
			}
			catch (Exception e)
			{}

			String[] strsSubject = Util.splitMailLine(m_cSubject, iLineSize);

			bbContent.append("Subject: ");
			for (int y = 0; y < strsSubject.length; y++)
			{
				bsTemp = MailCoder.ext_encode(strsSubject[y].getBytes(m_SendCharset), m_SendCharset, 102400);
				if (y == 0)
				{
					bbContent.append(bsTemp);
				}
				else
				{
					bbContent.append("\r\n\t");
					bbContent.append(bsTemp);
				}
			}
			bbContent.append("\r\n");
		}
		catch (Exception e)
		{
			// If encoding fails, an empty Subject header is written and composition continues.
			bbContent.append("Subject: ");
			bbContent.append("\r\n");
		}

		if (m_hsOtherHeader != null)
		{
			String sKey, sValue;
			Enumeration enum_otherkey = m_hsOtherHeader.keys();
			while (enum_otherkey.hasMoreElements())
			{
				sKey = (String) enum_otherkey.nextElement();
				sValue = (String) m_hsOtherHeader.get(sKey);
				bbContent.append(stripLineBreaks(sKey) + ": ");
				bbContent.append(stripLineBreaks(sValue));
				bbContent.append("\r\n");
			}
		}

		// The content file is truncated first so that an existing file with the same name leaves
		// no stale bytes after the new content.
		try
		{
			rfContent = new RandomAccessFile(filename_content, "rw");
			rfContent.setLength(0);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			ByteBufferPoolManager.SINGLETON.returnObject(bbMsg);
			ByteBufferPoolManager.SINGLETON.returnObject(bbContent);
			return 1;
		}

		// Base64 output wraps at Base64Encoder.LineLength and has no final newline, so a CRLF is
		// appended explicitly after each encoded block.
		Base64Encoder b64en = new Base64Encoder();
		b64en.setMaxLineLen(Base64Encoder.LineLength);
		b64en.setSuppressFinalNewline(true);

		String boundary = "";
		ArrayList alMSAttach = null;
		boolean bHasUploadImage = false;
		// Without attachments, the content is the raw source from appendMailSourceContent when
		// m_sbMailSourceCode is set, or a base64 text/plain part when useHtml is false. Otherwise
		// it is HTML, as multipart/related when editor images are referenced or through
		// wiretMailBody_alternative when none are.
		if (m_cFileName.isEmpty())
		{
			boolean bAlreadWriteHeader = false;

			if (m_sbMailSourceCode != null)
			{
				appendMailSourceContent(bbContent);
			}
			else if (!useHtml)
			{
				bbContent.append("Content-Type: text/plain; charset=\"" + m_SendCharset + "\"\r\n");
				bbContent.append("Content-Transfer-Encoding: base64\r\n\r\n");
				try
				{
					bsTemp = b64en.encode(m_cBody.getBytes(m_SendCharset));
					bbContent.append(bsTemp);
					bbContent.append("\r\n");
				}
				catch (Exception e)
				{
					bbContent.append("\r\n");
					e.printStackTrace();
				}
			}
			else
			{
				Hashtable hsImage = null;

				// hsInline, when given, replaces the scan of the session's uploaded images; both
				// map an image URL to a file name.
				if (hsInline != null)
				{
					hsImage = hsInline;
				}
				else
				{
					hsImage = new Hashtable();
					judgeHasImage(ms, m_cBody, hsImage);
				}
				if (hsImage.size() > 0)
				{
					if (iType == SENDTYPE_SAVEMAIL)
					{
					}
					String imgPath = null;
					if (strInlinePath != null)
					{
						imgPath = strInlinePath;
					}
					else
					{
						imgPath = ms.getEditorTempPath();
					}
					// writeMultipartRelated writes the buffer to rfContent itself before appending
					// each image's base64 data, so header bytes stay ahead of image bytes. The
					// closing boundary is left in bbContent for the write below.
					writeMultipartRelated(ms, bbContent, hsImage, rfContent, imgPath);
				}
				else
				{
					wiretMailBody_alternative(ms, bbContent, m_cBody, m_cBody_txt);
				}
			}
			try
			{
				if (iType == SENDTYPE_SAVEMAIL)
				{
				}
				rfContent.write(bbContent.getBuffer());
			}
			catch (Exception e)
			{
				e.printStackTrace();

				try
				{
					rfContent.close();
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
				}
				ByteBufferPoolManager.SINGLETON.returnObject(bbMsg);
				ByteBufferPoolManager.SINGLETON.returnObject(bbContent);
				return 1;
			}

			try
			{
				rfContent.close();
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
		else
		{
			// 生成随机的多重内容间隔符
			String boundary_1 = "";
			boundary_1 = "----=_NextPart_001_" + String.valueOf(date.getTime());

			String boundary_2 = "";
			boundary_2 = "----=_NextPart_002_" + String.valueOf(date.getTime());

			bbContent.append("Content-Type: multipart/mixed;\r\n\tboundary=\"" + boundary_1 + "\"\r\n\r\n");

			// 第一层第一个boundary
			bbContent.append("--" + boundary_1 + "\r\n");

			boolean bAlreadWriteHeader = false;
			if (!useHtml)
			{
				bbContent.append("Content-Type: text/plain;\r\n\tcharset=\"" + m_SendCharset + "\"\r\n");
				bbContent.append("Content-Transfer-Encoding: base64\r\n\r\n");

				try
				{
					bsTemp = b64en.encode(m_cBody.getBytes(m_SendCharset));
				}
				catch (Exception e1)
				{
				}
				bbContent.append(bsTemp);
				bbContent.append("\r\n\r\n");
			}
			else
			{
				Hashtable hsImage = null;

				if (hsInline != null)
				{
					hsImage = hsInline;
				}
				else
				{
					hsImage = new Hashtable();
					judgeHasImage(ms, m_cBody, hsImage);
				}
				if (hsImage.size() > 0)
				{
					if (iType == SENDTYPE_SAVEMAIL)
					{
					}
					String imgPath = null;
					if (strInlinePath != null)
					{
						imgPath = strInlinePath;
					}
					else
					{
						imgPath = ms.getEditorTempPath();
					}
					writeMultipartRelated(ms, bbContent, hsImage, rfContent, imgPath);
					bbContent.append("\r\n");
				}
				else
				{
					wiretMailBody_alternative(ms, bbContent, m_cBody, m_cBody_txt);
				}
			}
			Enumeration xenum = m_cFileName.keys();
			String sFileName, sFileAlias;
			sFileName = "";
			sFileAlias = "";

			int f_len = 0;
			int i = 0;

			try
			{
				if (iType == SENDTYPE_SAVEMAIL)
				{
				}
				// The body headers and text are flushed before the attachment loop, since each
				// attachment's base64 data is appended straight onto rfContent and must follow its
				// headers.
				rfContent.write(bbContent.getBuffer());
				bbContent.clear();

				while (xenum.hasMoreElements())
				{
					bbContent.clear();
					if (alMSAttach == null)
					{
						alMSAttach = new ArrayList<MSAttach>();
					}

					// The MSAttach collects type, size and name for the index record written
					// later.
					MSAttach msattch = new MSAttach();
					sFileAlias = (String) xenum.nextElement();
					sFileName = (String) m_cFileName.get(sFileAlias);
					String secclass = (String) m_hsAttSecClass.get(sFileAlias);
					if (secclass != null && !secclass.equals(""))
					{
						msattch.SecClass = secclass;
					}

					bbContent.append("--" + boundary_1 + "\r\n");

					try
					{
						bsTemp = MailCoder.ext_encode(sFileName.getBytes(m_SendCharset), m_SendCharset, 102400);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					// The MIME type for the index record comes from the extension including its
					// dot, such as ".pdf"; the part itself is always sent as
					// application/octet-stream.
					i = sFileName.lastIndexOf(".");
					String strExt = "";
					String strMimeType = "";
					if (i >= 0)
					{
						strExt = sFileName.substring(i);
					}
					strMimeType = MimeType.getMimeType(strExt);
					if (strMimeType != null)
					{
						int iSlash = strMimeType.indexOf('/');
						if (iSlash != -1)
						{
							try
							{
								msattch.ContentType = strMimeType.substring(0, iSlash);
								msattch.ContentSubType = strMimeType.substring(iSlash + 1);
							}
							catch (Exception e)
							{}
						}
					}
					msattch.FileName = sFileName;

					// 对于有空格等特殊字符的filename处理
					bsTemp = Util.formatString2Tab(bsTemp);

					// 附件内容
					bbContent.append("Content-Type: application/octet-stream;\r\n");
					bbContent.append("\tname=\"");
					bbContent.append(bsTemp);
					bbContent.append("\"\r\n");

					if (secclass != null && !secclass.equals(""))
					{
						bbContent.append("X-Sec-Class: " + secclass + "\r\n");
					}

					bbContent.append("Content-Transfer-Encoding: base64\r\n");

					bbContent.append("Content-Disposition: attachment;\r\n");
					bbContent.append("\tfilename=\"");

					// 对于有空格等特殊字符的filename处理
					bbContent.append(bsTemp);
					bbContent.append("\"\r\n");

					bbContent.append("\r\n");

					// Reset so that if encoding the next attachment's name fails, an empty name is
					// written rather than this one.
					bsTemp = new byte[0];

					rfContent.write(bbContent.getBuffer());
					bbContent.clear();

					// 文件内容
					try
					{
						// Each file is base64-encoded into a server temp file named through
						// getServerTempFile("message1"), appended to the content file with
						// Util.catFile, and then deleted; when no temp name is returned, the
						// attachment body is left out. Size is the raw file length cast to int.
						String midfile = MailMain.s_config.getServerTempFile("message1");
						if (midfile != null)
						{
							File fmid = new File(midfile);
							fmid.createNewFile();

							File fAttach = new File(sFileAlias);
							msattch.Size = (int) fAttach.length();

							RandomAccessFile raf = new RandomAccessFile(sFileAlias, "r");
							RandomAccessFile raf1 = new RandomAccessFile(midfile, "rw");

							Base64Encoder b64e = new Base64Encoder();
							b64e.encode_file_buf(raf, raf1);

							raf1.write("\r\n".getBytes());

							raf.close();
							raf1.close();
							Util.catFile(rfContent, fmid);

							fmid.delete();
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					// 附件末尾换行符
					bbContent.append("\r\n\r\n");
					alMSAttach.add(msattch);
				}

				// 结束标志
				bbContent.append("--" + boundary_1 + "--\r\n");
				rfContent.write(bbContent.getBuffer());
				bbContent.clear();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				try
				{
					rfContent.close();
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
				}
				ByteBufferPoolManager.SINGLETON.returnObject(bbMsg);
				ByteBufferPoolManager.SINGLETON.returnObject(bbContent);
				return 1;
			}
			try
			{
				rfContent.close();
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}

		try
		{
			rfContent.close();
		}
		catch (Exception e)
		{}

		// X-TM lists the recipients with commas only; sTos holds the individual addresses that
		// per-recipient sending uses.
		String strTempRealTo = m_cRealTo.replace(';', ',');
		String[] sTos = m_cRealTo.split("[,;]");

		// For the save and delayed-send types, bbMsg gets an X-TM line, preceded for delayed sends
		// by a SOMETIME/MAIL FROM/RCPT TO envelope, and then From, To and Cc.
		if (iType == SENDTYPE_SENDMAIL_SAVEMAIL || iType == SENDTYPE_SAVEMAIL || iType == SENDTYPE_SENDSOMETIME
				|| iType == SENDTYPE_SENDSOMETIME_SAVEMAIL)
		{
			bbMsg.clear();

			if (iType == SENDTYPE_SENDMAIL_SAVEMAIL)
			{
				String addMsgid_org = "";
				if (!Util.strIsEmpty(msgid_org))
				{
					addMsgid_org = ";" + msgid_org;
				}
				if (!Util.strIsEmpty(message_id_org))
				{
					addMsgid_org = addMsgid_org + ";" + message_id_org;
				}
				if (ms == null)
				{
					strTempLine = "X-TM: 127.0.0.1;" + DomainName + ";" + ServerConf.m_ServerHost + ";" + DomainName + ";" + m_cFrom + ";"
							+ strTempRealTo + ";" + xtmType + addMsgid_org;
				}
				else
				{
					strTempLine = "X-TM: " + ms.Remote_addr + ";" + DomainName + ";" + ServerConf.m_ServerHost + ";" + DomainName + ";" + m_cFrom
							+ ";" + strTempRealTo + ";" + xtmType + addMsgid_org;
				}
				bbMsg.append(splitMailLine(strTempLine).toString());
				bbMsg.append("\r\n");
			}
			else if (iType == SENDTYPE_SAVEMAIL)
			{
				if (ms == null)
				{
					strTempLine = "X-TM: 127.0.0.1;" + DomainName + ";" + ServerConf.m_ServerHost + ";" + DomainName + ";" + m_cFrom + ";"
							+ strTempRealTo + ";" + xtmType;
				}
				else
				{
					strTempLine = "X-TM: " + ms.Remote_addr + ";" + DomainName + ";" + ServerConf.m_ServerHost + ";" + DomainName + ";" + m_cFrom
							+ ";" + strTempRealTo + ";" + xtmType;
				}
				bbMsg.append(splitMailLine(strTempLine).toString());
				bbMsg.append("\r\n");
			}
			else if (iType == SENDTYPE_SENDSOMETIME || iType == SENDTYPE_SENDSOMETIME_SAVEMAIL)
			{
				if (m_SendSomeTimeDate == null)
				{
					m_SendSomeTimeDate = new Date();
				}
				// Delayed-send envelope: SOMETIME in epoch milliseconds, MAIL FROM, one RCPT TO
				// per recipient (NOBODY when m_cRealTo yields none), and a blank line. tmHeaderLen
				// records where it ends so the saved copy can leave it out.
				long lSometime = m_SendSomeTimeDate.getTime();
				bbMsg.append("SOMETIME: " + String.valueOf(lSometime) + "\r\n");
				bbMsg.append("MAIL FROM: <" + m_cFrom + ">\r\n");
				sbTo = splitRcptTo(m_cRealTo);
				if (sbTo == null)
				{
					bbMsg.append("RCPT TO: <" + ServerConf.NOBODY + ">\r\n");
				}
				else
				{
					bbMsg.append(sbTo.toString());
				}
				bbMsg.append("\r\n");
				tmHeaderLen = bbMsg.getLength();

				if (ms == null)
				{
					strTempLine = "X-TM: 127.0.0.1;" + DomainName + ";" + ServerConf.m_ServerHost + ";" + DomainName + ";" + m_cFrom + ";"
							+ strTempRealTo + ";" + xtmType;
				}
				else
				{
					strTempLine = "X-TM: " + ms.Remote_addr + ";" + DomainName + ";" + ServerConf.m_ServerHost + ";" + DomainName + ";" + m_cFrom
							+ ";" + strTempRealTo + ";" + xtmType;
				}
				bbMsg.append(splitMailLine(strTempLine).toString());
				bbMsg.append("\r\n");
			}
			try
			{
				// The sender's display name is encoded in m_SendCharset and quoted; a null result
				// writes only "From: <address>".
				bsTemp = MailCoder.ext_encode(m_cFromUser.getBytes(m_SendCharset), m_SendCharset);
				bsTemp = Util.formatString2Tab(bsTemp);
			}
			catch (Exception e1)
			{
				e1.printStackTrace();
			}
			if (bsTemp == null)
			{
				bbMsg.append("From: <");
			}
			else
			{
				bbMsg.append("From: \"");
				bbMsg.append(bsTemp);
				bbMsg.append("\" <");
			}

			bbMsg.append(m_cFrom);
			bbMsg.append(">\r\n");

			bbMsg.append("To: ");
			// ext_encode separates the addresses with CRLF, and a tab is added after each CRLF so
			// the To header continues on folded lines.
			strTempLine = MailCoder.ext_encode(m_cTo, m_SendCharset, "\r\n");
			try
			{
				strTempLine = Util.replace(strTempLine, "\r\n", "\r\n\t");
				bbMsg.append(strTempLine.getBytes(ServerConf.s_Default_Encoding));
			}
			catch (Exception ce)
			{
				bbMsg.append(strTempLine);
			}
			bbMsg.append("\r\n");

			if (m_cCc != null && !"".equals(m_cCc))
			{
				bbMsg.append("Cc: ");
				strTempLine = MailCoder.ext_encode(m_cCc, m_SendCharset, "\r\n");
				try
				{
					strTempLine = Util.replace(strTempLine, "\r\n", "\r\n\t");
					bbMsg.append(strTempLine.getBytes(ServerConf.s_Default_Encoding));
				}
				catch (Exception ce)
				{
					bbMsg.append(strTempLine);
				}
				bbMsg.append("\r\n");
			}

			String targetname = spoolpath + System.getProperty("file.separator") + msgfile;
			File fTarget = new File(targetname);

			File fContent = new File(filename_content);
			m_lMsgSize = fContent.length();

			// The saved copy is a Maildir head (unread when ServerConf.b_WM_SAVESEND_SETNEW is
			// set, read otherwise), the headers, and then the content file. ms.userinfo is read,
			// so ms must be non-null whenever savepath is given. Write errors here are only
			// printed, and the method carries on.
			if (savepath != null)
			{
				String savefile = savepath + SysConts.FILE_SEPARATOR + msgfile;
				try
				{
					RandomAccessFile rafSave = new RandomAccessFile(savefile, "rw");

					if (ServerConf.b_WM_SAVESEND_SETNEW)
					{
						writeMaildirHeader(ms.userinfo, rafSave, true, this);
					}
					else
					{
						writeMaildirHeader(ms.userinfo, rafSave, false, this);
					}

					if (iType == SENDTYPE_SENDSOMETIME || iType == SENDTYPE_SENDSOMETIME_SAVEMAIL)
					{
						// Skips the first tmHeaderLen bytes; if the envelope took 90 bytes, the
						// saved copy starts at byte 90 with the X-TM line.
						byte[] bsTempHeader = bbMsg.getBuffer();
						int iTempbsLen = bsTempHeader.length - tmHeaderLen;
						byte[] bsSaveHeader = new byte[iTempbsLen];
						System.arraycopy(bsTempHeader, tmHeaderLen, bsSaveHeader, 0, iTempbsLen);
						rafSave.write(bsSaveHeader);
					}
					else
					{
						rafSave.write(bbMsg.getBuffer());
					}
					Util.catFile(rafSave, fContent, 0L);
					rafSave.close();
				}
				catch (Exception rafe)
				{
					rafe.printStackTrace();
				}
			}

			// The delayed-send spool file gets its own serial name in spoolpath and keeps the
			// envelope. A failure deletes it and the content file and returns 1.
			String sometimeid = Util.getSNO();
			if (iType == SENDTYPE_SENDSOMETIME || iType == SENDTYPE_SENDSOMETIME_SAVEMAIL)
			{
				String savefile = spoolpath + SysConts.FILE_SEPARATOR + sometimeid;
				RandomAccessFile rafSave = null;
				try
				{
					rafSave = new RandomAccessFile(savefile, "rw");
					rafSave.write(bbMsg.getBuffer());
					Util.catFile(rafSave, fContent, 0L);
					rafSave.close();
				}
				catch (Exception rafe)
				{
					rafe.printStackTrace();
					try
					{
						if (rafSave != null)
						{
							rafSave.close();
						}
					}
					catch (IOException ioe)
					{}
					new File(savefile).delete();
					fContent.delete();
					ByteBufferPoolManager.SINGLETON.returnObject(bbMsg);
					ByteBufferPoolManager.SINGLETON.returnObject(bbContent);
					return 1;
				}
			}

			if (iType == SENDTYPE_SAVEMAIL || iType == SENDTYPE_SENDMAIL_SAVEMAIL || iType == SENDTYPE_SENDSOMETIME
					|| iType == SENDTYPE_SENDSOMETIME_SAVEMAIL)
			{
				// Index records are written only for these two index store implementations, and
				// only for the mailbox types that are given. A delayed send is indexed under its
				// serial file name with mbtype "sometime".
				if (IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_MailIndex3
						|| IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo)
				{
					if (spool_mbtype != null)
					{
						MSIndexItem msii = null;
						if (iType != SENDTYPE_SENDSOMETIME && iType != SENDTYPE_SENDSOMETIME_SAVEMAIL)
						{
							msii = MailStoreUtil.Message2MSIndexItem(ms.userinfo.getUid(), ms.userinfo.domain, spool_mbtype, msgfile, this);
						}
						else
						{
							msii = MailStoreUtil.Message2MSIndexItem(ms.userinfo.getUid(), ms.userinfo.domain, spool_mbtype, sometimeid, this);
							msii.m_sMbtype = "sometime";
							msii.m_sMailFileName = sometimeid;
						}
						msii.m_sMsgTid = msgtid;
						if (alMSAttach != null)
						{
							int iAttachNum = alMSAttach.size();
							msii.m_MSAttachs = new MSAttach[iAttachNum];
							for (int ia = 0; ia < iAttachNum; ia++)
							{
								msii.m_MSAttachs[ia] = (MSAttach) alMSAttach.get(ia);
							}
						}

						IndexGVars.mailIndexStore.addIndexItem(ms.userinfo.getUid(), ms.userinfo.domain, spool_mbtype, msii);
					}
					// The saved copy is indexed under msgfile with the same attachment list, again
					// reading ms.userinfo.
					if (save_mbtype != null)
					{
						MSIndexItem msii = MailStoreUtil.Message2MSIndexItem(ms.userinfo.getUid(), ms.userinfo.domain, save_mbtype, msgfile, this);
						msii.m_sMsgTid = msgtid;
						if (alMSAttach != null)
						{
							int iAttachNum = alMSAttach.size();
							msii.m_MSAttachs = new MSAttach[iAttachNum];
							for (int ia = 0; ia < iAttachNum; ia++)
							{
								msii.m_MSAttachs[ia] = (MSAttach) alMSAttach.get(ia);
							}
						}
						if (!ServerConf.b_WM_SAVESEND_SETNEW)
						{
							// 发送并保存时, 发件箱中的副本标记为已读
							if (iType == SENDTYPE_SENDMAIL_SAVEMAIL)
							{
								msii.m_iMailFlag = 1;
							}
						}
						IndexGVars.mailIndexStore.addIndexItem(ms.userinfo.getUid(), ms.userinfo.domain, save_mbtype, msii);
					}
				}
			}
		}
		// Sending writes one spool file that carries all recipients, or with bSendSingle one file
		// per key of hsTos (built by Util.strs2hs from sTos when null). The do-while runs once
		// when bSendSingle is false. When it is true, it runs until the enumeration is exhausted,
		// and an empty set produces no spool file.
		if (iType == SENDTYPE_SENDMAIL_SAVEMAIL || iType == SENDTYPE_SENDMAIL)
		{
			if (hsTos == null)
			{
				hsTos = Util.strs2hs(sTos);
			}
			Enumeration enumx = hsTos.keys();

			String singleTo = "";

			int iSendCount = hsTos.size();

			do
			{
				if (bSendSingle)
				{
					if (enumx.hasMoreElements())
					{
						singleTo = stripLineBreaks((String) enumx.nextElement());
						strTempRealTo = singleTo;
					}
					else
					{
						break;
					}
				}
				bbMsg.clear();

				if (msgtid == null)
				{
					msgtid = Util.getMailTid(DomainName, "" + ServerConf.i_CLUSTERNODEID);
				}

				// xtmType selects an optional SEND TYPE line, matched without regard to case;
				// "webmail" and unlisted types add no line.
				if (xtmType.toLowerCase().equals("webmail_forward"))
				{
					bbMsg.append("SEND TYPE: WEBMAIL_FORWARD\r\n");
				}
				else if (xtmType.toLowerCase().equals("webmail_reply"))
				{
					bbMsg.append("SEND TYPE: WEBMAIL_REPLY\r\n");
				}
				else if (xtmType.toUpperCase().equals("SPAMREPORT"))
				{
					bbMsg.append("SEND TYPE: SPAMREPORT\r\n");
				}
				else if (xtmType.toUpperCase().equals("VIRUSREPORT"))
				{
					bbMsg.append("SEND TYPE: VIRUSREPORT\r\n");
				}
				else if (xtmType.toUpperCase().equals("PASSSPAM"))
				{
					bbMsg.append("SEND TYPE: PASSSPAM\r\n");
				}
				else if (xtmType.toLowerCase().equals("groupsend"))
				{
					bbMsg.append("SEND TYPE: groupsend\r\n");
				}
				else if (xtmType.toLowerCase().equals("webmail_groupsend"))
				{
					bbMsg.append("SEND TYPE: webmail_groupsend\r\n");
				}

				if (!Util.strIsEmpty(msgid_org))
				{
					bbMsg.append("MSGID_ORG: " + msgid_org + "\r\n");
				}
				if (!Util.strIsEmpty(message_id_org))
				{
					bbMsg.append("MESSAGE_ID_ORG: " + message_id_org + "\r\n");
				}

				if (m_cFrom == null)
				{
					m_cFrom = "";
				}

				// The envelope is MAIL FROM, then RCPT TO for this recipient or for all of
				// m_cRealTo (NOBODY when none), then a blank line; tmHeaderLen marks its end as
				// before.
				bbMsg.append("MAIL FROM: <" + m_cFrom + ">\r\n");
				if (bSendSingle)
				{
					sbTo = splitRcptTo(singleTo);
				}
				else
				{
					sbTo = splitRcptTo(m_cRealTo);
				}
				if (sbTo == null)
				{
					bbMsg.append("RCPT TO: <" + ServerConf.NOBODY + ">\r\n");
				}
				else
				{
					try
					{
						bbMsg.append(sbTo.toString().getBytes(SysConts.New_InCharSet));
					}
					catch (Exception e)
					{}
				}
				bbMsg.append("\r\n");
				tmHeaderLen = bbMsg.getLength();

				String addMsgid_org = "";
				if (!Util.strIsEmpty(msgid_org))
				{
					addMsgid_org = ";" + msgid_org;
				}
				if (!Util.strIsEmpty(message_id_org))
				{
					addMsgid_org = addMsgid_org + ";" + message_id_org;
				}
				if (ms == null)
				{
					strTempLine = "X-TM: 127.0.0.1;" + DomainName + ";" + ServerConf.m_ServerHost + ";" + DomainName + ";" + m_cFrom + ";"
							+ strTempRealTo + ";" + xtmType + addMsgid_org;
				}
				else
				{
					strTempLine = "X-TM: " + ms.Remote_addr + ";" + DomainName + ";" + ServerConf.m_ServerHost + ";" + DomainName + ";" + m_cFrom
							+ ";" + strTempRealTo + ";" + xtmType + addMsgid_org;
				}
				bbMsg.append(splitMailLine(strTempLine).toString());
				bbMsg.append("\r\n");

				try
				{
					bsTemp = MailCoder.ext_encode(m_cFromUser.getBytes(m_SendCharset), m_SendCharset);
					bsTemp = Util.formatString2Tab(bsTemp);
				}
				catch (Exception e1)
				{
					e1.printStackTrace();
				}
				if (bsTemp == null)
				{
					bbMsg.append("From: <");
				}
				else
				{
					bbMsg.append("From: \"");
					bbMsg.append(bsTemp);
					bbMsg.append("\" <");
				}
				bbMsg.append(m_cFrom);
				bbMsg.append(">\r\n");

				bbMsg.append("To: ");
				// A per-recipient mail shows only that recipient in To, written as is without
				// ext_encode, and has no Cc line.
				if (bSendSingle)
				{
					bbMsg.append(singleTo);
					bbMsg.append("\r\n");
				}
				else
				{
					strTempLine = MailCoder.ext_encode(m_cTo, m_SendCharset, "\r\n");
					try
					{
						strTempLine = Util.replace(strTempLine, "\r\n", "\r\n\t");
						bbMsg.append(strTempLine.getBytes(ServerConf.s_Default_Encoding));
					}
					catch (Exception ce)
					{
						bbMsg.append(strTempLine);
					}
					bbMsg.append("\r\n");

					if (m_cCc != null && !"".equals(m_cCc))
					{
						bbMsg.append("Cc: ");
						strTempLine = MailCoder.ext_encode(m_cCc, m_SendCharset, "\r\n");
						try
						{
							strTempLine = Util.replace(strTempLine, "\r\n", "\r\n\t");
							bbMsg.append(strTempLine.getBytes(ServerConf.s_Default_Encoding));
						}
						catch (Exception ce)
						{
							bbMsg.append(strTempLine);
						}
						bbMsg.append("\r\n");
					}
				}

				// 逐个发送时每个收件人生成单独的spool文件
				String targetname = null;
				// A mail for all recipients reuses msgfile as its spool name, while each
				// per-recipient file gets a fresh serial followed by "_ss".
				if (!bSendSingle)
				{
					targetname = spoolpath + System.getProperty("file.separator") + msgfile;
				}
				else
				{
					targetname = spoolpath + System.getProperty("file.separator") + Util.getSNO() + "_ss";
				}

				File fTarget = new File(targetname);

				File fContent = new File(filename_content);
				m_lMsgSize = fContent.length();

				// The file is assembled under temppath and only then moved into spoolpath, so with
				// a successful rename it appears there complete. renameTo can fail, for instance
				// across file systems; the file is then copied and the temp file removed.
				String tempFile = temppath + SysConts.FILE_SEPARATOR + Util.getSNO() + "_ss";
				RandomAccessFile raftemp = null;
				try
				{
					raftemp = new RandomAccessFile(tempFile, "rw");
					raftemp.write(bbMsg.getBuffer());
					Util.catFile(raftemp, fContent, 0L);
					raftemp.close();
				}
				catch (Exception rafe)
				{
					rafe.printStackTrace();
					try
					{
						if (raftemp != null)
						{
							raftemp.close();
						}
					}
					catch (IOException ioe)
					{}
					new File(tempFile).delete();
					fContent.delete();
					ByteBufferPoolManager.SINGLETON.returnObject(bbMsg);
					ByteBufferPoolManager.SINGLETON.returnObject(bbContent);
					return 1;
				}

				File fTemp = new File(tempFile);
				if (!fTemp.renameTo(fTarget))
				{
					Util.copyFile(fTemp, fTarget);
					fTemp.delete();
				}
			} while (bSendSingle);
		}

		// The content file is shared by every output, so it is removed only after the last one has
		// been written.
		try
		{
			File fContent = new File(filename_content);
			fContent.delete();
		}
		catch (Exception e)
		{}

		ByteBufferPoolManager.SINGLETON.returnObject(bbMsg);
		ByteBufferPoolManager.SINGLETON.returnObject(bbContent);
		return 0;
	}

	/**
	 * Removes every CR and LF, and null passes through unchanged; "a@x" followed by CRLF and "Bcc:
	 * y" becomes the single line "a@xBcc: y".
	 */
	private static String stripLineBreaks(String s)
	{
		if (s == null)
		{
			return null;
		}
		return s.replace("\r", "").replace("\n", "");
	}

	/**
	 * Collects the editor-uploaded images the HTML refers to: each URL key of ms.m_hsEditorUpload
	 * that occurs anywhere in strHtml is copied with its file name into hsRet. Does nothing when
	 * the session or the result map is null.
	 */
	private void judgeHasImage(MailSession ms, String strHtml, Hashtable hsRet)
	{
		if (hsRet == null || ms == null)
		{
			return;
		}
		Enumeration enumx = ms.m_hsEditorUpload.keys();
		String strUrl = null;
		String strFileName = null;
		while (enumx.hasMoreElements())
		{
			strUrl = (String) enumx.nextElement();
			strFileName = (String) ms.m_hsEditorUpload.get(strUrl);
			if (strHtml.indexOf(strUrl) != -1)
			{
				hsRet.put(strUrl, strFileName);
			}
		}
	}

	/**
	 * Wraps an HTML fragment in a full document whose meta tag names m_SendCharset and whose style
	 * sets a 12px Arial body font.
	 */
	private String completHtml(String strHtml)
	{
		strHtml = "<HTML><HEAD>\r\n"
				+ "<META http-equiv=Content-Type content=\"text/html; charset=\"" + m_SendCharset + "\">\r\n" + "<STYLE>\r\n"
				+ "body, td {\r\nfont-family:Arial,Verdana,sans-serif;\r\nfont-size:12px;\r\n"
				+ "}\r\n" + "</STYLE>\r\n" + "</HEAD>\r\n<BODY>\r\n" + strHtml + "\r\n</BODY></HTML>";
		return strHtml;
	}

	/**
	 * Appends the HTML body. With strText non-null it writes multipart/alternative: a base64
	 * text/plain part, the text/html part, and the closing boundary. With strText null, only the
	 * text/html part's headers and data are written. An encoding error leaves that part's data
	 * empty and continues.
	 */
	private void wiretMailBody_alternative(MailSession ms, ByteBuffer bbMsg, String strHtml, String strText)
	{
		byte[] bsTemp = null;
		Base64Encoder b64en = new Base64Encoder();
		b64en.setMaxLineLen(Base64Encoder.LineLength);
		b64en.setSuppressFinalNewline(true);

		String boundary_4 = null;
		if (strText != null)
		{
			// The boundary is seeded with the current milliseconds. "--" is prefixed once, so the
			// same string serves as the separator and, with "--" appended, as the terminator.
			boundary_4 = "----=_NextPart_004_" + String.valueOf(System.currentTimeMillis());
			bbMsg.append("Content-Type:  multipart/alternative;\r\n\ttype=\"text/html\";\r\n\tboundary=\"" + boundary_4 + "\"\r\n");
			bbMsg.append("\r\n");

			boundary_4 = "--" + boundary_4;

			bbMsg.append(boundary_4);
			bbMsg.append("\r\n");

			bbMsg.append("Content-Type: text/plain;\r\n\tcharset=\"" + m_SendCharset + "\"\r\n");
			bbMsg.append("Content-Transfer-Encoding: base64\r\n\r\n");
			try
			{
				bsTemp = b64en.encode(strText.getBytes(m_SendCharset));
				bbMsg.append(bsTemp);
				bbMsg.append("\r\n\r\n");
			}
			catch (Exception e)
			{
				bbMsg.append("\r\n");
				e.printStackTrace();
			}
			bbMsg.append(boundary_4);

			bbMsg.append("\r\n");
		}

		bbMsg.append("Content-Type: text/html;\r\n\tcharset=\"" + m_SendCharset + "\"\r\n");
		bbMsg.append("Content-Transfer-Encoding: base64\r\n\r\n");
		
		try
		{
			bsTemp = b64en.encode(strHtml.getBytes(m_SendCharset));
			bbMsg.append(bsTemp);
			bbMsg.append("\r\n");
		}
		catch (Exception e)
		{
			bbMsg.append("\r\n");
			e.printStackTrace();
		}
		if (boundary_4 != null)
		{
			bbMsg.append("\r\n");
			bbMsg.append(boundary_4);
			bbMsg.append("--\r\n");
		}

		bbMsg.append("\r\n");
	}

	/**
	 * Writes m_cBody as multipart/related. Image URLs are replaced with cid: references, the
	 * rewritten HTML goes first through wiretMailBody_alternative, and each referenced image
	 * follows as a base64 part with a matching Content-ID. Header bytes are flushed to rfMsg
	 * before each image's data is appended, and the closing boundary is left in bbMsg for the
	 * caller to write.
	 */
	private void writeMultipartRelated(MailSession ms, ByteBuffer bbMsg, Hashtable hsUrl, RandomAccessFile rfMsg, String imgPath)
	{

		Enumeration enumx = hsUrl.keys();
		String strUrl = null;
		String strFilename = null;
		String strHtml = m_cBody;
		byte[] bsTemp = null;
		Base64Encoder b64en = new Base64Encoder();
		b64en.setMaxLineLen(Base64Encoder.LineLength);
		b64en.setSuppressFinalNewline(true);

		// 以下代码主要将数据中的图片url替换成带cid的格式 key-url value-filename
		Hashtable hsReplace = new Hashtable();
		while (enumx.hasMoreElements())
		{
			strUrl = (String) enumx.nextElement();
			strFilename = (String) hsUrl.get(strUrl);
			String cid = Util.getSNO();
			int iIndex = strHtml.indexOf(strUrl);
			if (iIndex != -1)
			{
				int iHttp = strHtml.lastIndexOf("http://", iIndex);
				if (iHttp == -1)
				{
					iHttp = strHtml.lastIndexOf("https://", iIndex);
				}
				int iColon = strHtml.lastIndexOf("\"", iIndex);
				if (iColon == iIndex - 1)
				{
					iHttp = iColon + 1;
				}
				if (iHttp != -1)
				{
					strUrl = strHtml.substring(iHttp, iIndex + strUrl.length());
				}
				strHtml = Util.replace(strHtml, strUrl, "cid:" + cid);
				hsReplace.put(strFilename, cid);
			}
		}
		// 去掉结尾的空格
		strHtml = StringUtil.supertrim_right(strHtml, " ");

		String boundary_3 = "----=_NextPart_003_" + String.valueOf(System.currentTimeMillis());
		bbMsg.append("Content-Type:  multipart/related;\r\n\ttype=\"text/html\";\r\n\tboundary=\"" + boundary_3 + "\"\r\n");
		bbMsg.append("\r\n");

		boundary_3 = "--" + boundary_3;

		bbMsg.append(boundary_3);
		bbMsg.append("\r\n");

		// 转换后的正文
		wiretMailBody_alternative(ms, bbMsg, strHtml, m_cBody_txt);

		enumx = hsReplace.keys();
		String path = imgPath;
		boolean bFirst = true;
		
		try
		{
			while (enumx.hasMoreElements())
			{
				strFilename = (String) enumx.nextElement();
				String cid = (String) hsReplace.get(strFilename);
				String strShortFilename = null;
				String strOrgFile = null;
				// A bare file name is resolved against imgPath; a name containing / or \ is used
				// as a path, and the part is named after its last component.
				if (strFilename.indexOf("/") == -1 && strFilename.indexOf("\\") == -1)
				{
					strOrgFile = path + SysConts.FILE_SEPARATOR + strFilename;
					strShortFilename = strFilename;
				}
				else
				{
					strOrgFile = strFilename;
					int iIndex = strFilename.lastIndexOf("/");
					if (iIndex == -1)
					{
						iIndex = strFilename.lastIndexOf("\\");
						if (iIndex != -1)
						{
							strShortFilename = strFilename.substring(iIndex + 1);
						}
						else
						{
							strShortFilename = strFilename;
						}
					}
					else
					{
						strShortFilename = strFilename.substring(iIndex + 1);
					}
				}
				int i = strFilename.lastIndexOf(".");
				String strExt = "";
				String strMimeType = "";
				if (i >= 0)
				{
					strExt = strFilename.substring(i);
				}
				strMimeType = MimeType.getMimeType(strExt);
				if (bFirst)
				{
					bFirst = false;
				}
				else
				{
					bbMsg.append("\r\n\r\n");
				}
				bbMsg.append(boundary_3);
				bbMsg.append("\r\n");
				bbMsg.append("Content-Type: " + strMimeType + ";\r\n\tname=\"" + strShortFilename + "\"\r\n");
				bbMsg.append("Content-Transfer-Encoding: base64\r\n");
				bbMsg.append("Content-ID: <" + cid + ">\r\n\r\n");

				// The flush comes before the image is appended so that its header precedes the
				// base64 data in rfMsg. Any exception skips the remaining images, but the related
				// part is still closed below.
				rfMsg.write(bbMsg.getBuffer());
				bbMsg.clear();
				// 文件内容
				String midfile = MailMain.s_config.getServerTempFile("message2");
				if (midfile != null)
				{
					File fmid = new File(midfile);
					fmid.createNewFile();

					RandomAccessFile raf = new RandomAccessFile(strOrgFile, "r");
					RandomAccessFile raf1 = new RandomAccessFile(midfile, "rw");

					Base64Encoder b64e = new Base64Encoder();
					b64e.encode_file_buf(raf, raf1);

					raf.close();
					raf1.close();
					Util.catFile(rfMsg, fmid);

					fmid.delete();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		bbMsg.append("\r\n");
		bbMsg.append(boundary_3);
		bbMsg.append("--\r\n");
	}

	/**
	 * 估算发送后邮件的大小(正文与附件按base64编码计算)
	 */
	public int getFutureSize()
	{
		// Estimates the encoded size: body bytes in the default encoding plus attachment file
		// lengths, scaled by 4/3 and rounded up to whole base64 groups, plus 2 bytes per 512
		// encoded characters, plus 200. For example, 3,000 bytes give 4,000, then 7 line breaks
		// make 4,014, and the total is 4,214.
		int iBodyLength = 0;
		try
		{
			iBodyLength = m_cBody.getBytes(ServerConf.s_Default_Encoding).length;
		}
		catch (Exception e)
		{}

		Enumeration xenum = m_cFileName.keys();
		String sFileName = null;
		String sFileAlias = null;
		while (xenum.hasMoreElements())
		{
			sFileAlias = (String) xenum.nextElement();
			sFileName = (String) m_cFileName.get(sFileAlias);
			try
			{
				File f = new File(sFileAlias);

				iBodyLength = (int) (iBodyLength + f.length());
			}
			catch (Exception ee)
			{}
		}
		int nSize = ((iBodyLength + 2) / 3) * 4;
		int nCR = nSize / 512;
		nSize += nCR * 2;
		nSize += 200;
		return nSize;
	}

	/**
	 * 职责说明：生成发件mail文件， 注意从外面传入的参数需要map到内部参数上
	 * 
	 * @param ms
	 *            当前用户的ms
	 * @return int 0正常
	 */
	public int Resend(MailSession ms, String temppath, String spoolpath, String DomainName)
	{
		// Re-spools the opened message to the addresses in its To, Cc and Bcc headers. It writes a
		// new envelope, an X-TM line, a Message-ID of millis@DomainName and a fresh Date, then
		// every original header except Date and Message-ID, then the original body. It needs a
		// prior Open and a non-null ms, and returns 1 when the file cannot be created or written.
		String from = "";
		String to = "";
		String cc = "";
		String bcc = "";
		String sRcptTo = "";
		String sCc = "";
		String sBcc = "";
		String strTemp = "";

		RandomAccessFile rfMsg = null;
		HeaderPair pHP = m_MimePart.m_MimeHeader.FindHeaderPair("from");
		if (pHP != null)
		{
			from = pHP.m_pValue;
		}
		else
		{
			from = "";
		}
		from = MailCoder.getAddressAddr(from);

		pHP = m_MimePart.m_MimeHeader.FindHeaderPair("to");
		if (pHP != null)
		{
			to = pHP.m_pValue;
		}
		else
		{
			to = "";
		}
		pHP = m_MimePart.m_MimeHeader.FindHeaderPair("cc");
		if (pHP != null)
		{
			cc = pHP.m_pValue;
		}
		else
		{
			cc = "";
		}
		pHP = m_MimePart.m_MimeHeader.FindHeaderPair("bcc");
		if (pHP != null)
		{
			bcc = pHP.m_pValue;
		}
		else
		{
			bcc = "";
		}

		// Commas and semicolons both separate recipients; for each entry, only the address part
		// that MailCoder.ParseMailFullAddress returns becomes a RCPT TO line, and empty ones are
		// skipped.
		to = to.replace(',', ';');
		cc = cc.replace(',', ';');
		bcc = bcc.replace(',', ';');
		Vector v_to = Util.splitV(to, ";");
		Vector v_cc = Util.splitV(cc, ";");
		Vector v_bcc = Util.splitV(bcc, ";");
		Enumeration xenum = v_to.elements();

		ArrayList alRealTo = new ArrayList();
		FullMailAddress fma = null;
		while (xenum.hasMoreElements())
		{
			strTemp = (String) xenum.nextElement();
			if (sRcptTo.equals(""))
			{
				sRcptTo = strTemp;
			}
			else
			{
				sRcptTo = sRcptTo + "," + strTemp;
			}
			fma = MailCoder.ParseMailFullAddress(strTemp);
			if (fma != null)
			{
				alRealTo.add(fma.m_sAddress);
			}
		}
		if (v_cc != null)
		{
			xenum = v_cc.elements();
			while (xenum.hasMoreElements())
			{
				strTemp = (String) xenum.nextElement();
				if (sCc.equals(""))
				{
					sCc = strTemp;
				}
				else
				{
					sCc = sCc + "," + strTemp;
				}
				fma = MailCoder.ParseMailFullAddress(strTemp);
				if (fma != null)
				{
					alRealTo.add(fma.m_sAddress);
				}
			}
		}
		if (v_bcc != null)
		{
			xenum = v_bcc.elements();
			while (xenum.hasMoreElements())
			{
				strTemp = (String) xenum.nextElement();

				if (sBcc.equals(""))
				{
					sBcc = strTemp;
				}
				else
				{
					sBcc = sBcc + "," + strTemp;
				}
				fma = MailCoder.ParseMailFullAddress(strTemp);
				if (fma != null)
				{
					alRealTo.add(fma.m_sAddress);
				}
			}
		}

		Date date = new Date();
		// The file name is the send time in milliseconds, the user id and the domain joined by
		// dots, plus ".wm". It is written under temppath and then moved to spoolpath, being copied
		// when the rename fails.
		String msgfile = date.getTime() + "." + ms.userinfo.getUid() + "." + ms.userinfo.domain + ".wm";
		String filename = temppath + System.getProperty("file.separator") + msgfile;

		try
		{
			rfMsg = new RandomAccessFile(filename, "rw");
		}
		catch (IOException e)
		{
			return 1;
		}

		byte[] bsTemp = null;
		ByteBuffer bbMsg = (ByteBuffer)ByteBufferPoolManager.SINGLETON.getObject();
		// 邮件头部的必要项
		bbMsg.append("MAIL FROM: <" + from + ">\r\n");
		int iRealtoNum = alRealTo.size();
		for (int u = 0; u < iRealtoNum; u++)
		{
			String strToTemp = (String) alRealTo.get(u);
			if (strToTemp != null && !strToTemp.equals(""))
			{
				bbMsg.append("RCPT TO: <" + strToTemp + ">\r\n");
			}
		}

		// 邮件头部的必要项
		bbMsg.append("\r\n");

		String strTempRealTo = m_cRealTo.replace(';', ',');
		String strTempLine = "X-TM: " + ms.Remote_addr + ";" + DomainName + ";" + ServerConf.m_ServerHost + ";" + DomainName + ";" + m_cFrom + ";"
				+ strTempRealTo + ";" + "webmail";
		bbMsg.append(splitMailLine(strTempLine).toString());
		bbMsg.append("\r\n");

		String msgid = String.valueOf(date.getTime()) + "@" + DomainName;
		bbMsg.append("Message-ID: <");
		bbMsg.append(msgid);
		bbMsg.append(">\r\n");

		bbMsg.append("Date: ");
		SimpleDateFormat sdfRFC822 = (SimpleDateFormat) SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT, Locale.US);
		sdfRFC822.applyPattern("EEE, dd MMM yyyy HH:mm:ss Z");
		bbMsg.append(sdfRFC822.format(date));
		bbMsg.append("\r\n");

		xenum = m_MimePart.m_MimeHeader.m_pSL_HeaderPair.elements();
		while (xenum.hasMoreElements())
		{
			pHP = (HeaderPair) xenum.nextElement();
			if (pHP.m_pKey.toLowerCase().equals("date"))
			{
				continue;
			}
			if (pHP.m_pKey.toLowerCase().equals("message-id"))
			{
				continue;
			}

			bbMsg.append(pHP.m_pKey);
			bbMsg.append(": ");
			bbMsg.append(pHP.m_pValue);
			bbMsg.append("\r\n");
		}
		bbMsg.append("\r\n");

		try
		{
			rfMsg.write(bbMsg.getBuffer());

			// Everything in the original file from m_MimePart.m_i_BodyStart onwards is copied
			// after the new header block, which takes the place of the old one.
			Util.copyFile(m_MsgFileName, rfMsg, m_MimePart.m_i_BodyStart);
			rfMsg.close();

		}
		catch (Exception e)
		{
			ByteBufferPoolManager.SINGLETON.returnObject(bbMsg);
			return 1;
		}

		String targetname = spoolpath + System.getProperty("file.separator") + msgfile;
		File fOrg = new File(filename);
		File fTarget = new File(targetname);

		if (!fOrg.renameTo(fTarget))
		{
			Util.copyFile(fOrg, fTarget);
			fOrg.delete();
		}
		ByteBufferPoolManager.SINGLETON.returnObject(bbMsg);
		return 0;

	}

	/**
	 * Converts the parsed message's MIME attachments whose IsAttachment is set into index records:
	 * type and subtype split at '/', size and name. Order follows the Hashtable enumeration.
	 * Returns null rather than an empty array when none qualify.
	 */
	public MSAttach[] getMSAttachs()
	{
		Enumeration xenum = this.m_hsMimeAttach.elements();
		MimeAttach tempMa = null;
		MSAttach msattach = null;
		ArrayList alRet = null;
		while (xenum.hasMoreElements())
		{
			if (alRet == null)
			{
				alRet = new ArrayList();
			}
			tempMa = (MimeAttach) xenum.nextElement();
			if (tempMa.IsAttachment)
			{
				msattach = new MSAttach();
				int iSlash = tempMa.MimeType.indexOf('/');
				if (iSlash != -1)
				{
					try
					{
						msattach.ContentType = tempMa.MimeType.substring(0, iSlash);
						msattach.ContentSubType = tempMa.MimeType.substring(iSlash + 1);
					}
					catch (Exception e)
					{}
				}
				msattach.Size = tempMa.Size;
				msattach.FileName = tempMa.FileName;
				alRet.add(msattach);
			}
		}
		MSAttach msattachs[] = null;
		if (alRet != null)
		{
			int iAttachNum = alRet.size();
			if (iAttachNum > 0)
			{
				msattachs = new MSAttach[iAttachNum];
				for (int ia = 0; ia < iAttachNum; ia++)
				{
					msattachs[ia] = (MSAttach) alRet.get(ia);
				}
				return msattachs;
			}
		}
		return msattachs;

	}

	/**
	 * True when m_bProfileAttach is set, or when a part one or two levels below the root has a
	 * Content-Disposition containing attachment or inline together with filename. A first-level
	 * part that has any Content-Disposition is not searched further, and no level deeper than two
	 * is examined.
	 */
	public boolean hasAttach()
	{
		MimePart temp_part = null;
		HeaderPair pHP = null;
		if (m_bProfileAttach)
		{
			return true;
		}

		if (m_MimePart == null)
		{
			return false;
		}
		if (m_MimePart.m_pSL_SubMimePart == null)
		{
			return false;
		}

		Enumeration xenum = this.m_MimePart.m_pSL_SubMimePart.elements();
		while (xenum.hasMoreElements())
		{
			temp_part = (MimePart) xenum.nextElement();
			pHP = temp_part.m_MimeHeader.FindHeaderPair("content-disposition");
			if (pHP != null)
			{
				if (pHP.m_pValue.toLowerCase().indexOf("attachment") != -1 || pHP.m_pValue.toLowerCase().indexOf("inline") != -1)
				{
					if (pHP.m_pValue.toLowerCase().indexOf("filename") != -1)
					{
						return true;
					}
				}
				continue;
			}
			Enumeration subsubenum = temp_part.m_pSL_SubMimePart.elements();
			while (subsubenum.hasMoreElements())
			{
				temp_part = (MimePart) subsubenum.nextElement();
				pHP = temp_part.m_MimeHeader.FindHeaderPair("content-disposition");
				if (pHP != null)
				{
					if (pHP.m_pValue.toLowerCase().indexOf("attachment") != -1 || pHP.m_pValue.toLowerCase().indexOf("inline") != -1)
					{
						if (pHP.m_pValue.toLowerCase().indexOf("filename") != -1)
						{
							return true;
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * Marks a Maildir-format message read by writing FLAG_READ over byte 0 while holding a file
	 * lock. The lock is tried up to 7 times with 2-second sleeps in between, six sleeps or about
	 * 12 seconds in all, before the method gives up silently. Other formats are left untouched.
	 */
	public void setRead()
	{
		if (m_iFormat != MSG_MAILDIR)
		{
			return;
		}
		String strMailFolderPath = m_MsgFileName;
		try
		{
			RandomAccessFile rfMsg = new RandomAccessFile(strMailFolderPath, "rw");

			FileChannel fc = null;
			FileLock fl = null;
			try
			{
				fc = rfMsg.getChannel();
				fl = null;
				int iTry = 5;
				int i = 0;
				while ((fl = Util.getFileLock(fc)) == null)
				{
					if (i > iTry)
					{
						Util.closeFileChannel(fc);
						rfMsg.close();
						return;
					}
					// 没有lock成功, sleep如下时间
					i++;
					Thread.sleep(2 * 1000);
				}
				byte[] bs = new byte[1];
				bs[0] = FLAG_READ;
				rfMsg.write(bs);
			}
			catch (Exception e)
			{}
			Util.releaseFileLock(fl);
			Util.closeFileChannel(fc);
			rfMsg.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Subject decoded from its raw bytes by MailCoder.ext_decode and trimmed; null when the header
	 * is missing or empty. getFrom, getTo, getCc and getBcc follow the same steps for their
	 * headers.
	 */
	public String getSubject()
	{
		HeaderPair pHP = m_MimePart.m_MimeHeader.FindHeaderPair("subject");
		String strTemp6 = null;
		byte[] bsTemp = null;
		if (pHP == null)
		{
			return null;
		}
		if (pHP.m_pValue.equals(""))
		{
			return null;
		}
		bsTemp = pHP.m_bsValue;
		strTemp6 = MailCoder.ext_decode(bsTemp);
		strTemp6 = strTemp6.trim();
		return strTemp6;
	}

	/**
	 * Unlike getSubject, the raw bytes become a String in the platform default charset with no
	 * decoding; the value keeps the ';'-separated fields SendMsg writes.
	 */
	public String getXTM()
	{
		HeaderPair pHP = m_MimePart.m_MimeHeader.FindHeaderPair("X-TM");
		String strTemp6 = null;
		byte[] bsTemp = null;
		if (pHP == null)
		{
			return null;
		}
		if (pHP.m_pValue.equals(""))
		{
			return null;
		}
		bsTemp = pHP.m_bsValue;
		strTemp6 = new String(bsTemp);
		strTemp6 = strTemp6.trim();
		return strTemp6;
	}

	/**
	 * Raw Message-ID value in the platform default charset, trimmed; its angle brackets are not
	 * removed.
	 */
	public String getMessageID()
	{
		HeaderPair pHP = m_MimePart.m_MimeHeader.FindHeaderPair("Message-ID");
		String strTemp6 = null;
		byte[] bsTemp = null;
		if (pHP == null)
		{
			return null;
		}
		if (pHP.m_pValue.equals(""))
		{
			return null;
		}
		bsTemp = pHP.m_bsValue;
		strTemp6 = new String(bsTemp);
		strTemp6 = strTemp6.trim();
		return strTemp6;
	}

	/**
	 * Decoded From value with display name and address together; Resend instead extracts the bare
	 * address with MailCoder.getAddressAddr.
	 */
	public String getFrom()
	{
		HeaderPair pHP = m_MimePart.m_MimeHeader.FindHeaderPair("from");
		String strTemp6 = null;
		byte[] bsTemp = null;
		if (pHP == null)
		{
			return null;
		}
		if (pHP.m_pValue.equals(""))
		{
			return null;
		}
		bsTemp = pHP.m_bsValue;
		strTemp6 = MailCoder.ext_decode(bsTemp);
		strTemp6 = strTemp6.trim();
		return strTemp6;
	}

	public String getTo()
	{
		HeaderPair pHP = m_MimePart.m_MimeHeader.FindHeaderPair("to");
		String strTemp6 = null;
		byte[] bsTemp = null;
		if (pHP == null)
		{
			return null;
		}
		if (pHP.m_pValue.equals(""))
		{
			return null;
		}
		bsTemp = pHP.m_bsValue;
		strTemp6 = MailCoder.ext_decode(bsTemp);
		strTemp6 = strTemp6.trim();
		return strTemp6;
	}

	public String getCc()
	{
		HeaderPair pHP = m_MimePart.m_MimeHeader.FindHeaderPair("cc");
		String strTemp6 = null;
		byte[] bsTemp = null;
		if (pHP == null)
		{
			return null;
		}
		if (pHP.m_pValue.equals(""))
		{
			return null;
		}
		bsTemp = pHP.m_bsValue;
		strTemp6 = MailCoder.ext_decode(bsTemp);
		strTemp6 = strTemp6.trim();
		return strTemp6;
	}

	public String getBcc()
	{
		HeaderPair pHP = m_MimePart.m_MimeHeader.FindHeaderPair("bcc");
		String strTemp6 = null;
		byte[] bsTemp = null;
		if (pHP == null)
		{
			return null;
		}
		if (pHP.m_pValue.equals(""))
		{
			return null;
		}
		bsTemp = pHP.m_bsValue;
		strTemp6 = MailCoder.ext_decode(bsTemp);
		strTemp6 = strTemp6.trim();
		return strTemp6;
	}

	/**
	 * Folder that contains m_MsgFileName, or null when the stored path has no parent part.
	 */
	public File getPath()
	{
		File pathFile = null;
		File f = new File(m_MsgFileName);
		pathFile = f.getParentFile();
		return pathFile;
	}

	/**
	 * X-Priority as an int, or 3 when the header is missing, not a bare number, or 0. For example,
	 * "1" gives 1, while "1 (Highest)" fails Integer.parseInt and gives 3.
	 */
	public int getPriority()
	{
		HeaderPair pHP = m_MimePart.m_MimeHeader.FindHeaderPair("X-Priority");

		if (pHP == null)
		{
			return 3;
		}

		int iRet = 3;
		try
		{
			iRet = Integer.parseInt(pHP.m_pValue);
		}
		catch (Exception e)
		{}

		if (iRet == 0)
		{
			return 3;
		}

		return iRet;
	}
}
