/*
 * Decodes Base64 text to bytes, either from an array or string in one call or from a slice of a
 * file written chunk by chunk to another file. Each decode call first resets the decoding state,
 * then feeds characters that gather six bits each, and finally flushes a trailing partial group.
 * The state lives in instance fields, so one instance must not decode two inputs at once.
 */
package dorvetix.util;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Base64 (RFC 2045) decoder; characters outside the alphabet (line breaks...) are skipped.
 */
public class Base64Decoder
{
	/**
	 * Maps each byte value to its six-bit value, or -1 for characters to skip.
	 */
	private static final int[] VALUES = new int[256];
	static
	{
		for (int i = 0; i < 256; i++)
			VALUES[i] = -1;
		String s = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		for (int i = 0; i < s.length(); i++)
			VALUES[s.charAt(i)] = i;
		// URL-safe variants
		VALUES['-'] = 62;
		VALUES['_'] = 63;
	}

	/**
	 * Bits gathered so far and how many characters they came from (0 to 3 between calls); these
	 * carry a group across chunk boundaries, and m_bEnd records that '=' was seen.
	 */
	private int m_iBits = 0;
	private int m_iCount = 0;
	private boolean m_bEnd = false;

	public byte[] decode(byte[] bs)
	{
		reset();
		// Sized at three bytes per four input characters plus a little room.
		ByteBuffer bb = new ByteBuffer(bs == null ? 16 : bs.length * 3 / 4 + 4);
		if (bs != null)
			decode(bs, 0, bs.length, bb);
		flush(bb);
		return bb.getBuffer();
	}

	public byte[] decode(String str)
	{
		if (str == null)
			return new byte[0];
		// Uses the platform default charset, which holds for the ASCII Base64 alphabet.
		return decode(str.getBytes());
	}

	private void reset()
	{
		m_iBits = 0;
		m_iCount = 0;
		m_bEnd = false;
	}

	private void decode(byte[] bs, int iOff, int iLen, ByteBuffer bb)
	{
		for (int i = iOff; i < iOff + iLen && !m_bEnd; i++)
		{
			int c = bs[i] & 0xff;
			// The first '=' ends decoding; any characters after it, padding included, are ignored.
			if (c == '=')
			{
				m_bEnd = true;
				break;
			}
			int v = VALUES[c];
			if (v < 0)
				continue;
			// Each character adds six bits; after four, the 24 bits are split into three bytes.
			m_iBits = (m_iBits << 6) | v;
			m_iCount++;
			if (m_iCount == 4)
			{
				bb.append((byte) (m_iBits >> 16));
				bb.append((byte) (m_iBits >> 8));
				bb.append((byte) m_iBits);
				m_iBits = 0;
				m_iCount = 0;
			}
		}
	}

	private void flush(ByteBuffer bb)
	{
		// Two leftover characters give 12 bits, so one byte after dropping four padding bits: "TQ"
		// is 19 and 16, bits 1232, 1232 >> 4 = 77 ('M'). Three give 18 bits and two bytes; a
		// single leftover character gives none.
		if (m_iCount == 2)
			bb.append((byte) (m_iBits >> 4));
		else if (m_iCount == 3)
		{
			bb.append((byte) (m_iBits >> 10));
			bb.append((byte) (m_iBits >> 2));
		}
		m_iBits = 0;
		m_iCount = 0;
	}

	/** Decodes iLen bytes of in starting at lStart and writes the result to out. */
	public void decode_file_buf(RandomAccessFile in, long lStart, int iLen, RandomAccessFile out) throws IOException
	{
		reset();
		in.seek(lStart);
		byte[] buf = new byte[8192];
		ByteBuffer bb = new ByteBuffer(buf.length);
		int iLeft = iLen;
		// Reading stops when iLen bytes are consumed, the file ends, or '=' is reached.
		while (iLeft > 0 && !m_bEnd)
		{
			int n = in.read(buf, 0, Math.min(buf.length, iLeft));
			if (n <= 0)
				break;
			iLeft -= n;
			// Cleared before each chunk so only that chunk's bytes are written out, while the bit
			// state carries over into the next chunk.
			bb.clear();
			decode(buf, 0, n, bb);
			out.write(bb.getBuffer());
		}
		bb.clear();
		// Writes the bytes of a final partial group after the last chunk.
		flush(bb);
		out.write(bb.getBuffer());
	}
}
