package dorvetix.io;

import java.io.IOException;
import java.io.RandomAccessFile;

import dorvetix.util.ByteBuffer;
import dorvetix.util.LongObj;

/**
 * Reads lines of bytes from a RandomAccessFile, forwards (ReadLine) or backwards (RReadLine).
 * The file pointer is left exactly at the start of the next line to read, so callers may mix
 * these reads with getFilePointer/seek. bb and temp_bs are work buffers the caller reuses.
 */
public class ReadLineInput {

	/**
	 * Returns the next line, with its CR/LF when bKeepCRLF is true, or null at the end of the
	 * file. The bytes consumed (terminator included) are added to lReadBytes. A read error ends
	 * the input like the end of the file does: null.
	 */
	public static byte[] ReadLine(RandomAccessFile raf, boolean bKeepCRLF, LongObj lReadBytes, ByteBuffer bb, byte[] temp_bs) {
		// Errors become null, so callers cannot tell them from the end of the file, and the
		// pointer may be left inside a line.
		try {
			return readLine(raf, bKeepCRLF, lReadBytes, bb, temp_bs);
		} catch (IOException e) {
			return null;
		}
	}

	private static byte[] readLine(RandomAccessFile raf, boolean bKeepCRLF, LongObj lReadBytes, ByteBuffer bb, byte[] temp_bs)
		throws IOException {
		// Null or empty work buffers are replaced by local ones.
		if (temp_bs == null || temp_bs.length == 0) {
			temp_bs = new byte[1024];
		}
		if (bb == null) {
			bb = new ByteBuffer();
		}
		bb.clear();
		// The start position lets the seek below give back the bytes read past the line end.
		long lStart = raf.getFilePointer();
		boolean bEOL = false;
		boolean bAny = false;
		while (!bEOL) {
			int iRead = raf.read(temp_bs, 0, temp_bs.length);
			if (iRead <= 0) {
				break;
			}
			bAny = true;
			int i = 0;
			for (; i < iRead; i++) {
				if (temp_bs[i] == '\n') {
					bEOL = true;
					break;
				}
			}
			if (bEOL) {
				// i + 1 keeps the '\n' in the line.
				bb.append(temp_bs, 0, i + 1);
				// give back what was read past the line end
				raf.seek(lStart + bb.getLength());
			} else {
				bb.append(temp_bs, 0, iRead);
			}
		}
		// Null only when nothing at all was read; a last line without '\n' is still returned.
		if (!bAny) {
			return null;
		}
		int iLen = bb.getLength();
		if (lReadBytes != null) {
			// Counts every byte consumed, including a CR/LF that is stripped below.
			lReadBytes.l += iLen;
		}
		if (!bKeepCRLF) {
			// Strips a final "\r\n" or "\n", and also a lone final '\r' on a last line without
			// '\n'.
			if (iLen > 0 && bb.getByte(iLen - 1) == '\n') {
				iLen--;
			}
			if (iLen > 0 && bb.getByte(iLen - 1) == '\r') {
				iLen--;
			}
		}
		// Copied out because bb is reused by the next call.
		byte[] bs = new byte[iLen];
		System.arraycopy(bb.getBuffer(), 0, bs, 0, iLen);
		return bs;
	}

	/**
	 * Reads the line that ends at the current file pointer, going backwards: the first call
	 * after seek(length) returns the last line (empty when the file ends with a line break).
	 * The pointer is left on the line break before the returned line; null once the start of
	 * the file is reached.
	 */
	public static byte[] RReadLine(RandomAccessFile raf, boolean bKeepCRLF, LongObj lReadBytes, ByteBuffer bb, byte[] temp_bs)
		throws IOException {
		if (temp_bs == null || temp_bs.length == 0) {
			temp_bs = new byte[1024];
		}
		if (bb == null) {
			bb = new ByteBuffer();
		}
		bb.clear();
		long lEnd = raf.getFilePointer();
		// At the start of the file there is nothing left to read backwards.
		if (lEnd <= 0) {
			return null;
		}
		// find the line break before lEnd
		long lBreak = -1;
		long lPos = lEnd;
		// Scans backwards one temp_bs chunk at a time. lBreak stays -1 when no '\n' lies before
		// lEnd, so the line then starts at 0.
		while (lPos > 0 && lBreak < 0) {
			int iChunk = (int) Math.min(temp_bs.length, lPos);
			lPos -= iChunk;
			raf.seek(lPos);
			raf.readFully(temp_bs, 0, iChunk);
			for (int i = iChunk - 1; i >= 0; i--) {
				if (temp_bs[i] == '\n') {
					lBreak = lPos + i;
					break;
				}
			}
		}
		long lLineStart = lBreak + 1;
		raf.seek(lLineStart);
		long lLeft = lEnd - lLineStart;
		while (lLeft > 0) {
			int iChunk = (int) Math.min(temp_bs.length, lLeft);
			raf.readFully(temp_bs, 0, iChunk);
			bb.append(temp_bs, 0, iChunk);
			lLeft -= iChunk;
		}
		// The pointer stays on the '\n' before the line, so the next call returns the line before
		// it. At position 0 the next call returns null.
		raf.seek(lBreak < 0 ? 0 : lBreak);
		int iLen = bb.getLength();
		if (lReadBytes != null) {
			// The line plus its one break byte.
			lReadBytes.l += iLen + (lBreak < 0 ? 0 : 1);
		}
		byte[] bs = bb.getBuffer();
		if (bKeepCRLF) {
			if (lBreak < 0) {
				return bs;
			}
			byte[] bsCRLF = new byte[iLen + 1];
			System.arraycopy(bs, 0, bsCRLF, 0, iLen);
			bsCRLF[iLen] = '\n';
			return bsCRLF;
		}
		// The line never holds '\n', since it stops at lEnd; only a trailing '\r' can remain.
		if (iLen > 0 && bs[iLen - 1] == '\r') {
			byte[] bsTrim = new byte[iLen - 1];
			System.arraycopy(bs, 0, bsTrim, 0, iLen - 1);
			return bsTrim;
		}
		return bs;
	}
}
