/*
 * Converts bytes to base64, four characters per three input bytes, padding a short final group
 * with '='. The in-memory encode and the streaming encode_file_buf both feed the private group
 * encoder, which wraps lines at m_iMaxLineLen with CRLF or LF; non-empty output ends with a
 * newline unless that is suppressed.
 */
package dorvetix.util;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Base64 (RFC 2045) encoder with line wrapping for MIME bodies.
 */
public class Base64Encoder
{
	/** Line length of MIME base64 bodies. */
	public static final int LineLength = 76;

	private static final byte[] ALPHABET =
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();

	private int m_iMaxLineLen = LineLength;
	private boolean m_bCrLf = true;
	private boolean m_bSuppressFinalNewline = false;

	/**
	 * Zero or less turns wrapping off; otherwise the length is rounded down to a multiple of 4, at
	 * least 4: 78 gives 76, and 3 gives 4.
	 */
	public void setMaxLineLen(int iLen)
	{
		// a line holds whole 4-character groups
		m_iMaxLineLen = iLen <= 0 ? 0 : Math.max(4, iLen - iLen % 4);
	}

	public void setOutputCrLf(boolean b)
	{
		m_bCrLf = b;
	}

	public void setSuppressFinalNewline(boolean b)
	{
		m_bSuppressFinalNewline = b;
	}

	public byte[] encode(byte[] bs)
	{
		if (bs == null)
			bs = new byte[0];
		ByteBuffer bb = new ByteBuffer(bs.length * 4 / 3 + 16);
		int iCol = encode(bs, 0, bs.length, bb, 0);
		// Null or empty input leaves the column at 0, so the result is an empty array with no
		// newline.
		if (iCol > 0 && !m_bSuppressFinalNewline)
			newline(bb);
		return bb.getBuffer();
	}

	private void newline(ByteBuffer bb)
	{
		if (m_bCrLf)
			bb.append((byte) '\r');
		bb.append((byte) '\n');
	}

	/** Encodes whole groups; returns the column after the last character written. */
	private int encode(byte[] bs, int iOff, int iLen, ByteBuffer bb, int iCol)
	{
		int i = iOff;
		int iEnd = iOff + iLen;
		while (i < iEnd)
		{
			int b0 = bs[i++] & 0xff;
			int b1 = i < iEnd ? bs[i] & 0xff : -1;
			if (b1 >= 0)
				i++;
			int b2 = (b1 >= 0 && i < iEnd) ? bs[i] & 0xff : -1;
			if (b2 >= 0)
				i++;
			// The break comes before a group rather than after it, so no newline is written unless
			// more text follows.
			if (m_iMaxLineLen > 0 && iCol >= m_iMaxLineLen)
			{
				newline(bb);
				iCol = 0;
			}
			bb.append(ALPHABET[b0 >> 2]);
			// A single byte 0x4D gives indices 19 and 16, "TQ", followed by "==".
			bb.append(ALPHABET[((b0 & 0x03) << 4) | (b1 < 0 ? 0 : b1 >> 4)]);
			bb.append(b1 < 0 ? (byte) '=' : ALPHABET[((b1 & 0x0f) << 2) | (b2 < 0 ? 0 : b2 >> 6)]);
			bb.append(b2 < 0 ? (byte) '=' : ALPHABET[b2 & 0x3f]);
			iCol += 4;
		}
		return iCol;
	}

	/** Encodes the rest of in, from its file pointer, and writes the text to out. */
	public void encode_file_buf(RandomAccessFile in, RandomAccessFile out) throws IOException
	{
		// Each 57 input bytes fill one 76-character line, and a multiple of 3 keeps full reads
		// free of padding.
		byte[] buf = new byte[57 * 64];
		ByteBuffer bb = new ByteBuffer(buf.length * 2);
		int iCol = 0;
		int iKeep = 0;
		int n;
		while ((n = in.read(buf, iKeep, buf.length - iKeep)) > 0 || iKeep > 0)
		{
			int iHave = iKeep + (n > 0 ? n : 0);
			int iWhole = n > 0 ? iHave - iHave % 3 : iHave;
			bb.clear();
			iCol = encode(buf, 0, iWhole, bb, iCol);
			out.write(bb.getBuffer());
			iKeep = iHave - iWhole;
			if (iKeep > 0)
				System.arraycopy(buf, iWhole, buf, 0, iKeep);
			if (n <= 0)
				break;
		}
		if (iCol > 0 && !m_bSuppressFinalNewline)
		{
			bb.clear();
			newline(bb);
			out.write(bb.getBuffer());
		}
	}
}
