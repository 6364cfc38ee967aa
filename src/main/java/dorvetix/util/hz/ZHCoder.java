package dorvetix.util.hz;

import java.io.ByteArrayOutputStream;

/**
 * Decoder of HZ-GB-2312 text (RFC 1843): between "~{" and "~}" each pair of 7-bit characters is a
 * GB2312 character with the high bits cleared; "~~" stands for "~" and "~" before a line break is a
 * soft line break (dropped). Outside those sections the text is plain ASCII.
 */
public class ZHCoder
{
	public ZHCoder()
	{
	}

	/** Decodes HZ text (already read as ASCII / GB2312 characters) into a Java string. */
	public String hz2gb(String hzstring)
	{
		if (hzstring == null)
			return null;
		StringBuffer sb = new StringBuffer();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		boolean bGB = false;
		int iLen = hzstring.length();
		int i = 0;
		while (i < iLen)
		{
			char c = hzstring.charAt(i);
			if (c == '~' && i + 1 < iLen)
			{
				char next = hzstring.charAt(i + 1);
				// Inside a GB section "~~" is no escape. It is read as a character pair.
				if (!bGB && next == '~')
				{
					sb.append('~');
					i += 2;
					continue;
				}
				// "~{" inside a section just continues it.
				if (next == '{')
				{
					bGB = true;
					i += 2;
					continue;
				}
				if (next == '}')
				{
					// Pending bytes are decoded before the section ends.
					flush(bos, sb);
					bGB = false;
					i += 2;
					continue;
				}
				if (!bGB && (next == '\n' || next == '\r'))
				{
					// soft line break
					i += 2;
					// "~\r\n" is consumed as one soft line break.
					if (next == '\r' && i < iLen && hzstring.charAt(i) == '\n')
						i++;
					continue;
				}
			}
			if (bGB)
			{
				if (c == '\r' || c == '\n')
				{
					// a line break ends a GB section
					flush(bos, sb);
					bGB = false;
					sb.append(c);
					i++;
					continue;
				}
				// Each byte of a pair gets its high bit set, e.g. 0x30 0x21 becomes 0xB0 0xA1.
				if (i + 1 < iLen && c >= 0x21 && c <= 0x7E)
				{
					char c2 = hzstring.charAt(i + 1);
					if (c2 >= 0x21 && c2 <= 0x7E)
					{
						bos.write(c | 0x80);
						bos.write(c2 | 0x80);
						i += 2;
						continue;
					}
				}
				// Any other character, or a lone last character, ends the pending run and is
				// copied as is. The section stays open.
				flush(bos, sb);
				sb.append(c);
				i++;
				continue;
			}
			sb.append(c);
			i++;
		}
		// An unterminated section is still decoded.
		flush(bos, sb);
		return sb.toString();
	}

	private static void flush(ByteArrayOutputStream bos, StringBuffer sb)
	{
		if (bos.size() == 0)
			return;
		try
		{
			// GBK is read as a superset of GB2312. Undecodable bytes are dropped.
			sb.append(new String(bos.toByteArray(), "GBK"));
		}
		catch (Exception e)
		{
		}
		bos.reset();
	}
}
