package dorvetix.mime;

/**
 * One header line of a mail or MIME part (or one parameter of a header): the name, the
 * unfolded value as a string, and the raw bytes of the value for decoding (MailCoder.ext_decode).
 */
public class HeaderPair
{
	public String m_pKey = "";
	public String m_pValue = "";
	public byte[] m_bsValue = new byte[0];

	public HeaderPair()
	{
	}

	public HeaderPair(String key, byte[] bsValue)
	{
		m_pKey = key == null ? "" : key;
		m_bsValue = bsValue == null ? new byte[0] : bsValue;
		m_pValue = MimeHeader.bytes2String(m_bsValue);
	}
}
