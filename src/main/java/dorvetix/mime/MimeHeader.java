package dorvetix.mime;

import java.io.ByteArrayOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Vector;

import dorvetix.io.ReadLineInput;
import dorvetix.util.ByteBuffer;
import dorvetix.util.LongObj;

/**
 * The header block of a mail or MIME part: reads the header lines up to the empty line that ends
 * them, unfolds continued lines, and takes the content type and its parameters apart.
 */
public class MimeHeader
{
	public Vector m_pSL_HeaderPair = new Vector();
	public String m_pContentType = "text";
	public String m_pContentSubType = "plain";

	public MessageBase mbMessage = null;

	private ArrayList m_alContentParam = new ArrayList();
	private ArrayList m_alDispositionParam = new ArrayList();

	public MimeHeader(MessageBase mb)
	{
		mbMessage = mb;
	}

	static String bytes2String(byte[] bs)
	{
		try
		{
			return new String(bs, "ISO-8859-1");
		}
		catch (Exception e)
		{
			return new String(bs);
		}
	}

	/**
	 * Reads the header lines from the file pointer on; the pointer is left at the first body byte.
	 * @return 0, or -1 when nothing could be read
	 */
	public int ParseMime(RandomAccessFile pFile) throws Exception
	{
		if (pFile == null)
			return -1;
		m_pSL_HeaderPair.clear();
		m_alContentParam.clear();
		m_alDispositionParam.clear();
		m_pContentType = "text";
		m_pContentSubType = "plain";

		LongObj lReadBytes = new LongObj();
		ByteBuffer bb = new ByteBuffer();
		byte[] temp_bs = new byte[1024];
		byte[] line = null;
		String curKey = null;
		ByteArrayOutputStream curValue = null;
		boolean bReadAny = false;
		while ((line = ReadLineInput.ReadLine(pFile, false, lReadBytes, bb, temp_bs)) != null)
		{
			bReadAny = true;
			if (line.length == 0)
				break;
			if ((line[0] == ' ' || line[0] == '\t') && curKey != null)
			{
				// folded line: continues the value of the header before
				int i = 0;
				while (i < line.length && (line[i] == ' ' || line[i] == '\t'))
					i++;
				curValue.write(' ');
				curValue.write(line, i, line.length - i);
				continue;
			}
			if (curKey != null)
				addHeader(curKey, curValue.toByteArray());
			curKey = null;
			int iColon = -1;
			for (int i = 0; i < line.length; i++)
			{
				if (line[i] == ':')
				{
					iColon = i;
					break;
				}
			}
			if (iColon <= 0)
				continue;
			curKey = bytes2String(line).substring(0, iColon).trim();
			int iStart = iColon + 1;
			while (iStart < line.length && (line[iStart] == ' ' || line[iStart] == '\t'))
				iStart++;
			curValue = new ByteArrayOutputStream();
			curValue.write(line, iStart, line.length - iStart);
		}
		if (curKey != null)
			addHeader(curKey, curValue.toByteArray());
		if (!bReadAny)
			return -1;

		HeaderPair hp = FindHeaderPair("content-type");
		if (hp != null)
		{
			String value = hp.m_pValue;
			int iSemi = value.indexOf(';');
			String type = (iSemi >= 0 ? value.substring(0, iSemi) : value).trim().toLowerCase();
			int iSlash = type.indexOf('/');
			if (iSlash > 0)
			{
				m_pContentType = type.substring(0, iSlash).trim();
				m_pContentSubType = type.substring(iSlash + 1).trim();
			}
			else if (type.length() > 0)
			{
				m_pContentType = type;
				m_pContentSubType = "";
			}
			if (iSemi >= 0)
				parseParams(hp.m_bsValue, iSemi + 1, m_alContentParam);
		}
		hp = FindHeaderPair("content-disposition");
		if (hp != null)
		{
			int iSemi = hp.m_pValue.indexOf(';');
			if (iSemi >= 0)
				parseParams(hp.m_bsValue, iSemi + 1, m_alDispositionParam);
		}
		return 0;
	}

	private void addHeader(String key, byte[] bsValue)
	{
		// trailing blanks are not part of the value
		int iLen = bsValue.length;
		while (iLen > 0 && (bsValue[iLen - 1] == ' ' || bsValue[iLen - 1] == '\t' || bsValue[iLen - 1] == '\r'))
			iLen--;
		byte[] bs = new byte[iLen];
		System.arraycopy(bsValue, 0, bs, 0, iLen);
		m_pSL_HeaderPair.add(new HeaderPair(key, bs));
	}

	/**
	 * name=value; name="quoted value"; name*=charset'lang'%xx (RFC 2231, given back as an
	 * encoded word so MailCoder.ext_decode can read it).
	 */
	private static void parseParams(byte[] bs, int iStart, ArrayList alRet)
	{
		String s = bytes2String(bs);
		int i = iStart;
		int iLen = s.length();
		while (i < iLen)
		{
			while (i < iLen && (s.charAt(i) == ' ' || s.charAt(i) == '\t' || s.charAt(i) == ';'))
				i++;
			int iEq = s.indexOf('=', i);
			if (iEq < 0)
				break;
			String name = s.substring(i, iEq).trim();
			i = iEq + 1;
			while (i < iLen && (s.charAt(i) == ' ' || s.charAt(i) == '\t'))
				i++;
			String value;
			if (i < iLen && s.charAt(i) == '"')
			{
				StringBuffer sb = new StringBuffer();
				i++;
				while (i < iLen && s.charAt(i) != '"')
				{
					if (s.charAt(i) == '\\' && i + 1 < iLen)
						i++;
					sb.append(s.charAt(i));
					i++;
				}
				i++;
				value = sb.toString();
			}
			else
			{
				int iEnd = s.indexOf(';', i);
				if (iEnd < 0)
					iEnd = iLen;
				value = s.substring(i, iEnd).trim();
				i = iEnd;
			}
			addParam(alRet, name, value);
		}
	}

	private static void addParam(ArrayList alRet, String name, String value)
	{
		String lname = name.toLowerCase();
		if (lname.endsWith("*") || lname.matches(".*\\*\\d+\\*?"))
		{
			// RFC 2231: name*=charset'lang'value or name*0*=..., name*1*=...
			boolean bEncoded = lname.endsWith("*");
			String base = lname.substring(0, lname.indexOf('*'));
			String charset = null;
			String v = value;
			if (bEncoded)
			{
				int q1 = v.indexOf('\'');
				int q2 = q1 >= 0 ? v.indexOf('\'', q1 + 1) : -1;
				if (q1 >= 0 && q2 > q1)
				{
					charset = v.substring(0, q1);
					v = v.substring(q2 + 1);
				}
			}
			HeaderPair hpOld = null;
			for (int i = 0; i < alRet.size(); i++)
			{
				HeaderPair hp = (HeaderPair) alRet.get(i);
				if (hp.m_pKey.equals(base) || hp.m_pKey.startsWith(base + "\u0000"))
					hpOld = hp;
			}
			try
			{
				byte[] bsPart = bEncoded ? percentDecode(v) : v.getBytes("ISO-8859-1");
				if (hpOld == null)
				{
					hpOld = new HeaderPair(base, bsPart);
					hpOld.m_pKey = base;
					alRet.add(hpOld);
					if (charset != null && charset.length() > 0)
						hpOld.m_pKey = base + "\u0000" + charset;
				}
				else
				{
					byte[] bs = new byte[hpOld.m_bsValue.length + bsPart.length];
					System.arraycopy(hpOld.m_bsValue, 0, bs, 0, hpOld.m_bsValue.length);
					System.arraycopy(bsPart, 0, bs, hpOld.m_bsValue.length, bsPart.length);
					hpOld.m_bsValue = bs;
					hpOld.m_pValue = bytes2String(bs);
				}
			}
			catch (Exception e)
			{
			}
			return;
		}
		try
		{
			alRet.add(new HeaderPair(lname, value.getBytes("ISO-8859-1")));
		}
		catch (Exception e)
		{
		}
	}

	private static byte[] percentDecode(String v)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		for (int i = 0; i < v.length(); i++)
		{
			char c = v.charAt(i);
			if (c == '%' && i + 2 < v.length())
			{
				try
				{
					bos.write(Integer.parseInt(v.substring(i + 1, i + 3), 16));
					i += 2;
					continue;
				}
				catch (Exception e)
				{
				}
			}
			bos.write((byte) c);
		}
		return bos.toByteArray();
	}

	private static HeaderPair findParam(ArrayList al, String name)
	{
		String lname = name.toLowerCase();
		for (int i = 0; i < al.size(); i++)
		{
			HeaderPair hp = (HeaderPair) al.get(i);
			String key = hp.m_pKey;
			int iZero = key.indexOf('\u0000');
			if (iZero < 0)
			{
				if (key.equals(lname))
					return hp;
				continue;
			}
			if (!key.substring(0, iZero).equals(lname))
				continue;
			// RFC 2231 value: hand it back as an encoded word (=?charset?B?...?=)
			String charset = key.substring(iZero + 1);
			String word = "=?" + charset + "?B?" + java.util.Base64.getEncoder().encodeToString(hp.m_bsValue) + "?=";
			HeaderPair ret = new HeaderPair(lname, word.getBytes());
			try
			{
				ret.m_pValue = new String(hp.m_bsValue, charset);
			}
			catch (Exception e)
			{
			}
			return ret;
		}
		return null;
	}

	/** the first header of this name (case does not matter), or null */
	public HeaderPair FindHeaderPair(String key)
	{
		if (key == null)
			return null;
		for (int i = 0; i < m_pSL_HeaderPair.size(); i++)
		{
			HeaderPair hp = (HeaderPair) m_pSL_HeaderPair.get(i);
			if (hp.m_pKey.equalsIgnoreCase(key))
				return hp;
		}
		return null;
	}

	/** all headers of this name, in order */
	public ArrayList FindHeaderPairs(String key)
	{
		ArrayList alRet = new ArrayList();
		if (key == null)
			return alRet;
		for (int i = 0; i < m_pSL_HeaderPair.size(); i++)
		{
			HeaderPair hp = (HeaderPair) m_pSL_HeaderPair.get(i);
			if (hp.m_pKey.equalsIgnoreCase(key))
				alRet.add(hp);
		}
		return alRet;
	}

	/** a parameter of the Content-Type header (charset, boundary, name...), or null */
	public HeaderPair FindContentParam(String param)
	{
		return findParam(m_alContentParam, param);
	}

	/** a parameter of the Content-Disposition header (filename...), or null */
	public HeaderPair FindContentDispositionParam(String param)
	{
		return findParam(m_alDispositionParam, param);
	}
}
