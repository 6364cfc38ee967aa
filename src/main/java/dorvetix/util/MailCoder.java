package dorvetix.util;

import java.util.ArrayList;

import dorvetix.web.ServerConf;

/**
 * Mail header coding: RFC 2047 encoded words ("=?charset?B|Q?text?=") and mail address lists.
 */
public class MailCoder
{
	/** Encoded-word length limit of RFC 2047 (75 characters). */
	private static final int MAX_WORD = 75;

	// ------------------------------------------------------------------ decoding

	/**
	 * Decodes a raw header value: encoded words are decoded with their charset, the bytes around
	 * them are taken as UTF-8 when they are valid UTF-8, otherwise in the server default charset.
	 */
	public static String ext_decode(byte[] bs)
	{
		if (bs == null)
			return "";
		String charset = isUtf8(bs) ? "UTF-8" : defaultCharset();
		String str;
		try
		{
			str = new String(bs, charset);
		}
		catch (Exception e)
		{
			str = new String(bs);
		}
		return ext_decode_str(str);
	}

	/** Decodes the encoded words of a header value that is already text. */
	public static String ext_decode_str(String str)
	{
		if (str == null)
			return "";
		if (str.indexOf("=?") < 0)
			return str;
		StringBuffer sb = new StringBuffer();
		int iPos = 0;
		int iLastWordEnd = -1;
		while (iPos < str.length())
		{
			int iStart = str.indexOf("=?", iPos);
			if (iStart < 0)
				break;
			int q1 = str.indexOf('?', iStart + 2);
			int q2 = q1 < 0 ? -1 : str.indexOf('?', q1 + 1);
			int iEnd = q2 < 0 ? -1 : str.indexOf("?=", q2 + 1);
			if (q1 < 0 || q2 != q1 + 2 || iEnd < 0)
			{
				sb.append(str.substring(iPos, iStart + 2));
				iPos = iStart + 2;
				continue;
			}
			String decoded = decodeWord(str.substring(iStart + 2, q1), str.charAt(q1 + 1),
					str.substring(q2 + 1, iEnd));
			if (decoded == null)
			{
				sb.append(str.substring(iPos, iEnd + 2));
			}
			else
			{
				String between = str.substring(iPos, iStart);
				// blanks between two adjacent encoded words are dropped (RFC 2047, 6.2)
				if (!(iLastWordEnd == iPos && between.trim().length() == 0))
					sb.append(between);
				sb.append(decoded);
				iLastWordEnd = iEnd + 2;
			}
			iPos = iEnd + 2;
		}
		if (iPos < str.length())
			sb.append(str.substring(iPos));
		return sb.toString();
	}

	private static String decodeWord(String charset, char enc, String text)
	{
		int iStar = charset.indexOf('*'); // RFC 2231 language
		if (iStar >= 0)
			charset = charset.substring(0, iStar);
		try
		{
			charset = mapCharset(charset);
			byte[] bs;
			if (enc == 'B' || enc == 'b')
			{
				bs = new Base64Decoder().decode(text.getBytes("ISO-8859-1"));
			}
			else if (enc == 'Q' || enc == 'q')
			{
				bs = new QuotedPrintableDecoder().decode(text.replace('_', ' ').getBytes("ISO-8859-1"));
			}
			else
				return null;
			return new String(bs, charset);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static String mapCharset(String charset)
	{
		String cs = charset.trim();
		// GB2312 mails often carry GBK characters
		if (cs.equalsIgnoreCase("gb2312") || cs.equalsIgnoreCase("gb_2312-80") || cs.equalsIgnoreCase("x-gbk"))
			return "GBK";
		if (!java.nio.charset.Charset.isSupported(cs))
			return defaultCharset();
		return cs;
	}

	private static String defaultCharset()
	{
		String cs = ServerConf.s_Default_Encoding;
		if (cs == null || cs.length() == 0 || !java.nio.charset.Charset.isSupported(cs))
			return "GBK";
		return cs;
	}

	private static boolean isUtf8(byte[] bs)
	{
		int i = 0;
		while (i < bs.length)
		{
			int c = bs[i] & 0xff;
			if (c < 0x80)
			{
				i++;
				continue;
			}
			int n;
			if ((c & 0xE0) == 0xC0)
				n = 1;
			else if ((c & 0xF0) == 0xE0)
				n = 2;
			else if ((c & 0xF8) == 0xF0)
				n = 3;
			else
				return false;
			for (int j = 1; j <= n; j++)
			{
				if (i + j >= bs.length || (bs[i + j] & 0xC0) != 0x80)
					return false;
			}
			i += n + 1;
		}
		return true;
	}

	// ------------------------------------------------------------------ encoding

	/** Encodes text as RFC 2047 words in UTF-8; pure ASCII text is returned as is. */
	public static String ext_encode(String str)
	{
		if (str == null)
			return "";
		try
		{
			return new String(ext_encode(str.getBytes("UTF-8"), "UTF-8"), "ISO-8859-1");
		}
		catch (Exception e)
		{
			return str;
		}
	}

	/** Encodes bytes (text in charset) as RFC 2047 "B" words; pure ASCII is returned as is. */
	public static byte[] ext_encode(byte[] bs, String charset)
	{
		return ext_encode(bs, charset, MAX_WORD);
	}

	/**
	 * Encodes bytes (text in charset) as RFC 2047 "B" words, each at most iMaxWordLen
	 * characters, separated by "\r\n\t" (a folded header line); pure ASCII is returned as is.
	 */
	public static byte[] ext_encode(byte[] bs, String charset, int iMaxWordLen)
	{
		if (bs == null)
			return new byte[0];
		if (isAscii(bs))
			return bs;
		String text;
		try
		{
			text = new String(bs, charset);
		}
		catch (Exception e)
		{
			return bs;
		}
		String prefix = "=?" + charset + "?B?";
		int iRoom = iMaxWordLen - prefix.length() - 2;
		int iMaxBytes = Math.max(3, iRoom / 4 * 3);
		Base64Encoder en = new Base64Encoder();
		en.setMaxLineLen(0);
		en.setSuppressFinalNewline(true);
		StringBuffer sb = new StringBuffer();
		int i = 0;
		try
		{
			while (i < text.length())
			{
				// take whole characters so that no word splits a multi-byte character
				int j = i;
				int iBytes = 0;
				while (j < text.length())
				{
					int iCp = text.codePointAt(j);
					int iNext = j + Character.charCount(iCp);
					int iLen = text.substring(j, iNext).getBytes(charset).length;
					if (iBytes + iLen > iMaxBytes && j > i)
						break;
					iBytes += iLen;
					j = iNext;
				}
				if (sb.length() > 0)
					sb.append("\r\n\t");
				sb.append(prefix);
				sb.append(new String(en.encode(text.substring(i, j).getBytes(charset)), "ISO-8859-1"));
				sb.append("?=");
				i = j;
			}
			return sb.toString().getBytes("ISO-8859-1");
		}
		catch (Exception e)
		{
			return bs;
		}
	}

	/**
	 * Encodes an address list for a header: each display name is encoded, the addresses are
	 * kept, and the items are joined with "," plus strSeparator and a tab.
	 */
	public static String ext_encode(String addrs, String charset, String strSeparator)
	{
		if (addrs == null)
			return "";
		ArrayList al = ParseMailFullAddressString(addrs);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < al.size(); i++)
		{
			FullMailAddress fma = (FullMailAddress) al.get(i);
			if (i > 0)
			{
				sb.append(",");
				sb.append(strSeparator);
				sb.append("\t");
			}
			if (fma.m_sName != null && fma.m_sName.length() > 0)
			{
				String name;
				try
				{
					byte[] bs = fma.m_sName.getBytes(charset);
					if (isAscii(bs))
						name = "\"" + fma.m_sName.replace("\"", "") + "\"";
					else
						name = new String(ext_encode(bs, charset), "ISO-8859-1");
				}
				catch (Exception e)
				{
					name = "\"" + fma.m_sName.replace("\"", "") + "\"";
				}
				sb.append(name);
				sb.append(" <");
				sb.append(fma.m_sAddress);
				sb.append(">");
			}
			else
			{
				sb.append(fma.m_sAddress);
			}
		}
		return sb.toString();
	}

	private static boolean isAscii(byte[] bs)
	{
		for (int i = 0; i < bs.length; i++)
		{
			if ((bs[i] & 0x80) != 0)
				return false;
		}
		return true;
	}

	// ------------------------------------------------------------------ addresses

	/**
	 * Splits an address list on ',' and ';' outside quotes, angle brackets, parentheses and
	 * square brackets; returns the trimmed, non-empty items.
	 */
	public static ArrayList splitMailAddrStr(String str)
	{
		ArrayList al = new ArrayList();
		if (str == null)
			return al;
		StringBuffer sb = new StringBuffer();
		boolean bQuote = false;
		int iAngle = 0, iParen = 0, iSquare = 0;
		for (int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			if (c == '"')
				bQuote = !bQuote;
			else if (!bQuote)
			{
				if (c == '<')
					iAngle++;
				else if (c == '>' && iAngle > 0)
					iAngle--;
				else if (c == '(')
					iParen++;
				else if (c == ')' && iParen > 0)
					iParen--;
				else if (c == '[')
					iSquare++;
				else if (c == ']' && iSquare > 0)
					iSquare--;
				else if ((c == ',' || c == ';') && iAngle == 0 && iParen == 0 && iSquare == 0)
				{
					String item = sb.toString().trim();
					if (item.length() > 0)
						al.add(item);
					sb.setLength(0);
					continue;
				}
			}
			sb.append(c);
		}
		String item = sb.toString().trim();
		if (item.length() > 0)
			al.add(item);
		return al;
	}

	/** Parses every address of a list (see ParseMailFullAddress). */
	public static ArrayList ParseMailFullAddressString(String str)
	{
		ArrayList alRet = new ArrayList();
		ArrayList al = splitMailAddrStr(str);
		for (int i = 0; i < al.size(); i++)
		{
			FullMailAddress fma = ParseMailFullAddress((String) al.get(i));
			if (fma.m_sAddress.length() > 0 || fma.m_sName.length() > 0)
				alRet.add(fma);
		}
		return alRet;
	}

	/**
	 * Parses one address: "name" &lt;a@b&gt;, name &lt;a@b&gt;, a@b (name) or a@b.
	 * Encoded words in the name are decoded.
	 */
	public static FullMailAddress ParseMailFullAddress(String str)
	{
		FullMailAddress fma = new FullMailAddress();
		if (str == null)
			return fma;
		str = str.trim();
		int iLt = str.lastIndexOf('<');
		int iGt = iLt < 0 ? -1 : str.indexOf('>', iLt);
		if (iLt >= 0)
		{
			fma.m_sAddress = (iGt > iLt ? str.substring(iLt + 1, iGt) : str.substring(iLt + 1)).trim();
			fma.m_sName = unquote(str.substring(0, iLt).trim());
		}
		else
		{
			int iParen = str.indexOf('(');
			if (iParen > 0 && str.endsWith(")") && str.substring(0, iParen).indexOf('@') > 0)
			{
				fma.m_sAddress = str.substring(0, iParen).trim();
				fma.m_sName = unquote(str.substring(iParen + 1, str.length() - 1).trim());
			}
			else
			{
				fma.m_sAddress = unquote(str);
				fma.m_sName = "";
			}
		}
		fma.m_sName = ext_decode_str(fma.m_sName);
		return fma;
	}

	private static String unquote(String str)
	{
		str = str.trim();
		if (str.length() >= 2 && ((str.startsWith("\"") && str.endsWith("\""))
				|| (str.startsWith("'") && str.endsWith("'"))))
			str = str.substring(1, str.length() - 1).trim();
		return str.replace("\\\"", "\"");
	}

	/** The address part (local@domain) of an address. */
	public static String getAddressAddr(String str)
	{
		return ParseMailFullAddress(str).m_sAddress;
	}

	/** The display name of an address, or "" when it has none. */
	public static String getAddressName(String str)
	{
		return ParseMailFullAddress(str).m_sName;
	}
}
