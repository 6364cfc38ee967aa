package dorvetix.io;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A RandomAccessFile that shows only the slice [lStart, lEnd) of a larger file (a message held
 * inside a tbox data file). Positions and length are relative to the slice start, and reads stop
 * at the slice end.
 */
public class TMRandomAccessFile extends RandomAccessFile {
	private long m_lStart = 0;

	private long m_lEnd = 0;

	public TMRandomAccessFile(String name, String mode, long lStart, long lEnd) throws IOException {
		super(name, mode);
		// A negative start becomes 0, and an end before the start gives an empty slice.
		if (lStart < 0) {
			lStart = 0;
		}
		if (lEnd < lStart) {
			lEnd = lStart;
		}
		m_lStart = lStart;
		m_lEnd = lEnd;
		// The pointer starts at the slice start, so getFilePointer() is 0.
		super.seek(m_lStart);
	}

	public int read() throws IOException {
		if (super.getFilePointer() >= m_lEnd) {
			return -1;
		}
		return super.read();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		long lLeft = m_lEnd - super.getFilePointer();
		if (lLeft <= 0) {
			// A zero-length read returns 0 even at the end; otherwise the end returns -1.
			return len == 0 ? 0 : -1;
		}
		if (len > lLeft) {
			// The cast is safe because lLeft is below len, which fits an int.
			len = (int) lLeft;
		}
		return super.read(b, off, len);
	}

	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	public long getFilePointer() throws IOException {
		return super.getFilePointer() - m_lStart;
	}

	public void seek(long pos) throws IOException {
		// Negative positions go to the slice start. Seeking past the end is allowed, and reads
		// there return -1.
		if (pos < 0) {
			pos = 0;
		}
		super.seek(m_lStart + pos);
	}

	public long length() throws IOException {
		return m_lEnd - m_lStart;
	}

	public int skipBytes(int n) throws IOException {
		if (n <= 0) {
			return 0;
		}
		long lPos = super.getFilePointer();
		// Stops at the slice end and returns the bytes actually skipped. With start 100, end 150
		// and pointer 140, skipBytes(20) returns 10.
		long lNew = Math.min(lPos + n, m_lEnd);
		super.seek(lNew);
		return (int) (lNew - lPos);
	}
}
