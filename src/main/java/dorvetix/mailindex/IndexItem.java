package dorvetix.mailindex;

import java.io.Serializable;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import java.util.Base64;

/**
 * One mail of a folder index: the file name of the mail in the maildir folder and the header
 * values that the mail lists show. Serializable: MailIndex2 keeps these in its data files.
 */
public class IndexItem implements Serializable {
	/**
	 * Changing this makes IndexItem objects already written to MailIndex2 data files fail to read
	 * back.
	 */
	private static final long serialVersionUID = 1L;

	public String UserAccount = null;
	public String Username = null;
	public String Domain = null;

	public String m_sMailFileName = "";
	public long m_lSize = 0;
	public long m_lModifyTime = 0;
	public Date m_dMessageDate = null;
	public Date m_dReceviceDate = null;
	/** 0 new (unread), 1 read */
	public int m_iMailFlag = 0;
	public boolean m_bHasAttach = false;
	public String m_sSubject = "";
	public String m_sFrom = "";
	public String m_sTo = "";

	/** other header lines kept in the index: name (lower case) -> raw bytes */
	private Hashtable m_hsOtherHeader = new Hashtable();

	public void setOtherHeader(String key, byte[] value) {
		if (key == null || value == null)
			return;
		if (m_hsOtherHeader == null)
			m_hsOtherHeader = new Hashtable();
		// Names are lower-cased on put and get, so lookups ignore case.
		m_hsOtherHeader.put(key.toLowerCase(), value);
	}

	public byte[] getOtherHeader(String key) {
		if (key == null || m_hsOtherHeader == null)
			return null;
		return (byte[]) m_hsOtherHeader.get(key.toLowerCase());
	}

	public Hashtable getOtherHeaders() {
		if (m_hsOtherHeader == null)
			m_hsOtherHeader = new Hashtable();
		return m_hsOtherHeader;
	}

	/**
	 * The other headers as one string: one "name:base64(value)" per line.
	 */
	public String getOtherHeader_String() {
		StringBuffer sb = new StringBuffer();
		if (m_hsOtherHeader == null)
			return "";
		Enumeration enumx = m_hsOtherHeader.keys();
		while (enumx.hasMoreElements()) {
			String key = (String) enumx.nextElement();
			byte[] bs = (byte[]) m_hsOtherHeader.get(key);
			// Values are Base64, so a value with ':' or a newline cannot break the line format.
			// The name must not hold ':' or a newline, because reading splits at the first ':'.
			sb.append(key).append(':').append(Base64.getEncoder().encodeToString(bs)).append("\n");
		}
		return sb.toString();
	}

	/**
	 * Reads the string that getOtherHeader_String wrote.
	 */
	public void parseOtherHeader_String(String str) {
		// The table is replaced, not merged, so headers set before this call are lost.
		m_hsOtherHeader = new Hashtable();
		if (str == null)
			return;
		String[] lines = str.split("\n");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			int iPos = line.indexOf(':');
			// Blank lines and lines with no name before the ':' are skipped.
			if (iPos <= 0)
				continue;
			try {
				// A value that is not valid Base64 drops only that header.
				m_hsOtherHeader.put(line.substring(0, iPos), Base64.getDecoder().decode(line.substring(iPos + 1)));
			} catch (Exception e) {
			}
		}
	}
}
