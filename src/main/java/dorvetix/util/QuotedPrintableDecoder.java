package dorvetix.util;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Quoted-printable (RFC 2045) decoder: "=XX" becomes the byte XX, "=" at a line end is a soft
 * line break, and other bytes are copied.
 */
public class QuotedPrintableDecoder
{
	/**
	 * A null input gives an empty array. The whole input is decoded as the last piece, so an "="
	 * in the final two bytes is resolved here rather than held back.
	 */
	public byte[] decode(byte[] bs) throws Exception
	{
		if (bs == null)
			return new byte[0];
		ByteBuffer bb = new ByteBuffer(bs.length);
		int iUsed = decode(bs, bs.length, bb, true);
		if (iUsed < bs.length)
			bb.append(bs, iUsed, bs.length - iUsed);
		return bb.getBuffer();
	}

	/**
	 * Value of one hex digit in either case, or -1 for any other byte. A -1 sends "=" to the
	 * soft-break or literal handling below.
	 */
	private static int hex(int c)
	{
		if (c >= '0' && c <= '9')
			return c - '0';
		if (c >= 'A' && c <= 'F')
			return c - 'A' + 10;
		if (c >= 'a' && c <= 'f')
			return c - 'a' + 10;
		return -1;
	}

	/**
	 * Decodes bs[0..iLen) into bb and returns how many bytes were used; an "=" too near the end
	 * to be decided is left unused unless bLast.
	 */
	private int decode(byte[] bs, int iLen, ByteBuffer bb, boolean bLast)
	{
		int i = 0;
		while (i < iLen)
		{
			int c = bs[i] & 0xff;
			if (c != '=')
			{
				bb.append((byte) c);
				i++;
				continue;
			}
			// While more data is still to come, an "=" in the last two bytes cannot yet be told
			// apart as "=XX" or a break. Decoding stops in front of it and the caller carries
			// those bytes into the next round.
			if (i + 2 >= iLen && !bLast)
				return i;
			// "=" followed by LF is a soft break, so both bytes are dropped.
			if (i + 1 < iLen && bs[i + 1] == '\n')
			{
				i += 2;
				continue;
			}
			if (i + 2 < iLen + 1 && i + 1 < iLen && bs[i + 1] == '\r')
			{
				i += (i + 2 < iLen && bs[i + 2] == '\n') ? 3 : 2;
				continue;
			}
			// Example: "=3D" gives h1 3 and h2 13, so the byte 3*16+13 = 61.
			int h1 = i + 1 < iLen ? hex(bs[i + 1]) : -1;
			int h2 = i + 2 < iLen ? hex(bs[i + 2]) : -1;
			if (h1 >= 0 && h2 >= 0)
			{
				bb.append((byte) (h1 * 16 + h2));
				i += 3;
			}
			else
			{
				// trailing blanks before a soft break, or a stray '='
				int j = i + 1;
				// "=" followed by blanks and then a line end: the blanks and the line end are
				// dropped, with "\r\n" counting as one line end.
				while (j < iLen && (bs[j] == ' ' || bs[j] == '\t'))
					j++;
				if (j < iLen && (bs[j] == '\r' || bs[j] == '\n'))
				{
					i = j + 1;
					if (bs[j] == '\r' && i < iLen && bs[i] == '\n')
						i++;
				}
				else
				{
					// Any other "=" is copied as it is.
					bb.append((byte) c);
					i++;
				}
			}
		}
		return i;
	}

	/** Decodes iLen bytes of in starting at lStart and writes the result to out. */
	public void decode_file_buf(RandomAccessFile in, long lStart, int iLen, RandomAccessFile out) throws IOException
	{
		in.seek(lStart);
		// The 4 spare bytes leave room for the at most 2 bytes carried over, in front of a full
		// 8192-byte read.
		byte[] buf = new byte[8192 + 4];
		ByteBuffer bb = new ByteBuffer(8192);
		int iKeep = 0;
		int iLeft = iLen;
		while (true)
		{
			// iLeft caps reading at iLen bytes even when the file goes on. A read that returns 0
			// or -1 makes this round the last.
			int n = iLeft > 0 ? in.read(buf, iKeep, Math.min(8192, iLeft)) : -1;
			if (n > 0)
				iLeft -= n;
			boolean bLast = n <= 0 || iLeft <= 0;
			int iHave = iKeep + (n > 0 ? n : 0);
			bb.clear();
			int iUsed = decode(buf, iHave, bb, bLast);
			out.write(bb.getBuffer());
			// These bytes are not yet decided. They are moved to the front below so that the next
			// read appends after them.
			iKeep = iHave - iUsed;
			if (bLast)
			{
				if (iKeep > 0)
					out.write(buf, iUsed, iKeep);
				break;
			}
			if (iKeep > 0)
				System.arraycopy(buf, iUsed, buf, 0, iKeep);
		}
	}
}
