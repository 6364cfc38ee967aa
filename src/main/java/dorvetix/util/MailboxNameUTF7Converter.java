package dorvetix.util;

/**
 * IMAP mailbox names in modified UTF-7 (RFC 3501, 5.1.3): printable ASCII stands for itself
 * except '&amp;', written "&amp;-"; any other text is written as '&amp;', the modified base64 (',' instead
 * of '/', no padding) of its UTF-16BE bytes, and '-'.
 */
public class MailboxNameUTF7Converter
{
	/**
	 * This is the modified base64 alphabet, with ',' as the 64th character; it contains no '-', so
	 * the first '-' always ends a run.
	 */
	private static final String B64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+,";

	/** Decodes a mailbox name; a malformed "&amp;..." part is kept as it is. */
	public static String decode(String str)
	{
		if (str == null)
			return null;
		StringBuffer sb = new StringBuffer();
		int i = 0;
		int iLen = str.length();
		while (i < iLen)
		{
			char c = str.charAt(i);
			if (c != '&')
			{
				sb.append(c);
				i++;
				continue;
			}
			int iEnd = str.indexOf('-', i + 1);
			// When the '-' is missing, the rest of the name is copied as it stands.
			if (iEnd < 0)
			{
				sb.append(str.substring(i));
				break;
			}
			// "&-" is the escaped form of '&' itself.
			if (iEnd == i + 1)
			{
				sb.append('&');
				i = iEnd + 1;
				continue;
			}
			String decoded = decodeBase64(str.substring(i + 1, iEnd));
			// A run that does not decode is kept with its '&' and '-', e.g. "&A!-". For
			// comparison, "&AOk-" decodes to bytes 00 E9, which is U+00E9.
			if (decoded == null)
				sb.append(str.substring(i, iEnd + 1));
			else
				sb.append(decoded);
			i = iEnd + 1;
		}
		return sb.toString();
	}

	/** The UTF-16BE text of a modified base64 run, or null when it is not one. */
	private static String decodeBase64(String s)
	{
		int iBits = 0;
		int iBuf = 0;
		java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++)
		{
			int v = B64.indexOf(s.charAt(i));
			if (v < 0)
				return null;
			// Bits shifted out of the int are never read again, because at most the low 14 bits
			// are used.
			iBuf = (iBuf << 6) | v;
			iBits += 6;
			// Three characters give 18 bits, so two bytes are written and two bits are dropped;
			// this drop is how the unpadded tail works.
			if (iBits >= 8)
			{
				iBits -= 8;
				bos.write((iBuf >> iBits) & 0xFF);
			}
		}
		byte[] bs = bos.toByteArray();
		// An odd byte count is not made of whole UTF-16 units.
		if (bs.length % 2 != 0)
			return null;
		try
		{
			return new String(bs, "UTF-16BE");
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
