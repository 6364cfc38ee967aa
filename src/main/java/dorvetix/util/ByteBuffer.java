/*
 * A growable byte array: appends enlarge the backing array as needed, and getBuffer and toString
 * copy out only the bytes written. clear resets the length but keeps the capacity.
 */
package dorvetix.util;

/**
 * Growable byte array used to assemble messages, spool files and lines read from files.
 */
public class ByteBuffer
{
	private byte[] m_buf;
	private int m_len = 0;

	public ByteBuffer()
	{
		this(1024);
	}

	public ByteBuffer(int iCapacity)
	{
		if (iCapacity < 16)
			iCapacity = 16;
		m_buf = new byte[iCapacity];
	}

	private void ensure(int iMore)
	{
		int iNeed = m_len + iMore;
		if (iNeed <= m_buf.length)
			return;
		// Doubles the array, or grows to exactly the needed size when doubling is not enough: a
		// full 16-byte array plus 40 more bytes gives 56.
		int iNew = m_buf.length * 2;
		if (iNew < iNeed)
			iNew = iNeed;
		byte[] bs = new byte[iNew];
		System.arraycopy(m_buf, 0, bs, 0, m_len);
		m_buf = bs;
	}

	public void append(byte b)
	{
		ensure(1);
		m_buf[m_len++] = b;
	}

	public void append(byte[] bs)
	{
		if (bs == null)
			return;
		append(bs, 0, bs.length);
	}

	public void append(byte[] bs, int iOffset, int iLen)
	{
		// A null array or a length of zero or less appends nothing; a bad offset is left to
		// System.arraycopy to reject.
		if (bs == null || iLen <= 0)
			return;
		ensure(iLen);
		System.arraycopy(bs, iOffset, m_buf, m_len, iLen);
		m_len += iLen;
	}

	/** Appends the string in the platform charset, like String.getBytes(). */
	public void append(String str)
	{
		if (str == null)
			return;
		append(str.getBytes());
	}

	public void append(String str, String charset) throws java.io.UnsupportedEncodingException
	{
		if (str == null)
			return;
		append(str.getBytes(charset));
	}

	public void add(byte[] bs, int iOffset, int iLen)
	{
		append(bs, iOffset, iLen);
	}

	public void clear()
	{
		m_len = 0;
	}

	public int getLength()
	{
		return m_len;
	}

	public byte getByte(int i)
	{
		return m_buf[i];
	}

	/** Returns a copy of the bytes held, exactly getLength() long. */
	public byte[] getBuffer()
	{
		byte[] bs = new byte[m_len];
		System.arraycopy(m_buf, 0, bs, 0, m_len);
		return bs;
	}

	public String toString()
	{
		// Decodes with the platform default charset, matching how append(String) encodes.
		return new String(m_buf, 0, m_len);
	}

	public String toString(String charset) throws java.io.UnsupportedEncodingException
	{
		return new String(m_buf, 0, m_len, charset);
	}
}
