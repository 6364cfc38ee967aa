/*
 * Parses a configuration XML file or string into a tree of Param with a small recursive parser and
 * answers lookups by dotted element path. Open reads the raw bytes and picks a charset from a byte
 * order mark or the XML declaration. parse then drives parseElement through the shared cursor
 * m_text/m_pos, and any parse error is caught there, giving 1 and no tree. GetParamVt walks the
 * tree level by level, and the other getters build on it. getXML writes the tree back with the
 * charset found by Open.
 */
package dorvetix.util;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Reads a configuration XML file (account.xml, profile.xml, domains.xml, server conf files ...)
 * into a tree of Param, addressed by dotted paths of element names from the root, e.g.
 * "DORVETIX.LDAPAUTH.LDAP_IS_NORMAL_LDAP". The parser is lenient: a '&amp;' that starts no known
 * entity is kept as is, since the writers put most values into the files unescaped.
 * Open and OpenString return 0 on success and 1 when the file cannot be read or is not XML.
 */
public class ConfParam
{
	private Param m_root = null;
	/**
	 * The charset that getXML names in its declaration; only a successful decode in Open sets it,
	 * so OpenString keeps the earlier value.
	 */
	private String m_encoding = SysConts.New_FileCharSet;

	public ConfParam()
	{
	}

	public int Open(String filename)
	{
		// The tree is cleared first, so a failed open leaves nothing from an earlier file.
		m_root = null;
		if (filename == null)
			return 1;
		File f = new File(filename);
		if (!f.exists() || !f.isFile())
			return 1;
		byte[] bs = null;
		RandomAccessFile raf = null;
		try
		{
			raf = new RandomAccessFile(f, "r");
			bs = new byte[(int) raf.length()];
			raf.readFully(bs);
		}
		catch (Exception e)
		{
			return 1;
		}
		finally
		{
			try
			{
				if (raf != null)
					raf.close();
			}
			catch (Exception e)
			{
			}
		}
		String content = null;
		try
		{
			String charset = detectEncoding(bs);
			int iStart = 0;
			// detectEncoding already returns UTF-8 for these three bytes; they are dropped so the
			// text does not begin with U+FEFF.
			if (bs.length >= 3 && (bs[0] & 0xff) == 0xEF && (bs[1] & 0xff) == 0xBB && (bs[2] & 0xff) == 0xBF)
				iStart = 3;
			content = new String(bs, iStart, bs.length - iStart, charset);
			m_encoding = charset;
		}
		catch (Exception e)
		{
			return 1;
		}
		return parse(content);
	}

	public int OpenString(String content)
	{
		m_root = null;
		if (content == null)
			return 1;
		// A leading byte order mark is dropped so that the text starts at the markup.
		if (content.length() > 0 && content.charAt(0) == '\uFEFF')
			content = content.substring(1);
		return parse(content);
	}

	/** The first element at the dotted path, or null. */
	public Param GetParam(String path)
	{
		Vector v = GetParamVt(path);
		if (v == null || v.size() == 0)
			return null;
		return (Param) v.get(0);
	}

	/** Every element at the dotted path, in document order; an empty Vector when none is there
	 * (callers iterate v.elements() without a null check). */
	public Vector GetParamVt(String path)
	{
		if (m_root == null || path == null)
			return new Vector();
		// The first name must match the root element. Each later name selects matching children of
		// every element found so far, so "A.B.C" returns all C under any B under root A, in
		// document order.
		String[] names = path.split("\\.");
		if (names.length == 0 || !names[0].equals(m_root.ElementName))
			return new Vector();
		ArrayList alCur = new ArrayList();
		alCur.add(m_root);
		for (int i = 1; i < names.length; i++)
		{
			ArrayList alNext = new ArrayList();
			for (int j = 0; j < alCur.size(); j++)
			{
				Param p = (Param) alCur.get(j);
				for (int k = 0; k < p.alSubParam.size(); k++)
				{
					Param sub = (Param) p.alSubParam.get(k);
					if (sub.ElementName.equals(names[i]))
						alNext.add(sub);
				}
			}
			alCur = alNext;
			// Stops at the first level with no match and returns an empty Vector, not null.
			if (alCur.size() == 0)
				return new Vector();
		}
		return new Vector(alCur);
	}

	/** Text of the element at the dotted path; "" when it is absent (never null). */
	public String GetParamString(String path)
	{
		String str = GetParamString_null(path);
		if (str == null)
			return "";
		return str;
	}

	/** Text of the element at the dotted path; null when it is absent. */
	public String GetParamString_null(String path)
	{
		Param p = GetParam(path);
		if (p == null)
			return null;
		return p.ParamValue;
	}

	/** The root element, or null when no file is open. */
	public Param getRoot()
	{
		return m_root;
	}

	/** The whole tree, changes included, written back as an XML document. */
	public StringBuffer getXML()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"");
		sb.append(m_encoding);
		sb.append("\"?>\r\n");
		if (m_root != null)
			m_root.appendXml(sb, "");
		return sb;
	}

	/**
	 * Escapes &, < and >, and escapes double quotes only when bAttr is set for attribute values;
	 * single quotes are left as they are.
	 */
	static String encode(String str, boolean bAttr)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			if (c == '&')
				sb.append("&amp;");
			else if (c == '<')
				sb.append("&lt;");
			else if (c == '>')
				sb.append("&gt;");
			else if (c == '"' && bAttr)
				sb.append("&quot;");
			else
				sb.append(c);
		}
		return sb.toString();
	}

	private static String detectEncoding(byte[] bs)
	{
		// Only the first 200 bytes are searched for the declaration; they are read as ISO-8859-1
		// so that each byte maps to one char.
		int iLen = Math.min(bs.length, 200);
		String head = new String(bs, 0, iLen, java.nio.charset.StandardCharsets.ISO_8859_1);
		if (head.startsWith("\u00EF\u00BB\u00BF"))
			return "UTF-8";
		int iDecl = head.indexOf("<?xml");
		if (iDecl >= 0)
		{
			int iEnd = head.indexOf("?>", iDecl);
			String decl = iEnd > 0 ? head.substring(iDecl, iEnd) : head.substring(iDecl);
			int iEnc = decl.indexOf("encoding");
			if (iEnc > 0)
			{
				int q1 = -1;
				// Finds the first quote after the word encoding; the closing quote must be the
				// same character.
				for (int i = iEnc + 8; i < decl.length(); i++)
				{
					char c = decl.charAt(i);
					if (c == '"' || c == '\'')
					{
						q1 = i;
						break;
					}
				}
				if (q1 > 0)
				{
					int q2 = decl.indexOf(decl.charAt(q1), q1 + 1);
					if (q2 > q1)
					{
						String enc = decl.substring(q1 + 1, q2).trim();
						// An unsupported charset name falls through to the default file charset,
						// as does a file with no declaration.
						if (java.nio.charset.Charset.isSupported(enc))
							return enc;
					}
				}
			}
		}
		return SysConts.New_FileCharSet;
	}

	// ----------------------------------------------------------------- parser

	private String m_text;
	/**
	 * A cursor into m_text shared by every parser method; each method reads at m_pos and leaves it
	 * just past what it consumed.
	 */
	private int m_pos;

	private int parse(String content)
	{
		m_text = content;
		m_pos = 0;
		try
		{
			skipMisc();
			// Anything other than '<' after blanks, declarations, comments and DOCTYPE, empty text
			// included, means there is no root element.
			if (m_pos >= m_text.length() || m_text.charAt(m_pos) != '<')
				return 1;
			Param root = parseElement("");
			if (root == null)
				return 1;
			m_root = root;
			return 0;
		}
		catch (Exception e)
		{
			m_root = null;
			return 1;
		}
		finally
		{
			// Drops the reference to the whole text once parsing ends, whether it succeeded or
			// not.
			m_text = null;
		}
	}

	/** Skips blanks, the XML declaration, processing instructions, comments and DOCTYPE. */
	private void skipMisc()
	{
		while (m_pos < m_text.length())
		{
			char c = m_text.charAt(m_pos);
			if (Character.isWhitespace(c))
			{
				m_pos++;
			}
			else if (m_text.startsWith("<?", m_pos))
			{
				m_pos = endOf("?>", m_pos + 2);
			}
			else if (m_text.startsWith("<!--", m_pos))
			{
				m_pos = endOf("-->", m_pos + 4);
			}
			else if (m_text.startsWith("<!DOCTYPE", m_pos) || m_text.startsWith("<!doctype", m_pos))
			{
				// Brackets are counted so that a '>' inside an internal subset such as [<!ENTITY x
				// "y">] does not end the DOCTYPE.
				int iDepth = 0;
				while (m_pos < m_text.length())
				{
					char d = m_text.charAt(m_pos++);
					if (d == '[')
						iDepth++;
					else if (d == ']')
						iDepth--;
					else if (d == '>' && iDepth <= 0)
						break;
				}
			}
			else
				return;
		}
	}

	private int endOf(String marker, int from)
	{
		int i = m_text.indexOf(marker, from);
		// Each IllegalStateException thrown by the parser is caught in parse and becomes the
		// return value 1.
		if (i < 0)
			throw new IllegalStateException("unterminated " + marker);
		return i + marker.length();
	}

	private boolean isNameChar(char c)
	{
		// Any character other than blanks and markup delimiters counts, so names are not checked
		// against XML name rules.
		return !Character.isWhitespace(c) && c != '>' && c != '/' && c != '=' && c != '<' && c != '"' && c != '\'';
	}

	private String readName()
	{
		int iStart = m_pos;
		while (m_pos < m_text.length() && isNameChar(m_text.charAt(m_pos)))
			m_pos++;
		if (m_pos == iStart)
			throw new IllegalStateException("name expected at " + m_pos);
		return m_text.substring(iStart, m_pos);
	}

	private void skipBlanks()
	{
		while (m_pos < m_text.length() && Character.isWhitespace(m_text.charAt(m_pos)))
			m_pos++;
	}

	/** Parses the element that starts at m_pos ('&lt;'). */
	private Param parseElement(String parentPath)
	{
		m_pos++; // '<'
		Param p = new Param();
		p.ElementName = readName();
		// ParamName holds the full dotted path, e.g. "A.B" for B inside root A.
		p.ParamName = parentPath.length() == 0 ? p.ElementName : parentPath + "." + p.ElementName;
		// attributes
		while (true)
		{
			skipBlanks();
			if (m_pos >= m_text.length())
				throw new IllegalStateException("unterminated tag " + p.ElementName);
			char c = m_text.charAt(m_pos);
			if (c == '/')
			{
				if (!m_text.startsWith("/>", m_pos))
					throw new IllegalStateException("bad tag end");
				m_pos += 2;
				// Self-closing tag: the element has no children, and its text is not set here.
				return p;
			}
			if (c == '>')
			{
				m_pos++;
				break;
			}
			String name = readName();
			skipBlanks();
			String value = "";
			// An attribute with no '=' is kept with the value "".
			if (m_pos < m_text.length() && m_text.charAt(m_pos) == '=')
			{
				m_pos++;
				skipBlanks();
				// Reaching the end of the text here throws StringIndexOutOfBoundsException, which
				// parse also turns into 1.
				char q = m_text.charAt(m_pos);
				if (q == '"' || q == '\'')
				{
					int iEnd = m_text.indexOf(q, m_pos + 1);
					if (iEnd < 0)
						throw new IllegalStateException("unterminated attribute");
					value = decode(m_text.substring(m_pos + 1, iEnd));
					m_pos = iEnd + 1;
				}
				else
				{
					// An unquoted value runs to the next blank, '>' or "/>".
					int iStart = m_pos;
					while (m_pos < m_text.length() && !Character.isWhitespace(m_text.charAt(m_pos))
							&& m_text.charAt(m_pos) != '>' && !m_text.startsWith("/>", m_pos))
						m_pos++;
					value = decode(m_text.substring(iStart, m_pos));
				}
			}
			// A repeated attribute keeps its first position in alAttrOrder but takes the last
			// value.
			if (!p.Attributes.containsKey(name))
				p.alAttrOrder.add(name);
			p.Attributes.put(name, value);
		}
		// content
		StringBuffer sbText = new StringBuffer();
		while (true)
		{
			if (m_pos >= m_text.length())
				throw new IllegalStateException("unterminated element " + p.ElementName);
			int iLt = m_text.indexOf('<', m_pos);
			if (iLt < 0)
				throw new IllegalStateException("unterminated element " + p.ElementName);
			if (iLt > m_pos)
			{
				sbText.append(decode(m_text.substring(m_pos, iLt)));
				m_pos = iLt;
			}
			if (m_text.startsWith("<![CDATA[", m_pos))
			{
				// CDATA text is appended without entity decoding.
				int iEnd = m_text.indexOf("]]>", m_pos + 9);
				if (iEnd < 0)
					throw new IllegalStateException("unterminated CDATA");
				sbText.append(m_text.substring(m_pos + 9, iEnd));
				m_pos = iEnd + 3;
			}
			else if (m_text.startsWith("<!--", m_pos))
			{
				m_pos = endOf("-->", m_pos + 4);
			}
			else if (m_text.startsWith("<?", m_pos))
			{
				m_pos = endOf("?>", m_pos + 2);
			}
			else if (m_text.startsWith("</", m_pos))
			{
				m_pos += 2;
				String name = readName();
				// Tags must nest properly; a mismatched end tag fails the whole parse.
				if (!name.equals(p.ElementName))
					throw new IllegalStateException("</" + name + "> closes <" + p.ElementName + ">");
				skipBlanks();
				if (m_pos >= m_text.length() || m_text.charAt(m_pos) != '>')
					throw new IllegalStateException("bad end tag");
				m_pos++;
				break;
			}
			else
			{
				// Recurses with this element's path, and text before and after the child keeps
				// accumulating into sbText.
				p.alSubParam.add(parseElement(p.ParamName));
			}
		}
		String text = sbText.toString();
		// Text between child elements is layout only; a leaf keeps its text as written.
		if (p.alSubParam.size() > 0)
			text = text.trim();
		p.ParamValue = text;
		return p;
	}

	private static String decode(String str)
	{
		int iAmp = str.indexOf('&');
		if (iAmp < 0)
			return str;
		StringBuffer sb = new StringBuffer();
		int i = 0;
		while (i < str.length())
		{
			char c = str.charAt(i);
			if (c == '&')
			{
				int iSemi = str.indexOf(';', i);
				// Only the five named entities and numeric references are replaced, and a ';' more
				// than 10 characters after '&' is not looked at. Anything else, like "&copy;" or
				// "a & b; c", is copied as written.
				if (iSemi > i && iSemi - i <= 10)
				{
					String ent = str.substring(i + 1, iSemi);
					String rep = null;
					if (ent.equals("amp"))
						rep = "&";
					else if (ent.equals("lt"))
						rep = "<";
					else if (ent.equals("gt"))
						rep = ">";
					else if (ent.equals("quot"))
						rep = "\"";
					else if (ent.equals("apos"))
						rep = "'";
					else if (ent.startsWith("#"))
					{
						try
						{
							// "#x41" and "#65" both give "A"; a malformed number or an invalid
							// code point leaves the text as written.
							int cp = ent.startsWith("#x") || ent.startsWith("#X")
								? Integer.parseInt(ent.substring(2), 16)
								: Integer.parseInt(ent.substring(1));
							rep = new String(Character.toChars(cp));
						}
						catch (Exception e)
						{
							rep = null;
						}
					}
					if (rep != null)
					{
						sb.append(rep);
						i = iSemi + 1;
						continue;
					}
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}
}
